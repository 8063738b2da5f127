/* Stand-in for the host kernel: an endpoint that wraps a delegate space and sees each request for it. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.module.standard.StandardSpace;

public abstract class TransparentOverlayImpl extends StandardEndpointImpl
{
    private StandardSpace mDelegate;

    public void setDelegateSpace(StandardSpace aSpace)
    {
        mDelegate = aSpace;
    }

    public StandardSpace getDelegateSpace()
    {
        return mDelegate;
    }

    public void handleRequest(NKFContextImpl aContext) throws Exception
    {
        onRequest(aContext.getRequest().mBase, aContext);
    }

    public abstract void onRequest(String aElementId, INKFRequestContext aContext) throws Exception;
}
