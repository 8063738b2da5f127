/*
 * Keeps one stopwatch client's state and timing. processEvent sends the client's event, prefixed
 * with "watch.", to an SCXML state machine whose state is persisted at pds:/stopwatch2/<id>,
 * applies the returned state to the timing fields, and sinks a JSON message to
 * wsResponse:/message. The polling thread calls poll, which pushes the elapsed time over the
 * websocket while running; both take the instance lock so state and times stay consistent.
 */
package org.dorvitor.demo.statemachine.stopwatch2;

import java.io.IOException;
import java.util.Date;

import org.eclipse.jetty.websocket.WebSocket;
import org.json.JSONObject;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;

public class ClientState 
{
		
	private final String mId; // ID of the state stored under pds:/stopwatch2/
	private final WebSocket.Connection mWebsocket;
	/**
	 * Empty until the first event, so poll sends nothing before then.
	 */
	private String mState = "";
	/**
	 * Epoch milliseconds of the latest entry into running; 0 after a reset, which poll treats as
	 * not started.
	 */
	private long mStartTime;
	/**
	 * Milliseconds banked from earlier running spans.
	 */
	private long mElapsedDuration;
	
	public ClientState(String aId, WebSocket.Connection aWebsocket)
	{
		mId = aId;
		mWebsocket = aWebsocket;
	}

	public void processEvent(INKFRequestContext aContext, JSONObject aEvent) throws Exception
	{
		// ask the state machine for the target state
		INKFRequest req = aContext.createRequest("active:scxml");
		req.addArgument("operator", "res:/org/dorvitor/demo/statemachine/stopwatch2/scxml.xml");
		
		String event = aEvent.getString("event");
		
		// For example, event "start" is sent as "watch.start".
		req.addArgument("event", "watch."+event);
		req.addArgument("state", "pds:/stopwatch2/"+mId);
		
		IHDSNode response = (IHDSNode) aContext.issueRequest( req );
		String state= (String) response.getFirstValue("/statemachine/state");
		
		String time = null;
		
		// The state and its times change together under this lock, which poll holds too.
		synchronized (this)
		{
			mState = state;
			
			if (state.equals("running"))
			{
				mStartTime = (new Date()).getTime();
			}
			else if (state.equals("stopped"))
			{
				
			}
			else if (state.equals("reset"))
			{
				mElapsedDuration = 0;
				mStartTime = 0;
				time = "0";
			}
			else if (state.equals("paused"))
			{
				long t = (new Date()).getTime();
				// Running entered at 1000 and paused at 4000 banks 3000 ms.
				mElapsedDuration += (t - mStartTime);
			}
		}
		
		
		// Only a reset adds time, giving {"state": "reset", "time": 0}.
		String message = "{\"state\": \""+state+"\"";
		
		if (time != null)
		{
			message+=", \"time\": "+time;
		}
		
		message+="}";
		
		aContext.sink("wsResponse:/message", message);
		
	}
	
	public synchronized void poll(INKFRequestContext aContext) throws Exception
	{
		if (mState.equals("running"))
		{
			long elapsed = mElapsedDuration;
			long startTime = mStartTime;
			
			if (startTime>0)
			{
				// With 3000 ms banked, start 10000 and now 10500, it sends 3500.
				elapsed += (new Date()).getTime() - startTime;
				
				// send
				sendTime(elapsed);
			}
		}
		
	}
	
	
	private void sendTime(long aTime) throws IOException
	{
	
		String message = "{\"time\": "+aTime+"}";
		// Written straight to the stored connection from the polling thread.
		mWebsocket.sendMessage(message);
	}
	
	public void stop() {
	}
}
