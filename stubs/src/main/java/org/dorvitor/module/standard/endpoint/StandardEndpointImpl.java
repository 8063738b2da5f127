/* Stand-in for the host kernel: what every endpoint has; the kernel hands it each request it resolves to. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.module.standard.StandardSpace;

public abstract class StandardEndpointImpl
{
    private StandardSpace mSpace;
    private boolean mThreadSafe;

    public void setSpace(StandardSpace aSpace)
    {
        mSpace = aSpace;
    }

    public StandardSpace getSpace()
    {
        return mSpace;
    }

    public StandardSpace getStandardSpace()
    {
        return mSpace;
    }

    public void declareThreadSafe()
    {
        mThreadSafe = true;
    }

    public boolean isThreadSafe()
    {
        return mThreadSafe;
    }

    public void postCommission(INKFRequestContext aContext) throws Exception
    {
    }

    public void preDecommission(INKFRequestContext aContext) throws Exception
    {
    }

    public abstract void handleRequest(NKFContextImpl aContext) throws Exception;
}
