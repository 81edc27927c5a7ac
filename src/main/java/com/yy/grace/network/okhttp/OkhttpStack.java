/*
 * Runs Grace requests on OkHttp, either blocking or enqueued, and opens WebSockets through the
 * same shared client. Every HTTP request first goes through buildCall. It derives a client
 * carrying any per-request timeouts, applies the per-host request limit and stores the resulting
 * Call so cancel can reach it. The raw response from either path is kept in a field so disconnect
 * can close it, and it is handed back wrapped in OkHttpResponse together with the executor.
 * Whether the Conscrypt security provider is installed follows the global TLS 1.3 flag, checked
 * once at class load and again before each HTTP call.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Grace;
import com.yy.grace.NetCall;
import com.yy.grace.Request;
import com.yy.grace.RequestTags;
import com.yy.grace.Utils;
import com.yy.grace.WebSocket;
import com.yy.grace.WebSocketListener;

import java.io.IOException;
import java.security.Security;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.conscrypt.Conscrypt;

public class OkhttpStack<T> implements NetCall<T> {

    static {
        if (Grace.getGlobalConfig().isEnableTlsV1_3()) {
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
        }
    }

    private NetworkOkHttp network;
    private final RequestTags requestTags;
    private Executor executor;
    private Call call;
    /**
     * Holds the response from whichever execute path last got one, and disconnect closes it; it
     * stays null until a response arrives.
     */
    private Response rawResponse;

    public OkhttpStack(NetworkOkHttp network, RequestTags requestTags, Executor executor) {
        this.network = network;
        this.requestTags = requestTags;
        this.executor = executor;
    }

    @Override
    public AbstractResponse executeRequest(Request<T> request) throws IOException {
        buildCall(request);
        rawResponse = call.execute();
        return new OkHttpResponse(rawResponse, executor);
    }

    private void buildCall(Request<T> request) {
        // If the flag is off when a call is built, Conscrypt is removed from the process-wide
        // provider list, undoing the class-load insertion; a failed removal is only printed and
        // the call still goes ahead.
        if (!Grace.getGlobalConfig().isEnableTlsV1_3()) {
            if (null != Security.getProvider(Conscrypt.newProvider().getName())) {
                try {
                    Security.removeProvider(Conscrypt.newProvider().getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        OkHttpClient okHttpClient = network.getOkHttpClient();

        // Only values above zero override the base client. For example, connectTimeout 5000 with
        // read and write at 0 yields a derived client with a 5000 ms connect timeout and the base
        // client's read and write timeouts.
        if (request.connectTimeout() > 0 || request.readTimeout() > 0 || request.writeTimeout() > 0) {
            OkHttpClient.Builder builder = okHttpClient.newBuilder();
            if (request.connectTimeout() > 0) {
                builder.connectTimeout(request.connectTimeout(), TimeUnit.MILLISECONDS);
            }

            if (request.readTimeout() > 0) {
                builder.readTimeout(request.readTimeout(), TimeUnit.MILLISECONDS);
            }

            if (request.writeTimeout() > 0) {
                builder.writeTimeout(request.writeTimeout(), TimeUnit.MILLISECONDS);
            }

            okHttpClient = builder.build();
        }

        // newBuilder keeps the base client's dispatcher, so this limit changes that shared
        // dispatcher and stays in force for later calls on any client that uses it.
        if (request.maxRequestsPerHost() > 0) {
            okHttpClient.dispatcher().setMaxRequestsPerHost(request.maxRequestsPerHost());
        }

        call = okHttpClient.newCall(OkHttpRequestTrans.requestTrans(request));
    }

    @Override
    public void executeRequest(Request<T> req, final OnAbstractResponseCallback onAbstractResponseCallback) {
        buildCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (onAbstractResponseCallback != null) {
                    onAbstractResponseCallback.onFail(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Stored on OkHttp's callback thread before the caller is notified, so a
                // disconnect after this point closes this response.
                rawResponse = response;
                if (onAbstractResponseCallback != null) {
                    onAbstractResponseCallback.onAbstractResponse(new OkHttpResponse(rawResponse, executor));
                }
            }
        });
    }

    @Override
    public WebSocket newWorkSocket(Request<T> request, WebSocketListener listener) throws IOException {
        final OkHttpClient client = network.getOkHttpClient();
        if (request.maxRequestsPerHost() > 0) {
            client.dispatcher().setMaxRequestsPerHost(request.maxRequestsPerHost());
        }

        final okhttp3.Request okRequest = OkHttpRequestTrans.requestTrans(request);
        // The listener is created before the socket exists and receives the wrapper afterwards,
        // because newWebSocket needs the listener up front; no per-request timeouts are applied on
        // this path.
        final GraceWebSocketListener webSocketListener = new GraceWebSocketListener(null, listener, executor);
        okhttp3.WebSocket webSocket = client.newWebSocket(okRequest, webSocketListener);
        GraceWebSocket graceWebSocket = new GraceWebSocket(webSocket, request);
        webSocketListener.updateWebSocket(graceWebSocket);

        return graceWebSocket;
    }

    @Override
    public void cancel() {
        // Only the Call from the latest buildCall is cancelled; before any execute this does
        // nothing, and WebSockets are not reached.
        if (null != call) {
            call.cancel();
        }
    }

    @Override
    public void disconnect() {
        Utils.closeQuietly(rawResponse);
    }
}
