/*
 * Reports whether a transport session started, or its error code and message.
 */
package com.brivaro.icvss.core.module.transport;

public interface SessionListener {
    void onSuccess();

    void onError(int errorCode, String errorMessage);
}
