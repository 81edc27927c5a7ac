/*
 * Checks that requests given a file path save the body to disk, both through execute and through
 * an enqueued callback with progress reports. It also covers resuming or restarting after a broken
 * body, cancelling and bad paths. Each test queues mock responses in the order the client should
 * ask for them, then inspects the recorded requests.
 */
package com.yy.grace.converter.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.yy.grace.Grace;
import com.yy.grace.GraceTestBase;
import com.yy.grace.Request;
import com.yy.grace.exception.CancelException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Test;

public class FileDownloadTest extends GraceTestBase {
    private final byte[] data = new byte[40000];
    /**
     * The nanoTime directory is new for each run, so downloads have to work when the parent
     * directories are missing.
     */
    private final String path = System.getProperty("java.io.tmpdir") + "/grace" + System.nanoTime() + "/a/file.bin";

    {
        // Seed 7 gives the same 40000 bytes on every run.
        new Random(7).nextBytes(data);
    }

    private Request<File> download(String path) {
        return this.<File>to("/file").filePath(path).build();
    }

    private MockResponse body(byte[] bytes) {
        return new MockResponse().setBody(new Buffer().write(bytes));
    }

    private void assertDownloads(Request<File> request) throws Exception {
        // execute returns the written File, whose bytes must equal data.
        assertArrayEquals(data, Files.readAllBytes(grace.newCall(request).execute().toPath()));
    }

    @Test
    public void downloadsToFileWithProgress() throws Exception {
        server.enqueue(body(data));
        server.enqueue(body(data));
        assertDownloads(download(path));
        Results<File> callback = new Results<>(false);
        grace.newCall(download(path + "2")).enqueue(callback);
        assertArrayEquals(data, Files.readAllBytes(((File) next()).toPath()));
        // After a full download the last report has current and total both 40000.
        assertEquals(data.length, callback.current);
        assertEquals(data.length, callback.total);

        server.enqueue(body(data));
        server.enqueue(new MockResponse());
        // Reusing the first path shows that an existing file still causes a request; the plain
        // String call then takes the empty response.
        assertDownloads(download(path));
        grace.newCall(this.<String>to("/").build()).execute();
        for (int i = 0; i < 3; i++) {
            server.takeRequest();
        }
        // The fourth request has a sequence number above zero, so it went over a connection
        // already used by the downloads.
        assertTrue(server.takeRequest().getSequenceNumber() > 0);
    }

    @Test
    public void downloadRules() throws Exception {
        int half = data.length / 2;
        // With half = 20000, the server drops the body partway, and the resumed request must ask
        // for bytes=20000- and receive a 206 with Content-Range bytes 20000-39999/40000.
        server.enqueue(body(data).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.enqueue(body(Arrays.copyOfRange(data, half, data.length)).setResponseCode(206)
                .setHeader("Content-Range", "bytes " + half + "-" + (data.length - 1) + "/" + data.length));
        assertDownloads(download(path));
        server.takeRequest();
        assertEquals("bytes=" + half + "-", server.takeRequest().getHeader("Range"));

        // This time the retry gets a full 200 body, and the file must still equal data exactly.
        server.enqueue(body(data).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.enqueue(body(data));
        assertDownloads(download(path + "2"));

        server.enqueue(body(data));
        grace.newCall(download(path + "3")).enqueue(new Results<>(true));
        assertTrue(next() instanceof CancelException);
        // File.length is 0 for a missing file too, so this accepts either no file or an empty one.
        assertEquals(0, new File(path + "3").length());
        // Five requests so far: two for the resumed download, two for the restarted one and one
        // for the cancelled one.
        assertEquals(5, server.getRequestCount());

        server.enqueue(body(data));
        // An empty file path fails with a RuntimeException carrying this exact message.
        assertEquals("File path is null", expectFailure(grace.newCall(download("")), RuntimeException.class).getMessage());

        String external = Environment.getExternalStorageDirectory() + "/x.bin";
        // For a target on external storage and URL "u", a temp file named from generateId is
        // expected in the external cache's download directory.
        FileRequest.downloadRange(external, "u");
        assertTrue(new File(Grace.getContext().getExternalCacheDir(),
                "download/" + DownloadUtils.INSTANCE.generateId("u", external) + "_temp.tmp").exists());
    }
}
