/* Stand-in for the host kernel: a context outside any request, for commissioning and an endpoint's own threads. */
package org.dorvitor.layer0.nkf.impl;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.Kernel;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.request.IRequestScopeLevel;

public class NKFLifecycleEventContextImpl extends NKFContextImpl
{
    public NKFLifecycleEventContextImpl(IKernel aKernel, IRequestScopeLevel aScope, StandardEndpointImpl aEndpoint, INKFParametersControl aParameters)
    {
        super((Kernel)aKernel, null, aScope, aEndpoint);
    }
}
