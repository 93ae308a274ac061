package com.brivaro.icvss.core.impl;

import com.brivaro.icvss.nio.base.SimpleWebSocket;

import org.json.JSONObject;

import java.net.SocketAddress;

/**
 * One message received from a socket, as the engine queues it.
 */
public class ICVSSMessage {
    public JSONObject json;
    /**
     * The engine uses this to choose the handler for the message.
     */
    public String method;
    public SocketAddress remoteAddress;
    public SimpleWebSocket webSocket;
}
