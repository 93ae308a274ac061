/*
 * Reports the relay address and port granted, or an error code.
 */
package com.brivaro.icvss.jni;

public interface NativeRelayClientListener {
    void onPermitSuccess(String relayIP, int relayPort);

    void onError(int code);
}
