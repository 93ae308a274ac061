package com.brivaro.icvss.nio.base;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A message socket to the server or to a LAN peer.
 */
public interface SimpleWebSocket {
    void ping();

    boolean isClosed();

    void close();

    void sendMessage(String message) throws IOException;

    void sendBinary(byte[] payload) throws IOException;

    /**
     * LanClientSocket returns null here before it is connected.
     */
    InetSocketAddress getRemoteAddress();
}
