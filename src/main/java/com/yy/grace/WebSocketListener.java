/*
 * Receives a websocket's open, message, closing, closed and failure events, each with the Grace
 * socket it concerns.
 */
package com.yy.grace;

public interface WebSocketListener {
    void onOpen(WebSocket webSocket);

    void onMessage(WebSocket webSocket, String text);

    void onClosing(WebSocket webSocket, int code, String reason);

    void onClosed(WebSocket webSocket, int code, String reason);

    void onFailure(WebSocket webSocket, Throwable t);
}
