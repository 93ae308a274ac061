/*
 * A relay session that can hold a relay client, a relay peer and, alongside them, a P2P transport,
 * plus a relay session id, peer id and token set by callers. getChannel prefers the client, then
 * the peer, and returns 0 when neither is set. The relay address and port are read from the client
 * and are null and 0 without it. closeP2p drops only the P2P transport and leaves the relay path
 * open. close drops the P2P transport, unregisters from the manager, releases the peer and the
 * client, and then sets CLOSED.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.jni.TransportP2P;
import com.brivaro.icvss.jni.TransportRelayClient;
import com.brivaro.icvss.jni.TransportRelayPeer;
import com.brivaro.icvss.utils.ELog;

public class RelaySession extends TransportSession {

	private static final String TAG = "RelaySe";

	private String relaySessionId;

	private String peerId;

	private String token;

	private TransportRelayClient relayClient;

	private TransportRelayPeer relayPeer;

	private TransportP2P p2pTransport;

	public RelaySession(ICVSSEngineImpl engine, TransportManager factory, String sessionId) {

		// token and p2pTransport are not set here and keep their default null.
		this.relaySessionId = null;
		this.peerId = null;
		this.relayClient = null;
		this.relayPeer = null;
		this.engine = engine;
		this.factory = factory;
		this.sessionId = sessionId;
		startTimeoutTask();
	}

	public void setRelayClient(TransportRelayClient relayClient) {

		this.relayClient = relayClient;
	}

	public void setRelayPeer(TransportRelayPeer relayPeer) {

		this.relayPeer = relayPeer;
	}

	public void setP2pTransport(TransportP2P transport) {

		this.p2pTransport = transport;
	}

	public String getRelaySessionId() {

		return this.relaySessionId;
	}

	public String getPeerId() {

		return peerId;
	}

	public void setRelaySessionId(String relaySessionId) {

		this.relaySessionId = relaySessionId;
	}

	public String getRelayIp() {

		if (relayClient != null) {

			return relayClient.getRelayIP();
		}

		return null;
	}

	public int getRelayPort() {

		if (relayClient != null) {

			return relayClient.getRelayPort();
		}

		return 0;
	}

	public void setPeerId(String peerId) {

		this.peerId = peerId;
	}

	public String getToken() {

		return token;
	}

	public void setToken(String token) {

		this.token = token;
	}

	/**
	 * Safe to call more than once, since the field is nulled after closing. It does not change the
	 * session state.
	 */
	public void closeP2p() {

		if (p2pTransport != null) {

			p2pTransport.close();
			p2pTransport = null;
		}
	}

	@Override
	public void close() {
		ELog.d(TAG, " relay session close");
		if (state == State.CLOSED) {

			return;
		}

		cancelTimeoutTask();

		// The P2P transport is closed before the manager is told, while the relay handles are
		// released afterwards.
		if (p2pTransport != null) {

			p2pTransport.close() ;
			p2pTransport = null;
		}

		if (factory != null) {

			factory.closeSession(this);
		}

		if (relayPeer != null) {

			relayPeer.close();
			relayPeer = null;
		}

		if (relayClient != null) {

			relayClient.close();
			relayClient = null;
		}

		state = State.CLOSED;
	}

	@Override
	public long getChannel() {

		if (relayClient != null) {

			return relayClient.getChannel();
		}

		if (relayPeer != null) {

			return relayPeer.getChannel();
		}

		return 0;
	}

	@Override
	public String getTransportType() {

		return "relay";
	}
}
