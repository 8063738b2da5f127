/*
 * Acts as a publish/subscribe hub whose onSource branches on the activeType argument. A subscribe
 * request is held open: its context is stored in a shared concurrent map under a generated session
 * id, and that id is sunk to pubsub:session. Publish finds the sender by the id argument and
 * issues an async psMessage request through each stored context. Unsubscribe deletes the session
 * resource, completes the held request with "done", and drops its map entry.
 */
package org.dorvitor.demo.nkp.pubsub.hub;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFResponseImpl;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IResponse;

public class HubEndpoint extends StandardAccessorImpl
	{
	public HubEndpoint()
	{
	declareThreadSafe();
	mConnections = new ConcurrentHashMap();
	mSessionIndex = new AtomicInteger();
	}
	
	public void onSource(INKFRequestContext aContext)throws Exception
		{
		try {
			String activeType = aContext.getThisRequest().getArgumentValue("activeType");
			System.out.println(activeType);
			if ("pshSubscribe".equals(activeType))
				{
				String name = aContext.source("arg:name",String.class);
				// The id joins a per-instance counter with a random hex token, for example "3-"
				// plus the token; the counter part keeps ids distinct even if tokens repeat.
				String sessionId = mSessionIndex.incrementAndGet() + "-" + newSessionToken();
				
				mConnections.put(sessionId,new State(sessionId,name,Thread.currentThread(),aContext));
				aContext.sink("pubsub:session",sessionId);
				
				//Set no response so we suspend this thread
				aContext.setNoResponse();
				}
			else if ("pshPublish".equals(activeType))
				{
				State sender = getStateForRequest(aContext);
				String message = aContext.source("arg:message",String.class);
							
				// The sender's own entry is included, so the publisher also receives its message,
				// and the name argument is always the sender's.
				for(Map.Entry<String, State> entry : mConnections.entrySet())
					{
					State s = entry.getValue();
					
					INKFRequest req = s.mContext.createRequest("active:psMessage");
					
					req.addArgumentByValue("name", sender.mName);
					req.addArgumentByValue("message", message);
					
					s.mContext.issueAsyncRequest(req);
					}
				}
			else if ("pshUnsubscribe".equals(activeType))
				{
				State state = getStateForRequest(aContext);
				
				INKFRequestContext ctx = state.mContext;
				
				ctx.delete("pubsub:session");
				
				ctx.createResponseFrom(null);
				
				INKFResponse response = ctx.createResponseFrom("done"); 
				
				// The response is handed to the context suspended at subscribe, so that held
				// request returns "done".
				IResponse kernelResponse = ((NKFResponseImpl)response).getKernelResponse();
				
				((NKFContextImpl)state.mContext).handleAsyncResponse(kernelResponse);

				// Once removed, a later publish or unsubscribe with this id fails in
				// getStateForRequest.
				mConnections.remove(state.mId);
				}
			}
		catch(Exception ex)
			{
			ex.printStackTrace();
			throw ex;
			}
		}
	
	/**
	 * Turns 16 random bytes into a non-negative hex string; leading zero digits are dropped, so it
	 * has at most 32 characters.
	 */
	private static String newSessionToken()
		{
		byte[] bytes = new byte[16];
		sRandom.nextBytes(bytes);
		return new BigInteger(1, bytes).toString(16);
		}
	
	private State getStateForRequest(INKFRequestContext aContext)throws Exception
		{
		String id = aContext.source("arg:id",String.class);
		System.out.println("Retrieving Session:"+id);
		State s = mConnections.get(id);
		if (s == null)
			{
			throw new Exception("Unkown session");
			}
		return s;
		}
	
	/**
	 * Per-subscriber record whose context is used both to deliver messages and to finish the
	 * suspended subscribe request.
	 */
	class State
		{
		public State(String aId, String aName, Thread aThread, INKFRequestContext aContext)
			{
			mId = aId;
			mName = aName;
			mThread = aThread;
			mContext = aContext;
			}
		public String mId;
		public String mName;
		public INKFRequestContext mContext;
		public Thread mThread;
		}

	private static final SecureRandom sRandom = new SecureRandom();
	private Map<String, State> mConnections;
	private AtomicInteger mSessionIndex;
	}
