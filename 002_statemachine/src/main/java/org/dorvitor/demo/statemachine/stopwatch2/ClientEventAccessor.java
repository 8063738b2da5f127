/*
 * Runs one background thread that polls every connected stopwatch client about every 100 ms, while
 * websocket lifecycle requests add, route events to and remove those clients. onNew gives each
 * connection a sequential id, sinks an empty persisted state under pds:/stopwatch2/<id> and
 * registers a ClientState; onSink and onDelete find that state by their "socketid" argument.
 * postCommission must run before polling can start, and preDecommission ends the loop and waits
 * for it to finish.
 */
package org.dorvitor.demo.statemachine.stopwatch2;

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

public class ClientEventAccessor
extends StandardAccessorImpl
implements Runnable
{
	/**
	 * Ids start at 0 and rise by one per connection; getAndIncrement keeps them distinct even when
	 * onNew runs on several request threads at once.
	 */
	private AtomicInteger mSocketId = new AtomicInteger();
	/**
	 * Keyed by the decimal id string, which also names the persisted resource; synchronized
	 * because request threads change it while the polling thread reads it.
	 */
	private Map<String,ClientState > mSocketIdToState = 
		Collections.synchronizedMap(new HashMap()); 
	/**
	 * Volatile so that the null written by preDecommission is seen by the polling loop, which ends
	 * once it reads null.
	 */
	private volatile Thread mThread;
	private IKernel mKernel;
			
    public ClientEventAccessor()
    {
        declareThreadSafe();
    }
    
    public void postCommission(INKFRequestContext aContext) throws Exception
    {
    	mThread  = new Thread(this);
    	mKernel = aContext.getKernelContext().getKernel();
    	// Started only after both fields are set, so run neither sees a null kernel nor exits at
    	// once on a null mThread.
    	mThread.start();
    }
    
    public void preDecommission(INKFRequestContext aContext) throws Exception 
    {
    	// Clearing the field makes the loop condition false, the interrupt cuts short a sleep, and
    	// join waits for the current pass, so no poll runs after this returns.
    	Thread t = mThread;
    	mThread = null;
    	t.interrupt();
    	t.join();
    }
    
    public void run()
    {
        // poll period in milliseconds
        final long PERIOD = 100;
        // root request scope for the contexts used while polling
        IRequestScopeLevel scope = RequestScopeLevelImpl.createRootScopeLevel(getSpace());
        ParametersImpl parameters = new ParametersImpl();
        // Main loop
        while (mThread != null)
        {
            NKFLifecycleEventContextImpl context =
                new NKFLifecycleEventContextImpl(mKernel, scope,
                    this, parameters);
            	long t0 = System.currentTimeMillis();
                
            	// A copy is iterated, so sockets may open and close during the pass.
            	for (ClientState clientState: new ArrayList<>(mSocketIdToState.values()))
            	{
            		try 
            		{
            			clientState.poll(context);
            		}
            		catch(Exception ex)
            		{
            			// A failure in one client is printed and the pass continues with the rest.
            			ex.printStackTrace();
            		}
            	}
            	
            long  diff = (System.currentTimeMillis() - t0);
         
            // A pass of 30 ms sleeps 70 ms; a pass of 120 ms gives -20, so the next pass starts at
            // once and the period is at least 100 ms, not fixed.
            long delay = PERIOD - diff;
            if (delay > 0)
            {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) { /* interrupted, it's ok */ }
            }
        }
    
    }

	public void onNew(INKFRequestContext aContext) throws Exception 
	{
		WebSocket.Connection connection = aContext.sourcePrimary(WebSocket.Connection.class);
		
		// The first connection gets "0", the next "1", and so on.
		String socketId = Integer.toString(mSocketId.getAndIncrement());
		ClientState s = new ClientState(socketId,connection);
		
		// Create the socket state
		aContext.sink("pds:/stopwatch2/"+socketId, "");
			
		// Put in the map only after the persisted state exists, so neither poll nor onSink can
		// reach a client without it.
		mSocketIdToState.put(socketId, s);
		
		aContext.createResponseFrom(socketId);	
	}
	
	public void onDelete(INKFRequestContext aContext) throws Exception 
	{
		// Must be an id that onNew returned and that is still registered.
		String socketId = aContext.getThisRequest().getArgumentValue("socketid");
		ClientState s = mSocketIdToState.remove(socketId);
		s.stop();
		aContext.delete("pds:/stopwatch2/"+socketId);
	}
	
	public void onSink(INKFRequestContext aContext) throws Exception 
	{
		String socketId = aContext.getThisRequest().getArgumentValue("socketid");
		ClientState s = mSocketIdToState.get(socketId);
		JSONObject event = aContext.sourcePrimary(JSONObject.class);
		// The JSON must carry a string "event" field, which processEvent reads.
		s.processEvent(aContext, event);
	}
	
}
