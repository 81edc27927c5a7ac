package com.yy.grace;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface ResponseBody extends Closeable {
    /** The body's length in bytes, or -1 when unknown. */
    long contentLength();

    InputStream byteStream();

    /** Reads the whole body as text and closes it. */
    String string() throws IOException;
}
