/*
 * Keeps a map of call sessions keyed by session id and drives each call through JSON "call"
 * messages whose "state" is "open", "try", "ok", "update" or "close". Public actions run as engine
 * tasks, while incoming messages enter through dispatch, which reports them to the listener and
 * then passes them to handleCallMessage. Media starts only in checkAndAcceptCall, once both sides
 * have accepted and a transport session is selected. Whichever of local accept, remote "ok",
 * "update" or transport connect arrives last triggers the start. The role decides who negotiates
 * the transport: a device waits for the client, and the shared policy object is rewritten before
 * each start.
 */
package com.brivaro.icvss.core.module.call;

import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.MessageHandler;
import com.brivaro.icvss.core.iface.Session;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.impl.ICVSSMessage;
import com.brivaro.icvss.core.impl.IcvssClientImpl;
import com.brivaro.icvss.core.impl.NamedTask;
import com.brivaro.icvss.core.module.transport.NegotiationCallback;
import com.brivaro.icvss.core.module.transport.TransportManager;
import com.brivaro.icvss.core.module.transport.TransportNegotiator;
import com.brivaro.icvss.core.module.transport.TransportSession;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.core.module.user.UserManager;
import com.brivaro.icvss.jni.NativeVideoCallListener;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.MessageSender;
import com.brivaro.icvss.utils.ResultCode;
import com.brivaro.icvss.websocket.WSClient;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 呼叫管理器
 *
 */
public class CallManager implements MessageHandler {

	protected static final String TAG = "Call";
	/**
	 * Set through setRole; decides whether this side negotiates the transport and sends "update",
	 * and which video flag of the policy is written.
	 */
	private ICVSSRoleType role;
	private ICVSSListener listener = null;

	/** call session map*/
	private ConcurrentHashMap<String, CallSession> sessions = new ConcurrentHashMap<String, CallSession>();
	
	/**
	 * Creates a fresh TransportNegotiator for each call, both outgoing (openCallSession) and
	 * incoming ("open" handling).
	 */
	private TransportManager transportFactory = null;
	/**
	 * Resolves a MessageSender (from, to, connection) for a buddy, and sends session-less requests
	 * such as "ring".
	 */
	IcvssClientImpl peerRouter = null;
	private UserManager buddyManager;

	private ICVSSEngineImpl engine;
	/**
	 * Shared by every call: passed to each negotiate and VideoCall, and its clientVideo,
	 * deviceVideo and deviceRole flags are overwritten in checkAndAcceptCall just before each
	 * start.
	 */
	private CallConfig policy = new CallConfig();

	/**
	 * Role and listener are not set here; setRole and setListener must be called before messages
	 * are dispatched, because dispatch calls the listener without a null check.
	 */
	public CallManager(IcvssClientImpl peerRouter, ICVSSEngineImpl engine,
					   UserManager buddyManager, TransportManager transportFactory) {
		this.peerRouter = peerRouter;
		this.transportFactory = transportFactory;
		this.engine = engine;
		this.buddyManager = buddyManager;
	}



	public CallConfig getPolicy() {
		return this.policy;
	}

	/**
	 * Replaces the object used by later negotiations and starts; calls already started keep the
	 * VideoCall built from the old one.
	 */
	public void setPolicy(CallConfig policy) {
		this.policy = policy;
	}

	@Override
	public void setRole(ICVSSRoleType role) {
		this.role = role;
	}

	public void setListener(ICVSSListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Asynchronous: it only schedules hangAll, so sessions may still be open when this returns.
	 */
	@Override
	public void close() {
		ELog.i(TAG, "hang all calls");
		this.hangAll();
	}

	/**
	 * Logging only; the map is not changed.
	 */
	public void dumpCalls() {
		Iterator<Map.Entry<String, CallSession>> it = sessions.entrySet().iterator();
		ELog.i(TAG, "call count: ", sessions.size());
		while (it.hasNext()) {
			Map.Entry<String, CallSession> entry = it.next();
			CallSession session = entry.getValue();
			ELog.i(TAG, "call info: ", session.getSessionId(), ", state: ", session.getState());
		}
	}
	

	/**
	 * Runs on an engine task: every session whose id differs from sid is removed, told "close" if
	 * still open, then closed locally. A failed send (any exception) is printed and the local
	 * close still happens.
	 */
	public void hangAllExcept(final String sid) {
		engine.scheduleTask(new NamedTask() {
			public void run() {
				
				// Removing from the map while iterating is allowed because ConcurrentHashMap
				// iterators are weakly consistent and never throw ConcurrentModificationException.
				Iterator<Map.Entry<String, CallSession>> it = sessions.entrySet().iterator();
				
				while (it.hasNext()) {
					Map.Entry<String, CallSession> entry = it.next();
					CallSession session = entry.getValue();
					if(sid.equals(session.getSessionId())){
						continue;
					}
					// Removed before notifying, so a message for this sid handled after this point
					// finds no session and is ignored.
					sessions.remove(session.getSessionId());
					if (!session.isClosed()) {
						try {
							MessageSender sender = peerRouter.getSender(session.getRemoteBuddy());
							JSONObject msgobj = new JSONObject();
							msgobj.put("method", "call");
							msgobj.put("sid", session.getSessionId());
							msgobj.put("from",sender.from);
             				msgobj.put("to",sender.to);
							msgobj.put("state", "close");
							sender.connection.sendMessage(msgobj.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					ELog.i(TAG, "close callSession");
					session.close();
				}
			}

			@Override
			public String getName() {
				return "hangAll";
			}
		});
	}
	
	/**
	 * Same as hangAllExcept with no session spared; every entry is removed, an open one is sent
	 * "close", and each is closed locally.
	 */
	public void hangAll() {
		engine.scheduleTask(new NamedTask() {
			public void run() {
				
				Iterator<Map.Entry<String, CallSession>> it = sessions.entrySet().iterator();
				
				while (it.hasNext()) {
					Map.Entry<String, CallSession> entry = it.next();
					CallSession session = entry.getValue();

					sessions.remove(session.getSessionId());
					if (!session.isClosed()) {
						try {
							MessageSender sender = peerRouter.getSender(session.getRemoteBuddy());
							JSONObject msgobj = new JSONObject();
							msgobj.put("method", "call");
							msgobj.put("sid", session.getSessionId());
							msgobj.put("from",sender.from);
							msgobj.put("to",sender.to);
							msgobj.put("state", "close");
							sender.connection.sendMessage(msgobj.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					ELog.i(TAG, "close callSession");
					session.close();
				}
			}

			@Override
			public String getName() {
				return "hangAll";
			}
		});
	}

	/**
	 * Scheduled on the engine; a missing or closed sid is logged and ignored, and a session whose
	 * media has not started does nothing.
	 */
	public void pauseAudioRecord(final String sid){
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run(){
				CallSession session = sessions.get(sid);
				if (session == null) {
					ELog.w(TAG, "session is null, pause audio record failed");
					return ;
				}
				if (session.isClosed()) {
					ELog.w(TAG, "session is closed, pause audio record failed");
					return ;
				}
				session.pauseAudioRecord(sid);
			}

			@Override
			public String getName() {
				return "pauseAudioRecord";
			}
		});
	}


	/**
	 * Same guards as pauseAudioRecord, then resumes capture in the session's VideoCall if one
	 * exists.
	 */
	public void resumeAudioRecord(final String sid){
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run(){
				CallSession session = sessions.get(sid);
				if (session == null) {
					ELog.w(TAG, "session is null, resume audio record failed");
					return ;
				}
				if (session.isClosed()) {
					ELog.w(TAG, "session is closed, resume audio record failed");
					return ;
				}
				session.resumeAudioRecord(sid);
			}

			@Override
			public String getName() {
				return "resumeAudioRecord";
			}
		});
	}


	/**
	 * Same guards as pauseAudioRecord, then pauses playback in the session's VideoCall if one
	 * exists.
	 */
	public void pauseAudioPlay(final String sid){
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run(){
				CallSession session = sessions.get(sid);
				if (session == null) {
					ELog.w(TAG, "session is null, pause audio play failed");
					return ;
				}
				if (session.isClosed()) {
					ELog.w(TAG, "session is closed, pause audio play failed");
					return ;
				}
				session.pauseAudioPlay(sid);
			}

			@Override
			public String getName() {
				return "pauseAudioPlay";
			}
		});
	}

	/**
	 * Same guards as pauseAudioRecord, then resumes playback in the session's VideoCall if one
	 * exists.
	 */
	public void resumeAudioPlay(final String sid){
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run(){
				CallSession session = sessions.get(sid);
				if (session == null) {
					ELog.w(TAG, "session is null, resume audio play failed");
					return ;
				}
				if (session.isClosed()) {
					ELog.w(TAG, "session is closed, resume audio play failed");
					return ;
				}
				session.resumeAudioPlay(sid);
			}

			@Override
			public String getName() {
				return "resumeAudioPlay";
			}
		});
	}

	/**
	 * Unlike hangAll, the local session is closed before the peer is told; a session already
	 * closed is dropped from the map without any message.
	 */
	public void hangUp(final String sid) {
		engine.scheduleTask(new NamedTask() {
			public void run() {
				CallSession session = sessions.get(sid);
				ELog.d(TAG, "hang up, session sid: ", sid);
				if (session != null) {
					sessions.remove(sid);
					if (session.isClosed()) {
						return ;
					}
					session.close();
					JSONObject msgObj = new JSONObject();
					try {
						MessageSender sender = peerRouter.getSender(session.getRemoteBuddy());
						msgObj.put("method", "call");
						msgObj.put("sid", session.getSessionId());
						msgObj.put("from", sender.from);
						msgObj.put("to", sender.to);
						msgObj.put("state", "close");
						sender.connection.sendMessage(msgObj.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					ELog.w(TAG, "session is null, hang up is failed, sid: ", sid);
				}

			}

			@Override
			public String getName() {
				return "hangup";
			}
		});
	}

	/**
	 * Only schedules acceptCallSession, so the accept is applied on the engine thread in order
	 * with other tasks.
	 */
	public void acceptCall(final String sid, final Object surface, final boolean videoDirect) {
		ELog.i(TAG, "accept call");
		engine.scheduleTask(new NamedTask() {
			public void run() {
				acceptCallSession(sid, surface, videoDirect);
			}

			@Override
			public String getName() {
				return "accept";
			}
		});
	}

	/**
	 * Gate for starting media: each failed check returns and waits for a later event to call
	 * again. Example: the user accepts while negotiation is still running, so getTransport returns
	 * null and nothing starts; when the transport connects, TransportListener.onConnected calls
	 * this again and all checks pass.
	 */
	private void checkAndAcceptCall(CallSession session, boolean videoDirect) {
		ELog.d(TAG, "checkAndAcceptCall");
		if (session.isClosed()) {
			ELog.w(TAG, "the call already closed, do nothing");
			return;
		}

		if (session.isPlaying()) {
			ELog.w(TAG, "the call is playing, do nothing");
			return;
		}

		if (!session.isAccepted()) {
			ELog.w(TAG, "local user not accept the call, wait for accepting");
			return;
		}

		if (!session.isRemoteAccepted()) {
			ELog.w(TAG, "remote client not accept the call, wait for accepting");
			return;
		}

		TransportSession transSession = session.getTransport();
		if (transSession == null) {
			ELog.w(TAG, "the transport is not ready, waiting for transport");
			return;
		}

		// The client tells the device which channel it selected by sending "update" with channid
		// and type; if that send throws, media is not started here.
		if (ICVSSRoleType.CLIENT == role) {
			JSONObject msgObj = new JSONObject();
			try {
				MessageSender sender = peerRouter.getSender(session.getRemoteBuddy());
				msgObj.put("method", "call");
				msgObj.put("from", sender.from);
				msgObj.put("to", sender.to);
				msgObj.put("channid", transSession.getSessionId());
				msgObj.put("state", "update");
				msgObj.put("type", transSession.getTransportType());
				msgObj.put("sid", session.getSessionId());
				sender.connection.sendMessage(msgObj.toString());
			} catch (Exception e) {
				e.printStackTrace();
                return;
			}

			// The video direction chosen for this call is written into the shared policy, so it
			// also applies to any later call started with the same object.
			if (videoDirect) {
				this.policy.clientVideo = true;
			} else {
				this.policy.clientVideo = false;
			}
			this.policy.deviceRole = false;
		} else if (ICVSSRoleType.DEVICE == role) {
			if (videoDirect) {
				this.policy.deviceVideo = true;
			} else {
				this.policy.deviceVideo = false;
			}
			this.policy.deviceRole = true;
		}
		// A new listener per start, so native "playing" events are reported through this manager's
		// listener.
		session.setVideoListener(new CallVideoListener());
		session.startVideoCall(policy);
	}

	/**
	 * Public, so it runs on the caller's thread when invoked directly rather than through
	 * acceptCall. Marks the session accepted, stores the surface and video flag, sends "ok" with
	 * vdirect, then tries to start media. Any exception drops the session from the map and closes
	 * it without telling the peer.
	 */
	public void acceptCallSession(String sid, Object surface, boolean videoDirect) {
		ELog.v(TAG, "laccept, sid: ", sid);
		CallSession session = sessions.get(sid);
		
		if (session == null) {
			ELog.e(TAG, "the call Session not exist, do not accept");
			return;
		}

		// Stopped sessions are refused as well as closed ones, unlike the isClosed checks
		// elsewhere.
		if (session.isStoppedOrClosed()) {
			ELog.e(TAG, "the call session is died, do not accept");
			return;
		}
		
		session.markOk();
	    session.setSurface(surface);
	    session.setHasVideo(videoDirect);
	    session.setAccepted();

		JSONObject msgObj = new JSONObject();
	    try {
		    MessageSender sender = peerRouter.getSender(session.getRemoteBuddy());
		    msgObj.put("method", "call");
			msgObj.put("from", sender.from);
			msgObj.put("to", sender.to);
		    msgObj.put("state", "ok");
		    msgObj.put("sid", session.getSessionId());
		    msgObj.put("vdirect", videoDirect);
		    sender.connection.sendMessage(msgObj.toString());

		    checkAndAcceptCall(session, videoDirect);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	sessions.remove(sid);
	    	session.close();
		}
	}


	
	/**
	 * device ring function
	 */
	public void ringDevice(final String fid) {
		// Sends a "ring" request carrying fid through peerRouter.sendRequest; it involves no call
		// session and a failure is only printed.
		engine.scheduleTask(new NamedTask() {
			public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("method", "ring");
                    jsonObject.put("fid", fid);
                    peerRouter.sendRequest(jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}

			@Override
			public String getName() {
				return "ring";
			}
		});
		
	}
	
	/**
	 * Captures from the first RUNNING session the iteration reaches; with several running calls,
	 * which one is used depends on the map's unspecified order.
	 */
	public void capturePicture(final String path, final int width, final int height) {

		engine.scheduleTask(new NamedTask(){
			@Override
			public void run(){
				if(sessions.isEmpty()){
					ELog.e(TAG, "call session map is empty. could't capture picture.");
					return ;
				}
				
				Iterator<Map.Entry<String, CallSession>> iter = sessions.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry<String, CallSession> entry = iter.next();
					CallSession session = entry.getValue();
					if(session.isPlaying()){
						ELog.i(TAG, "do capture. picture save path: ", path, "\t width: ", width, "\t height: ", height);
						session.capture(path, width, height);
						return ;
					}
				}
				ELog.w(TAG, "no call session is playing. capture picture failed.");
			}

			@Override
			public String getName() {
				return "capture";
			}
		});
		
	}
		
	/**
	 * Returns the new 16-character alphanumeric sid at once, before the "open" message is sent.
	 * The session counts as locally accepted because this side is the caller. Its timers start in
	 * the CallSession constructor, and it enters the map only inside the scheduled task.
	 */
	public String openCall(Buddy buddy, Object surface, boolean useOnlyVoice) {
		String sid = RandomStringUtils.random(16, true, true);
		ELog.i(TAG, "brivaroOpenCall call sid----------->", sid);
		final CallSession session = new CallSession(engine, sid);
		session.setSurface(surface);
		session.setRemoteBuddy(buddy);
		session.setAccepted();

		engine.scheduleTask(new NamedTask() {
			public void run() {
				openCallSession(session, useOnlyVoice);
			}

			@Override
			public String getName() {
				return "call";
			}
		});

		return sid;
	}
	
	/**
	 * Marks the session trying and sends "open". If sending fails, it returns before the session
	 * is added to the map or given a negotiator.
	 */
	private void openCallSession(CallSession session, boolean useOnlyVoice) {
        ELog.v(TAG, "lcall ....");
        session.markTrying();
		MessageSender sender = peerRouter.getSender(session.getRemoteBuddy());

        JSONObject msgObj = new JSONObject();
        try {
            msgObj.put("method", "call");
			msgObj.put("from", sender.from);
			msgObj.put("to", sender.to);
            msgObj.put("state", "open");
            msgObj.put("sid", session.getSessionId());
            msgObj.put("useOnlyVoice", useOnlyVoice);
            ELog.i(TAG, "call, lcal-->useOnlyVoice: ", useOnlyVoice);
            sender.connection.sendMessage(msgObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Added only after "open" went out, so the peer's "try" or "ok" can find the session by
        // sid.
        sessions.put(session.getSessionId(), session);

        TransportNegotiator negotiation = transportFactory.createNegotiator();
        session.setNegotiation(negotiation, new TransportListener(session));

        // A device never negotiates; the client does, and its later "update" tells the device
        // which channel to open.
        if (role == ICVSSRoleType.DEVICE) {
            /** device: just wait for peer to create transport */
            ELog.i(TAG, "role is device, wait the client create transport");
            return;
        }
        
        negotiation.negotiate(policy, session.getRemoteBuddy());
    }

	/**
	 * getString throws JSONException when sid, state or from is missing; dispatch catches it and
	 * the message is dropped. A sender that UserManager does not know is rejected before any state
	 * is examined.
	 */
	private void handleCallMessage(ICVSSMessage msg) throws JSONException {
		JSONObject ioJson = msg.json;
		JSONObject msgObj = new JSONObject();
		final String sid = ioJson.getString("sid");
		String currentState = ioJson.getString("state");
		String from = ioJson.getString("from");

        Buddy remote = null;
		// Both branches do the same lookup; only the log line differs.
		if (msg.webSocket instanceof WSClient) {
            remote = buddyManager.getBuddyByUid(from);
			ELog.i(TAG, "received call message from web socket");
        } else {
            ELog.i(TAG, "received call message from lan socket");
            remote = buddyManager.getBuddyByUid(from);
        }

		if (remote == null) {
			ELog.e(TAG, "received a call from stranger");
			return;
		}

		ELog.i(TAG, "received a call from ", from);
		ELog.i(TAG, "handleCall message, state: ", currentState, "\t sid: ", sid);
		
		
		if (currentState.equals("open")) {
			ELog.e(TAG, "callSessionMap.size(): ", sessions.size() , ", policy.maxCallCount: ", policy.maxCallCount);
			// exceed max call count
			if (sessions.size() >= policy.maxCallCount) {
				msgObj.put("method", "call");
				msgObj.put("sid", sid);
				msgObj.put("state", "close");
				msgObj.put("code", ResultCode.TOOMANY_CALLS);
				msgObj.put("reason", "invalid session id");
				
				try {
					msg.webSocket.sendMessage(msgObj.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				ELog.d(TAG, "handler call message, exceed max call count");
				return;
			}
			
			CallSession session = sessions.get(sid);
			// A second "open" for an sid that is already in use is refused with SID_CONFLICT, and
			// the existing session is left untouched.
			if (session != null) {
				msgObj.put("method", "call");
				msgObj.put("sid", sid);
				msgObj.put("state", "close");
				msgObj.put("code", ResultCode.SID_CONFLICT);
				msgObj.put("reason", "invalid session id");
				
				try {
					msg.webSocket.sendMessage(msgObj.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				ELog.d(TAG, "handler call message, received new call session"); 
				return;
			}
			session = new CallSession(engine, sid);
			ELog.i(TAG, "received new call session");
			// The peer accepted by sending "open", so only the local accept is still needed before
			// media can start.
			session.setRemoteAccepted();
			
			// Stored before replying "try", so the caller's follow-up messages find the session.
			sessions.put(sid, session);
			
			try {
				MessageSender sender = peerRouter.getSender(remote);
				msgObj.put("method", "call");
				msgObj.put("sid", sid);
				msgObj.put("to", sender.to);
                msgObj.put("from", sender.from);
				msgObj.put("state", "try");
				sender.connection.sendMessage(msgObj.toString());
				
				
				session.setRemoteBuddy(remote);
				
				TransportNegotiator negotiation = transportFactory.createNegotiator();
				session.setNegotiation(negotiation,	new TransportListener(session));
				
				// On a device the session stays as created: no negotiation, and the open-call
				// timeout is not cancelled here.
				if (role == ICVSSRoleType.DEVICE) {
				    return;
				}
				
				// The client starts negotiating, then cancels the open-call timeout and marks the
				// session try-ok, since the call is now known to both sides.
				negotiation.negotiate(policy, remote);
				//取消call session 的超时任务
				session.cancelOpenCallTimeoutTask();
				session.markTryOk();
			} catch (Exception e) {
				e.printStackTrace();
				sessions.remove(sid);
				try {
					MessageSender sender = peerRouter.getSender(remote);
					JSONObject closeMsg = new JSONObject();
					closeMsg.put("method", "call");
					closeMsg.put("sid", session.getSessionId());
					closeMsg.put("from", sender.from);
					closeMsg.put("to", sender.to);
					closeMsg.put("state", "close");
					sender.connection.sendMessage(closeMsg.toString());
					ELog.d(TAG, "handler call message, Exception call-->close");
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				session.close();
			}
		} 
		else if (currentState.equals("close")) {
			ELog.v(TAG, "call message state: close");
			CallSession session = sessions.get(sid);
			if (session == null) {
				return ;
			}
			sessions.remove(sid);
			
			if (session.isClosed()) {
				ELog.e(TAG, "call session is already closed");
				return;
			}
			
			session.close();
		} 
		else if (currentState.equals("try")) {
			ELog.d(TAG, "call message state: try. change state to tryok");
			CallSession session = sessions.get(sid);
			if (session == null) {
				ELog.e(TAG, "the call session not exist");
				return;
			}
			session.cancelOpenCallTimeoutTask();
			session.markTryOk();
		} 
		else if (currentState.equals("ok")) {
			CallSession session = sessions.get(sid);
			if (session == null) {
			  ELog.e(TAG, "the call session not exist");
			  return;
			}
			
			if (session.isClosed()) {
			  ELog.e(TAG, "call session is already closed");
			  return;
			}
			
			session.setRemoteAccepted();
			session.markOk();
			// vdirect defaults to true when the peer did not send it, for example a peer that
			// omits the field.
			boolean videoDirect = true;
		    try {
		      videoDirect = ioJson.getBoolean("vdirect");
		    } catch (JSONException e) {
		    	//ignored
		    }
		    session.setHasVideo(videoDirect);
			// After the start attempt, every other session is hung up, so once one callee answers,
			// other pending calls are ended.
			checkAndAcceptCall(session, videoDirect);

			// 取消其他的session
			hangAllExcept(sid);
		} else if (currentState.equals("update")) {
			CallSession session = sessions.get(sid);
			if (session == null) {
				ELog.e(TAG, "not found the call session: ", sid);
				return;
			}
			
			if (session.isClosed()) {
			  ELog.e(TAG, "call session is already closed");
			  return;
			}
			// optString yields null for a missing type or channid, and updateChannel passes them
			// on as they are.
			session.updateChannel(ioJson.optString("type", null), ioJson.optString("channid", null));
			ELog.v(TAG, "begin to checkAndAcceptCall for update");
			checkAndAcceptCall(session, session.hasVideo());
		}
	}
	
	/**
	 * Adapts negotiator callbacks to this manager for one session. Connected re-runs the start
	 * gate; failed closes the call. CallSession's timeouts and its zero-channel case also report
	 * through onFailed, so they end here too.
	 */
	private class TransportListener implements NegotiationCallback {

		private CallSession session;
		
		TransportListener(CallSession session) {
			this.session = session;
		}
		
		@Override
		public void onConnected() {
			ELog.i(TAG, "transport complete, try to accept call");
			checkAndAcceptCall(session, session.hasVideo());
		}

		@Override
		public void onFailed(Result rc) {
			ELog.i(TAG, "TransportListenerImpl onError ", rc.getCode());
			closeCall(session, rc);
		}
		
	}


    /**
     * Same order as hangAll: remove from the map, notify the peer, then close locally. A session
     * already closed is left as it is, even in the map.
     */
    private void closeCall(CallSession session, Result rc) {
        if (session.isClosed()) {
            ELog.w(TAG, "closeCall, call session is died");
            return ;
        }
        sessions.remove(session.getSessionId());

        MessageSender sender = peerRouter.getSender(session.getRemoteBuddy());
        JSONObject msgObj = new JSONObject();
        try {
            msgObj.put("method", "call");
            msgObj.put("sid", session.getSessionId());
            msgObj.put("from", sender.from);
            msgObj.put("to", sender.to);
            msgObj.put("state", "close");
            sender.connection.sendMessage(msgObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        session.close();
    }


	/**
	 * "call" messages go to the listener first and then through handleCallMessage; "filetrans" is
	 * only handed to the listener; any other method is ignored.
	 */
	@Override
	public void dispatch(ICVSSMessage msg) {
		String method = msg.method;
		if ("call".equals(method)) {
			try {
				ELog.v(TAG, "callhandlermsg, Method.METHOD_CALL.equals(method)... ");
				listener.onMeaasgeResponse(msg.json);
				handleCallMessage(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if("filetrans".equals(method)){
			JSONObject resp = msg.json;
			listener.onMeaasgeResponse(resp);
		}
	}

	/**
	 * Counts map entries without checking their state.
	 */
	public int getCallCount() {
		return sessions.size() ;
	}
	
	/**
	 * True if any stored session is in a state other than CLOSED; an empty map gives false.
	 */
	public boolean hasActiveCall() {
		Iterator<Map.Entry<String, CallSession>> it = sessions.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, CallSession> entry = it.next();
			CallSession session = entry.getValue();
			if (session.getState() != Session.State.CLOSED) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Turns the native "video is playing" event into a JSON message with method
	 * videoplay_status_playing for the listener, which must already be set.
	 */
	public class CallVideoListener implements NativeVideoCallListener{
		@Override
		public void onVideoDataPlaying() {
			ELog.d(TAG, "DEBUG, MyNativeVideoCallListener onVideDataPlaying start------>");
			try {
				JSONObject json = new JSONObject();
				json.put("method", "videoplay_status_playing");
				ELog.d(TAG,  "DEBUG, onVideDataPlaying start jsonObject.toString------>", json.toString());
				listener.onMeaasgeResponse(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
