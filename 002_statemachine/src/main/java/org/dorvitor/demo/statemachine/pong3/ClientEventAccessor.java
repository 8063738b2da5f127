package org.dorvitor.demo.statemachine.pong3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.websocket.WebSocket;
import org.json.JSONObject;
import org.dorvitor.container.IKernel;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.impl.NKFLifecycleEventContextImpl;
import org.dorvitor.layer0.nkf.impl.ParametersImpl;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.util.PairList;
import org.dorvitor.module.standard.StandardSpace;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;

/* 
 * This class processes incoming websocket events
 * and relays them to the state machine
 */
public class ClientEventAccessor extends StandardAccessorImpl implements Runnable {
	//counter for socket Ids allocation
	private AtomicInteger mSocketId = new AtomicInteger();
	
	//counter for game Ids allocation
	private AtomicInteger mGameId = new AtomicInteger();
	
	//map of socket to socket state
	private Map<String, ClientState> mSocketIdToState = Collections.synchronizedMap(new HashMap<String, ClientState>());
	
	//map of game ids to game state
	private Map<String, GameState2> mGameIdToState = Collections.synchronizedMap(new HashMap<String, GameState2>());
	
	//high score table
	private final HighScoreTable mHighScores = new HighScoreTable();
	
	/**
	 * Doubles as the run flag: run() loops while this is non-null, and preDecommission clears it
	 * to stop the loop.
	 */
	private volatile Thread mThread;
	
	private IKernel mKernel;
	
	/**
	 * Every static method goes through this, so none may be called before an accessor is
	 * constructed.
	 */
	private static ClientEventAccessor sInstance;
	
	/**
	 * Target length of one polling pass in milliseconds; also passed to each ClientState, which
	 * turns it into 0.025 seconds.
	 */
	private static final long PERIOD = 25L;
	
	/*
	 * The static methods below work on the most recently
	 * constructed instance of this accessor.
	 */
	
	public static void addHighScore(String aName, int aScore, long aTime) {
		sInstance.mHighScores.addHighScore(aName, aScore, aTime);
	}
	
	public static IHDSNode getHighScores() {
		return sInstance.mHighScores.getHighScores();
	}
	
	/*
	 * Return true if the unique id was registered
	 * successfully - the name was not a duplicate.
	 */
	public static boolean registerUniqueName(String aName, String aId) {
		// The check and the assignment hold the map's lock, so two clients cannot take one name.
		synchronized(sInstance.mSocketIdToState) {
			boolean found = false;
			for(ClientState cs : sInstance.mSocketIdToState.values()) {
				String name = cs.getName();
				if(name != null && name.equals(aName)) {
					found = true;
					break;
				}
			}
			// The name is assigned only when it is free; aId must be a registered socket id.
			ClientState cs = sInstance.mSocketIdToState.get(aId);
			if(!found) {
				cs.setName(aName);
			}
		
			return !found;
		}
	}
	
	public static PairList getNameAndIdOfClients() {
		PairList result = new PairList(sInstance.mSocketIdToState.size());
		for(ClientState cs : new ArrayList<>(sInstance.mSocketIdToState.values())) {
			// Clients that have not registered a name yet are left out.
			if(cs.getName() != null) {
				result.put(cs.getName(), cs.getId());
			}
		}
		return result;
	}
	
	public static IHDSNode getClientList() {
		HDSBuilder b = new HDSBuilder();
		b.pushNode("clients");
		for(ClientState cs : new ArrayList<>(sInstance.mSocketIdToState.values())) {
			if(cs.getName() != null) {
				b.pushNode("client");
				b.addNode("name", cs.getName());
				b.addNode("id", cs.getId());
				// A client counts as busy while it has an opponent.
				b.addNode("busy", cs.getOpponent() != null);
				b.addNode("wins", cs.getWins());
				b.popNode();
			}
		}
		return b.getRoot();
	}
	
	public static ClientState getClient(String aId) {
		return sInstance.mSocketIdToState.get(aId);
	}
	
	public static WebSocket.Connection getWebSocket(String aId) {
		// aId must be a registered socket id.
		return sInstance.mSocketIdToState.get(aId).getWebSocket();
	}
	
	public static String getUniqueGameId() {
		// Ids run "G0", "G1", ... for the life of this instance.
		return "G"+Integer.toString(sInstance.mGameId.getAndIncrement());
	}
	
	public static void removeGame(String aId) {
		// Removal takes the same lock as getGame, so it cannot interleave with that method's
		// lookup-then-create.
		synchronized(sInstance.mGameIdToState) {
			sInstance.mGameIdToState.remove(aId);
		}
	}
	
	public static GameState2 getGame(String aId) {
		// Lookup and creation happen under one lock, so concurrent callers with the same id get
		// the same GameState2.
		synchronized(sInstance.mGameIdToState) {
			GameState2 s = sInstance.mGameIdToState.get(aId);
			if(s == null) {
				// Games are created on first request, so any unknown id yields a new game.
				s = new GameState2(aId, 50L);
				sInstance.mGameIdToState.put(aId, s);
			}
			return s;
		}
	}
	
	public ClientEventAccessor() {
		declareThreadSafe();
		// The kernel may call this accessor concurrently, which is why the maps are synchronized
		// and the counters atomic.
		sInstance = this;
	}
	
	public void postCommission(INKFRequestContext aContext) throws Exception {
		mThread = new Thread(this);
		// mKernel is assigned before the thread starts, so run() sees it.
		mKernel = aContext.getKernelContext().getKernel();
		// start the thread!
		mThread.start();
	}
	
	public void preDecommission(INKFRequestContext aContext) throws Exception {
		Thread t = mThread;
		mThread = null;
		// Interrupting cuts a pending sleep short; join then waits for the last pass to finish.
		t.interrupt();
		t.join();
	}
	
	public void run() {
		StandardSpace space = this.getStandardSpace();
		// The scope is built once: a root level over the parent space, then a non-durable level
		// for this space.
		IRequestScopeLevel scope = RequestScopeLevelImpl.createRootScopeLevel(space.getParent());
		scope = RequestScopeLevelImpl.createNonDurableScopeLevel(space,  scope);
		ParametersImpl parameters = new ParametersImpl();
		
		while(mThread != null) {
			NKFLifecycleEventContextImpl context = new NKFLifecycleEventContextImpl(mKernel, scope, this, parameters);
			long t0 = System.currentTimeMillis();
			// A copy is iterated, so sockets may open and close during the pass.
			for(ClientState s : new ArrayList<>(mSocketIdToState.values())) {
				try {
					// A client whose poll throws is sent the stop event; a failure of stop is
					// printed.
					s.poll(context);
				}
				catch(Exception e) {
					e.printStackTrace();
					try {
						s.stop(context);
					}
					catch(Exception ee) {
						System.out.println(org.dorvitor.layer0.util.Utils.throwableToString(ee));
					}
				}
			}
			
			// Games iterate without the map lock, so an add or remove during a pass throws here;
			// the rest of that pass is skipped and those games are polled on the next pass.
			try {
				for(GameState2 s : mGameIdToState.values()) {
					try {
						s.poll(context);
					}
					catch(Exception e) {
						System.out.println(org.dorvitor.layer0.util.Utils.throwableToString(e));
					}
				}
			}
			catch(ConcurrentModificationException e) {
				//ignore this exception
			}
			// carry out fixed interval sleep
			long diff = System.currentTimeMillis() - t0;
			// For example, a 10 ms pass sleeps 15 ms; a pass of 25 ms or more starts the next one
			// at once.
			long delay = PERIOD - diff;
			if(delay > 0) {
				try {
					// An interrupt only ends the sleep early; the loop condition then decides
					// whether to stop.
					Thread.sleep(delay);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	//new web socket connection
	public void onNew(INKFRequestContext aContext) throws Exception {
		//get the websocket that caused this resource to be instantiated
		WebSocket.Connection wso = aContext.sourcePrimary(WebSocket.Connection.class);
		//allocate a new id for this
		String socketId = "C"+Integer.toString(mSocketId.getAndIncrement());
		//create a new state
		ClientState s = new ClientState(socketId, wso, PERIOD);
		//map the state to the id
		mSocketIdToState.put(socketId,s);
		//establish a state resource for this connection
		aContext.sink(org.dorvitor.demo.statemachine.pong2.Utils.getStateResourceIdentifierFor(socketId), "");
		//build the final constructed result so events can be sunk
		aContext.createResponseFrom(socketId);
	}
	
	//delete is called when the socket closes
	public void onDelete(INKFRequestContext aContext) throws Exception {
		//get the socket id from the state identifier
		String socketId = aContext.getThisRequest().getArgumentValue("socketid");
		//get the associated state
		ClientState s = mSocketIdToState.get(socketId);
		// Unknown or already removed ids are ignored.
		if(s != null) {
			//gracefully stop it
			s.stop(aContext);
			//remove the mapping
			mSocketIdToState.remove(socketId);
		}
	}
	
	//called by sink requests
	public void onSink(INKFRequestContext aContext) throws Exception {
		//get the socket id from the state identifier
		String socketId = aContext.getThisRequest().getArgumentValue("socketid");
		//get the associated state
		ClientState s = mSocketIdToState.get(socketId);
		// Events for unknown sockets are dropped without reading the body.
		if(s != null) {
			//get the JSON event that needs to be sent into the state machine
			JSONObject m = aContext.sourcePrimary(JSONObject.class);
			//process the event in the state machine
			s.processEvent(aContext, m);
		}
	}
}
