/*
 * Wraps one java.nio Selector for the non-blocking sockets. I/O errors are printed, not thrown.
 */
package com.brivaro.icvss.nio.base;

import java.io.IOException;
import java.nio.channels.Selector;

/**
 * A shared selector for the non-blocking sockets.
 */
public class NioSelector {
    private final Selector selector;

    private NioSelector(Selector selector) {
        this.selector = selector;
    }

    /**
     * Returns null when the selector can't be opened, so callers must check for null.
     */
    public static NioSelector open() {
        try {
            return new NioSelector(Selector.open());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void close() {
        try {
            selector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
