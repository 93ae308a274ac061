/*
 * A LAN transport session that holds a peer handle, a server handle, or both, and reads its
 * channel from whichever is set. Its timeout starts at construction. close cancels the timeout,
 * unregisters the session from the manager, marks it CLOSED and then releases both handles. A
 * second close returns at once.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.jni.TransportLanPeer;
import com.brivaro.icvss.jni.TransportLanServer;
import com.brivaro.icvss.utils.ELog;

public class LanSession extends TransportSession {

	private static final String TAG = "LanSe";

	private TransportLanPeer peer;

	private TransportLanServer server;

	private String localAddress;

	public LanSession(ICVSSEngineImpl engine, TransportManager factory, String sessionId) {

		this.engine = engine;
		this.factory = factory;
		this.sessionId = sessionId;
		startTimeoutTask();
	}

	@Override
	public void close() {
		ELog.d(TAG," lan session close");
		if (state == State.CLOSED) {

			return;
		}

		cancelTimeoutTask();

		if (factory != null) {

			factory.closeSession(this);
		}

		state = State.CLOSED;

		if (server != null) {

			server.close();
			server = null;
		}

		if (peer != null) {

			peer.close();
			peer = null;
		}

	}

	public void setServer(TransportLanServer server) {

		this.server = server;
	}

	public void setPeer(TransportLanPeer peer) {

		this.peer = peer;
	}

	public void setLocalAddress(String localAddress) {

		this.localAddress = localAddress;
	}

	public String getLocalAddress() {

		return localAddress;
	}

	@Override
	public long getChannel() {

		// When both handles are set, the peer's channel wins. The server looks the channel up by
		// this session's id.
		if (peer != null) {

			return peer.getChannel();
		}

		if (server != null) {

			return server.getChannel(sessionId);
		}

		ELog.e(TAG, "get channel failed");

		// 0 means no handle is set yet, so there is no channel.
		return 0;
	}

	@Override
	public String getTransportType() {

		return "lan";
	}
}
