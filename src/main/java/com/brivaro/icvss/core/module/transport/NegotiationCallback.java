package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.module.call.Result;

/**
 * Tells a call that one transport connected, or that every transport failed.
 */
public interface NegotiationCallback {
    void onConnected();

    /**
     * result tells why the last transport failed.
     */
    void onFailed(Result result);
}
