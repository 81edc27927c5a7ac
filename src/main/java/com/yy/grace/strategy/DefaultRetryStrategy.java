/*
 * Retry policy that refuses to retry cancelled requests, leaves every other decision to
 * Utils.isErrorNeedRetry, allows one retry and offers no backup URL.
 */
package com.yy.grace.strategy;

import androidx.annotation.Nullable;

import com.yy.grace.Grace;
import com.yy.grace.Request;
import com.yy.grace.RetryStrategy;
import com.yy.grace.Utils;
import com.yy.grace.exception.CancelException;

import java.io.IOException;

public class DefaultRetryStrategy implements RetryStrategy {

    private static final int DEFAULT_RETRY_TIMES = 1;

    @Override
    public boolean enableRetry(int code, Throwable throwable, Request.Group group) {
        Grace.getILog().i("DefaultRetryStrategy", "code " + code + " group " + group + " e " + throwable);
        // A cancellation shows up either as CancelException or as an IOException whose message is
        // exactly "Canceled"; neither is retried.
        if (throwable instanceof CancelException) {
            return false;
        }

        if (throwable instanceof IOException && "Canceled".equals(throwable.getMessage())) {
            return false;
        }
        //默认为非业务状态码
        return Utils.isErrorNeedRetry(Grace.getContext(), throwable, code);
    }

    @Override
    public int retryTimes() {
        return DEFAULT_RETRY_TIMES;
    }

    @Nullable
    @Override
    public String getBackUpUrl(String url, @Nullable Request.Group group) {
        // Null means no alternate URL is offered for the retry.
        return null;
    }
}
