package org.dorvitor.demo.statemachine;

import org.dorvitor.container.Console;
import org.dorvitor.container.Kernel;
import org.dorvitor.container.WebSocketTransport;
import org.dorvitor.demo.statemachine.dog.PlayAudioAccessor;
import org.dorvitor.demo.statemachine.util.WebSocketIdOverlay;
import org.dorvitor.module.standard.StandardSpace;

/**
 * Starts the state machine demos in one space with the websocket transport, runs the console on
 * standard input and keeps serving after its end.
 */
public class Main
{
    public static Kernel start() throws Exception
    {
        StandardSpace space = new StandardSpace("statemachine", null);
        space.register("active:playAudio", new PlayAudioAccessor());
        space.register("ws:/pong", new org.dorvitor.demo.statemachine.pong.ClientEventAccessor());
        space.register("ws:/pong3", new org.dorvitor.demo.statemachine.pong3.ClientEventAccessor());
        StandardSpace stopwatch = new StandardSpace("stopwatch2", space);
        stopwatch.register("ws:/stopwatch2", new org.dorvitor.demo.statemachine.stopwatch2.ClientEventAccessor());
        WebSocketIdOverlay overlay = new WebSocketIdOverlay();
        overlay.setDelegateSpace(stopwatch);
        space.register("ws:/stopwatch2", overlay);
        space.register(new WebSocketTransport());
        Kernel kernel = new Kernel(space);
        kernel.start();
        return kernel;
    }

    public static void main(String[] aArgs) throws Exception
    {
        Kernel kernel = start();
        new Console(kernel).run(System.in, System.out);
        // The websocket transport and the polling threads keep the program serving until stopped.
    }
}
