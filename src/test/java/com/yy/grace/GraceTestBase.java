/*
 * Gives each test a local mock server, a Grace built on a shared network factory with the default
 * dispatcher and retry strategy, and a queue where asynchronous outcomes land. Tests aim requests
 * at the server with to, run them with execute or enqueue them with a Results callback, and then
 * read outcomes in arrival order with next.
 */
package com.yy.grace;

import com.yy.grace.converter.file.FileCallback;
import com.yy.grace.network.DefaultNetworkFactory;
import com.yy.grace.networkinterceptor.DefaultNetworkDispatcher;
import com.yy.grace.strategy.DefaultRetryStrategy;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A local server and a Grace made as an app makes it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GraceTestBase {
    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * Shared by every Grace made through newGrace, so tests can look up the networks the factory
     * keeps for each Grace.
     */
    protected final DefaultNetworkFactory factory = new DefaultNetworkFactory();
    /**
     * Holds responses, throwables or any other recorded events in the order they arrive.
     */
    protected final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    protected Grace grace;

    @Before
    public void setUp() {
        // Runnable::run makes the executor run each task on the thread that submits it.
        grace = newGrace(Runnable::run);
    }

    /**
     * Any extra networks go straight to the Grace constructor; with none, an empty array is
     * passed.
     */
    protected Grace newGrace(Executor executor, NetworkConverter.Network... networks) {
        return new Grace(RuntimeEnvironment.getApplication(), executor, factory, new DefaultNetworkDispatcher(),
                new DefaultRetryStrategy(), networks);
    }

    protected <T> Request.Builder<T> to(String path) {
        return new Request.Builder<T>().url(server.url(path).toString());
    }

    protected Object next() throws InterruptedException {
        // Returns null instead of blocking forever when nothing arrives within five seconds, so a
        // missing callback fails the assertion that follows.
        return results.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Returns the exception only when it is an instance of type; a call that succeeds ends in an
     * AssertionError instead.
     */
    protected static Exception expectFailure(Call<?> call, Class<? extends Exception> type) {
        try {
            call.execute();
        } catch (IOException | RuntimeException e) {
            Assert.assertTrue(e.toString(), type.isInstance(e));
            return e;
        }
        throw new AssertionError("no failure");
    }

    /** Puts each outcome in results; when asked, cancels a download once it has made progress. */
    protected class Results<T> implements FileCallback<T> {
        private final boolean cancel;
        public long current;
        public long total;

        public Results(boolean cancel) {
            this.cancel = cancel;
        }

        @Override
        public void onProgress(long current, long total) {
            // Progress must strictly increase, so a repeated or backward report fails the test.
            Assert.assertTrue(current > this.current);
            this.current = current;
            this.total = total;
        }

        @Override
        public boolean isCancel() {
            // Cancellation is asked for only after a report with current above zero, so the
            // download has begun before it is stopped.
            return cancel && current > 0;
        }

        @Override
        public void onResponse(Call<T> call, T response) {
            results.add(response);
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            results.add(t);
        }
    }
}
