/*
 * Wraps an OkHttp response as Grace's AbstractResponse: status and headers are read from it
 * directly, and the body is a thin view over OkHttp's body, which is taken once in the
 * constructor.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.AbstractResponse;
import com.yy.grace.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import okhttp3.Response;

public class OkHttpResponse extends AbstractResponse {
    private final Response response;
    private final ResponseBody body;

    public OkHttpResponse(Response response, Executor executor) {
        this.response = response;
        final okhttp3.ResponseBody rawBody = response.body();
        // All four methods act on that one captured OkHttp body, so whichever is called first
        // affects what the others find.
        body = new ResponseBody() {
            @Override
            public long contentLength() {
                return rawBody.contentLength();
            }

            @Override
            public InputStream byteStream() {
                return rawBody.byteStream();
            }

            @Override
            public String string() throws IOException {
                return rawBody.string();
            }

            @Override
            public void close() {
                rawBody.close();
            }
        };
    }

    @Override
    public String header(String name) {
        // Null when the response has no header of that name.
        return response.header(name);
    }

    @Override
    public int code() {
        return response.code();
    }

    @Override
    public ResponseBody body() {
        return body;
    }
}
