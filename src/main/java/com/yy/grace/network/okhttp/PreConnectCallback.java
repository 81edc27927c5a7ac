/*
 * Hears how a pre-connection ended: with the url it connected to, or with the error.
 */
package com.yy.grace.network.okhttp;

public interface PreConnectCallback {
    void connectCompleted(String uri);

    void connectFailed(Throwable e);
}
