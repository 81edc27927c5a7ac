/*
 * Checks Call against the base's mock server: text fetched by execute and enqueue, a per-request
 * read timeout, and when failures are retried, canceled or given up.
 */
package com.yy.grace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.yy.grace.exception.CancelException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class GraceCallTest extends GraceTestBase {

    private Call<String> call() {
        return grace.newCall(this.<String>to("/").build());
    }

    @Test
    public void executeAndEnqueueFetchText() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        server.enqueue(new MockResponse().setBody("again"));
        // The 404 is for the second enqueued call, which must end in an IOException handed to its
        // callback.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("hello", grace.newCall(this.<String>to("/").header("X-App", "demo").build()).execute());
        assertEquals("demo", server.takeRequest().getHeader("X-App"));
        call().enqueue(new Results<>(false));
        assertEquals("again", next());
        call().enqueue(new Results<>(false));
        assertTrue(next() instanceof IOException);
    }

    @Test
    public void readTimeoutAppliesToItsRequestOnly() throws Exception {
        // Each response is held back 500 ms, past the first call's 100 ms read timeout but within
        // the plain call's own. Three are queued so that one is left after the timed-out call's
        // attempts.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("late").setHeadersDelay(500, TimeUnit.MILLISECONDS));
        }
        expectFailure(grace.newCall(this.<String>to("/").readTimeout(100).build()), SocketTimeoutException.class);
        assertEquals("late", call().execute());
    }

    @Test
    public void retryRules() throws Exception {
        // Traced: the first call gets 503, then 200, and returns ok; the second gets 503 twice and
        // fails; the third gets 404 and fails with no retry, five requests in all.
        for (int code : new int[] {503, 200, 503, 503, 404}) {
            server.enqueue(new MockResponse().setResponseCode(code).setBody("ok"));
        }
        assertEquals("ok", call().execute());
        expectFailure(call(), IOException.class);
        expectFailure(call(), IOException.class);
        assertEquals(5, server.getRequestCount());

        // The response is held back 2 s, so the cancel at 300 ms finds the call waiting; the call
        // ends in CancelException with no retry, and the 503 is left for the last call.
        server.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setResponseCode(503));
        Call<String> call = call();
        Executors.newSingleThreadScheduledExecutor().schedule(call::cancel, 300, TimeUnit.MILLISECONDS);
        expectFailure(call, CancelException.class);
        // With no active network the 503 is not retried, so this part adds two requests, making
        // seven.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        expectFailure(call(), IOException.class);
        assertEquals(7, server.getRequestCount());
    }
}
