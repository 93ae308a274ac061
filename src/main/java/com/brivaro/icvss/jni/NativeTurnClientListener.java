/*
 * Reports the TURN relay address and port granted, or an error code.
 */
package com.brivaro.icvss.jni;

public interface NativeTurnClientListener {
    void onPermitSuccess(String relayIP, int relayPort);

    void onError(int code);
}
