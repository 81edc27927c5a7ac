/*
 * Opens web sockets through Grace against a mock server and checks that each listener event
 * reaches the app listener in order, that the same socket object comes with every event, and that
 * each event passes through the Grace's executor. The listener records events into results and
 * sockets, and assertHeard compares both and counts executor tasks.
 */
package com.yy.grace.network.okhttp;

import static org.junit.Assert.assertEquals;

import com.yy.grace.GraceTestBase;
import com.yy.grace.Request;
import com.yy.grace.WebSocket;
import com.yy.grace.WebSocketListener;
import com.yy.grace.networkinterceptor.BizScenc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;

public class WebSocketTest extends GraceTestBase {
    /**
     * Counts tasks run by the executor of the Grace that opens the socket.
     */
    private final AtomicInteger executed = new AtomicInteger();
    /**
     * Collects every socket object the callbacks receive; assertHeard expects only one.
     */
    private final Set<WebSocket> sockets = Collections.synchronizedSet(new HashSet<>());

    private final WebSocketListener listener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket) {
            record(webSocket, "open");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            record(webSocket, text);
            if (text.equals("two")) {
                // The server closes with the text it receives, so replying "hello" makes the
                // closing reason "hello".
                webSocket.send("hello");
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            record(webSocket, "closing " + code + " " + reason);
            // Answers the server's close with code 1000 so that the closed event follows.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            record(webSocket, "closed");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t) {
            record(webSocket, "failure");
        }
    };

    private void record(WebSocket webSocket, String event) {
        sockets.add(webSocket);
        results.add(event);
    }

    private void assertHeard(String... events) throws Exception {
        Request<String> request = this.<String>to("/ws").group(BizScenc.WEB_SOCKET).build();
        WebSocket socket = newGrace(r -> {
            executed.incrementAndGet();
            r.run();
        }).newWebSocket(request, listener);
        assertEquals(request.url(), socket.request().url());
        for (String event : events) {
            assertEquals(event, next());
        }
        assertEquals(Collections.singleton(socket), sockets);
        // Each event must take exactly one executor task: five tasks for the full exchange, one
        // for a refused upgrade.
        assertEquals(events.length, executed.get());
    }

    @Test
    public void talksThroughTheAppListener() throws Exception {
        // The server sends "one" and "two" on open, then closes with the first text it gets back.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new okhttp3.WebSocketListener() {
            @Override
            public void onOpen(okhttp3.WebSocket webSocket, okhttp3.Response response) {
                webSocket.send("one");
                webSocket.send("two");
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                webSocket.close(1000, text);
            }
        }));
        assertHeard("open", "one", "two", "closing 1000 hello", "closed");
    }

    @Test
    public void refusedUpgradeIsAFailure() throws Exception {
        // A 404 refuses the upgrade, so failure is the only event.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertHeard("failure");
    }
}
