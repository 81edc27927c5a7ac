/*
 * Adapts an OkHttp websocket to Grace's WebSocket: send and close go straight to OkHttp and return
 * its answer, and request returns the Grace request the socket was opened with.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.Request;
import com.yy.grace.WebSocket;

public class GraceWebSocket implements WebSocket {
    private final okhttp3.WebSocket webSocket;
    private final Request request;

    public GraceWebSocket(okhttp3.WebSocket webSocket, Request request) {
        this.webSocket = webSocket;
        this.request = request;
    }

    @Override
    public boolean send(String text) {
        return webSocket.send(text);
    }

    @Override
    public boolean close(int code, String reason) {
        return webSocket.close(code, reason);
    }

    @Override
    public Request request() {
        return request;
    }
}
