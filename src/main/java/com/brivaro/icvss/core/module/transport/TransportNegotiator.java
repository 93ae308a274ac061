/*
 * Runs transport negotiation for one call. negotiate asks the TransportManager for LAN, punch,
 * relay and TURN sessions according to the call config, and openSession attaches an existing
 * session the manager already holds. Each session gets a listener that reports back here. The
 * first success sets connected and fires callback.onConnected once. An error fires onFailed only
 * when every session present has finished. selectSession picks the session to use by fixed
 * priority. sessionFactory and callback must be set before negotiate runs.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.module.call.CallConfig;
import com.brivaro.icvss.core.module.call.CallSession;
import com.brivaro.icvss.core.module.call.Result;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.utils.ELog;

import org.apache.commons.lang3.StringUtils;

public class TransportNegotiator {

	private static final String TAG = "TransportNe";

	public long startTime;

	public TransportSession defaultSession;

	public P2PSession p2pSession;

	public LanSession lanSession;

	public RelaySession relaySession;

	public TurnSession turnSession;

	public ICVSSEngineImpl engine;

	public TransportManager sessionFactory;

	public CallSession callSession;

	public CallConfig localCall;

	public NegotiationCallback callback;

	/**
	 * Set only by the listeners and never cleared, so onConnected fires at most once per
	 * negotiator.
	 */
	private boolean connected;

	public TransportNegotiator() {

		this.startTime = 0;
		this.connected = false;
	}

	/**
	 * A null session counts as finished. With p2p STOPPED, turn null and relay OK, the result is
	 * false.
	 */
	public boolean allClosed() {

		if (defaultSession != null && !defaultSession.isFinished()) {

			return false;
		}

		if (p2pSession != null && !p2pSession.isFinished()) {

			return false;
		}

		if (turnSession != null && !turnSession.isFinished()) {

			return false;
		}

		if (lanSession != null && !lanSession.isFinished()) {
			return false;
		}

		if (relaySession != null && !relaySession.isFinished()) {
			return false;
		}

		return true;
	}

	/**
	 * Codes are added in the order default, turn, p2p, lan; each null session adds nothing. A
	 * session that never failed contributes JERR_UNREADY.
	 */
	public Result buildResult() {

		Result result = new Result();

		if (defaultSession != null) {

			result.add(defaultSession.getErrorCode());
		}

		if (turnSession != null) {

			result.add(turnSession.getErrorCode());
		}

		if (p2pSession != null) {

			result.add(p2pSession.getErrorCode());
		}

		if(lanSession != null) {
			result.add(lanSession.getErrorCode());
		}

		return result;
	}

	public void closeAll() {

		ELog.i(TAG, "transport negotiation close");

		if (defaultSession != null) {

			ELog.i(TAG, "close default session");
			defaultSession.close();
			defaultSession = null;
		}

		if (turnSession != null) {

			ELog.i(TAG, "close turn session");
			turnSession.close();
			turnSession = null;
		}

		if (p2pSession != null) {

			ELog.i(TAG, "close p2p session");
			p2pSession.close();
			p2pSession = null;
		}

		if (lanSession != null) {

			ELog.i(TAG, "close lan session");
			lanSession.close();
			lanSession = null;
		}
	}

	public TransportSession selectSession() {
		//default, p2p, turn, lan, relay
		ELog.i(TAG, "default: " , defaultSession , " p2p: " , p2pSession , " turn: " , turnSession , "lan: " , lanSession , "relay: " , relaySession);
		if (lanSession != null) {
			ELog.i(TAG, "lan session state: " , lanSession.getState());
		}
		// A default session is returned whatever its state. The others must be OK or RUNNING.
		if (defaultSession != null) {

			return defaultSession;
		}

		if (p2pSession != null && p2pSession.isActive()) {
			// When p2p is active it is preferred, and the TURN session is closed. With both OK,
			// p2p is returned and turn closed; with p2p STOPPED and turn RUNNING, turn is
			// returned.
			if (turnSession != null) turnSession.close();
			return p2pSession;

		} else if (turnSession != null && turnSession.isActive()) {

			return turnSession;

		} else if (lanSession != null && lanSession.isActive()) {

			ELog.i(TAG, "use lan session");
			return lanSession;
		} else if (relaySession != null && relaySession.isActive()) {

			return relaySession;
		}

		// Null means no candidate session is active yet.
		return null;
	}


	public void openSession(String did, String sid) {

		if (StringUtils.isBlank(did) || StringUtils.isBlank(sid)) {
			return ;
		}

		// The session's runtime type decides which field it fills. A null or unrecognised session
		// leaves every field unchanged.
		TransportSession temp = sessionFactory.getSession(did, sid);

		if (temp instanceof TurnSession) {

			turnSession = (TurnSession) temp;
			turnSession.setListener(new TurnListener());
		} else if (temp instanceof P2PSession) {

			p2pSession = (P2PSession) temp;
			p2pSession.setListener(new P2pListener());
		} else if (temp instanceof LanSession) {

			lanSession = (LanSession) temp;
			lanSession.setListener(new LanListener());
		} else if (temp instanceof RelaySession) {

			relaySession = (RelaySession) temp;
			relaySession.setListener(new RelayListener());
		}
	}


	public void setCallback(NegotiationCallback callback) {

		this.callback = callback;
	}

	public void negotiate(CallConfig call, Buddy buddy) {
		localCall = call;
		sessionFactory.setRunning(false);

		ELog.i(TAG,"brivaroOpenCall lcall remoteBuddy.toString----------->",buddy.toString());
		// The LAN route excludes the others: when LAN is enabled and the buddy is on WLAN, only
		// the LAN session is created. Otherwise every enabled flag creates its own session, and
		// they race.
		if(call.lanEnabled && buddy.isWLan()){
			lanSession = sessionFactory.createLanSession(buddy, new LanListener());
			return ;
		}
		if (call.p2pEnabled) {

			p2pSession = sessionFactory.createPunchSession(buddy, new P2pListener());
		}
		if (call.relayEnabled) {

			relaySession = sessionFactory.createRelaySession(buddy, new RelayListener());
		}
		if (call.turnEnabled) {

			turnSession = sessionFactory.createTurnSession(buddy, new TurnListener());
		}
	}

	private class P2pListener implements SessionListener {

		@Override
		public void onSuccess() {

			ELog.i(TAG, "p2p negotiate success");

			ELog.i(TAG, "p2p completed: ", connected);

			// Whichever listener succeeds first notifies; later successes from other sessions only
			// log.
			if (!connected) {

				connected = true;
				callback.onConnected();
			}
		}

		@Override
		public void onError(int errorCode, String errorMessage) {

			ELog.e(TAG, "p2p listener onError: ",errorCode);
			// A failure is reported only once all sessions have finished. If p2p fails while turn
			// is still negotiating, nothing is sent until turn also stops or closes.
			if (allClosed()) {
				ELog.e(TAG, "p2p listener, all transport failed, notify the call");
				callback.onFailed(buildResult());
			}
		}
	}

	/**
	 * Same success and failure rules as the p2p listener, applied to the TURN session.
	 */
	private class TurnListener implements SessionListener {

		@Override
		public void onSuccess() {

			ELog.i(TAG, "turn negotiate success");

			if (!connected) {

				connected = true;
				callback.onConnected();
			}
		}

		@Override
		public void onError(int errorCode, String errorMessage) {

			ELog.e(TAG, " turn listener onError: ", errorCode, ", failed: ", allClosed());

			if (allClosed()) {
				ELog.e(TAG, "turn listener, all transport failed, notify the call");
				callback.onFailed(buildResult());
			}
		}
	}

	private class LanListener implements SessionListener {

		@Override
		public void onSuccess() {

			ELog.i(TAG, "lan negotiate success");

			if (!connected) {

				connected = true;
				callback.onConnected();
			}
		}

		@Override
		public void onError(int errorCode, String errorMessage) {

			ELog.e(TAG, "lan listener onError: ",errorCode);

			if (allClosed()) {
				ELog.e(TAG, "lan listener, all transport failed, notify the call");
				callback.onFailed(buildResult());
			}
		}

	}

	/**
	 * The relay listener follows the same rules. Relay is also counted in allClosed, so a relay
	 * session still negotiating holds back onFailed.
	 */
	private class RelayListener implements SessionListener {

		@Override
		public void onSuccess() {

			ELog.i(TAG, "relay negotiate success");

			if (!connected) {

				connected = true;
				callback.onConnected();
			}
		}

		@Override
		public void onError(int errorCode, String errorMessage) {

			ELog.e(TAG, " relay listener onError: ", errorCode, ", failed: ", allClosed());

			if (allClosed()) {
				ELog.e(TAG, "relay listener, all transport failed, notify the call");
				callback.onFailed(buildResult());
			}
		}

	}
}
