/*
 * Tests the two-player pong at /pong3 over websockets. Clients register a name to reach the lobby,
 * challenge another client by id, accept or decline, play with mouse-driven bats and report wins
 * and losses. In these tests alice is C0 and bob C1. Lobby lists are XML fragments giving each
 * client's name, id, busy flag and wins. Each event helper waits for the reply that carries the
 * expected state, and await drops the messages in between.
 */
package org.dorvitor.demo.statemachine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TwoPlayerPongTest extends MainRunning
{
    /**
     * With aData null no data field is sent, e.g. ("accept", null) sends {"event":"accept"}. The
     * wait is for the exact {"state":"..."} message.
     */
    private void event(WsClient aClient, String aEvent, String aData, String aState) throws Exception
    {
        aClient.send("{\"event\":\"" + aEvent + "\"" + (aData == null ? "" : ",\"data\":" + aData) + "}");
        aClient.await("{\"state\":\"" + aState + "\"}");
    }

    private WsClient register(String aName) throws Exception
    {
        WsClient client = new WsClient(mPort, "/pong3");
        event(client, "register", "{\"name\":\"" + aName + "\"}", "lobby");
        return client;
    }

    /**
     * Builds one entry as the lobby list writes it, e.g. ("bob", "C1", false, 0) gives
     * <client><name>bob</name><id>C1</id><busy>false</busy><wins>0</wins></client>.
     */
    private static String client(String aName, String aId, boolean aBusy, int aWins)
    {
        return "<client><name>" + aName + "</name><id>" + aId + "</id><busy>" + aBusy + "</busy><wins>" + aWins + "</wins></client>";
    }

    /** alice (C0) challenges bob (C1), who accepts. */
    private void startGame(WsClient aAlice, WsClient aBob) throws Exception
    {
        event(aAlice, "challenge", "{\"opponent\":\"C1\"}", "challenging");
        // bob is told who challenges him, by name and id.
        assertTrue(aBob.await("\"challenged\"").contains("{\"name\":\"alice\",\"id\":\"C0\"}"));
        event(aBob, "accept", null, "playing");
        aAlice.await("\"initiateGame\"");
        aBob.await("\"initiateGame\"");
    }

    private JSONObject bat(WsClient aClient, String aBat) throws Exception
    {
        return new JSONObject(aClient.await("\"gameUpdate\"")).getJSONObject("data").getJSONObject("b").getJSONObject(aBat);
    }

    @Test
    void playersRegisterChallengePlayAndScore() throws Exception
    {
        WsClient alice = register("alice");
        WsClient bob = new WsClient(mPort, "/pong3");
        // The name alice is already taken, so this socket stays in the start state.
        event(bob, "register", "{\"name\":\"alice\"}", "start");
        bob.send("{\"event\":\"register\",\"data\":{\"name\":\"bob\"}}");
        // The high-score table, which holds zed with 0512, arrives before the lobby state.
        // Otherwise the first await would drop the state and the next one would fail.
        assertTrue(bob.await("\"highScores\"").contains("<name>zed</name><score>0512</score>"));
        bob.await("{\"state\":\"lobby\"}");
        // alice's lobby list updates to show bob as C1, and it still lists her as free with no
        // wins.
        String list = new JSONObject(alice.await(client("bob", "C1", false, 0))).getJSONObject("data").getString("clients");
        assertTrue(list.contains(client("alice", "C0", false, 0)), list);

        startGame(alice, bob);
        // bob's mouse drives bat1 and alice's drives bat2, each read from that player's own
        // updates. 120 updates give the bats time to follow, and the last positions must be within
        // 30 pixels.
        bob.send("{\"event\":\"mouse\",\"x\":140,\"y\":140}");
        alice.send("{\"event\":\"mouse\",\"x\":700,\"y\":420}");
        JSONObject bat1 = null;
        JSONObject bat2 = null;
        for (int i = 0; i < 120; i++)
        {
            bat1 = bat(bob, "bat1");
            bat2 = bat(alice, "bat2");
        }
        assertTrue(Math.abs(bat1.getInt("x") - 140) < 30 && Math.abs(bat1.getInt("y") - 140) < 30, bat1.toString());
        assertTrue(Math.abs(bat2.getInt("x") - 700) < 30 && Math.abs(bat2.getInt("y") - 420) < 30, bat2.toString());

        // alice reports the win and returns to the lobby. Once bob reports the loss, the list
        // shows alice with 1 win and the high scores name her.
        event(alice, "gameWin", null, "lobby");
        bob.send("{\"event\":\"gameLose\"}");
        bob.await(client("alice", "C0", false, 1) + client("bob", "C1", false, 0));
        assertTrue(bob.await("\"highScores\"").contains("<name>alice</name>"));
        bob.await("{\"state\":\"lobby\"}");
    }

    @Test
    void aChallengeNeedsAnotherFreeNamedClient() throws Exception
    {
        WsClient alice = register("alice");
        WsClient bob = register("bob");
        WsClient nameless = new WsClient(mPort, "/pong3");
        // A duplicate name leaves this socket unregistered, in the start state.
        event(nameless, "register", "{\"name\":\"bob\"}", "start");
        // C0 is alice herself, and neither C2 nor C9 is a registered named client at this point,
        // so each challenge leaves her in the lobby.
        event(alice, "challenge", "{\"opponent\":\"C0\"}", "lobby");
        event(alice, "challenge", "{\"opponent\":\"C2\"}", "lobby");
        event(alice, "challenge", "{\"opponent\":\"C9\"}", "lobby");
        // An unregistered socket cannot challenge at all and stays in start.
        event(nameless, "challenge", "{\"opponent\":\"C0\"}", "start");
        WsClient carol = register("carol");
        startGame(alice, bob);
        // bob is busy in the game, so carol's challenge leaves her in the lobby.
        event(carol, "challenge", "{\"opponent\":\"C1\"}", "lobby");
    }

    @Test
    void aDeclinedChallengeFreesBoth() throws Exception
    {
        WsClient alice = register("alice");
        WsClient bob = register("bob");
        event(alice, "challenge", "{\"opponent\":\"C1\"}", "challenging");
        bob.await("\"challenged\"");
        event(bob, "decline", null, "lobby");
        // After the decline, both are listed as free again and can start a game.
        alice.await(client("alice", "C0", false, 0) + client("bob", "C1", false, 0));
        startGame(alice, bob);
    }

    @Test
    void aPlayerWhoLeavesSendsTheOtherToTheLobby() throws Exception
    {
        WsClient alice = register("alice");
        WsClient bob = register("bob");
        startGame(alice, bob);
        // Closing alice's socket ends the game. bob's list then holds only himself, free, and he
        // can be challenged again.
        alice.close();
        String list = bob.await("<clients>" + client("bob", "C1", false, 0) + "</clients>");
        WsClient carol = register("carol");
        event(carol, "challenge", "{\"opponent\":\"C1\"}", "challenging");
        assertTrue(bob.await("\"challenged\"").contains("carol"), list);
    }
}
