/*
 * Runs attempts in a loop: prepare dispatches next and builds a NetCall, the NetCall sends, and
 * handle turns the response into a result or an IOException. retryOrFail then uses failedCode and
 * the retries count to decide whether to go again. execute loops on the calling thread, while
 * enqueue calls itself again from the failure callback. next stays undispatched, so a backup url
 * is dispatched afresh, while request holds the dispatched copy that the later steps report
 * against.
 */
package com.yy.grace;

import com.yy.grace.converter.file.FileRequest;
import com.yy.grace.exception.CancelException;

import java.io.IOException;

/**
 * One request run through Grace: each attempt is dispatched, converted to a NetCall and sent; a
 * failed attempt is retried as the retry strategy says. A request with a file path is a download.
 */
public class Call<T> {
    private final Grace grace;
    private Request<T> next;
    private volatile Request<T> request;
    private volatile NetCall<T> netCall;
    private volatile boolean canceled;
    private int retries;
    /**
     * Holds a non-2xx status from handle, or 0 for a network error.
     */
    private int failedCode;

    Call(Grace grace, Request<T> request) {
        this.grace = grace;
        this.next = request;
        this.request = request;
    }

    /** The request as last dispatched. */
    public Request<T> request() {
        return request;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        // The flag alone stops an attempt whose NetCall does not exist yet, since prepare and
        // handle both check it.
        canceled = true;
        NetCall<T> call = netCall;
        if (call != null) {
            call.cancel();
        }
    }

    public T execute() throws IOException {
        while (true) {
            try {
                return handle(prepare().executeRequest(request), null);
            } catch (IOException e) {
                IOException error = retryOrFail(e);
                if (error != null) {
                    throw error;
                }
            }
        }
    }

    public void enqueue(final Callback<T> callback) {
        try {
            prepare().executeRequest(request, new NetCall.OnAbstractResponseCallback() {
                @Override
                public void onAbstractResponse(AbstractResponse response) {
                    T result;
                    // An IOException from handle, such as a non-2xx status or a cancel, takes
                    // onFail's retry path; a RuntimeException ends the call at once.
                    try {
                        result = handle(response, callback);
                    } catch (IOException e) {
                        onFail(e);
                        return;
                    } catch (RuntimeException e) {
                        callback.onFailure(Call.this, e);
                        return;
                    }
                    callback.onResponse(Call.this, result);
                }

                @Override
                public void onFail(IOException e) {
                    IOException error = retryOrFail(e);
                    if (error == null) {
                        enqueue(callback);
                    } else {
                        callback.onFailure(Call.this, error);
                    }
                }
            });
        } catch (IOException e) {
            // An IOException from prepare itself, such as the CancelException of a canceled call,
            // ends the call without a retry.
            callback.onFailure(this, e);
        }
    }

    NetCall<T> prepare() throws IOException {
        if (canceled) {
            throw new CancelException();
        }
        // Reset so that a network error after an earlier HTTP failure is not taken for an HTTP
        // failure.
        failedCode = 0;
        Request<T> req = grace.dispatcher.dispatchRequest(next.group(), next, grace);
        if (req.filePath() != null) {
            long range = FileRequest.downloadRange(req.filePath(), req.url());
            if (range > 0) {
                // A positive range, e.g. 1024, becomes the header bytes=1024-, asking the server
                // for the bytes from that offset on.
                req = req.newBuilder().header("Range", "bytes=" + range + "-").build();
            }
        }
        NetworkConverter.Network network = req.network() != null ? req.network() : grace.factory.getNetwork(grace, "okhttp");
        NetworkConverter<T, NetworkConverter.Network> converter =
                (NetworkConverter<T, NetworkConverter.Network>) grace.factory.<T>convert(grace, network);
        request = req;
        netCall = converter.convert(grace, network, req.tags(), grace.getExecutor());
        return netCall;
    }

    private T handle(AbstractResponse response, Callback<T> callback) throws IOException {
        grace.dispatcher.onResponse(request.group(), request.url(), response);
        if (!response.isSuccessful()) {
            failedCode = response.code();
            response.body().close();
            throw new IOException("HTTP " + failedCode + " for " + request.url());
        }
        // A download hands the body and the callback to FileRequest; any other request is read
        // whole as text and cast unchecked to T.
        T result = request.filePath() != null
                ? new FileRequest<T>(this, response.body(), callback, response).handleResponse()
                : (T) response.body().string();
        // Checked after the body is read, so a cancel during the read ends in CancelException
        // instead of a result.
        if (canceled) {
            throw new CancelException();
        }
        return result;
    }

    /** The exception the call ends in, or null when it is to be tried again. */
    private IOException retryOrFail(IOException e) {
        if (canceled) {
            return new CancelException();
        }
        int code = failedCode;
        if (code == 0) {
            // Only a network error reaches onError, since an HTTP failure was already reported
            // through onResponse in handle.
            grace.dispatcher.onError(request.group(), request.url(), e, code);
        }
        RetryStrategy strategy = grace.retryStrategy;
        // Gives up once retries reaches retryTimes; e.g. with 1, the second failure ends the call.
        // The strategy gets the exception only for a network error and the status only for an HTTP
        // failure.
        if (retries >= strategy.retryTimes() || !strategy.enableRetry(code, code == 0 ? e : null, request.group())) {
            return e;
        }
        retries++;
        String backUpUrl = strategy.getBackUpUrl(request.url(), request.group());
        if (backUpUrl != null) {
            // The backup url replaces next for this and every later attempt; a null backup leaves
            // next unchanged, so the same request is dispatched again.
            next = next.newBuilder().url(backUpUrl).build();
        }
        return null;
    }
}
