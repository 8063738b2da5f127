/* Stand-in for the host kernel: a response; expiry is recorded, as the stand-in has no cache. */
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.layer0.nkf.INKFExpiryFunction;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.request.IResponse;

public class NKFResponseImpl implements INKFResponse, IResponse
{
    private final Object mRepresentation;
    private int mExpiryType;
    private INKFExpiryFunction mExpiryFunction;

    public NKFResponseImpl(Object aRepresentation)
    {
        mRepresentation = aRepresentation;
    }

    public Object getRepresentation()
    {
        return mRepresentation;
    }

    public void setExpiry(int aType)
    {
        mExpiryType = aType;
    }

    public void setExpiry(int aType, INKFExpiryFunction aFunction)
    {
        mExpiryType = aType;
        mExpiryFunction = aFunction;
    }

    public IResponse getKernelResponse()
    {
        return this;
    }
}
