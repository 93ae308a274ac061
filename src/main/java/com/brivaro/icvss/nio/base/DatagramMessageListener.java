/*
 * Receives text or binary datagrams with their sender, plus receive errors.
 */
package com.brivaro.icvss.nio.base;

import java.net.SocketAddress;

public interface DatagramMessageListener {
    void onMessage(String msg, SocketAddress from);

    void onData(byte[] data, SocketAddress from);

    void onError(Exception e);
}
