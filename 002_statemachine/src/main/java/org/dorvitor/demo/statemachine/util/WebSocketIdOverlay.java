/*
 * Passes each request unchanged to the wrapped space; when it carries a "socketid" argument, that
 * id is also published in the request scope as wsRequest:/socketid for endpoints inside to read.
 */
package org.dorvitor.demo.statemachine.util;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.urii.ValueSpace;
import org.dorvitor.module.standard.endpoint.TransparentOverlayImpl;

public class WebSocketIdOverlay extends
		TransparentOverlayImpl {

	public WebSocketIdOverlay() {
		declareThreadSafe();
	}

	

	@Override
	public void onRequest(String elementId, INKFRequestContext aContext)
			throws Exception {
		INKFRequest reqOut = aContext.getThisRequest().getIssuableClone();
		
		if (aContext.getThisRequest().argumentExists("socketid"))
		{
			String socketId = aContext.getThisRequest().getArgumentValue("socketid");
			// A one-entry space, commissioned with the kernel before it is injected into the
			// outgoing request.
			ValueSpace vs = new ValueSpace(1);
			vs.put("wsRequest:/socketid", socketId, null);
			vs.onCommissionSpace(aContext.getKernelContext().getKernel());
			reqOut.injectDurableRequestScope(vs);
		}
		// The wrapped space is added to the scope in every case, and its response is returned as
		// this request's response.
		reqOut.injectRequestScope(getDelegateSpace());
		INKFResponseReadOnly resp = aContext.issueRequestForResponse(reqOut);
		aContext.createResponseFrom(resp);
	}
}
