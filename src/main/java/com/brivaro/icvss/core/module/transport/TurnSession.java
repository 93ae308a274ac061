/*
 * Tracks one relay-based transport session that holds a relay client or a relay peer, an optional
 * direct P2P transport, and the token and secret tied to it. Callers attach the transports through
 * the setters after construction, and channel and relay address queries read whichever transport
 * is present. close tears everything down once and marks the session closed.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.iface.Session;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.jni.TransportP2P;
import com.brivaro.icvss.jni.TransportTurnClient;
import com.brivaro.icvss.jni.TransportTurnPeer;
import com.brivaro.icvss.utils.ELog;

public class TurnSession extends TransportSession {
	
	private static final String TAG = "TurnSe";
	
	private String token = null;
	private String secret = null;
	
	private TransportTurnClient turnClient = null;  // turn 服务
	private TransportTurnPeer   turnPeer   = null;  // turn 被服务
	private TransportP2P        p2pTransport = null;

	/**
	 * Sets the inherited engine, factory and session id before starting the timeout task, which
	 * close later cancels.
	 */
	public TurnSession(ICVSSEngineImpl engine, TransportManager factory, String sid) {
		this.engine = engine;
		this.factory = factory;
		this.sessionId = sid;
		startTimeoutTask();
	}

	@Override
	public long getChannel() {
		// The client takes precedence when both are set; 0 means no transport is attached yet.
		if(turnClient != null) return turnClient.getChannel();
		else if(turnPeer != null) return turnPeer.getChannel();
		else return 0;
	}
	
	public void setTurnClient(TransportTurnClient client) {
		turnClient = client;
	}
	
	public void setTurnPeer(TransportTurnPeer peer) {
		turnPeer = peer;
	}
	
	public void setP2pTransport(TransportP2P p2pTransport) {
		this.p2pTransport = p2pTransport;
	}
	
	public String getToken () {
		return token;
	}
	
	public String getSecret() {
		return secret;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	/**
	 * 获取中继服务器ip
	 * @return String ip
	 */
	public String getRelayIp() {
		// The relay address comes only from the client side, so a peer-only session reports null
		// here and 0 for the port.
		return turnClient != null?turnClient.getRelayIP():null;
	}
	
	/**
	 * 获取中继服务器port
	 * @return int port
	 */
	public int getRelayPort() {
		return turnClient != null?turnClient.getRelayPort():0;
	}
	
	@Override
	public String getTransportType() {
		return "turn";
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
	
	public void closeP2pTransport() {
		if(this.p2pTransport != null) {
			this.p2pTransport.close();
			this.p2pTransport = null;
		}
	}
 
	@Override
	public void close() { 
		ELog.d(TAG, " turn session close");
		// Repeated calls return here, since state becomes CLOSED only after all teardown is done.
		if( this.state == Session.State.CLOSED) return;
		
		cancelTimeoutTask();
		
		if(this.p2pTransport != null) {
			this.p2pTransport.close();
			this.p2pTransport = null;
		}
		
		// The factory is notified while the peer and client are still attached; they are closed
		// and cleared afterward.
		if(this.factory != null) { 
			factory.closeTurnSession(this); 
		}
		
		if(this.turnPeer != null) {
			this.turnPeer.close();
			this.turnPeer = null;
		}
		
		if(this.turnClient != null) {
			this.turnClient.close();
			this.turnClient = null;
		}
		
		this.state = Session.State.CLOSED;
	}
	

}
