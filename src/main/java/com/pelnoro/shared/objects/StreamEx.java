package com.pelnoro.shared.objects;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;

public class StreamEx {
    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable stream) {
        IOUtils.closeQuietly(stream);
    }
}
