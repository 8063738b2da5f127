/* Stand-in for the host kernel: one level of a request scope; null is the empty scope. */
package org.dorvitor.request.impl;

import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.IRequestScopeLevel;

public class RequestScopeLevelImpl implements IRequestScopeLevel
{
    public final StandardSpace mSpace;
    public final RequestScopeLevelImpl mParent;

    private RequestScopeLevelImpl(StandardSpace aSpace, RequestScopeLevelImpl aParent)
    {
        mSpace = aSpace;
        mParent = aParent;
    }

    public static IRequestScopeLevel createRootScopeLevel(StandardSpace aSpace)
    {
        return createNonDurableScopeLevel(aSpace, null);
    }

    public static IRequestScopeLevel createNonDurableScopeLevel(StandardSpace aSpace, IRequestScopeLevel aParent)
    {
        return aSpace == null ? aParent : new RequestScopeLevelImpl(aSpace, (RequestScopeLevelImpl)aParent);
    }
}
