/*
 * Joins strings end to end, with no separator.
 */
package com.brivaro.icvss.utils;

public class StringUtils2 {

    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
