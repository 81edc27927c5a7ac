package com.yy.grace.exception;

import java.io.IOException;

/**
 * What a canceled call ends in.
 */
public class CancelException extends IOException {
    public CancelException() {
        super("Canceled");
    }
}
