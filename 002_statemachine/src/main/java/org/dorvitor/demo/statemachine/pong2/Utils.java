/*
 * Carries events two ways: sendEventToSM sends an active:scxml request against a fixed SCXML
 * definition, with state kept per client, and returns the resulting state name; sendEventToClient
 * wraps an event as JSON with a callFn name and optional data and writes it to a websocket.
 */
package org.dorvitor.demo.statemachine.pong2;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.websocket.WebSocket;
import org.json.JSONObject;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;

public class Utils {
    public static String getStateResourceIdentifierFor(String aStateMachineId) {
        // Each state machine's state lives at a path built from its id, e.g. "pds:/sm/abc".
        return "pds:/sm/" + aStateMachineId;
    }

    public static String sendEventToSM(String aEvent, String aSM, Map aOptionalEventPayload,
            INKFRequestContext aContext) throws Exception {
        INKFRequest req = aContext.createRequest("active:scxml");
        req.addArgument("operator", "res:/org/dorvitor/demo/statemachine/pong2/scxml.xml");
        req.addArgument("event",aEvent);
        
        Map payload = aOptionalEventPayload;
        if (aOptionalEventPayload==null) {
            payload = new HashMap();
        }
        // A supplied payload map gets client_id written into it. aSM is both the client id and the
        // state key, so each client has its own machine.
        payload.put("client_id", aSM);
        req.addArgumentByValue("data", payload);
        req.addArgument("state",Utils.getStateResourceIdentifierFor(aSM));
        IHDSNode rep = (IHDSNode) aContext.issueRequest(req);
        // Reads the new state name from the response tree.
        return (String)rep.getFirstValue("/statemachine/state");
    }

    public static void sendEventToClient(String aEvent, WebSocket.Connection aWebSocket, Map<String,Object> aOptionalEventPayload,
            INKFRequestContext aContext) throws Exception {
        JSONObject json = new JSONObject();
        json.put("callFn", aEvent);
        // data is left out when the payload is null or empty, giving just {"callFn": ...};
        // aContext is not used.
        if (aOptionalEventPayload!=null && aOptionalEventPayload.size()>0) {
            JSONObject data = new JSONObject();
            json.put("data",data);
            for (Map.Entry<String,Object> entry : aOptionalEventPayload.entrySet()) {
                String name = entry.getKey();
                Object value = entry.getValue();
                data.put(name, value);
            }
        }
        aWebSocket.sendMessage(json.toString());
    }
}
