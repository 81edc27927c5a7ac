/*
 * The network libraries a dispatcher can prefer; NONE is what a GlobalNetworkDispatcher reports
 * until a library is set.
 */
package com.yy.grace.networkinterceptor;

public enum NetLibraryType {
    NONE("none"),
    OKHTTP("okhttp"),
    CRONET("cronet");

    private final String desc;

    NetLibraryType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
