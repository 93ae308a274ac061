/*
 * Receives a WSClient's login outcomes, pong notices, network errors and, once logged in, incoming
 * text messages.
 */
package com.brivaro.icvss.websocket;

public interface WSCallback
{
    void onConnected();

    void onError(int code);

    void onLoginSuccess(TurnConfig turnConfig);

    void onLoginError(AuthError authError);

    void onMessage(String message);

    void onBinary(byte[] data);

    void onEvent(String type, String event);
}
