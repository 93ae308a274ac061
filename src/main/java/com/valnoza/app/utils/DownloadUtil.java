/*
 * Keeps a single DownloadQueue for the whole process; every download request is added to it
 * through the lazily created instance.
 */
package com.valnoza.app.utils;

import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;

/**
 * The app's one download queue.
 */
public class DownloadUtil {
    private static DownloadUtil instance;

    private final DownloadQueue queue = new DownloadQueue(3);

    /**
     * Synchronised so that threads making their first call at the same time still end up with one
     * instance.
     */
    public static synchronized DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    /**
     * The what value is passed back to the listener's callbacks so that it can tell its downloads
     * apart.
     */
    public void download(int what, DownloadRequest request, DownloadListener listener) {
        queue.add(what, request, listener);
    }
}
