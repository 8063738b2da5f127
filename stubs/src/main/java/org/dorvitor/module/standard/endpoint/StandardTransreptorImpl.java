/* Stand-in for the host kernel: an endpoint that turns its primary into the representation class it declares. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;

public abstract class StandardTransreptorImpl extends StandardEndpointImpl
{
    private Class mTo;

    public void declareToRepresentation(Class aClass)
    {
        mTo = aClass;
    }

    public boolean transreptsTo(Class aClass)
    {
        return mTo != null && aClass.isAssignableFrom(mTo);
    }

    public void handleRequest(NKFContextImpl aContext) throws Exception
    {
        onTransrept(aContext);
    }

    public abstract void onTransrept(INKFRequestContext aContext) throws Exception;
}
