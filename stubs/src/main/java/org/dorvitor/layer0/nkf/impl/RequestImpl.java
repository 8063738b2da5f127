/* Stand-in for the host kernel: a request, its identifier split into base and arguments. */
package org.dorvitor.layer0.nkf.impl;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;

public class RequestImpl implements INKFRequest, INKFRequestReadOnly
{
    /** An identifier is base(+name@value)*. */
    private static final Pattern ARGUMENT = Pattern.compile("\\+(?=[\\w.-]+@)");

    public final String mVerb;
    public final String mBase;
    public final Map<String, Object> mArguments = new LinkedHashMap<String, Object>();
    public final Set<String> mByValue = new HashSet<String>();
    public Object mPrimary;
    public Class mRepresentationClass;
    public IRequestScopeLevel mScope;

    public RequestImpl(String aVerb, String aIdentifier, IRequestScopeLevel aScope)
    {
        String[] parts = ARGUMENT.split(aIdentifier);
        mVerb = aVerb;
        mBase = parts[0];
        mScope = aScope;
        for (int i = 1; i < parts.length; i++)
        {
            int at = parts[i].indexOf('@');
            addArgument(parts[i].substring(0, at), parts[i].substring(at + 1));
        }
        if (mBase.startsWith("active:"))
        {
            addArgumentByValue("activeType", mBase.substring("active:".length()));
        }
    }

    public void addArgument(String aName, String aIdentifier)
    {
        mArguments.put(aName, aIdentifier);
        mByValue.remove(aName);
    }

    public void addArgumentByValue(String aName, Object aValue)
    {
        mArguments.put(aName, aValue);
        mByValue.add(aName);
    }

    public String getArgumentValue(String aName)
    {
        Object value = mArguments.get(aName);
        return value == null ? null : value.toString();
    }

    public boolean argumentExists(String aName)
    {
        return mArguments.containsKey(aName);
    }

    public INKFRequest getIssuableClone()
    {
        RequestImpl clone = new RequestImpl(mVerb, mBase, mScope);
        clone.mArguments.putAll(mArguments);
        clone.mByValue.addAll(mByValue);
        clone.mPrimary = mPrimary;
        clone.mRepresentationClass = mRepresentationClass;
        return clone;
    }

    public void injectRequestScope(StandardSpace aSpace)
    {
        mScope = RequestScopeLevelImpl.createNonDurableScopeLevel(aSpace, mScope);
    }

    /** The stand-in keeps no durable scopes apart. */
    public void injectDurableRequestScope(StandardSpace aSpace)
    {
        injectRequestScope(aSpace);
    }
}
