/*
 * Stand-in for the host kernel: the websocket transport on Jetty 8. ws://host:port/NAME is ws:/NAME
 * in its space: open is NEW (the connection as primary, the socket id as response), each text
 * message SINK with argument socketid, close DELETE. The port is the setting ws.port (8080).
 */
package org.dorvitor.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.RequestImpl;
import org.dorvitor.layer0.urii.ValueSpace;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.request.impl.RequestScopeLevelImpl;

public class WebSocketTransport extends StandardEndpointImpl
{
    private static final Map<String, WebSocket.Connection> sConnections = new ConcurrentHashMap<String, WebSocket.Connection>();
    private Server mServer;
    private Kernel mKernel;

    public void postCommission(INKFRequestContext aContext) throws Exception
    {
        mKernel = (Kernel)aContext.getKernelContext().getKernel();
        mServer = new Server(Integer.parseInt(System.getProperty("ws.port", "8080")));
        mServer.setHandler(new WebSocketHandler()
        {
            public WebSocket doWebSocketConnect(HttpServletRequest aRequest, String aProtocol)
            {
                return new Socket(aRequest.getRequestURI());
            }
        });
        mServer.start();
    }

    public void preDecommission(INKFRequestContext aContext) throws Exception
    {
        mServer.stop();
    }

    public void handleRequest(NKFContextImpl aContext) throws Exception
    {
        throw new Exception("The websocket transport takes no requests");
    }

    /** Sends aText to the socket aSocketId of the path aPath. */
    static void send(String aPath, String aSocketId, String aText) throws Exception
    {
        WebSocket.Connection connection = sConnections.get(aPath + "+" + aSocketId);
        if (connection == null)
        {
            throw new Exception("No websocket " + aSocketId + " on " + aPath);
        }
        connection.sendMessage(aText);
    }

    private class Socket implements WebSocket.OnTextMessage
    {
        private final String mPath;
        private final ValueSpace mValues = new ValueSpace(1);
        private String mSocketId;

        Socket(String aPath)
        {
            mPath = aPath;
            mValues.put("wsRequest:/path", aPath, null);
        }

        private Object issue(String aVerb, String aIdentifier, Object aPrimary) throws Exception
        {
            RequestImpl request = new RequestImpl(aVerb, aIdentifier, RequestScopeLevelImpl.createNonDurableScopeLevel(mValues, RequestScopeLevelImpl.createRootScopeLevel(getSpace())));
            request.mPrimary = aPrimary;
            return mKernel.issue(request).getRepresentation();
        }

        public void onOpen(WebSocket.Connection aConnection)
        {
            try
            {
                mSocketId = (String)issue("NEW", "ws:" + mPath, aConnection);
                sConnections.put(mPath + "+" + mSocketId, aConnection);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                aConnection.close();
            }
        }

        public void onMessage(String aText)
        {
            try
            {
                issue("SINK", "ws:" + mPath + "+socketid@" + mSocketId, aText);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public void onClose(int aCode, String aMessage)
        {
            try
            {
                sConnections.remove(mPath + "+" + mSocketId);
                if (mSocketId != null)
                {
                    issue("DELETE", "ws:" + mPath + "+socketid@" + mSocketId, null);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
