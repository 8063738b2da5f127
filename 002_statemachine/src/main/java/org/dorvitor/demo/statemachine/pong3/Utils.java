package org.dorvitor.demo.statemachine.pong3;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.websocket.WebSocket;
import org.json.JSONObject;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;

/**
 * Contains general utility methods
 */
public class Utils
    {
    /**
     * Each state machine keeps its state under its own pds: resource, keyed by its id.
     */
    public static String getStateResourceIdentifierFor(String aStateMachineId)
        {
        return "pds:/sm/"+aStateMachineId;
        }

    /** Convenience transreptor for sending async events to an scxml state machine */
    public static void sendAsyncEventToSM(String aEvent,String aSM,Map aOptionalEventPayload, INKFRequestContext aContext) throws Exception
        {
        // The request is issued asynchronously and no state is returned. When a payload is passed,
        // client_id is written into that same map, replacing any existing client_id.
        INKFRequest req = aContext.createRequest("active:scxml");
        req.addArgument("operator","res:/org/dorvitor/demo/statemachine/pong2/scxml.xml");
        req.addArgument("event", aEvent);
        Map payload = aOptionalEventPayload;
        if(aOptionalEventPayload == null)
            {
            payload = new HashMap();
            }
        payload.put("client_id", aSM);
        req.addArgumentByValue("data", payload);
        req.addArgument("state", getStateResourceIdentifierFor(aSM));
        aContext.issueAsyncRequest(req);
        }
    /** Convenience transreptor for sending a synchronous event to an scxml state machine and
     * getting back the new state name.
     * @param aEvent The name of the event
     * @param aSM The name of the state machine to which the event is sent
     * @param aOptionalEventPayload Optional arguments to send with the event.  May be null.
     * @param aContext The current request context
     * @return The new state machine state
     * @throws Exception An Exception is thrown if there is an exception in the state machine
     */
    public static String sendEventToSM(String aEvent,String aSM,Map aOptionalEventPayload, INKFRequestContext aContext) throws Exception
        {
        //update scxml state machine
        INKFRequest req = aContext.createRequest("active:scxml");
        req.addArgument("operator","res:/org/dorvitor/demo/statemachine/pong2/scxml.xml");
        req.addArgument("event", aEvent);
        Map payload = aOptionalEventPayload;
        if(aOptionalEventPayload == null)
            {
            payload = new HashMap();
            }
        // client_id always carries the target machine id and overwrites any caller value in the
        // passed map.
        payload.put("client_id", aSM);
        req.addArgumentByValue("data", payload);
        req.addArgument("state", getStateResourceIdentifierFor(aSM));
        // Blocks until the state machine has handled the event. The response is read as an HDS
        // tree whose /statemachine/state holds the new state name.
        IHDSNode rep = (IHDSNode)aContext.issueRequest(req);
        return (String)rep.getFirstValue("/statemachine/state");
        }
    
    /** Convenience transreptor for sending an event to a client. The
     * client may be executing Javascript in a browser page in which the event is used to initiate a Javascript callback
     * function.  The payload of the event is encoded in a JSON object and sent to the client over a web socket. 
     * Corresponding Javascript should be written on the client to handle receiving and processing the event.
     * @param aEvent The event name.
     * @param aWebSocket The websocket to use to send the message.
     * @param aOptionalEventPayload Optional payload to send with the event
     * @param aContext The current request context 
     */
    public static void sendEventToClient(String aEvent, WebSocket.Connection aWebSocket, Map<String,Object> aOptionalEventPayload, INKFRequestContext aContext) throws Exception
        {
        // The message has the form {"callFn": event, "data": {...}}. data is left out when the
        // payload is null or empty, and JSONObject or JSONArray values are nested as they are.
        JSONObject json = new JSONObject();
        json.put("callFn",aEvent);
        if(aOptionalEventPayload != null && aOptionalEventPayload.size() > 0)
            {
            JSONObject data = new JSONObject();
            json.put("data",data);
            for(Map.Entry<String, Object> entry:aOptionalEventPayload.entrySet())
                {
                String name = entry.getKey();
                Object value = entry.getValue();
                data.put(name, value);
                }
            }
        // sendMessage can throw IOException, for example on a closed connection, and the exception
        // propagates to the caller.
        aWebSocket.sendMessage(json.toString());
        }
    }
