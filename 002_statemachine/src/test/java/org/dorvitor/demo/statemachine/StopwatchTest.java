/*
 * Tests the stopwatch state machine at /stopwatch2 over websockets. Each event is sent as JSON,
 * and the test waits for the reply that carries the expected state. It checks the cycle of
 * running, pausing, resuming, stopping and resetting against the reported times. It also checks
 * that an event with no transition from the current state just repeats that state. Finally, it
 * checks that each socket keeps its own watch under pds:/stopwatch2/N and that closing the socket
 * removes it.
 */
package org.dorvitor.demo.statemachine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StopwatchTest extends MainRunning
{
    /**
     * The reply in the reset state, which also carries time 0.
     */
    private static final String RESET = "{\"state\": \"reset\", \"time\": 0}";

    private long time(WsClient aClient) throws Exception
    {
        // await drops messages without a time, so this gives the next reported time.
        return new JSONObject(aClient.await("{\"time\":")).getLong("time");
    }

    private void event(WsClient aClient, String aEvent, String aReply) throws Exception
    {
        aClient.send("{\"event\":\"" + aEvent + "\"}");
        aClient.await(aReply);
    }

    @Test
    void watchRunsPausesContinuesStopsAndResets() throws Exception
    {
        WsClient watch = new WsClient(mPort, "/stopwatch2");
        event(watch, "start", "{\"state\": \"running\"}");
        long first = time(watch);
        long later = time(watch);
        // Loops until the reported time reaches 300.
        while (later < 300)
        {
            later = time(watch);
        }
        assertTrue(first < later);
        event(watch, "pause", "{\"state\": \"paused\"}");
        // After a 400 ms pause the resumed time must stay below later + 300, which shows the
        // paused span was not counted.
        Thread.sleep(400);
        event(watch, "start", "{\"state\": \"running\"}");
        long resumed = time(watch);
        assertTrue(resumed >= later && resumed < later + 300, later + " then " + resumed);
        event(watch, "stop", "{\"state\": \"stopped\"}");
        // Start after stop has no transition, so the watch stays stopped until reset.
        event(watch, "start", "{\"state\": \"stopped\"}");
        event(watch, "reset", RESET);
        watch.close();
    }

    @Test
    void anEventWithoutTransitionLeavesTheState() throws Exception
    {
        WsClient watch = new WsClient(mPort, "/stopwatch2");
        // Pause in the reset state has no transition, so the reply is the reset state again.
        event(watch, "pause", RESET);
        event(watch, "reset", RESET);
        event(watch, "start", "{\"state\": \"running\"}");
        // Reset while running is not a transition either, so the state stays running.
        event(watch, "reset", "{\"state\": \"running\"}");
        event(watch, "pause", "{\"state\": \"paused\"}");
        event(watch, "reset", RESET);
    }

    @Test
    void socketsKeepSeparateWatchesAndClosingRemovesTheState() throws Exception
    {
        WsClient a = new WsClient(mPort, "/stopwatch2");
        WsClient b = new WsClient(mPort, "/stopwatch2");
        event(a, "start", "{\"state\": \"running\"}");
        event(b, "pause", RESET);
        // Socket a, opened first, keeps its state under index 0, and b under index 1.
        assertEquals("[1] true\n[2] true\n", run("EXISTS pds:/stopwatch2/0\nEXISTS pds:/stopwatch2/1\n"));
        a.close();
        String out = "";
        // Removal after close may lag behind, so this polls for up to about 5 s.
        for (int i = 0; i < 100 && !out.equals("[1] false\n"); i++)
        {
            Thread.sleep(50);
            out = run("EXISTS pds:/stopwatch2/0\n");
        }
        assertEquals("[1] false\n", out);
        // Socket b still works after a's state is gone.
        event(b, "start", "{\"state\": \"running\"}");
    }
}
