package com.yy.grace;

public interface RetryStrategy {
    boolean enableRetry(int code, Throwable throwable, Request.Group group);

    int retryTimes();

    /** The url that a retry goes to, or null to retry the same url. */
    String getBackUpUrl(String url, Request.Group group);
}
