/*
 * Tracks up to two client ids for one game. registerClient fills the first free slot and
 * deregisterClient clears the matching slot. While both slots are filled, poll looks up each
 * client through ClientEventAccessor and sends a ping message to its websocket.
 */
package org.dorvitor.demo.statemachine.pong2;

import org.dorvitor.layer0.nkf.INKFRequestContext;

/**
 * POJO that maintains the two clients registered to a game
 *
 */
public class GameState
{
    private final String mId;

    private String mClient1;
    private String mClient2;

    public GameState(String aGameId)
    {
        mId = aGameId;
    }
    
    public void registerClient(String aClientId)
    {
        // A third registration while both slots are held changes nothing apart from the log line.
        if (mClient1 == null) mClient1 = aClientId;
        else if (mClient2 == null) mClient2 = aClientId;
        
        System.out.println("register " + aClientId + " to " + mId);
    }
    
    public void deregisterClient(String aClientId)
    {
        // An id found in neither slot leaves both slots as they are.
        if (aClientId.equals(mClient1)) mClient1 = null;
        else if (aClientId.equals(mClient2)) mClient2 = null;
        
        System.out.println("deregister " + aClientId + " from " + mId);
    }
    
    /**
     * Ping both clients once the game has two of them
     */
    public void poll(INKFRequestContext aContext) throws Exception
    {
        if (mClient1 != null && mClient2 != null)
        {
            String msg = "{ \"callFn\": \"ping\" }";
            ClientEventAccessor.getClient(mClient1).getWebSocket().sendMessage(msg);
            ClientEventAccessor.getClient(mClient2).getWebSocket().sendMessage(msg);
        }
    }

}
