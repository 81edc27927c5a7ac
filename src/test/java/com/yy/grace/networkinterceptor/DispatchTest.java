/*
 * Checks the global per-type dispatchers: host rewriting for download groups, fail-over after a
 * server error, business-type and fail-over tags on requests, and scheme and network choice for
 * image requests. A second mock server b listens at the rewritten address, so tests can tell from
 * a response body which host served it.
 */
package com.yy.grace.networkinterceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yy.grace.Call;
import com.yy.grace.Grace;
import com.yy.grace.GraceTestBase;
import com.yy.grace.Request;
import com.yy.grace.metric.BizTag;
import com.yy.grace.network.okhttp.NetworkOkHttp;
import com.yy.grace.networkinterceptor.flowdispatcher.GlobalNetworkDispatcher;

import java.io.IOException;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

public class DispatchTest extends GraceTestBase {
    private final MockWebServer b = new MockWebServer();
    /**
     * Built with a null Grace and handed to newGrace as an extra network.
     */
    private final NetworkOkHttp registered = NetworkOkHttp.newBuilder().build(null);

    private Call<String> call(Grace grace, Request.Group group) {
        return grace.newCall(this.<String>to("/").group(group).build());
    }

    private static GlobalNetworkDispatcher dispatcher(DispatchType type) {
        return GlobalNetworkDispatcher.dispatcher(type);
    }

    @Test
    public void downloaderRewritesHostAndFailsOver() throws Exception {
        // Same port as server, so rewriting only the host still reaches b.
        b.start(InetAddress.getByName("127.0.0.2"), server.getPort());
        dispatcher(DispatchType.DOWNLOADER).setRewriteHost(server.getHostName(), "127.0.0.2");
        Grace grace = newGrace(Runnable::run, registered);
        b.enqueue(new MockResponse().setBody("from b"));
        server.enqueue(new MockResponse().setBody("from a"));
        Call<String> call = call(grace, BizScenc.DOWNLOAD);
        assertEquals("from b", call.execute());
        BizTag tag = call.request().tags().tag(BizTag.class);
        assertEquals(BizScenc.DOWNLOAD.group(), tag.getBusinessType());
        // A first download on the rewritten host is tagged with its business type and no
        // fail-over.
        assertFalse(tag.getFailOver());
        // A call with no group is not rewritten and reaches the original server.
        assertEquals("from a", call(grace, null).execute());

        // A 500 from b is followed by a retry that also reaches b.
        b.enqueue(new MockResponse().setResponseCode(500));
        b.enqueue(new MockResponse().setBody("retried"));
        b.enqueue(new MockResponse().setBody("after"));
        assertEquals("retried", call(grace, BizScenc.DOWNLOAD).execute());
        call = call(grace, BizScenc.DOWNLOAD);
        assertEquals("after", call.execute());
        // After that error, the next download still answers from b, but its tag reports fail-over
        // and it uses the registered network.
        assertTrue(call.request().tags().tag(BizTag.class).getFailOver());
        assertSame(registered, call.request().network());
        // The video dispatcher reports no fail-over for this URL, so the state is held per
        // dispatch type.
        assertFalse(dispatcher(DispatchType.VIDEODOWNLOADER).isFailOver(call.request().url()));
        b.shutdown();
    }

    @Test
    public void dispatchRules() throws IOException {
        dispatcher(DispatchType.VIDEODOWNLOADER).setRewriteHost(server.getHostName(), "127.0.0.3");
        expectFailure(call(grace, BizScenc.VIDEO), IOException.class);
        assertTrue(dispatcher(DispatchType.VIDEODOWNLOADER).isFailOver("http://127.0.0.3/"));

        DefaultNetworkDispatcher dispatcher = new DefaultNetworkDispatcher();
        Grace grace = newGrace(Runnable::run, registered);
        // With CRONET chosen for images, dispatchRequest turns the URL into https and picks the
        // registered network.
        dispatcher(DispatchType.IMAGELOADER).setNetLibraryType(NetLibraryType.CRONET);
        Request<?> image = dispatcher.dispatchRequest(BizScenc.IMAGELOADER, to("/").build(), grace);
        assertEquals(server.url("/").newBuilder().scheme("https").toString(), image.url());
        assertSame(registered, image.network());

        NetworkOkHttp own = NetworkOkHttp.newBuilder().build(grace);
        // A network set on the request is kept even when the group is null.
        assertSame(own, dispatcher.dispatchRequest(null, to("/").network(own).build(), grace).network());
    }
}
