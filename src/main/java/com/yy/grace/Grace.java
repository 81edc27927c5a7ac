/*
 * Holds what every Call and websocket reads: the factory that makes NetCalls, the dispatcher, the
 * retry strategy, the executor and the networks registered by name. The Android context, logger
 * and global config are static and shared by the whole process. newCall only wraps the request;
 * nothing is sent until the Call runs it.
 */
package com.yy.grace;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The client an app makes once: every call and websocket runs through its dispatcher, factory and
 * retry strategy.
 */
public class Grace {
    private static final GlobalConfig GLOBAL_CONFIG = new GlobalConfig();
    /**
     * Writes to Android's log, formatting arguments only when any are given.
     */
    private static final ILog LOG = new ILog() {
        @Override
        public void d(String tag, String msg, Object... args) {
            Log.d(tag, format(msg, args));
        }

        @Override
        public void i(String tag, String msg, Object... args) {
            Log.i(tag, format(msg, args));
        }

        @Override
        public void e(String tag, String msg, Object... args) {
            Log.e(tag, format(msg, args));
        }
    };
    private static volatile Context sContext;

    final NetworkConverter.Factory factory;
    final NetworkDispatcher dispatcher;
    final RetryStrategy retryStrategy;
    private final Executor executor;
    private final Map<String, NetworkConverter.Network> networks = new HashMap<>();

    public Grace(Context context, Executor executor, NetworkConverter.Factory factory,
                 NetworkDispatcher dispatcher, RetryStrategy retryStrategy, NetworkConverter.Network... networks) {
        // The application context is kept rather than the one passed in, and the last Grace built
        // sets it for everyone.
        sContext = context.getApplicationContext();
        this.executor = executor;
        this.factory = factory;
        this.dispatcher = dispatcher;
        this.retryStrategy = retryStrategy;
        // Networks are keyed by name, so of two with the same name the later one wins.
        for (NetworkConverter.Network network : networks) {
            this.networks.put(network.name(), network);
        }
    }

    private static String format(String msg, Object... args) {
        // With no arguments the message is returned as is, so a lone % in it is never read as a
        // format.
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    public static Context getContext() {
        return sContext;
    }

    public static ILog getILog() {
        return LOG;
    }

    public static GlobalConfig getGlobalConfig() {
        return GLOBAL_CONFIG;
    }

    /** The registered network of that name, or null. */
    public NetworkConverter.Network findNetwork(String name) {
        return networks.get(name);
    }

    public Executor getExecutor() {
        return executor;
    }

    public <T> Call<T> newCall(Request<T> request) {
        return new Call<>(this, request);
    }

    /**
     * The websocket goes through prepare, so it is dispatched and checked for cancellation like a
     * call, but it is opened once with no retry.
     */
    public <T> WebSocket newWebSocket(Request<T> request, WebSocketListener listener) throws IOException {
        Call<T> call = newCall(request);
        return call.prepare().newWorkSocket(call.request(), listener);
    }

    /** Settings for the whole process. */
    public static class GlobalConfig {
        private volatile boolean enableTlsV1_3;

        public boolean isEnableTlsV1_3() {
            return enableTlsV1_3;
        }

        public void setEnableTlsV1_3(boolean enableTlsV1_3) {
            this.enableTlsV1_3 = enableTlsV1_3;
        }
    }
}
