/*
 * Something the SDK can shut down by calling its close method.
 */
package com.brivaro.icvss.jni;

public interface Transport {
    void close();
}
