// Stand-in for NoHttp, the download library, which is not served (see README.md, "Stand-ins").
package com.yanzhenjie.nohttp;

/**
 * Stand-in for NoHttp (the download library is not served): HTTP request methods.
 */
public enum RequestMethod {
    /**
     * Only GET here; NoHttp's RequestMethod also has POST and other methods.
     */
    GET
}
