package com.yy.grace.converter.file;

import com.yy.grace.Callback;

/**
 * A download's callback: hears its progress and can stop it.
 */
public interface FileCallback<T> extends Callback<T> {
    void onProgress(long current, long total);

    boolean isCancel();
}
