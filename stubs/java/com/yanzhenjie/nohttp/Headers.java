// Stand-in for NoHttp, the download library, which is not served (see README.md, "Stand-ins").
package com.yanzhenjie.nohttp;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for NoHttp (the download library is not served): the response headers of a download.
 */
public class Headers {

    private final Map<String, List<String>> fields;

    public Headers(Map<String, List<String>> fields) {
        this.fields = fields;
    }

    public List<String> get(String name) {
        return fields.get(name);
    }
}
