package org.dorvitor.demo.statemachine.pong2;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jetty.websocket.WebSocket;
import org.json.JSONObject;
import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * POJO that maintains the state of a client registered on the websocket
 * i.e. name, opponent, game, current state machine state and wins
 *
 */
public class ClientState
{
    private final String mId;
    private String mName;
    private String mOpponentId;
    private String mGameId;
    
    private final WebSocket.Connection mWebsocket;
    private final float mTimeStep;
    private final NumberFormat mAngleFormat;
    private String mCurrentState;
    
    private int mWins;

    public ClientState(String aId, WebSocket.Connection aWebsocket, long aPeriod)
    {
        mId = aId;
        mWebsocket = aWebsocket;
        mTimeStep = aPeriod / 1000.0f;
        mAngleFormat = NumberFormat.getInstance(Locale.US);
        mAngleFormat.setMaximumFractionDigits(3);
        mAngleFormat.setMinimumFractionDigits(3);
        mAngleFormat.setGroupingUsed(false);
    }
    
    public String getId()
    {
        return mId;
    }
    
    public String getName()
    {
        return mName;
    }
    
    public void setName(String aName)
    {
        mName = aName;
    }
        
    public void setOpponent(String aOpponentId)
    {
        mOpponentId = aOpponentId;
    }

    public String getOpponent()
    {
        return mOpponentId;
    }
    
    public void setGameId(String aGameId)
    {
        mGameId = aGameId;
    }
    
    public String getGameId()
    {
        return mGameId;
    }
    
    public String getCurrentState()
    {
        return mCurrentState;
    }
    
    public WebSocket.Connection getWebSocket()
    {
        return mWebsocket;
    }
    
    public void win()
    {
        mWins++;
    }
    
    public int getWins()
    {
        return mWins;
    }
    
    /**
     * Parse the incoming event: mouse events go to the game, all others to the state machine
     * @param aContext - context to use for NKF state machine callbacks
     * @param aEvent - event and parameters to apply
     */
    public void processEvent(INKFRequestContext aContext, JSONObject aEvent) throws Exception
    {
        String event = aEvent.getString("event");
        
        if (event.equals("mouse"))
        {
            float x = (Integer)aEvent.get("x");
            float y = (Integer)aEvent.get("y");
            // Pixel coordinates go to the game unconverted; getGame creates the game if none
            // exists for this id.
            ClientEventAccessor.getGame(mGameId).setMouse(mId, x, y);
        } else
        {
            Map map = new HashMap();
            // Without "data" the state machine gets an empty map; only top-level keys are copied,
            // and nested values stay as JSON objects.
            if (aEvent.has("data"))
            {
                JSONObject data = aEvent.getJSONObject("data");
                Iterator<String> i = data.keys();
                while(i.hasNext())
                {
                    String key = i.next();
                    Object val = data.get(key);
                    map.put(key, val);
                }
            }
            
            try
            {
                // The new state is kept even if the reply fails to send; the failure is printed
                // and rethrown to the caller.
                mCurrentState = Utils.sendEventToSM(event, mId, map, aContext);
                mWebsocket.sendMessage("{\"state\":\"" + mCurrentState + "\"}");
            }
            catch(Exception e)
            {
                System.out.println(org.dorvitor.layer0.util.Utils.throwableToString(e));
                throw e;
            }
        }
    }
    
    /**
     * Nothing to poll for a client
     */
    public void poll(INKFRequestContext aContext) throws Exception
    {
    }

    /**
     * Send the stop event to the state machine of this client
     */
    public void stop(INKFRequestContext aContext) throws Exception
    {
        // The stop event carries a null map, where processEvent always passes a map.
        mCurrentState = Utils.sendEventToSM("stop", mId, null, aContext);
    }
}
