/*
 * True only for a non-null string with at least one character; whitespace counts as a character.
 */
package com.yy.grace.networkinterceptor.flowdispatcher.util;

public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
