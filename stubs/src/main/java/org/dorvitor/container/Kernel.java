/* Stand-in for the host kernel: resolves requests through their scope, then the host services, and runs them. */
package org.dorvitor.container;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFResponseImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.layer0.nkf.impl.RequestImpl;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;
import org.dorvitor.module.standard.endpoint.TransparentOverlayImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;

public class Kernel implements IKernel
{
    private final List<StandardSpace> mSpaces;
    private final StandardSpace mHost = new HostSpace();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(aRunnable ->
    {
        Thread t = new Thread(aRunnable);
        t.setDaemon(true);
        return t;
    });

    /** The spaces a start names, the first the default of the console. */
    public Kernel(StandardSpace... aSpaces)
    {
        mSpaces = Arrays.asList(aSpaces);
    }

    public List<StandardSpace> getSpaces()
    {
        return mSpaces;
    }

    public void start() throws Exception
    {
        for (StandardSpace space : mSpaces)
        {
            commission(space, true);
        }
    }

    public void stop() throws Exception
    {
        List<StandardSpace> spaces = new ArrayList<StandardSpace>(mSpaces);
        Collections.reverse(spaces);
        for (StandardSpace space : spaces)
        {
            commission(space, false);
        }
    }

    private void commission(StandardSpace aSpace, boolean aStart) throws Exception
    {
        for (StandardEndpointImpl endpoint : aSpace.getEndpoints())
        {
            NKFContextImpl context = new NKFLifecycleEventContextImpl(this, null, endpoint, new ParametersImpl());
            if (aStart)
            {
                endpoint.postCommission(context);
            }
            else
            {
                endpoint.preDecommission(context);
            }
            if (endpoint instanceof TransparentOverlayImpl)
            {
                commission(((TransparentOverlayImpl)endpoint).getDelegateSpace(), aStart);
            }
        }
    }

    /** Issues a request and waits for its response. */
    public NKFResponseImpl issue(RequestImpl aRequest) throws Exception
    {
        StandardEndpointImpl endpoint = null;
        for (RequestScopeLevelImpl level = (RequestScopeLevelImpl)aRequest.mScope; endpoint == null && level != null; level = level.mParent)
        {
            endpoint = level.mSpace.find(aRequest.mBase);
        }
        if (endpoint == null)
        {
            endpoint = mHost.find(aRequest.mBase);
        }
        if (endpoint == null)
        {
            throw new Exception("Request Resolution Failure: " + aRequest.mBase);
        }
        return dispatch(endpoint, aRequest);
    }

    private NKFResponseImpl dispatch(StandardEndpointImpl aEndpoint, RequestImpl aRequest) throws Exception
    {
        NKFContextImpl context = new NKFContextImpl(this, aRequest, aRequest.mScope, aEndpoint);
        if (aEndpoint.isThreadSafe())
        {
            aEndpoint.handleRequest(context);
        }
        else
        {
            synchronized (aEndpoint)
            {
                aEndpoint.handleRequest(context);
            }
        }
        return context.getResponse();
    }

    /** Issues a request and gives its representation in the class the request asks for. */
    public Object issueForRepresentation(RequestImpl aRequest) throws Exception
    {
        return transrept(issue(aRequest).getRepresentation(), aRequest.mRepresentationClass, aRequest.mScope);
    }

    /** Runs a request on a kernel thread; a failure is printed. */
    public void issueAsync(RequestImpl aRequest)
    {
        execute(() ->
        {
            try
            {
                issue(aRequest);
            }
            catch (Exception e)
            {
                System.err.println("async request " + aRequest.mBase + " failed: " + e);
            }
        });
    }

    public void execute(Runnable aRunnable)
    {
        mExecutor.execute(aRunnable);
    }

    public Object transrept(Object aRepresentation, Class aClass, IRequestScopeLevel aScope) throws Exception
    {
        if (aClass == null || aRepresentation == null || aClass.isInstance(aRepresentation))
        {
            return aRepresentation;
        }
        for (RequestScopeLevelImpl level = (RequestScopeLevelImpl)aScope; level != null; level = level.mParent)
        {
            StandardTransreptorImpl transreptor = level.mSpace.findTransreptor(aClass);
            if (transreptor != null)
            {
                RequestImpl request = new RequestImpl("TRANSREPT", "transrept:" + aClass.getName(), aScope);
                request.mPrimary = aRepresentation;
                return dispatch(transreptor, request).getRepresentation();
            }
        }
        if (aClass == JSONObject.class && aRepresentation instanceof String)
        {
            return new JSONObject((String)aRepresentation);
        }
        if (aClass == IReadableBinaryStreamRepresentation.class && aRepresentation instanceof byte[])
        {
            byte[] bytes = (byte[])aRepresentation;
            return (IReadableBinaryStreamRepresentation)() -> new ByteArrayInputStream(bytes);
        }
        throw new Exception("No transreption from " + aRepresentation.getClass().getName() + " to " + aClass.getName());
    }
}
