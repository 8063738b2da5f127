/*
 * Websocket client for the tests, built on java.net.http. It connects within 10 s and queues each
 * complete text message in order of arrival. A test can then wait for the next message that
 * contains some text. Frames of one message are joined in mPart before they are queued.
 */
package org.dorvitor.demo.statemachine;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A websocket client of the tests: keeps what the server sends in order.
 */
class WsClient implements WebSocket.Listener
{
    private final BlockingQueue<String> mMessages = new LinkedBlockingQueue<String>();
    private final StringBuilder mPart = new StringBuilder();
    private final WebSocket mSocket;

    WsClient(int aPort, String aPath) throws Exception
    {
        mSocket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI.create("ws://localhost:" + aPort + aPath), this).get(10, TimeUnit.SECONDS);
    }

    public CompletionStage<?> onText(WebSocket aSocket, CharSequence aData, boolean aLast)
    {
        // A message can arrive in several frames and aLast marks the final one, so only then is
        // the joined text queued and the buffer emptied.
        mPart.append(aData);
        if (aLast)
        {
            // org.json writes "/" as "\/"
            mMessages.add(mPart.toString().replace("\\/", "/"));
            mPart.setLength(0);
        }
        // Requests the next message. Without this call the listener gets no further onText calls.
        aSocket.request(1);
        return null;
    }

    void send(String aText)
    {
        mSocket.sendText(aText, true).join();
    }

    void close()
    {
        mSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    /** The next message that contains aText; those before it are dropped. */
    String await(String aText) throws Exception
    {
        // One 10 s deadline covers the whole search, not each poll. Once it passes, poll gives
        // null, the loop ends and the test fails.
        long end = System.currentTimeMillis() + 10000;
        for (String m; (m = mMessages.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; )
        {
            if (m.contains(aText))
            {
                return m;
            }
        }
        // fail always throws, and its generic return type lets it stand as the return value.
        return fail("no message with " + aText);
    }

    /** Drops what has come so far. */
    void clear()
    {
        mMessages.clear();
    }
}
