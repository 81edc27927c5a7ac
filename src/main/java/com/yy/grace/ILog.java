/*
 * Debug, info and error logging, each with a tag, a format and its arguments.
 */
package com.yy.grace;

public interface ILog {
    void d(String tag, String msg, Object... args);

    void i(String tag, String msg, Object... args);

    void e(String tag, String msg, Object... args);
}
