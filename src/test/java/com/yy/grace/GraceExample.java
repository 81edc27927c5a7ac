/*
 * Builds a Grace from the default factory, dispatcher and retry strategy, then uses it twice.
 * execute blocks for text, while enqueue with a file path runs a download whose result arrives
 * through FileCallback.
 */
package com.yy.grace;

import com.yy.grace.converter.file.FileCallback;
import com.yy.grace.network.DefaultNetworkFactory;
import com.yy.grace.networkinterceptor.DefaultNetworkDispatcher;
import com.yy.grace.strategy.DefaultRetryStrategy;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example, run on demand only: fetches -Durl's text, then downloads -Ddownload to -Dfile. */
@RunWith(RobolectricTestRunner.class)
public class GraceExample {

    @Test
    public void run() throws Exception {
        Grace grace = new Grace(RuntimeEnvironment.getApplication(), Executors.newSingleThreadExecutor(),
                new DefaultNetworkFactory(), new DefaultNetworkDispatcher(), new DefaultRetryStrategy());
        String text = grace.newCall(new Request.Builder<String>().url(System.getProperty("url")).build()).execute();
        System.out.println("text: " + text);

        // enqueue returns at once, so the test thread waits on this future; both outcomes complete
        // it, so get returns whether the download succeeds or fails.
        CompletableFuture<Object> done = new CompletableFuture<>();
        Request<File> download = new Request.Builder<File>().url(System.getProperty("download"))
                .filePath(System.getProperty("file")).build();
        grace.newCall(download).enqueue(new FileCallback<File>() {
            @Override
            public void onProgress(long current, long total) {
                System.out.println("progress: " + current + " of " + total);
            }

            @Override
            public boolean isCancel() {
                // Never asks to stop, so the download runs to the end.
                return false;
            }

            @Override
            public void onResponse(Call<File> call, File file) {
                done.complete(file + " (" + file.length() + " bytes)");
            }

            @Override
            public void onFailure(Call<File> call, Throwable t) {
                done.complete("failed: " + t);
            }
        });
        System.out.println("saved: " + done.get());
    }
}
