/*
 * The kinds of traffic, each keyed to its own GlobalNetworkDispatcher.
 */
package com.yy.grace.networkinterceptor;

public enum DispatchType {
    GENERAL,
    VIDEODOWNLOADER,
    DOWNLOADER,
    IMAGELOADER,
    WEBSOCKET
}
