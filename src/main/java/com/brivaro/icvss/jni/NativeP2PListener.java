package com.brivaro.icvss.jni;

public interface NativeP2PListener {
    /**
     * host:port is the local candidate, srvflxIp:srvflxPort the server-reflexive one.
     */
    void onGatherSuccess(String host, int port, String srvflxIp, int srvflxPort);

    void onPunchSuccess();

    void onError(int code);
}
