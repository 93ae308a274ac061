/*
 * Holds a native relay peer handle that the constructor creates from the relay address and channel
 * id. The caller's listener goes straight to native code. getChannel returns the handle, and close
 * destroys it and resets it to 0 so repeated closes do nothing.
 */
package com.brivaro.icvss.jni;

import com.brivaro.icvss.utils.ELog;

import java.io.IOException;

public class TransportRelayPeer {
    private static final String TAG = "TransportTurnPeer";
    private long relay;
    private String channelID = null;

    public TransportRelayPeer(String relayIP, int relayPort, String channelID,
            NativeRelayPeerListener listener) throws IOException {
        ELog.v(TAG,"TransportRelayPeer relayIP: ",relayIP);
        ELog.v(TAG,"TransportRelayPeer relayPort: ",relayPort);
        relay = nativeCreate(relayIP, relayPort, channelID, listener);
        ELog.v(TAG,"TransportRelayPeer relay: ",relay);
        // The handle is logged before this check, so a failed creation still shows its 0 in the
        // log before IOException is thrown.
        if (relay == 0)
            throw new IOException();
    }

    private native long nativeCreate(String relayIP, int relayPort, String id,
            NativeRelayPeerListener l);

    private native void nativeDestroy(long turn);

    public long getChannel() {
        return relay;
    }

    public void close() {
        if (relay != 0) {
            nativeDestroy(relay);
            relay = 0;
        }
    }
}
