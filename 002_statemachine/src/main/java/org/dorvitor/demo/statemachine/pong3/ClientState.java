package org.dorvitor.demo.statemachine.pong3;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jetty.websocket.WebSocket;
import org.json.JSONObject;
import org.dorvitor.layer0.nkf.INKFRequestContext;

/*
 * This class represents the state of a client session
 */

public class ClientState {
	//client side socket id
	private final String mId;
	//player name in the game
	private String mName;
	//opponent id
	private String mOpponentId;
	//the id of the game state
	private String mGameId;
	//web socket
	private final WebSocket.Connection mWebsocket;
	//duration of poll period in seconds
	private final float mTimeStep;
	//number format with three fraction digits
	private final NumberFormat mAngleFormat;
	//the current state of the state machine
	private String mCurrentState;
	//number of games won in this session
	private int mWins;
	
	public ClientState(String aId, WebSocket.Connection aWebsocket, long aPeriod) {
		mId = aId;
		mWebsocket = aWebsocket;
		// Milliseconds to seconds, e.g. 25 becomes 0.025.
		mTimeStep = aPeriod / 1000f;
		// The fixed US locale keeps '.' as the decimal separator; 1234.5 formats as "1234.500".
		mAngleFormat = NumberFormat.getInstance(Locale.US);
		mAngleFormat.setMaximumFractionDigits(3);
		mAngleFormat.setMinimumFractionDigits(3);
		mAngleFormat.setGroupingUsed(false);
	}
	
	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String aName) {
		this.mName = aName;
	}

	public void setOpponent(String aOpponentId) {
		this.mOpponentId = aOpponentId;
	}

	public String getOpponent() {
		return mOpponentId;
	}
	
	public void setGameId(String aGameId) {
		mGameId = aGameId;
	}
	
	public String getGameId() {
		return mGameId;
	}

	public String getCurrentState() {
		return mCurrentState;
	}

	public WebSocket.Connection getWebSocket() {
		return mWebsocket;
	}
	
	public void win() {
		mWins++;
	}
	
	public int getWins() {
		return mWins;
	}

	/*
	 * Called on websocket event from a connected client.
	 * 
	 * Mouse events go directly into the game state;
	 * all other events go into the state machine and the
	 * resulting state is sent back to the client.
	 */
	public void processEvent(INKFRequestContext aContext, JSONObject aEvent) throws Exception {
		//the name of the event
		String event = aEvent.getString("event");
		if(event.equals("mouse")) {
			//do this in a tight loop - do it directly in the game state
			float x = (Integer)aEvent.get("x");
			float y = (Integer)aEvent.get("y");
			// getGame creates the game if it is absent, so a mouse event for an unknown game id
			// creates one.
			ClientEventAccessor.getGame(mGameId).setMouse(mId, x, y);
		}
		else {
			//all other events go into the state machine
			Map map = new HashMap();
			// With no data the state machine receives an empty map.
			if(aEvent.has("data")) {
				//this is map data so extract it in to a map
				JSONObject data = aEvent.getJSONObject("data");
				Iterator<String> i = data.keys();
				while(i.hasNext()) {
					String key = i.next();
					Object val = data.get(key);
					map.put(key, val);
				}
			}
			//execute an event with map on state machine identified by the resource id
			try {
				mCurrentState = Utils.sendEventToSM(event, mId, map, aContext);
				// The reply has the form {"state":"<name>"}.
				mWebsocket.sendMessage("{\"state\":\"" + mCurrentState + "\"}");
			}
			catch(Exception e) {
				// The failure is logged, then rethrown so the caller sees it.
				System.out.println(org.dorvitor.layer0.util.Utils.throwableToString(e));
				throw e;
			}
		}
	}
	
	/*
	 * Called periodically.
	 * NOOP
	 */
	public void poll(INKFRequestContext aContext) throws Exception {
	}
	
	/*
	 * Called when the socket closes or polling fails.
	 * 
	 * Emit a special stop event to close down and
	 * clean the state machine branch
	 */
	
	public void stop(INKFRequestContext aContext) throws Exception {
		// The stop event carries a null map, and the resulting state is kept as the current state.
		mCurrentState = Utils.sendEventToSM("stop", mId, null, aContext);
	}
}
