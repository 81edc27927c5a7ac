/*
 * Grace's handle on an open websocket: it sends text, closes, and names its request.
 */
package com.yy.grace;

public interface WebSocket {
    boolean send(String text);

    boolean close(int code, String reason);

    Request request();
}
