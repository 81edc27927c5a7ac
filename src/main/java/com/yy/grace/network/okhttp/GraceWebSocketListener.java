/*
 * Bridges OkHttp's websocket events to Grace's listener. Each event is posted to the executor as a
 * task, and OkHttp's own socket and response are dropped in favour of the GraceWebSocket.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.WebSocketListener;

import java.util.concurrent.Executor;

import okhttp3.Response;
import okhttp3.WebSocket;

/**
 * Hands each OkHttp websocket event to the app's listener, through the executor, with the Grace
 * socket.
 */
public class GraceWebSocketListener extends okhttp3.WebSocketListener {
    /**
     * Volatile and read inside each task, not when the event arrives, so a socket set by
     * updateWebSocket also reaches events already posted but not yet run.
     */
    private volatile GraceWebSocket webSocket;
    private final WebSocketListener listener;
    private final Executor executor;

    public GraceWebSocketListener(GraceWebSocket webSocket, WebSocketListener listener, Executor executor) {
        this.webSocket = webSocket;
        this.listener = listener;
        this.executor = executor;
    }

    public void updateWebSocket(GraceWebSocket webSocket) {
        this.webSocket = webSocket;
    }

    @Override
    public void onOpen(WebSocket socket, Response response) {
        // Events reach the listener in OkHttp's order only if the executor runs its tasks in
        // order, as a single-thread executor does.
        executor.execute(() -> listener.onOpen(webSocket));
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        executor.execute(() -> listener.onMessage(webSocket, text));
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
        executor.execute(() -> listener.onClosing(webSocket, code, reason));
    }

    @Override
    public void onClosed(WebSocket socket, int code, String reason) {
        executor.execute(() -> listener.onClosed(webSocket, code, reason));
    }

    @Override
    public void onFailure(WebSocket socket, Throwable t, Response response) {
        executor.execute(() -> listener.onFailure(webSocket, t));
    }
}
