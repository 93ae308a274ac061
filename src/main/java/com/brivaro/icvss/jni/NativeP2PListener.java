package com.brivaro.icvss.jni;

public interface NativeP2PListener {
    /**
     * host:port is the local candidate, guy_ip:guy_port the server-reflexive one.
     */
    void onGatherSuccess(String host, int port, String guy_ip, int guy_port);

    void onPunchSuccess();

    void onError(int code);
}
