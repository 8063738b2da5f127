package org.dorvitor.demo.nkp.pubsub.spoke;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * Delivers a published message to this spoke: active:psMessage with name and message sinks
 * "NAME: MESSAGE" into pubsub:messages.
 */
public class SpokeMessageEndpoint extends StandardAccessorImpl
	{
	public SpokeMessageEndpoint()
		{
		declareThreadSafe();
		}
	
	public void onSource(INKFRequestContext aContext) throws Exception
		{
		String name = aContext.source("arg:name",String.class);
		String message = aContext.source("arg:message",String.class);
		aContext.sink("pubsub:messages",name+": "+message);
		}
	}
