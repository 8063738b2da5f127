/* Stand-in for the host kernel: the host services res:, file:, data:text/plain, pds:, active:scxml and wsResponse:/message. */
package org.dorvitor.container;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.module.standard.endpoint.StandardEndpointImpl;

class HostSpace extends StandardSpace
{
    private final StandardEndpointImpl mResources = new ResourceAccessor();
    private final StandardEndpointImpl mPds = new PdsAccessor();

    HostSpace()
    {
        super("host", null);
        register("active:scxml", new ScxmlAccessor());
        register("wsResponse:/message", new WsResponseAccessor());
    }

    public StandardEndpointImpl find(String aBase)
    {
        if (aBase.startsWith("res:/") || aBase.startsWith("file:") || aBase.startsWith("data:text/plain,"))
        {
            return mResources;
        }
        return aBase.startsWith("pds:/") ? mPds : super.find(aBase);
    }

    private static String base(INKFRequestContext aContext)
    {
        return ((NKFContextImpl)aContext).getRequest().mBase;
    }

    /** res:/path is a class-path resource, file: a file, both as bytes; data:text/plain,TEXT is TEXT. */
    private static class ResourceAccessor extends StandardAccessorImpl
    {
        ResourceAccessor()
        {
            declareThreadSafe();
        }

        public void onSource(INKFRequestContext aContext) throws Exception
        {
            String base = base(aContext);
            if (base.startsWith("data:text/plain,"))
            {
                aContext.createResponseFrom(base.substring("data:text/plain,".length()));
            }
            else if (base.startsWith("file:"))
            {
                Path path = Paths.get(new URI(base));
                if (!Files.isRegularFile(path))
                {
                    throw new Exception("No resource " + base);
                }
                aContext.createResponseFrom(Files.readAllBytes(path));
            }
            else
            {
                InputStream in = HostSpace.class.getClassLoader().getResourceAsStream(base.substring("res:/".length()));
                if (in == null)
                {
                    throw new Exception("No resource " + base);
                }
                try (in)
                {
                    aContext.createResponseFrom(in.readAllBytes());
                }
            }
        }
    }

    /** pds:/... is an in-memory store. */
    private static class PdsAccessor extends StandardAccessorImpl
    {
        private final Map<String, Object> mStore = Collections.synchronizedMap(new HashMap<String, Object>());

        PdsAccessor()
        {
            declareThreadSafe();
        }

        public void onSource(INKFRequestContext aContext) throws Exception
        {
            String base = base(aContext);
            if (!mStore.containsKey(base))
            {
                throw new Exception("No resource " + base);
            }
            aContext.createResponseFrom(mStore.get(base));
        }

        public void onSink(INKFRequestContext aContext) throws Exception
        {
            mStore.put(base(aContext), aContext.sourcePrimary(Object.class));
        }

        public void onExists(INKFRequestContext aContext)
        {
            aContext.createResponseFrom(mStore.containsKey(base(aContext)));
        }

        public void onDelete(INKFRequestContext aContext)
        {
            aContext.createResponseFrom(mStore.remove(base(aContext)) != null);
        }
    }

    /** Sends the text sunk to the websocket that wsRequest:/path and wsRequest:/socketid name in scope. */
    private static class WsResponseAccessor extends StandardAccessorImpl
    {
        WsResponseAccessor()
        {
            declareThreadSafe();
        }

        public void onSink(INKFRequestContext aContext) throws Exception
        {
            String path = aContext.source("wsRequest:/path", String.class);
            String socketId = aContext.source("wsRequest:/socketid", String.class);
            WebSocketTransport.send(path, socketId, aContext.sourcePrimary(String.class));
        }
    }
}
