package org.dorvitor.demo.statemachine.pong2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.websocket.WebSocket;
import org.json.JSONObject;
import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.layer0.util.PairList;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;

/**
 * Accessor that manages the websocket connections of clients and the games they play.
 * 
 * This class also implements the sink that a websocket will call when 
 * it is connected to talk from the client to the server.
 * 
 * The methods "onNew", "onDelete" and "onSink" handle the various
 * calls to create, close and send to a websocket connection
 * 
 *
 */
public class ClientEventAccessor extends StandardAccessorImpl implements Runnable
{

    private AtomicInteger mSocketId = new AtomicInteger();
    private AtomicInteger mGameId = new AtomicInteger();

    private Map<String,ClientState> mSocketIdToState = Collections.synchronizedMap(new HashMap<>());
    private Map<String,GameState2> mGameIdToState = Collections.synchronizedMap(new HashMap<>());

    private volatile Thread mThread;
    private IKernel mKernel;
    
    /**
     * Set by the constructor; every static helper below reaches client and game state only through
     * the most recently constructed accessor.
     */
    private static ClientEventAccessor sInstance;
    
    /**
     * Register a name for the client with the given id; returns false if the name is already in use
     */
    public static boolean registerUniqueName(String aName, String aId)
    {
        // The check and the assignment hold the map's lock, so two clients cannot take one name.
        synchronized (sInstance.mSocketIdToState)
        {
            boolean found = false;
            // The match is exact and case-sensitive; clients without a name are skipped.
            for(ClientState cs : sInstance.mSocketIdToState.values())
            {
                String name = cs.getName();
                if(name != null && name.equals(aName))
                {
                    found = true;
                    break;
                }
            }
            // aId must belong to a registered client, otherwise cs is null here.
            ClientState cs = sInstance.mSocketIdToState.get(aId);
            if (!found)
            {
                cs.setName(aName);
            }
            
            return !found;
        }
    }
    
    /**
     * Get the name and ID of clients
     */
    public static PairList getNameAndIdOfClients()
    {
        // Sized for every client, but only clients that have a name are added.
        PairList result = new PairList(sInstance.mSocketIdToState.size());
        for(ClientState cs : new ArrayList<>(sInstance.mSocketIdToState.values()))
        {
            if (cs.getName() != null)
            {
                result.put(cs.getName(), cs.getId());
            }
        }
        return result;
    }
    
    
    /**
     * Get a unique game id
     */
    public static String getUniqueGameId()
    {
        // Game ids run "G0", "G1", …, apart from the "C"-prefixed client ids.
        return "G"+Integer.toString(sInstance.mGameId.getAndIncrement());
    }

    /**
     * If game exists then return it - otherwise create a new one
     */
    public static GameState2 getGame(String aId)
    {
        // Lookup and creation happen under one lock, so concurrent callers get the same game.
        synchronized (sInstance.mGameIdToState)
        {
            GameState2 s = sInstance.mGameIdToState.get(aId);
            if (s == null)
            {
                // Any id, known or not, gets a game on first lookup; this class never removes games
                // from the map.
                s = new GameState2(aId, 50);
                sInstance.mGameIdToState.put(aId, s);
            }
            return s;
        }
    }
    
    /**
     * Get a client from an ID
     */
    public static ClientState getClient(String aId)
    {
        return sInstance.mSocketIdToState.get(aId);
    }
    
    /**
     * Get the websocket of a client from an ID
     */
    public static WebSocket.Connection getWebSocket(String aId)
    {
        // The id must belong to a registered client, otherwise the lookup returns null.
        return sInstance.mSocketIdToState.get(aId).getWebSocket();
    }

    private final static long PERIOD = 25; //time in ms between polls of the clients
    
    public ClientEventAccessor()
    {
        //the maps of client and game states are synchronized
        declareThreadSafe();
        // The static helpers depend on this assignment.
        sInstance = this;
    }
    
    /**
     * Part of startup of every accessor - this is NOT part of a request
     */
    public void postCommission(INKFRequestContext aContext) throws Exception
    {
        //fire off a thread to poll the client and game states
        mThread = new Thread(this);
        mKernel = aContext.getKernelContext().getKernel();
        mThread.start();
    }
    
    
    /**
     * When the accessor goes down stop the thread and wait for it to finish.
     */
    public void preDecommission(INKFRequestContext aContext) throws Exception
    {
        //stop the thread - be nice and interrupt it too
        Thread t = mThread;
        mThread = null;
        t.interrupt();
        t.join();
    }
    
    /**
     * Main clocked loop that polls every client and game state; actions requested
     * are sent up a websocket to be processed by clients.
     */
    @Override
    public void run()
    {
        StandardSpace space = getStandardSpace();
        // Requests from the polling loop are resolved in this accessor's space, layered over a
        // root scope of its parent space.
        IRequestScopeLevel scope = RequestScopeLevelImpl.createRootScopeLevel(space.getParent());
        scope = RequestScopeLevelImpl.createNonDurableScopeLevel(space, scope);
        
        ParametersImpl parameters = new ParametersImpl();
        while(mThread != null)
        {
            //context used for polling the clients and games
            NKFLifecycleEventContextImpl context = new NKFLifecycleEventContextImpl(mKernel, scope, this, parameters);
            long t0 = System.currentTimeMillis();
            // Copies are iterated, so sockets and games may come and go during the pass.
            for (ClientState s : new ArrayList<>(mSocketIdToState.values()))
            {
                try
                {
                    s.poll(context);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    try 
                    {
                        // A client whose poll fails is sent the stop event but stays registered,
                        // so it is polled again on the next pass.
                        s.stop(context);
                    }
                    catch(Exception e2) 
                    {
                        System.out.println(org.dorvitor.layer0.util.Utils.throwableToString(e2));
                    }
                }
            }
            // Games are polled after all clients in each pass; one failing game does not stop the
            // others from being polled.
            for (GameState2 s : new ArrayList<>(mGameIdToState.values()))
            {
                try
                {
                    s.poll(context);
                }
                catch(Exception e)
                {
                    System.out.println(org.dorvitor.layer0.util.Utils.throwableToString(e));
                }
            }
            
            long diff = System.currentTimeMillis() - t0;
            // Only the rest of the period is slept, e.g. a 10 ms pass sleeps 15 ms.
            long delay = PERIOD - diff;
            if (delay > 0)
            {
                // An interrupt only ends the sleep early; the loop then re-checks mThread.
                try {Thread.sleep(delay);} catch (InterruptedException e){}
            }
        }
    }

    /**
     * Request to create a new connection.
     * 
     * Once a websocket connection is established the methods onDelete and onSink
     * are used to handle events from client processes.
     * 
     * To do this we:
     *  create a ClientState which is uniquely identified by a local String id
     *  establish the id as a resource in a space
     *  return that id as the response.
     * 
     */
    public void onNew(INKFRequestContext aContext) throws Exception
    {
        //create a client state object for the given websocket
        WebSocket.Connection wso = aContext.sourcePrimary(WebSocket.Connection.class);
        // Client ids run "C0", "C1", …
        String socketId = "C"+Integer.toString(mSocketId.getAndIncrement());
        ClientState s = new ClientState(socketId, wso, PERIOD);
        // Registered before its state resource is sunk and before the id is returned.
        mSocketIdToState.put(socketId, s);
        
        //track the state of the websocket in the given resource id space
        aContext.sink(Utils.getStateResourceIdentifierFor(socketId), "");
        
        //return the socket id as the response
        aContext.createResponseFrom(socketId);
        
    }

    /**
     * Request to close a websocket connection.
     */
    public void onDelete(INKFRequestContext aContext) throws Exception
    {
        //obtain the socket id from the parameters of the delete request
        String socketId = aContext.getThisRequest().getArgumentValue("socketid");
        
        //pull out the state
        ClientState s = mSocketIdToState.get(socketId);
        
        //it might be a duplicate delete or it might not be there at all!
        if (s != null)
        {
            //kill it nicely
            s.stop(aContext);
            // Removal follows a successful stop; if stop throws, the client stays registered and a
            // repeated delete tries again.
            mSocketIdToState.remove(socketId);
        }
    }

    /**
     * Websocket message sent from client endpoint to socket identified by socketid.
     * We pick the socket state from the collection maintained by this accessor and
     * pass it the event
     */
    public void onSink(INKFRequestContext aContext) throws Exception
    {
        //obtain the socket id from the parameters of the sink request
        String socketId = aContext.getThisRequest().getArgumentValue("socketid");
        
        //pull out the state
        ClientState s = mSocketIdToState.get(socketId);
        
        //it might be a late sink after close we need to consider
        if (s != null)
        {
            //extract json object from the request payload
            JSONObject m = aContext.sourcePrimary(JSONObject.class);
            s.processEvent(aContext, m);
        }
    }
}
