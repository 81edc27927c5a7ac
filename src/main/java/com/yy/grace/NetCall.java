package com.yy.grace;

import java.io.IOException;

/**
 * One network library's handle on a request: sends it, opens a websocket, or cancels it.
 */
public interface NetCall<T> {
    AbstractResponse executeRequest(Request<T> request) throws IOException;

    void executeRequest(Request<T> request, OnAbstractResponseCallback callback);

    WebSocket newWorkSocket(Request<T> request, WebSocketListener listener) throws IOException;

    void cancel();

    void disconnect();

    interface OnAbstractResponseCallback {
        void onAbstractResponse(AbstractResponse response);

        void onFail(IOException e);
    }
}
