package com.brivaro.icvss.utils;

import com.brivaro.icvss.nio.base.SimpleWebSocket;

/**
 * Where a message to a buddy goes: the sender and receiver uids, and the socket that carries it.
 */
public class MessageSender {
    /**
     * Plain holder; nothing here checks that the fields are filled in.
     */
    public String from;
    public String to;
    public SimpleWebSocket connection;
}
