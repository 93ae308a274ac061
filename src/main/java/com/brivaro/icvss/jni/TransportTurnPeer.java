/*
 * Holds a native TURN peer handle that the constructor creates from the relay address, with the
 * caller's listener passed directly to native code. getChannel returns it, and close destroys it
 * and resets it to 0 so repeated closes do nothing.
 */
package com.brivaro.icvss.jni;

import com.brivaro.icvss.utils.ELog;

import java.io.IOException;

public class TransportTurnPeer {
    private static final String TAG = "TransportTurnPeer";
    private long turn;
    private String channelID = null;

    public TransportTurnPeer(String relayIP, int relayPort, NativeTurnPeerListener listener)
            throws IOException {
        ELog.v(TAG,"TransportTurnPeer relayIP: ",relayIP);
        ELog.v(TAG,"TransportTurnPeer relayPort: ",relayPort);
        turn = nativeCreate(relayIP, relayPort, listener);
        ELog.v(TAG,"TransportTurnPeer turn: ",turn);
        // A failed creation shows up as a 0 handle, which is logged just before IOException is
        // thrown.
        if (turn == 0)
            throw new IOException();
    }

    private native long nativeCreate(String relayIP, int port, NativeTurnPeerListener l);

    private native void nativeDestroy(long turn);

    public long getChannel() {
        return turn;
    }

    public void close() {
        if (turn != 0) {
            nativeDestroy(turn);
            turn = 0;
        }
    }
}
