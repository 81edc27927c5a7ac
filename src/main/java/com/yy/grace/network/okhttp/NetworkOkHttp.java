package com.yy.grace.network.okhttp;

import com.yy.grace.Grace;
import com.yy.grace.NetworkConverter;

import okhttp3.OkHttpClient;

/**
 * An OkHttp client as a Grace network, bound to the Grace it was built for.
 */
public class NetworkOkHttp implements NetworkConverter.Network {
    private static final NetworkOkHttp DEFAULT = new NetworkOkHttp(new OkHttpClient(), null);

    private final OkHttpClient okHttpClient;
    private final Grace grace;

    private NetworkOkHttp(OkHttpClient okHttpClient, Grace grace) {
        this.okHttpClient = okHttpClient;
        this.grace = grace;
    }

    /** One shared network on a plain client, built for no Grace. */
    public static NetworkOkHttp getDefault() {
        return DEFAULT;
    }

    public static Builder newBuilder() {
        return new Builder(new OkHttpClient.Builder());
    }

    /** A builder on a copy of this network's client. */
    public Builder newNetwork() {
        return new Builder(okHttpClient.newBuilder());
    }

    public boolean isEligible(Grace grace) {
        return this.grace == grace;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    @Override
    public String name() {
        return "okhttp";
    }

    @Override
    public void clearConnections() {
        okHttpClient.connectionPool().evictAll();
    }

    public static class Builder {
        private final OkHttpClient.Builder okHttpBuilder;

        /** Wraps an app's own OkHttp configuration. */
        public Builder(OkHttpClient.Builder okHttpBuilder) {
            this.okHttpBuilder = okHttpBuilder;
        }

        public NetworkOkHttp build(Grace grace) {
            return new NetworkOkHttp(okHttpBuilder.build(), grace);
        }
    }
}
