/*
 * Reports a native TURN peer link's success or an error code.
 */
package com.brivaro.icvss.jni;

public interface NativeTurnPeerListener {
    void onSuccess();

    void onError(int code);
}
