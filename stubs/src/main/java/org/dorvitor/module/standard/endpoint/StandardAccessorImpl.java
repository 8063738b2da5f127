/* Stand-in for the host kernel: an endpoint whose verbs go to onSource, onSink, onExists, onDelete and onNew. */
package org.dorvitor.module.standard.endpoint;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;

public abstract class StandardAccessorImpl extends StandardEndpointImpl
{
    public void handleRequest(NKFContextImpl aContext) throws Exception
    {
        String verb = aContext.getRequest().mVerb;
        if (verb.equals("SOURCE")) onSource(aContext);
        else if (verb.equals("SINK")) onSink(aContext);
        else if (verb.equals("EXISTS")) onExists(aContext);
        else if (verb.equals("DELETE")) onDelete(aContext);
        else if (verb.equals("NEW")) onNew(aContext);
        else unsupported(aContext);
    }

    public void onSource(INKFRequestContext aContext) throws Exception
    {
        unsupported(aContext);
    }

    public void onSink(INKFRequestContext aContext) throws Exception
    {
        unsupported(aContext);
    }

    public void onExists(INKFRequestContext aContext) throws Exception
    {
        unsupported(aContext);
    }

    public void onDelete(INKFRequestContext aContext) throws Exception
    {
        unsupported(aContext);
    }

    public void onNew(INKFRequestContext aContext) throws Exception
    {
        unsupported(aContext);
    }

    private void unsupported(INKFRequestContext aContext) throws Exception
    {
        NKFContextImpl context = (NKFContextImpl)aContext;
        throw new Exception(context.getRequest().mVerb + " is not supported by " + context.getRequest().mBase);
    }
}
