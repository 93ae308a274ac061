package com.brivaro.icvss.core.iface;

import com.brivaro.icvss.core.impl.ICVSSMessage;
import com.brivaro.icvss.nio.base.SimpleWebSocket;

import java.net.SocketAddress;

/**
 * The SDK's event loop: messages from sockets are queued and handed to the handler registered for
 * their method, or to the core handler.
 */
public interface ICVSSEngine {
    void setCoreHandler(MessageHandler h);

    void handleMessage(ICVSSMessage msg);

    void onWebSocketMessage(SimpleWebSocket ws, SocketAddress address, String msg);

    /**
     * From then on, messages of that method go to h instead of the core handler.
     */
    void registerMethodHandler(String method, MessageHandler h);

    void shutdown();
}
