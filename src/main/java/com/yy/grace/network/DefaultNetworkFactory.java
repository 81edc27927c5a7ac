/*
 * Supplies OkHttp-backed networks and calls to Grace, and keeps one cached NetworkOkHttp that
 * stands in whenever the default instance is asked for. getNetwork ignores the name and resolves
 * to that cached network. convert wraps each call in an OkhttpStack over whatever getRealOkHttp
 * returns at that moment. preConnectionStreams queues one PreConnectRunnable per OkHttp network
 * and host on the Grace executor. The cache is rebuilt under the instance lock whenever it stops
 * being eligible for the given Grace.
 */
package com.yy.grace.network;

import com.yy.grace.Grace;
import com.yy.grace.NetCall;
import com.yy.grace.NetworkConverter;
import com.yy.grace.RequestTags;
import com.yy.grace.network.okhttp.NetworkOkHttp;
import com.yy.grace.network.okhttp.OkhttpStack;
import com.yy.grace.network.okhttp.PreConnectCallback;
import com.yy.grace.network.okhttp.PreConnectRunnable;
import com.yy.grace.networkinterceptor.flowdispatcher.util.StringUtils;

import java.util.List;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * default converter network factory
 */
public class DefaultNetworkFactory implements NetworkConverter.Factory {

    private static final String TAG = "NetworkFactory";

    /**
     * volatile so the unlocked reads in the double-checked locking below see a fully assigned
     * instance.
     */
    private volatile NetworkOkHttp mCacheOkHttp;

    private NetworkOkHttp getRealOkHttp(@NotNull NetworkOkHttp okHttp,@NotNull Grace grace) {
        // Identity comparison: only the default instance is cached. Other networks are reused if
        // eligible; otherwise a new one is built on every call and never stored.
        if (okHttp == NetworkOkHttp.getDefault()) {
            if (mCacheOkHttp == null) {
                synchronized (this) {
                    if (mCacheOkHttp == null) {
                        Grace.getILog().d(TAG, "new okhttp for cache");
                        mCacheOkHttp = NetworkOkHttp.getDefault().newNetwork().build(grace);
                    }
                }
            }
            if (!mCacheOkHttp.isEligible(grace)) {
                synchronized (this) {
                    // The check is repeated inside the lock so that two threads that both saw an
                    // ineligible cache do not both rebuild it.
                    if (!mCacheOkHttp.isEligible(grace)) {
                        Grace.getILog().d(TAG, "new okhttp for cache");
                        mCacheOkHttp = NetworkOkHttp.getDefault().newNetwork().build(grace);
                    }
                }
            }
            return mCacheOkHttp;
        } else {
            if (okHttp.isEligible(grace)) {
                return okHttp;
            } else {
                Grace.getILog().d(TAG, "new okhttp, no cache");
                return okHttp.newNetwork().build(grace);
            }
        }
    }

    @Override
    public NetworkConverter.Network getNetwork(Grace grace, @NotNull String name) {
        // Logged at error level on every call, and the name has no effect on the result.
        Grace.getILog().e(TAG, "getNetwork null, name: " + name);
        return getRealOkHttp(NetworkOkHttp.getDefault(), grace);
    }


    @Override
    public <T> NetworkConverter<T, ? extends NetworkConverter.Network> convert(Grace grace, @NotNull NetworkConverter.Network network) {
        return new NetworkConverter<T, NetworkOkHttp>() {
            @Override
            public NetCall<T> convert(Grace grace, NetworkOkHttp network, RequestTags requestTags, Executor executor) {
                // getRealOkHttp runs for each converted call, not once when the converter is
                // created.
                return new OkhttpStack<T>(getRealOkHttp(network, grace), requestTags, executor);
            }
        };
    }

    @Override
    public void clearConnections(@NotNull Grace grace) {
        // Both lookups go through the same default path, so the cached network is normally cleared
        // twice; neither name selects a different network.
        NetworkConverter.Network networkOkHttp = getNetwork(grace, "okhttp");
        if (networkOkHttp != null) {
            networkOkHttp.clearConnections();
            Grace.getILog().d(TAG, "clear okhttp connections");
        }
        NetworkConverter.Network networkCronet = getNetwork(grace, "cronet");
        if (networkCronet != null) {
            networkCronet.clearConnections();
            Grace.getILog().d(TAG, "clear cronet connections");
        }
    }

    @Override
    public void preConnectionStreams(@NotNull Grace grace, int streamNum, List<HostNetWorkMap> connectionTargets) {
        // Null or empty targets return without scheduling anything.
        if (connectionTargets == null || connectionTargets.size() == 0) {
            return;
        }
        // One callback is shared by all runnables and only logs the outcome.
        final PreConnectCallback preConnectCallback = getPreConnectCallback();
        for (HostNetWorkMap connectionTarget : connectionTargets) {
            // Entries with a null or empty host, or without networks, are skipped.
            if (connectionTarget != null && StringUtils.isNotEmpty(connectionTarget.host)
                    && connectionTarget.networkList != null && !connectionTarget.networkList.isEmpty()) {
                String host = getFinalHost(connectionTarget.host);
                for (NetworkConverter.Network network : connectionTarget.networkList) {
                    // Networks that are not NetworkOkHttp are ignored, since a pre-connect needs
                    // the OkHttp client.
                    if (network instanceof NetworkOkHttp) {
                        grace.getExecutor().execute(new PreConnectRunnable(((NetworkOkHttp) network).getOkHttpClient(), host, preConnectCallback));
                    }
                }
            }
        }
    }

    private PreConnectCallback getPreConnectCallback() {
        return new PreConnectCallback() {

            @Override
            public void connectCompleted(@NotNull String uri) {
                Grace.getILog().i("PreConnection", "PreConnection success!!!!");
            }

            @Override
            public void connectFailed(@NotNull Throwable e) {
                Grace.getILog().i("PreConnection", "PreConnection connectFailed!!!!");
            }
        };
    }

    private String getFinalHost(String host) {
        String finalHost = host;
        if (!host.startsWith("https://")) {
            finalHost = "https://" + host;
        }

        return finalHost;
    }

}
