/*
 * Opens a non-blocking datagram channel, registers it for reads on a selector of its own, and
 * starts a daemon thread that waits on that selector and passes each readable key to the
 * DatagramMessageParser, which reports messages to the listener. Outgoing messages go through the
 * same parser. close() shuts the selector, which ends the receive loop, and then the channel.
 */
package com.brivaro.icvss.nio.udp;

import com.brivaro.icvss.nio.base.DatagramMessageListener;
import com.brivaro.icvss.nio.base.DatagramMessageParser;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * A datagram socket on a free port. Messages are framed by DatagramMessageParser, received on a
 * thread of their own and handed to the listener.
 */
public class UdpClient {

    protected final DatagramChannel channel;
    private final Selector selector;
    private final DatagramMessageParser parser;

    public UdpClient(DatagramMessageListener listener) throws IOException {
        // Binding to null gives the channel an ephemeral local port picked by the system.
        this(DatagramChannel.open().bind(null), listener);
    }

    protected UdpClient(DatagramChannel channel, DatagramMessageListener listener) throws IOException {
        this.channel = channel;
        // A channel must be non-blocking before it can be registered with a selector, so this step
        // has to come before register().
        channel.configureBlocking(false);
        selector = Selector.open();
        parser = new DatagramMessageParser(listener);
        // The parser keeps the read key, and sendMessage works through it.
        parser.setKey(channel.register(selector, SelectionKey.OP_READ));
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "udp-receiver");
        // As a daemon, the receiver thread does not keep the process alive if close() is never
        // called.
        receiver.setDaemon(true);
        receiver.start();
    }

    private void receive() {
        try {
            // The loop ends when close() shuts the selector, either at this check or through the
            // ClosedSelectorException thrown by select().
            while (selector.isOpen()) {
                selector.select();
                for (SelectionKey key : selector.selectedKeys()) {
                    if (key.isValid() && key.isReadable()) {
                        parser.onReadable(key);
                    }
                }
                // The selected set is not emptied by the selector, so without this clear a handled
                // key would be handled again on the next pass.
                selector.selectedKeys().clear();
            }
        } catch (IOException | ClosedSelectorException e) {
            // closed
        }
    }

    public void send(String message, SocketAddress to) throws IOException {
        parser.sendMessage(message, to);
    }

    public void close() {
        try {
            // The selector is closed before the channel so the receive loop stops before its
            // channel goes away.
            selector.close();
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
