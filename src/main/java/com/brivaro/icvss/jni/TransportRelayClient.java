/*
 * Opens a native relay client session toward a peer IP on a channel id, logging each argument.
 * Native code gets an inner listener rather than the caller's. Its onPermitSuccess first records
 * the relay address that native code reports, which getRelayIP and getRelayPort then return, and
 * only then forwards it. Errors are logged and then forwarded. start reports success when
 * nativeStart returns 0, and close destroys the handle once.
 */
package com.brivaro.icvss.jni;

import com.brivaro.icvss.utils.ELog;

import java.io.IOException;

public class TransportRelayClient {
    private static final String TAG = "TransportTurnClient";
    private long relay;
    private String relayIP = null;
    private int relayPort = 0;
    private NativeRelayClientListener listener = null;
    private String peerIP = null;
    private boolean isClosed;

    public TransportRelayClient(String relayIP, int relayPort, String peerIP, String channelID,
            NativeRelayClientListener listener) throws IOException {
        this.listener = listener;
        ELog.i(TAG, " RelaySession ----> " + "TransportRelayClient start ");
        ELog.i(TAG, " RelaySession ----> " + "RelayIP: ", relayIP);
        ELog.i(TAG, " RelaySession ----> " + "RelayPort: ", relayPort);
        ELog.i(TAG, " RelaySession ----> " + "peerIP: ", peerIP);
        ELog.i(TAG, " RelaySession ----> " + "sid: ", channelID);
        // A 0 handle means creation failed, so the constructor throws IOException.
        relay = nativeCreate(relayIP, relayPort, peerIP, channelID, new JNIRelayListener());
        if (relay == 0) {
            ELog.i(TAG, " RelaySession ----> " + "new IOException ");
            throw new IOException();
        }
        ELog.i(TAG, " RelaySession ----> " + "relay: ", relay);
        this.peerIP = peerIP;
        isClosed = false;
    }

    private native long nativeCreate(String relayIP, int relayPort, String peerIP,
            String id, NativeRelayClientListener l);

    private native void nativeDestroy(long turn);

    private native int nativeStart(long turn);

    public long getChannel() {
        return relay;
    }

    public boolean start() {
        return nativeStart(relay) == 0;
    }

    public String getPeerIP() {
        return peerIP;
    }

    public void close() {
        if (relay != 0) {
            nativeDestroy(relay);
            relay = 0;
        }
    }

    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Null until native code reports permit success through the inner listener.
     */
    public String getRelayIP() {
        return relayIP;
    }

    /**
     * 0 until onPermitSuccess has run.
     */
    public int getRelayPort() {
        return relayPort;
    }

    /**
     * Sits between native code and the caller's listener, so relay state is stored even when no
     * caller listener is set.
     */
    private class JNIRelayListener implements NativeRelayClientListener {

        @Override
        public void onPermitSuccess(String relayIP, int relayPort) {
            // The outer-class prefix is needed because the parameters share the field names.
            TransportRelayClient.this.relayIP = relayIP;
            TransportRelayClient.this.relayPort = relayPort;
            // The caller's listener may be null; the callback then only updates the fields.
            if (listener != null)
                listener.onPermitSuccess(relayIP, relayPort);
        }

        @Override
        public void onError(int errcode) {
            ELog.e(TAG, "turn client error: ", errcode);

            if (listener != null)
                listener.onError(errcode);
        }
    }
}
