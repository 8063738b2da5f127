/* Stand-in for the host kernel: the context of one request; sub-requests put the endpoint's space on top of its scope. */
package org.dorvitor.layer0.nkf.impl;

import java.util.concurrent.CompletableFuture;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.Kernel;
import org.dorvitor.layer0.nkf.INKFKernelContext;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.IResponse;
import org.dorvitor.request.impl.RequestScopeLevelImpl;

public class NKFContextImpl implements INKFRequestContext, INKFKernelContext
{
    private final Kernel mKernel;
    private final RequestImpl mRequest;
    private final IRequestScopeLevel mScope;
    private NKFResponseImpl mResponse;
    private boolean mNoResponse;
    private final CompletableFuture<IResponse> mAsyncResponse = new CompletableFuture<IResponse>();

    public NKFContextImpl(Kernel aKernel, RequestImpl aRequest, IRequestScopeLevel aScope, StandardEndpointImpl aEndpoint)
    {
        mKernel = aKernel;
        mRequest = aRequest;
        mScope = RequestScopeLevelImpl.createNonDurableScopeLevel(aEndpoint.getSpace(), aScope);
    }

    public <T> T source(String aIdentifier, Class<T> aClass) throws Exception
    {
        String identifier = aIdentifier;
        if (identifier.startsWith("arg:"))
        {
            String name = identifier.substring("arg:".length());
            if (mRequest.mByValue.contains(name))
            {
                return (T)mKernel.transrept(mRequest.mArguments.get(name), aClass, mScope);
            }
            identifier = mRequest.getArgumentValue(name);
            if (identifier == null)
            {
                throw new Exception("No argument " + name + " in " + mRequest.mBase);
            }
        }
        RequestImpl request = new RequestImpl("SOURCE", identifier, mScope);
        request.mRepresentationClass = aClass;
        return (T)mKernel.issueForRepresentation(request);
    }

    public <T> T sourcePrimary(Class<T> aClass) throws Exception
    {
        return (T)mKernel.transrept(mRequest.mPrimary, aClass, mScope);
    }

    public void sink(String aIdentifier, Object aPrimary) throws Exception
    {
        RequestImpl request = new RequestImpl("SINK", aIdentifier, mScope);
        request.mPrimary = aPrimary;
        mKernel.issue(request);
    }

    public void delete(String aIdentifier) throws Exception
    {
        mKernel.issue(new RequestImpl("DELETE", aIdentifier, mScope));
    }

    public INKFRequest createRequest(String aIdentifier)
    {
        return new RequestImpl("SOURCE", aIdentifier, mScope);
    }

    public Object issueRequest(INKFRequest aRequest) throws Exception
    {
        return mKernel.issueForRepresentation((RequestImpl)aRequest);
    }

    public void issueAsyncRequest(INKFRequest aRequest)
    {
        mKernel.issueAsync((RequestImpl)aRequest);
    }

    public INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws Exception
    {
        return mKernel.issue((RequestImpl)aRequest);
    }

    public INKFResponse createResponseFrom(Object aRepresentation)
    {
        Object representation = aRepresentation;
        if (representation instanceof INKFResponseReadOnly)
        {
            representation = ((INKFResponseReadOnly)representation).getRepresentation();
        }
        mResponse = new NKFResponseImpl(representation);
        return mResponse;
    }

    public void setNoResponse()
    {
        mNoResponse = true;
    }

    /** Answers a request whose endpoint set no response; its issuer waits until then. */
    public void handleAsyncResponse(IResponse aResponse)
    {
        mAsyncResponse.complete(aResponse);
    }

    public INKFRequestReadOnly getThisRequest()
    {
        return mRequest;
    }

    public RequestImpl getRequest()
    {
        return mRequest;
    }

    public INKFKernelContext getKernelContext()
    {
        return this;
    }

    public IKernel getKernel()
    {
        return mKernel;
    }

    /** The response, once there is one. */
    public NKFResponseImpl getResponse() throws Exception
    {
        if (mNoResponse)
        {
            return (NKFResponseImpl)mAsyncResponse.get();
        }
        return mResponse != null ? mResponse : new NKFResponseImpl(null);
    }
}
