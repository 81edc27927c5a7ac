package com.yy.grace.metric;

/**
 * Tells the network which business a request belongs to and whether its host has failed over.
 */
public class BizTag {
    public static final Companion Companion = new Companion();

    private boolean failOver;
    private int businessType;

    public boolean getFailOver() {
        return failOver;
    }

    public void setFailOver(boolean failOver) {
        this.failOver = failOver;
    }

    public int getBusinessType() {
        return businessType;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    public static final class Companion {
        public BizTag obtain() {
            return new BizTag();
        }
    }
}
