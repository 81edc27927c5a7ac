package com.yy.grace;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Turns a network into the NetCall that sends one request on it.
 */
public interface NetworkConverter<T, N extends NetworkConverter.Network> {
    NetCall<T> convert(Grace grace, N network, RequestTags requestTags, Executor executor);

    interface Network {
        String name();

        void clearConnections();
    }

    interface Factory {
        /** The network to use when a request names none. */
        Network getNetwork(Grace grace, String name);

        <T> NetworkConverter<T, ? extends Network> convert(Grace grace, Network network);

        void clearConnections(Grace grace);

        void preConnectionStreams(Grace grace, int streamNum, List<HostNetWorkMap> connectionTargets);

        /** A host to connect to ahead of time, through each of the networks. */
        class HostNetWorkMap {
            public String host;
            public List<Network> networkList;
        }
    }
}
