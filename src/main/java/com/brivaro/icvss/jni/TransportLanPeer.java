/*
 * Wraps one native LAN peer handle. connect creates it with the stored listener, getChannel
 * returns it, and close destroys it and resets it to 0 so later closes do nothing.
 */
package com.brivaro.icvss.jni;

import java.io.IOException;

public class TransportLanPeer implements Transport {
	private long peer;
	private NativeLanListener listener;

	public TransportLanPeer() {
	}

	/**
	 * Set this before connect, because the listener is read only when connect creates the native
	 * peer.
	 */
	public void setListener(NativeLanListener listener) {
		this.listener = listener;
	}

	public void connect(String remoteDevID, String remoteIP, int port) throws IOException {
		peer = nativeCreate(remoteDevID, remoteIP, port, listener);
		// A 0 handle means native creation failed.
		if (peer == 0)
			throw new IOException();
	}

	public long getChannel() {
		return peer;
	}

	@Override
	public void close() {
		if (peer != 0) {
			nativeDestroy(peer);
			peer = 0;
		}
	}

	private native long nativeCreate(String remoteDevID, String remoteIP, int port,
			NativeLanListener l);

	private native void nativeDestroy(long peer);
}
