/*
 * Keeps one session id for every request to this endpoint. Sink sets it, delete clears it, exists
 * reports whether it is set, and source returns it or throws when it is unset.
 */
package org.dorvitor.demo.nkp.pubsub.spoke;

import org.dorvitor.layer0.nkf.INKFExpiryFunction;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Holds the id of the current pubsub session.
 */
public class SpokeEndpoint extends StandardAccessorImpl
	{
	public SpokeEndpoint()
		{
		declareThreadSafe();
		}
	
	public void onDelete(INKFRequestContext aContext) throws Exception
		{
		System.out.println("Session DELETE: "+mSessionId);
		mSessionId = null;
		}

	public void onExists(INKFRequestContext aContext) throws Exception
		{
		aContext.createResponseFrom(mSessionId != null);
		}
	
	public void onSink(INKFRequestContext aContext) throws Exception
		{
		mSessionId = aContext.sourcePrimary(String.class);
		
		System.out.println("Session SINK: "+mSessionId);
		}
	
	public void onSource(INKFRequestContext aContext) throws Exception
		{
		if (mSessionId == null)
			{
			throw new Exception("Session does not exist");
			}
		
		System.out.println("Session SOURCE: "+mSessionId);
		
		INKFResponse resp = aContext.createResponseFrom(mSessionId);
		// Cached copies of this response expire once the stored id no longer equals the id
		// returned here, for example after a delete or a new sink.
		resp.setExpiry(6, new SessionExpiry(mSessionId));
		}
	
	class SessionExpiry implements INKFExpiryFunction
		{
		public SessionExpiry(String aSessionId)
			{
			mLocalSessionId = aSessionId;
			}
		
		public boolean isExpired(long aNow)
			{
			return !(mLocalSessionId.equals(mSessionId));
			}

		private String mLocalSessionId;
		}
	
	private String mSessionId;
	}
