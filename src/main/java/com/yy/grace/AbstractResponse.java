/*
 * A network library's response as Grace sees it; a status from 200 to 299 counts as success, and
 * anything else fails the attempt.
 */
package com.yy.grace;

public abstract class AbstractResponse {
    public abstract String header(String name);

    public abstract int code();

    public abstract ResponseBody body();

    public boolean isSuccessful() {
        return code() >= 200 && code() < 300;
    }
}
