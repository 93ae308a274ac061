/*
 * Opens a native TURN client through a relay for one peer IP. Native code gets an inner listener
 * that stores the relay address reported by onPermitSuccess before passing it on, and that logs
 * errors before forwarding them. setCredential and start act on the handle the constructor
 * created. start succeeds when nativeStart returns 0, and close destroys the handle and resets it
 * to 0.
 */
package com.brivaro.icvss.jni;

import com.brivaro.icvss.utils.ELog;

import java.io.IOException;

public class TransportTurnClient {
    private static final String TAG = "TransportTurnClient";
    private long turn;
    private String relayIP = null;
    private int relayPort = 0;
    private NativeTurnClientListener listener = null;
    private String peerIP = null;
    private boolean isClosed;

    public TransportTurnClient(String relayIP, int relayPort, String peerIP,
            NativeTurnClientListener listener) throws IOException {
        this.listener = listener;
        turn = nativeCreate(relayIP, relayPort, peerIP, new JNITurnListener());
        // A 0 handle means native creation failed.
        if (turn == 0)
            throw new IOException();
        this.peerIP = peerIP;
        isClosed = false;
    }

    private native long nativeCreate(String relayIP, int relayPort, String peerIP,
            NativeTurnClientListener l);

    private native void nativeDestroy(long turn);

    private native void nativeSetCredential(long turn, String username, String password);

    private native int nativeStart(long turn);

    public long getChannel() {
        return turn;
    }

    public void setCredential(String username, String password) {

        nativeSetCredential(turn, username, password);
    }

    public boolean start() {
        return nativeStart(turn) == 0;
    }

    public String getPeerIP() {
        return peerIP;
    }

    public void close() {
        if (turn != 0) {
            nativeDestroy(turn);
            turn = 0;
        }
    }

    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Null until native code reports permit success.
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

    private class JNITurnListener implements NativeTurnClientListener {

        @Override
        public void onPermitSuccess(String relayIP, int relayPort) {
            // The outer-class prefix is needed because the parameters shadow the fields.
            TransportTurnClient.this.relayIP = relayIP;
            TransportTurnClient.this.relayPort = relayPort;
            // Forwarding is skipped when the constructor got a null listener; the fields are still
            // updated.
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
