// Stand-in for NoHttp, the download library, which is not served (see README.md, "Stand-ins").
package com.yanzhenjie.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.Headers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for NoHttp (the download library is not served): downloads over HTTP(S) on worker
 * threads into the request's folder, and reports start, progress, finish (the full path) or error
 * on the main thread.
 */
public class DownloadQueue {

    private final ExecutorService workers;
    private final Handler main = new Handler(Looper.getMainLooper());

    public DownloadQueue(int threadPoolSize) {
        workers = Executors.newFixedThreadPool(threadPoolSize);
    }

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(what, request, listener);
                } catch (final Exception e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadError(what, e);
                        }
                    });
                }
            }
        });
    }

    private void post(Runnable r) {
        main.post(r);
    }

    private void download(final int what, DownloadRequest request, final DownloadListener listener) throws IOException {
        File folder = new File(request.folder);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("can't create " + folder);
        }
        final File file = new File(folder, request.fileName);
        if (request.isDeleteOld) {
            file.delete();
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        conn.setRequestMethod(request.method.name());
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        final int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("download failed, status " + code);
        }
        final long total = conn.getContentLengthLong();
        post(new Runnable() {
            @Override
            public void run() {
                // Unlike NoHttp, which passes the response's headers and reports whether it
                // resumed a range, this stub always reports a fresh start with empty Headers and a
                // range size of 0.
                listener.onStart(what, false, 0, new Headers(), total);
            }
        });
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long count = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                count += n;
                if (total > 0) {
                    final int progress = (int) (count * 100 / total);
                    final long fileCount = count;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // The speed argument is always 0 here, whereas NoHttp reports the
                            // measured download speed.
                            listener.onProgress(what, progress, fileCount, 0);
                        }
                    });
                }
            }
        } finally {
            out.close();
            in.close();
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(what, file.getAbsolutePath());
            }
        });
    }
}
