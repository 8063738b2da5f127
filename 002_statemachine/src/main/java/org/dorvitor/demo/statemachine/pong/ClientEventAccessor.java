package org.dorvitor.demo.statemachine.pong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.websocket.WebSocket;
import org.json.JSONObject;
import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;

/**
 * Accessor that manages the websocket connections of clients.
 * 
 * This class also implements the sink that a websocket will call when 
 * it is connected to talk from the client to the server.
 * 
 * The methods "onNew", "onDelete" and "onSink" handle the various
 * calls to create, close and send to a websocket connection
 * 
 *
 */
public class ClientEventAccessor extends StandardAccessorImpl implements Runnable
{

    /**
     * Ids start at 0 and are used as map keys in decimal form, e.g. "0", "1", "2".
     */
    private AtomicInteger mSocketId = new AtomicInteger();

    private Map<String,ClientState> mSocketIdToState = Collections.synchronizedMap(new HashMap<>());

    private volatile Thread mThread;
    private IKernel mKernel;

    /**
     * Also passed to each ClientState as its physics time step, so 25 ms of wall time is 0.025 s
     * of simulated time.
     */
    private final static long PERIOD = 25; //time in ms between positions in the stream of commands to client
    
    
    public ClientEventAccessor()
    {
        //the map of client states is synchronized
        declareThreadSafe();
    }
    
    /**
     * Part of startup of every accessor - this is NOT part of a request
     */
    public void postCommission(INKFRequestContext aContext) throws Exception
    {
        //fire off a thread to poll the client states
        mThread = new Thread(this);
        // The kernel is captured before the thread starts, so run() sees it when it builds its
        // first context.
        mKernel = aContext.getKernelContext().getKernel();
        mThread.start();
    }
    
    
    /**
     * When the accessor goes down stop the thread and wait for it to finish.
     */
    public void preDecommission(INKFRequestContext aContext) throws Exception
    {
        //stop the thread - be nice and interrupt it too
        Thread t = mThread;
        // Clearing the field ends the loop in run() on its next check; the interrupt cuts short a
        // pending sleep, and join waits for the current pass to finish.
        mThread = null;
        t.interrupt();
        t.join();
    }
    
    /**
     * Main clocked loop that polls every client state; updates are sent
     * up a websocket to be processed by clients.
     */
    @Override
    public void run()
    {
        // The scope is built once and reused for every pass of the loop.
        IRequestScopeLevel scope = RequestScopeLevelImpl.createRootScopeLevel(getSpace());
        ParametersImpl parameters = new ParametersImpl();
        while(mThread != null)
        {
            //context used for polling the clients
            NKFLifecycleEventContextImpl context = new NKFLifecycleEventContextImpl(mKernel, scope, this, parameters);
            long t0 = System.currentTimeMillis();
            // A copy is iterated, so sockets may open and close during the pass.
            for (ClientState s : new ArrayList<>(mSocketIdToState.values()))
            {
                try
                {
                    // Steps this client's world by one period and sends all positions up its
                    // websocket.
                    s.poll(context);
                }
                catch(Exception e)
                {
                    // A failing client is stopped and removed so it is not polled again.
                    e.printStackTrace();
                    try {s.stop();}catch(Exception e2) {}
                    mSocketIdToState.remove(s.getId());
                    // The loop is left after the removal; the remaining clients are polled on the
                    // next pass.
                    break;
                }
            }
            long diff = System.currentTimeMillis() - t0;
            // Only the rest of the period is slept, e.g. a 10 ms pass sleeps 15 ms; a pass of 25
            // ms or more starts the next one immediately.
            long delay = PERIOD - diff;
            if (delay > 0)
            {
                // An interrupt only ends the sleep early; the loop then re-checks mThread.
                try {Thread.sleep(delay);} catch (InterruptedException e){}
            }
        }
    }

    /**
     * Request to create a new connection.
     * 
     * Once a websocket connection is established the methods onDelete and onSink
     * are used to handle events from client processes.
     * 
     * To do this we:
     *  create a ClientState which is uniquely identified by a local String id
     *  return that id as the response.
     * 
     */
    public void onNew(INKFRequestContext aContext) throws Exception
    {
        //create a client state object for the given websocket
        WebSocket.Connection wso = aContext.sourcePrimary(WebSocket.Connection.class);
        String socketId = Integer.toString(mSocketId.getAndIncrement());
        ClientState s = new ClientState(socketId, wso, PERIOD);
        // The state is registered before the id is returned, so a sink or delete carrying that id
        // can find it.
        mSocketIdToState.put(socketId, s);
        
        //return the socket id as the response
        aContext.createResponseFrom(socketId);
    }

    /**
     * Request to close a websocket connection.
     */
    public void onDelete(INKFRequestContext aContext) throws Exception
    {
        //obtain the socket id from the parameters of the delete request
        String socketId = aContext.getThisRequest().getArgumentValue("socketid");
        
        //pull out the state
        ClientState s = mSocketIdToState.remove(socketId);
        
        //it might be a duplicate delete or it might not be there at all!
        if (s != null)
        {
            //kill it nicely
            s.stop();
        }
    }

    /**
     * Websocket message sent from client endpoint to socket identified by "socketid".
     * We pick the socket state from the collection maintained by this accessor and
     * pass it the event
     */
    public void onSink(INKFRequestContext aContext) throws Exception
    {
        //obtain the socket id from the parameters of the sink request
        String socketId = aContext.getThisRequest().getArgumentValue("socketid");
        
        //pull out the state
        ClientState s = mSocketIdToState.get(socketId);
        
        //it might be a late sink after close we need to consider
        if (s != null)
        {
            //extract json object from the request payload
            JSONObject m = aContext.sourcePrimary(JSONObject.class);
            s.processEvent(aContext, m);
        }
    }
}
