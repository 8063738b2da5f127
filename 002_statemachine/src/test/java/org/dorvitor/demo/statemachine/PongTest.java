/*
 * Drives the single-player pong sandbox at /pong over a websocket. The first message holds a
 * resize with width 500, frames list 40 bodies, mouse events pull the bat toward the pointer, and
 * reset changes the bodies. A second test opens and closes 100 other sockets and checks that the
 * first one still receives frames.
 */
package org.dorvitor.demo.statemachine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PongTest extends MainRunning
{
    @Test
    void sandboxStreamsBallsAndBatAndFollowsTheMouse() throws Exception
    {
        WsClient pong = new WsClient(mPort, "/pong");
        assertEquals(500, new JSONObject(pong.await("{")).getJSONObject("resize").getInt("width"));
        JSONObject frame = new JSONObject(pong.await("\"bodies\""));
        assertEquals(40, frame.getJSONArray("bodies").length());
        pong.send("{\"event\":\"mouse\",\"x\":250,\"y\":100}");
        JSONObject bat = null;
        // 120 bat frames give the bat time to move toward the mouse. Only the last frame is
        // checked, and it must be within 25 pixels on each axis.
        for (int i = 0; i < 120; i++)
        {
            bat = new JSONObject(pong.await("\"bat\"")).getJSONObject("bat");
        }
        assertTrue(Math.abs(bat.getInt("x") - 250) < 25 && Math.abs(bat.getInt("y") - 100) < 25, bat.toString());

        String before = new JSONObject(pong.await("\"bodies\"")).getJSONArray("bodies").toString();
        pong.send("{\"event\":\"reset\"}");
        // Clearing the queue and skipping one more frame means the compared bodies come from a
        // frame sent after the reset.
        pong.clear();
        pong.await("\"bodies\"");
        assertNotEquals(before, new JSONObject(pong.await("\"bodies\"")).getJSONArray("bodies").toString());
    }

    @Test
    void pollingGoesOnWhileSocketsOpenAndClose() throws Exception
    {
        WsClient pong = new WsClient(mPort, "/pong");
        for (int i = 0; i < 100; i++)
        {
            new WsClient(mPort, "/pong").close();
        }
        pong.clear();
        pong.await("\"bodies\"");
    }
}
