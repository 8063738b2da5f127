/* Stand-in for the host kernel: a space whose identifiers SOURCE fixed values. */
package org.dorvitor.layer0.urii;

import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class ValueSpace extends StandardSpace
{
    public ValueSpace(int aSize)
    {
        super("values", null);
    }

    public void put(String aIdentifier, final Object aValue, Object aExpiry)
    {
        register(aIdentifier, new StandardAccessorImpl()
        {
            public void onSource(INKFRequestContext aContext)
            {
                aContext.createResponseFrom(aValue);
            }
        });
    }

    public void onCommissionSpace(IKernel aKernel)
    {
    }
}
