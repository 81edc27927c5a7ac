/*
 * Keeps one shared dispatcher per dispatch type, holding host rewrite rules, a preferred library
 * and the hosts that have failed. onRequestError records a url's host, and selectNetLibrary then
 * answers OKHTTP for that host and the preferred library for all others.
 */
package com.yy.grace.networkinterceptor.flowdispatcher;

import com.yy.grace.Grace;
import com.yy.grace.networkinterceptor.DispatchType;
import com.yy.grace.networkinterceptor.NetLibraryType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

/**
 * One per dispatch type: the app's host rewrite rules and preferred network library, and the hosts
 * that have failed, which then fail over to OkHttp.
 */
public class GlobalNetworkDispatcher {
    private static final Map<DispatchType, GlobalNetworkDispatcher> DISPATCHERS = new EnumMap<>(DispatchType.class);

    private final Map<String, String> rewriteHosts = new ConcurrentHashMap<>();
    private final Set<String> failedHosts = Collections.synchronizedSet(new HashSet<>());
    private volatile NetLibraryType netLibraryType = NetLibraryType.NONE;

    /**
     * Synchronized because the EnumMap is not thread-safe; the first call for a type creates its
     * dispatcher, and every later call returns that same one.
     */
    public static synchronized GlobalNetworkDispatcher dispatcher(DispatchType dispatchType) {
        GlobalNetworkDispatcher dispatcher = DISPATCHERS.get(dispatchType);
        if (dispatcher == null) {
            dispatcher = new GlobalNetworkDispatcher();
            DISPATCHERS.put(dispatchType, dispatcher);
        }
        return dispatcher;
    }

    /** Requests to host go to newHost instead. */
    public void setRewriteHost(String host, String newHost) {
        rewriteHosts.put(host, newHost);
    }

    public void setNetLibraryType(NetLibraryType netLibraryType) {
        this.netLibraryType = netLibraryType;
    }

    public String getRewriteHostUrl(String url, Grace grace) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        String newHost = httpUrl == null ? null : rewriteHosts.get(httpUrl.host());
        return newHost == null ? url : httpUrl.newBuilder().host(newHost).build().toString();
    }

    public void onRequestError(String url, int httpCode) {
        // Any status, 0 included, marks the host; nothing in this class removes it, so the host
        // stays failed over from then on.
        failedHosts.add(host(url));
    }

    public boolean isFailOver(String url) {
        return failedHosts.contains(host(url));
    }

    public NetLibraryType selectNetLibrary(String url) {
        return isFailOver(url) ? NetLibraryType.OKHTTP : netLibraryType;
    }

    private static String host(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        return httpUrl == null ? null : httpUrl.host();
    }
}
