/*
 * Reports a native LAN connection's success or its integer error code.
 */
package com.brivaro.icvss.jni;

public interface NativeLanListener {
    void onSuccess();

    void onError(int code);
}
