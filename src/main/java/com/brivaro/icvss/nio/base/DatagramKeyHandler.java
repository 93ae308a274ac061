package com.brivaro.icvss.nio.base;

import java.nio.channels.SelectionKey;

/**
 * Handles the events of a datagram channel's selection key.
 */
public interface DatagramKeyHandler {
    void onKeyEvent(SelectionKey key, boolean result);

    void onReadable(SelectionKey key);
}
