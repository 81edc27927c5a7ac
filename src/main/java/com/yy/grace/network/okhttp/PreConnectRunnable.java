package com.yy.grace.network.okhttp;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a HEAD request to the url, so that the client opens a connection and pools it.
 */
public class PreConnectRunnable implements Runnable {
    private final OkHttpClient client;
    private final String url;
    private final PreConnectCallback callback;

    public PreConnectRunnable(OkHttpClient client, String url, PreConnectCallback callback) {
        this.client = client;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        try (Response ignored = client.newCall(new Request.Builder().url(url).head().build()).execute()) {
            callback.connectCompleted(url);
        } catch (Exception e) {
            callback.connectFailed(e);
        }
    }
}
