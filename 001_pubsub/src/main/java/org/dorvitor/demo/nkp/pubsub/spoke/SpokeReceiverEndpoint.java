/*
 * Collects received messages in arrival order and serves them as a JSON list starting from a
 * caller-given index, so a caller can fetch only the messages after those it already has.
 */
package org.dorvitor.demo.nkp.pubsub.spoke;

import java.util.ArrayList;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class SpokeReceiverEndpoint extends StandardAccessorImpl
	{
	public SpokeReceiverEndpoint()
		{
		declareThreadSafe();
		mList = new ArrayList();
		}
	
	@Override
	public void onSink(INKFRequestContext aContext)throws Exception
		{
		String m = aContext.sourcePrimary(String.class);
		
		synchronized(mList)
			{
			mList.add(m);
			}
		
		System.out.println("MessageReceiver: "+m);
		}
	
	public void onSource(INKFRequestContext aContext) throws Exception
		{
		// A non-numeric idx throws NumberFormatException, and an idx at or past the list size
		// yields an empty data list.
		int idx = Integer.parseInt(aContext.getThisRequest().getArgumentValue("idx"));
		
		StringBuilder b = new StringBuilder();
		
		b.append("{ \"data\" : [ ");
		
		synchronized(mList)
			{
			int size = mList.size();
			// Each entry pairs the index with the escaped message: with messages "a" and "b" and
			// idx 1, the output is { "data" : [ [ 1, "b" ], ] }.
			for(int i=idx;i<size;i++)
				{
				b.append("[ ");
				b.append(i);
				b.append(", \"");
				b.append(escapeJson(mList.get(i)));
				b.append("\" ], ");
				}
			}
		
		b.append("] } ");
		
		INKFResponse resp = aContext.createResponseFrom(b.toString());
		resp.setExpiry(0);
		}
	
	// Escapes a message so it can sit inside a JSON string literal
	private static String escapeJson(String aValue)
		{
		if (aValue == null)
			{
			return null;
			}
		return aValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		}
	
	private ArrayList<String> mList;
	}
