/*
 * Copies only the url and the headers, in their stored order, into an OkHttp request; timeouts,
 * tags and the file path are not carried over here.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.Request;

import java.util.Map;

public class OkHttpRequestTrans {

    public static okhttp3.Request requestTrans(Request<?> request) {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.url());
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder.build();
    }
}
