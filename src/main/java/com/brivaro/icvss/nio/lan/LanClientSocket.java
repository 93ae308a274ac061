/*
 * A TCP message socket to a LAN peer. connect() opens it on a "lan-client" thread with a 10-second
 * timeout, and that same thread then runs serve(), reading frames until the connection ends. Each
 * frame is one type byte, a three-byte big-endian length, then the body. Text frames are decoded
 * as UTF-8, binary frames are passed on as they are, and any other type is read and dropped. Sends
 * can come from other threads and go through the synchronized send().
 */
package com.brivaro.icvss.nio.lan;

import com.brivaro.icvss.nio.base.DatagramMessageParser;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.nio.base.SocketListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP socket to a LAN peer. Messages are framed as DatagramMessageParser frames datagrams (type
 * byte, three-byte length, body) and read on a thread of their own.
 */
public class LanClientSocket implements SimpleWebSocket {

    private Socket socket;
    /**
     * Volatile so isClosed() sees the reader thread's close() from any thread.
     */
    private volatile boolean closed;

    public void connect(final String ip, final int port, final SocketListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket s = new Socket();
                    // A failure to connect within 10000 ms reports onDisconnect(-1, message), and
                    // socket stays null.
                    s.connect(new InetSocketAddress(ip, port), 10000);
                    serve(s, listener);
                } catch (IOException e) {
                    listener.onDisconnect(-1, e.getMessage());
                }
            }
        }, "lan-client").start();
    }

    /**
     * Reads frames from a connected socket until it ends, on the calling thread.
     */
    void serve(Socket s, SocketListener listener) {
        // The socket is stored before onConnected, so the listener can send from inside that
        // callback.
        socket = s;
        listener.onConnected(this);
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[4];
            while (true) {
                in.readFully(head);
                // Bytes 1 to 3 form the body length. For example, 0x00 0x01 0x2C gives 300. The
                // largest possible body is 16777215 bytes.
                int size = (head[1] & 0xff) << 16 | (head[2] & 0xff) << 8 | (head[3] & 0xff);
                byte[] body = new byte[size];
                in.readFully(body);
                if (head[0] == DatagramMessageParser.MSG_TYPE_TEXT) {
                    listener.onMessage(new String(body, "utf-8"));
                } else if (head[0] == DatagramMessageParser.MSG_TYPE_BINARY) {
                    listener.onBinary(body);
                }
            }
        } catch (IOException e) {
            // Any read error ends the loop and reports status 0. That includes the EOFException
            // that readFully throws at end of stream.
            close();
            listener.onDisconnect(0, e.getMessage());
        }
    }

    /**
     * Synchronized so the header and body of two concurrent sends can't interleave.
     */
    private synchronized void send(int type, byte[] data) throws IOException {
        if (socket == null) {
            throw new IOException("not connected");
        }
        OutputStream out = socket.getOutputStream();
        // Each byte cast keeps the low 8 bits, so a length of 300 is written as 0x00, 0x01, 0x2C
        // after the type byte.
        out.write(new byte[]{(byte) type, (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(data);
        out.flush();
    }

    @Override
    public void sendMessage(String message) throws IOException {
        send(DatagramMessageParser.MSG_TYPE_TEXT, message.getBytes("utf-8"));
    }

    @Override
    public void sendBinary(byte[] payload) throws IOException {
        send(DatagramMessageParser.MSG_TYPE_BINARY, payload);
    }

    @Override
    public void ping() {
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        // The flag is set first, so isClosed() returns true even if socket.close() throws.
        closed = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        // Null until serve() has stored a socket.
        return socket == null ? null : (InetSocketAddress) socket.getRemoteSocketAddress();
    }
}
