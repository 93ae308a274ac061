/*
 * Listens for LAN connections on host:port, or on every interface when host is null, with
 * SO_REUSEADDR set. An accept loop runs on a "lan-server" thread. Each accepted connection is read
 * on its own "lan-peer" thread by a new LanServerSocket, which gets a fresh listener from the
 * factory. If bind fails, the error is printed and no thread starts. stop() closes the server
 * socket, which makes accept() throw and ends the loop.
 */
package com.brivaro.icvss.nio.lan;

import com.brivaro.icvss.nio.base.SocketListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts LAN connections on host:port; each gets a LanServerSocket and a listener from the
 * factory.
 */
public class LanServer {

    public interface ListenerFactory {
        SocketListener create();
    }

    private ServerSocket server;

    public void start(String host, int port, final ListenerFactory factory) {
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The loop keeps this socket even if a later start() replaces server.
        final ServerSocket listening = server;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket accepted = listening.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // serve() blocks on this thread, reading frames until the peer's
                                // connection ends.
                                new LanServerSocket().serve(accepted, factory.create());
                            }
                        }, "lan-peer").start();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        }, "lan-server").start();
    }

    public void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
