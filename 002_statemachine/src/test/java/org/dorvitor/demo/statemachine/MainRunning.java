/*
 * Base for the statemachine tests. Before each test it picks a free port, passes it on as system
 * property ws.port and starts the kernel through Main.start, and after each test it stops the
 * kernel. Subclasses use mPort to open websockets and run to send console lines.
 */
package org.dorvitor.demo.statemachine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.dorvitor.container.Console;
import org.dorvitor.container.Kernel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs the module's start on a free port around each test.
 */
abstract class MainRunning
{
    protected Kernel mKernel;
    protected int mPort;

    @BeforeEach
    void start() throws Exception
    {
        // Binding port 0 lets the system choose a free port, which is read and released at once.
        try (ServerSocket s = new ServerSocket(0))
        {
            mPort = s.getLocalPort();
        }
        System.setProperty("ws.port", Integer.toString(mPort));
        mKernel = Main.start();
    }

    @AfterEach
    void stop() throws Exception
    {
        mKernel.stop();
    }

    /** Runs console lines and gives what they print. */
    protected String run(String aLines) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new Console per call starts its line numbers again at [1].
        new Console(mKernel).run(new ByteArrayInputStream(aLines.getBytes("UTF-8")), new PrintStream(out, true));
        return out.toString("UTF-8");
    }
}
