/*
 * Wraps a java_websocket client whose handshake carries extra headers, and turns the library's
 * callbacks into the six calls of WebSocketListener. Binary frames are copied into a byte array
 * before they are passed on, and a failed send becomes an IOException. The library's own
 * connection-lost check is turned off, so keep-alive depends on the caller sending pings and
 * watching onPong.
 */
package com.brivaro.icvss.websocket;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A web socket connection with extra handshake headers; its events go to one WebSocketListener.
 */
public class WebSocketConnector {

    /**
     * All the connection events go through these callbacks, which run on the library's threads
     * rather than the caller's.
     */
    public interface WebSocketListener {
        void onOpen();

        void onMessage(String message);

        void onClose(int code, String reason);

        void onError();

        void onBinary(byte[] payload);

        void onPong();
    }

    private final WebSocketClient client;

    /**
     * The headers are copied into a map, so if two headers share a name, only the last value is
     * sent.
     */
    public WebSocketConnector(URI uri, final WebSocketListener listener, List<BasicNameValuePair> extraHeaders) {
        Map<String, String> headers = new HashMap<String, String>();
        for (BasicNameValuePair header : extraHeaders) {
            headers.put(header.getName(), header.getValue());
        }
        client = new WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onOpen();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Only the bytes between the buffer's position and its limit are copied, and get()
                // moves the position to the limit.
                byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                listener.onBinary(payload);
            }

            @Override
            public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata f) {
                listener.onPong();
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onClose(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                listener.onError();
            }
        };
        // the SDK pings by itself and watches for the pong, so the library's own check stays off
        client.setConnectionLostTimeout(0);
    }

    public void connect() {
        // The connect call returns at once; onOpen or onError reports the outcome later.
        client.connect();
    }

    public void disconnect() {
        client.close();
    }

    public void send(String message) throws IOException {
        try {
            // The library signals a missing connection with an unchecked exception; it is wrapped
            // here so callers deal with it as an IOException.
            client.send(message);
        } catch (WebsocketNotConnectedException e) {
            throw new IOException(e);
        }
    }

    public void send(byte[] payload) throws IOException {
        try {
            client.send(payload);
        } catch (WebsocketNotConnectedException e) {
            throw new IOException(e);
        }
    }

    public void sendPing() {
        // The reply to this ping reaches the listener as onPong.
        client.sendPing();
    }
}
