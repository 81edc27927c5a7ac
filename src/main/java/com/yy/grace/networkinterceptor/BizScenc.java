package com.yy.grace.networkinterceptor;

import com.yy.grace.Request;

/**
 * The business scenes a request's group can be.
 */
public enum BizScenc implements Request.Group {
    VIDEO(1),
    DOWNLOAD(2),
    IMAGELOADER(3),
    WEB_SOCKET(4);

    private final int group;

    BizScenc(int group) {
        this.group = group;
    }

    @Override
    public int group() {
        return group;
    }
}
