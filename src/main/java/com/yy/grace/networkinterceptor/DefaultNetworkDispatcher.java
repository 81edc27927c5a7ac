/*
 * Decides for each request, from its business group, how the URL is rewritten and which network
 * library carries it, and sends failures back to the same per-group dispatcher. dispatchRequest
 * maps the group to a DispatchType. It then lets GlobalNetworkDispatcher rewrite the host and pick
 * a library and a fail-over flag for the rewritten URL. Finally it tags the request with a BizTag
 * and attaches a network chosen by getFitNetwork. onResponse and onError map the group the same
 * way and pass unsuccessful HTTP codes to that type's onRequestError.
 */
package com.yy.grace.networkinterceptor;

import android.util.Log;

import androidx.annotation.Nullable;

import com.yy.grace.AbstractResponse;
import com.yy.grace.Grace;
import com.yy.grace.ILog;
import com.yy.grace.NetworkConverter;
import com.yy.grace.NetworkDispatcher;
import com.yy.grace.Request;
import com.yy.grace.metric.BizTag;
import com.yy.grace.network.okhttp.NetworkOkHttp;
import com.yy.grace.networkinterceptor.flowdispatcher.GlobalNetworkDispatcher;

public class DefaultNetworkDispatcher implements NetworkDispatcher {

  private final String TAG = "NetworkDispatcher";

  public DefaultNetworkDispatcher() {
  }

  private NetworkConverter.Network getOkHttp(Grace grace) {
    return grace.findNetwork("okhttp");
  }

  private NetworkConverter.Network getCronet(Grace grace) {
    return grace.findNetwork("cronet");
  }

  //根据结果和请求设置网络的选择  只有这里会有网络的选择
  @Nullable
  private synchronized NetworkConverter.Network getFitNetwork(Grace grace, NetLibraryType netLibraryType,
                                             Request request) {
    // Starts from the network already set on the request; with NONE that network is returned
    // unchanged, even if it is null.
    NetworkConverter.Network network = request.network();
    if (netLibraryType != NetLibraryType.NONE) {
      switch (netLibraryType) {
        case OKHTTP:
        case CRONET:
          // OKHTTP and CRONET both end in an OkHttp network: a request that already holds a
          // NetworkOkHttp keeps it, and any other network is replaced.
          if (!(network instanceof NetworkOkHttp)) {
            // WebSocket requests get a freshly built NetworkOkHttp on every dispatch instead of
            // the network registered as "okhttp".
            if (request.group() == BizScenc.WEB_SOCKET) {
              //目前websocket 只支持待有 .grace() 方法的OKhttp
              network = NetworkOkHttp.newBuilder().build(grace);
            } else {
              network = getOkHttp(grace);
            }
          }
          break;
      }
    }
    log("getFineNetwork netType: " + netLibraryType.getDesc() + ", network: " + (network == null? null : network.name()), null);
    return network;
  }

  @Override
  public Request dispatchRequest(Request.Group group, Request request, Grace grace) {
    // A null group becomes -1, which matches no business scene and so maps to GENERAL.
    int gp = -1;
    if (group != null) {
        gp = group.group();
    }

    DispatchType dispatchType = transDispatchType(gp);
    if (dispatchType == null) {
        dispatchType = DispatchType.GENERAL;
    }

    String url = request.url().toString();
    // The host is rewritten first, so the library choice and the fail-over flag are both judged on
    // the rewritten URL.
    url = GlobalNetworkDispatcher.dispatcher(dispatchType)
        .getRewriteHostUrl(url, grace);


    NetLibraryType netLibraryType = GlobalNetworkDispatcher.dispatcher(dispatchType)
        .selectNetLibrary(url);
    boolean failOver = GlobalNetworkDispatcher.dispatcher(dispatchType)
        .isFailOver(url);
    // The tag carries the fail-over decision and the raw group number on the outgoing request,
    // keyed by BizTag.class.
    BizTag tag = BizTag.Companion.obtain();
    tag.setFailOver(failOver);
    tag.setBusinessType(gp);

    //cronet only support https
    if (netLibraryType == NetLibraryType.CRONET && dispatchType == DispatchType.IMAGELOADER) {
      url = url.replace("http://", "https://");
    }
    Request.Builder builder = request.newBuilder()
        .url(url)
        .tag(BizTag.class, tag);
    //选择网路库
    NetworkConverter.Network network = getFitNetwork(grace, netLibraryType, request);
    if (network != null) {
        log("dispatch host and network: " + network.name(), null);
        builder.network(network);
    }
    return builder.build();
  }

  @Override
  public void onResponse(Request.Group group, String url, AbstractResponse response) {
    // Successful responses report nothing; only failures send their HTTP code back.
    if (!response.isSuccessful()) {
        int code = response.code();
        onDispatchTypeRequestError(group, url, code);
    }
  }

  @Override
  public void onError(Request.Group group, String url, Throwable t, int httpCode) {
    onDispatchTypeRequestError(group, url, httpCode);
  }

  /**
   * Always returns a value, falling back to GENERAL for any unmatched number, including -1.
   */
  private DispatchType transDispatchType(int gp) {
    DispatchType dispatchType = null;
    if (gp == BizScenc.VIDEO.group()) {
        dispatchType = DispatchType.VIDEODOWNLOADER;
    } else if (gp == BizScenc.DOWNLOAD.group()) {
        dispatchType = DispatchType.DOWNLOADER;
    } else if (gp == BizScenc.IMAGELOADER.group()) {
        dispatchType = DispatchType.IMAGELOADER;
    } else if (gp == BizScenc.WEB_SOCKET.group()) {
        dispatchType = DispatchType.WEBSOCKET;
    } else {
        dispatchType = DispatchType.GENERAL;
    }
    return dispatchType;
  }

  private void onDispatchTypeRequestError(Request.Group group, String url, int httpCode) {
    // Unlike dispatchRequest, a null group is not treated as GENERAL here, so such failures are
    // not reported at all.
    if (group != null) {
      DispatchType dispatchType = transDispatchType(group.group());
      log("response fail, group: " + group + ", dispatchType: " + dispatchType, null);
      if (dispatchType != null) {
          GlobalNetworkDispatcher.dispatcher(dispatchType).onRequestError(url, httpCode);
      }
    }
  }

  private void log(String msg, @Nullable Exception exception) {
    // Prefers Grace's logger at debug level, with the exception folded into the text; without one
    // it falls back to Android Log, at error level only when an exception is given.
    ILog logger = Grace.getILog();
    if (logger != null) {
      if (exception != null) {
        logger.d(TAG, msg + ", exception: " + exception);
      } else {
        logger.d(TAG, msg);
      }
    } else {
      if (exception != null) {
        Log.e(TAG, msg, exception);
      } else {
        Log.d(TAG, msg);
      }
    }
  }
}
