/*
 * Holds a native LAN server created in the constructor and a client handle acquired from it with
 * the constructor's listener. close releases the client before destroying the server.
 */
package com.brivaro.icvss.jni;

import java.io.IOException;

public class TransportLanServer implements Transport {
	private long lanServer;
	private long lanClient;
	private NativeLanListener listener;

	public TransportLanServer(NativeLanListener listener) throws IOException {
		lanServer = nativeCreateServer();
		if (lanServer == 0)
			throw new IOException();
		this.listener = listener;
	}

	public long getChannel(String remoteDevID) {
		// Each call overwrites lanClient, so close releases only the client acquired most
		// recently.
		lanClient = nativeAcquire(lanServer, remoteDevID, listener);
		return lanClient;
	}

	@Override
	public void close() {
		// The client is released first, while the server it came from still exists.
		if (lanClient != 0) {
			nativeRelease(lanClient);
			lanClient = 0;
		}

		if (lanServer != 0) {
			nativeDestroyServer(lanServer);
			lanServer = 0;
		}
	}

	private native long nativeCreateServer();

	private native void nativeDestroyServer(long server);

	private native long nativeAcquire(long server, String ip, Object l);

	private native void nativeRelease(long client);
}
