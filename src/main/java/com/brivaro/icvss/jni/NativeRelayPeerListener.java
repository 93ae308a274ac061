/*
 * Reports a native relay peer link's success or an error code.
 */
package com.brivaro.icvss.jni;

public interface NativeRelayPeerListener {
    void onSuccess();

    void onError(int code);
}
