/* Stand-in for the host kernel: active:scxml, an event for a stored state machine, on commons-scxml. */
package org.dorvitor.container;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.scxml.Context;
import org.apache.commons.scxml.SCXMLExecutor;
import org.apache.commons.scxml.TriggerEvent;
import org.apache.commons.scxml.env.SimpleContext;
import org.apache.commons.scxml.env.SimpleDispatcher;
import org.apache.commons.scxml.env.SimpleErrorReporter;
import org.apache.commons.scxml.io.SCXMLParser;
import org.apache.commons.scxml.model.SCXML;
import org.apache.commons.scxml.model.TransitionTarget;
import org.xml.sax.InputSource;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

class ScxmlAccessor extends StandardAccessorImpl
{
    private final Map<String, SCXML> mDocuments = new ConcurrentHashMap<String, SCXML>();
    private final Map<String, Object> mLocks = new ConcurrentHashMap<String, Object>();
    private final GroovyEvaluator mEvaluator = new GroovyEvaluator();

    ScxmlAccessor()
    {
        declareThreadSafe();
    }

    /**
     * Arguments: operator (the SCXML document), event (its name, as text), data (an optional
     * payload, seen as _eventdata) and state (where the state id is stored; empty is a new machine).
     * The response is statemachine/state, the state after the event.
     */
    public void onSource(INKFRequestContext aContext) throws Exception
    {
        String operator = aContext.getThisRequest().getArgumentValue("operator");
        SCXML document = mDocuments.get(operator);
        if (document == null)
        {
            byte[] bytes = aContext.source(operator, byte[].class);
            document = SCXMLParser.parse(new InputSource(new ByteArrayInputStream(bytes)), null);
            mDocuments.put(operator, document);
        }
        String stateId = aContext.getThisRequest().getArgumentValue("state");
        Object data = aContext.getThisRequest().argumentExists("data") ? aContext.source("arg:data", Object.class) : null;
        String state;
        synchronized (mLocks.computeIfAbsent(stateId, aKey -> new Object()))
        {
            String stored = aContext.source(stateId, String.class);
            SCXMLExecutor executor = new SCXMLExecutor(mEvaluator, new SimpleDispatcher(), new SimpleErrorReporter());
            executor.setStateMachine(document);
            Context root = new SimpleContext();
            root.set("context", aContext);
            executor.setRootContext(root);
            executor.go();
            if (!stored.isEmpty())
            {
                Set states = executor.getCurrentStatus().getStates();
                states.clear();
                states.add(document.getTargets().get(stored));
            }
            executor.triggerEvent(new TriggerEvent(aContext.getThisRequest().getArgumentValue("event"), TriggerEvent.SIGNAL_EVENT, data));
            state = ((TransitionTarget)executor.getCurrentStatus().getStates().iterator().next()).getId();
            aContext.sink(stateId, state);
        }
        HDSBuilder b = new HDSBuilder();
        b.pushNode("statemachine");
        b.addNode("state", state);
        aContext.createResponseFrom(b.getRoot());
    }
}
