// Stand-in for NoHttp, the download library, which is not served (see README.md, "Stand-ins").
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.RequestMethod;

/**
 * Stand-in for NoHttp (the download library is not served): a file to fetch from url into
 * folder/fileName, always whole (isRange is not kept); isDeleteOld fetches again a file already
 * there.
 */
public class DownloadRequest {

    final String url;
    final RequestMethod method;
    final String folder;
    final String fileName;
    final boolean isDeleteOld;

    public DownloadRequest(String url, RequestMethod method, String folder, String fileName,
                           boolean isRange, boolean isDeleteOld) {
        this.url = url;
        this.method = method;
        this.folder = folder;
        this.fileName = fileName;
        this.isDeleteOld = isDeleteOld;
    }
}
