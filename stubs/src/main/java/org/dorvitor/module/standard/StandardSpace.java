/* Stand-in for the host kernel: a space of endpoints, found by identifier base, then in its imports. */
package org.dorvitor.module.standard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;
import org.dorvitor.module.standard.endpoint.StandardTransreptorImpl;

public class StandardSpace
{
    private final String mName;
    private final StandardSpace mParent;
    private final Map<String, StandardEndpointImpl> mEndpoints = new LinkedHashMap<String, StandardEndpointImpl>();
    private final List<StandardEndpointImpl> mUnnamed = new ArrayList<StandardEndpointImpl>();
    private final List<StandardSpace> mImports = new ArrayList<StandardSpace>();

    public StandardSpace(String aName, StandardSpace aParent)
    {
        mName = aName;
        mParent = aParent;
    }

    public String getName()
    {
        return mName;
    }

    public StandardSpace getParent()
    {
        return mParent;
    }

    /** Registers an endpoint for the identifier base aIdentifier. */
    public void register(String aIdentifier, StandardEndpointImpl aEndpoint)
    {
        mEndpoints.put(aIdentifier, aEndpoint);
        aEndpoint.setSpace(this);
    }

    /** Registers an endpoint that no identifier names: a transreptor or a transport. */
    public void register(StandardEndpointImpl aEndpoint)
    {
        mUnnamed.add(aEndpoint);
        aEndpoint.setSpace(this);
    }

    public void addImport(StandardSpace aSpace)
    {
        mImports.add(aSpace);
    }

    public List<StandardEndpointImpl> getEndpoints()
    {
        List<StandardEndpointImpl> result = new ArrayList<StandardEndpointImpl>(mEndpoints.values());
        result.addAll(mUnnamed);
        return result;
    }

    public StandardEndpointImpl find(String aBase)
    {
        StandardEndpointImpl result = mEndpoints.get(aBase);
        for (int i = 0; result == null && i < mImports.size(); i++)
        {
            result = mImports.get(i).find(aBase);
        }
        return result;
    }

    public StandardTransreptorImpl findTransreptor(Class aClass)
    {
        for (StandardEndpointImpl e : mUnnamed)
        {
            if (e instanceof StandardTransreptorImpl && ((StandardTransreptorImpl)e).transreptsTo(aClass))
            {
                return (StandardTransreptorImpl)e;
            }
        }
        StandardTransreptorImpl result = null;
        for (int i = 0; result == null && i < mImports.size(); i++)
        {
            result = mImports.get(i).findTransreptor(aClass);
        }
        return result;
    }
}
