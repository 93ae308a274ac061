// Stand-in for NoHttp, the download library, which is not served (see README.md, "Stand-ins").
package com.yanzhenjie.nohttp;

/**
 * Stand-in for NoHttp (the download library is not served): the response headers of a download,
 * which the app does not read.
 */
public class Headers {
}
