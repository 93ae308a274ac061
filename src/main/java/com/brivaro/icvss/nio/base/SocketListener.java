/*
 * Socket callbacks: connected, disconnected with status and message, then frames.
 */
package com.brivaro.icvss.nio.base;

public interface SocketListener {
    void onConnected(SimpleWebSocket conn);

    void onDisconnect(int status, String message);

    void onBinary(byte[] bytes);

    void onMessage(String message);
}
