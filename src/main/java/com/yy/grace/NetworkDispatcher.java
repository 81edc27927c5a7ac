package com.yy.grace;

/**
 * Decides, before each attempt, what request is sent and on which network, and hears how it went.
 */
public interface NetworkDispatcher {
    Request dispatchRequest(Request.Group group, Request request, Grace grace);

    void onResponse(Request.Group group, String url, AbstractResponse response);

    void onError(Request.Group group, String url, Throwable t, int httpCode);
}
