/* Stand-in for the host kernel: Groovy expressions for commons-scxml, over the variables of the SCXML context. */
package org.dorvitor.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import org.apache.commons.scxml.Context;
import org.apache.commons.scxml.Evaluator;
import org.apache.commons.scxml.SCXMLExpressionException;
import org.apache.commons.scxml.env.SimpleContext;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;

class GroovyEvaluator implements Evaluator
{
    private final GroovyShell mShell = new GroovyShell(GroovyEvaluator.class.getClassLoader());
    private final Map<String, Class<? extends Script>> mScripts = new ConcurrentHashMap<String, Class<? extends Script>>();

    public Object eval(Context aContext, String aExpression) throws SCXMLExpressionException
    {
        if (aExpression == null)
        {
            return null;
        }
        try
        {
            Class<? extends Script> script = mScripts.computeIfAbsent(aExpression, aText -> mShell.parse(aText).getClass());
            return InvokerHelper.createScript(script, new ContextBinding(aContext)).run();
        }
        catch (Exception e)
        {
            System.err.println("SCXML expression failed: " + aExpression);
            e.printStackTrace();
            throw new SCXMLExpressionException(e.toString());
        }
    }

    public Boolean evalCond(Context aContext, String aExpression) throws SCXMLExpressionException
    {
        return Boolean.valueOf(DefaultTypeTransformation.castToBoolean(eval(aContext, aExpression)));
    }

    public org.w3c.dom.Node evalLocation(Context aContext, String aExpression) throws SCXMLExpressionException
    {
        throw new SCXMLExpressionException("Locations are not supported: " + aExpression);
    }

    public Context newContext(Context aParent)
    {
        return new SimpleContext(aParent);
    }

    /** Variables are read from, and assigned in, the SCXML context. */
    private static class ContextBinding extends Binding
    {
        private final Context mContext;

        ContextBinding(Context aContext)
        {
            mContext = aContext;
        }

        public Object getVariable(String aName)
        {
            return mContext.has(aName) ? mContext.get(aName) : super.getVariable(aName);
        }

        public void setVariable(String aName, Object aValue)
        {
            mContext.set(aName, aValue);
        }

        public boolean hasVariable(String aName)
        {
            return mContext.has(aName) || super.hasVariable(aName);
        }
    }
}
