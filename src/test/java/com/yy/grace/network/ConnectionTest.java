/*
 * Checks how the network factory hands out OkHttp-backed networks: one per Grace and name, with
 * connections reused between calls and a pool that can be emptied. It also covers pre-connection,
 * which sends HEAD requests and writes its outcome to the Android log. Robolectric's ShadowLog
 * captures those lines, and the tests read them by tag and position.
 */
package com.yy.grace.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yy.grace.GraceTestBase;
import com.yy.grace.NetworkConverter;
import com.yy.grace.network.okhttp.NetworkOkHttp;

import java.util.Arrays;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ConnectionTest extends GraceTestBase {

    private void fetch(NetworkConverter.Network network) throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // A null network leaves the choice of network to Grace.
        assertEquals("ok", grace.newCall(this.<String>to("/").network(network).build()).execute());
    }

    private int connections() {
        // Counts connections in the pool of the "okhttp" network the factory keeps for grace.
        return ((NetworkOkHttp) factory.getNetwork(grace, "okhttp")).getOkHttpClient().connectionPool().connectionCount();
    }

    private String log(int index) {
        // index counts from the last ShadowLog.clear.
        return ShadowLog.getLogsForTag("PreConnection").get(index).msg;
    }

    @Test
    public void oneClientPerGraceSharesItsConnection() throws Exception {
        fetch(null);
        fetch(null);
        // Sequence numbers 0 then 1 show that the second request used the first request's
        // connection.
        assertEquals(0, server.takeRequest().getSequenceNumber());
        assertEquals(1, server.takeRequest().getSequenceNumber());
        NetworkConverter.Network own = factory.getNetwork(grace, "okhttp");
        assertSame(own, factory.getNetwork(grace, "okhttp"));
        // A second Grace on the same factory gets its own network.
        assertNotSame(own, factory.getNetwork(newGrace(Runnable::run), "okhttp"));

        ShadowLog.clear();
        // A network built with a null Grace is expected to log "new okhttp, no cache" first under
        // the NetworkFactory tag.
        fetch(NetworkOkHttp.newBuilder().build(null));
        assertEquals("new okhttp, no cache", ShadowLog.getLogsForTag("NetworkFactory").get(0).msg);
    }

    @Test
    public void clearConnectionsEmptiesThePool() throws Exception {
        fetch(null);
        assertTrue(connections() > 0);
        factory.clearConnections(grace);
        assertEquals(0, connections());
    }

    @Test
    public void preConnectsToTrustedHostsAndLogsFailures() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // The server presents a certificate for localhost; false means it acts as no tunnel proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse());
        HandshakeCertificates trusted = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();
        // This client trusts only the server's own certificate, so its TLS handshake can succeed.
        NetworkOkHttp network = new NetworkOkHttp.Builder(new OkHttpClient.Builder()
                .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager())).build(grace);
        NetworkConverter.Factory.HostNetWorkMap target = new NetworkConverter.Factory.HostNetWorkMap();
        target.host = "localhost:" + server.getPort();
        target.networkList = Collections.singletonList(network);
        NetworkConverter.Factory.HostNetWorkMap noNetworks = new NetworkConverter.Factory.HostNetWorkMap();
        // networkList stays unset here, yet the run must still pre-connect the other entry and log
        // success first.
        noNetworks.host = target.host;

        ShadowLog.clear();
        factory.preConnectionStreams(grace, 1, Arrays.asList(target, noNetworks));
        assertEquals("HEAD", server.takeRequest().getMethod());
        // After the HEAD request its connection stays idle in this network's pool, ready for
        // reuse.
        assertEquals(1, network.getOkHttpClient().connectionPool().idleConnectionCount());
        assertEquals("PreConnection success!!!!", log(0));

        // A default network does not trust this certificate, so the handshake fails, the failure
        // is logged, and the server still counts only one request.
        target.networkList = Collections.singletonList(NetworkOkHttp.newBuilder().build(grace));
        factory.preConnectionStreams(grace, 1, Collections.singletonList(target));
        assertEquals("PreConnection connectFailed!!!!", log(1));
        assertEquals(1, server.getRequestCount());
    }
}
