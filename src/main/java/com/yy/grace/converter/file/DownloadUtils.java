package com.yy.grace.converter.file;

public final class DownloadUtils {
    public static final DownloadUtils INSTANCE = new DownloadUtils();

    private DownloadUtils() {
    }

    /** The same id for the same url and path, every time. */
    public int generateId(String url, String path) {
        return (url + "\n" + path).hashCode();
    }
}
