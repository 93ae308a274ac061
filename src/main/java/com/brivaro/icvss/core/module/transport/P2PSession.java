/*
 * A session for a punched peer-to-peer path. setPunchInfo stores the punch server's host, port,
 * token and flag, which punch() hands to the native transport. setRemoteInfo records the two
 * endpoint addresses and marks the session started. setTransport must run before punch or
 * getChannel, since both use the transport with no null check. close cancels the timeout,
 * unregisters from the manager and closes the transport before setting CLOSED.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.jni.TransportP2P;
import com.brivaro.icvss.utils.ELog;

public class P2PSession extends TransportSession {

	private static final String TAG = "P2PSe";

	private String localIp, remoteIp, punchHost, punchToken;

	private int localPort, remotePort, punchPort, punchFlag, channelPort;

	private TransportP2P transport;

	private boolean started;

	public P2PSession(ICVSSEngineImpl engine, TransportManager factory, String sessionId) {

		this.localIp = null;
		this.localPort = 0;
		this.remoteIp = null;
		this.remotePort = 0;
		this.punchHost = null;
		this.punchToken = null;
		this.punchPort = 0;
		this.punchFlag = 0;
		this.transport = null;
		this.started = false;
		// 2001 stays the channel port until setChannelPort changes it.
		this.channelPort = 2001;
		this.engine = engine;
		this.factory = factory;
		this.sessionId = sessionId;
		startTimeoutTask();
	}

	@Override
	public long getChannel() {

		return transport.getChannel();
	}

	@Override
	public void close() {
		ELog.d(TAG,"p2p session close");
		if (state == State.CLOSED) {

			return;
		}

		cancelTimeoutTask();

		if (factory != null) {

			factory.closeSession(this);
		}

		if (transport != null) {

			ELog.d(TAG,"cose p2p transport");
			transport.close();
			transport = null;
		}

		state = State.CLOSED;
	}

	public void setTransport(TransportP2P transport) {

		this.transport = transport;
	}

	public void setChannelPort(int channelPort) {

		this.channelPort = channelPort;
	}

	public boolean isStarted() {

		return started;
	}

	public void setRemoteInfo(String remoteIp, int remotePort, String localIp, int localPort) {

		// Only this method sets started, and nothing resets it, so isStarted reports whether
		// remote info has ever arrived.
		this.started = true;
		this.remoteIp = remoteIp;
		this.remotePort = remotePort;
		this.localIp = localIp;
		this.localPort = localPort;
	}

	public void setPunchInfo(String punchHost, int punchPort, String punchToken, int punchFlag) {

		this.punchHost = punchHost;
		this.punchPort = punchPort;
		this.punchToken = punchToken;
		this.punchFlag = punchFlag;
	}

	public void punch() {

		transport.punch(punchHost, punchPort, punchToken, punchFlag);
	}

	@Override
	public String getTransportType() {

		return "p2p";
	}
}
