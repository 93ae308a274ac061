/*
 * Holds one audio/video call: local and remote acceptance flags, the display surface, the
 * transport negotiator with its callback, and a native VideoCall created when media starts. The
 * constructor starts both a general timeout and an open-call timeout; startVideoCall cancels the
 * general one, and close cancels both. Timeouts and a zero channel do not close the session
 * themselves. They report through negotiation.callback.onFailed and leave removal and closing to
 * the callback's owner. The state field and timer methods come from Session.
 */
package com.brivaro.icvss.core.module.call;

import com.brivaro.icvss.core.iface.Session;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.module.transport.NegotiationCallback;
import com.brivaro.icvss.core.module.transport.TransportNegotiator;
import com.brivaro.icvss.core.module.transport.TransportSession;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.jni.NativeVideoCallListener;
import com.brivaro.icvss.jni.VideoCall;
import com.brivaro.icvss.utils.ELog;

/**
 * 呼叫会话,表示一次音视频会话
 *
 */
public class CallSession extends Session {

	private static final String TAG = "CallSe";
	private Buddy remoteBuddy = null;
	private boolean accepted = false;
	private boolean remoteAccepted = false;

	private TransportNegotiator negotiation = null;
	
	private VideoCall videoCall = null;
	
	private Object surface;

	private boolean hasVideo;

	private NativeVideoCallListener videoListener;

	/**
	 * Both timers start here, so a session is already timing from creation, before any message is
	 * sent.
	 */
	public CallSession(ICVSSEngineImpl engine, String sid) {
		this.engine = engine;
		this.sessionId = sid;
		startTimeoutTask();
		startOpenCallTimeoutTask();
	}

	public Buddy getRemoteBuddy() {
		return remoteBuddy;
	}
	
	/**
	 * RUNNING is set by startVideoCall, so this is true from the start attempt on, even if no
	 * usable channel was found.
	 */
	public boolean isPlaying() {
		return (state == State.RUNNING) ;
	}
	
	@Override
	public String toString() {
		return "CallSession [remoteBuddy=" + remoteBuddy + ", accepted="
				+ accepted + ", remoteAccepted=" + remoteAccepted
				+ ", negotiation=" + negotiation + ", videoCall=" + videoCall
				+ ", surface=" + surface + ", hasVideo=" + hasVideo + "]";
	}

	public boolean hasVideo() {
		return this.hasVideo;
	}
	
	public void setHasVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
	}
	
	public boolean isAccepted() {
		return accepted;
	}

	public boolean isRemoteAccepted() {
		return remoteAccepted;
	}
	
	public void setSurface(Object surface) {
		this.surface = surface;
	}

	public void setRemoteBuddy(Buddy remoteBuddy) {
		this.remoteBuddy = remoteBuddy;
	}

	public void setAccepted() {
		this.accepted = true;
	}
	
	public void setRemoteAccepted() {
		this.remoteAccepted = true;
	}

	/**
	 * Idempotent. State becomes CLOSED before the media and transports are released, so a
	 * re-entrant close returns early.
	 */
	public void close() {
		if (state == Session.State.CLOSED)
			return;
		
		cancelTimeoutTask();
		cancelOpenCallTimeoutTask();

		state = Session.State.CLOSED;
		if (videoCall != null) {
			videoCall.close();
			videoCall = null;
		}
		
		if (negotiation != null) {
			negotiation.closeAll();
		}
	}

	/**
	 * Returns null until the negotiator has selected a session; setNegotiation must have been
	 * called first.
	 */
	public TransportSession getTransport() {
		return negotiation.selectSession();
	}

    /**
     * The callback is stored on the negotiator itself, so the negotiator and this session's
     * timeout handlers report to the same listener.
     */
    public void setNegotiation(TransportNegotiator negotiation, NegotiationCallback l) {
        this.negotiation = negotiation;
        this.negotiation.callback = l;
    }

	public void setVideoListener(NativeVideoCallListener videoListener) {
    	this.videoListener = videoListener;
	}

    /**
     * A second call is ignored once a VideoCall exists. If the selected transport's channel is 0,
     * media is not started and the failure goes through the callback with NETWORK_ERROR; the state
     * is already RUNNING then.
     */
    public void startVideoCall(CallConfig policy) {
    	if (this.videoCall != null) {
			ELog.e(TAG, "this call is playing , do not start again");
			return ;
		}
    	
    	cancelTimeoutTask();
    	state = State.RUNNING;
    	this.videoCall = new VideoCall(policy);
    	videoCall.setSurface(surface);
		videoCall.setNativeVideoCallListener(videoListener);

		// Callers check getTransport for null before this, so a selected session is expected here.
		TransportSession t = negotiation.selectSession();
    	t.prepare();
    	long channel = t.getChannel();
		if (channel != 0) {
			videoCall.setChannel(channel);
			videoCall.start();
		} else {
			negotiation.callback.onFailed(new Result(Result.NETWORK_ERROR));
		}
    }
    
    /**
     * Asks the negotiator to open the channel the client picked; ignored when no negotiator is
     * set.
     */
    public void updateChannel(String type, String sid) {
    	if (this.negotiation != null) {
    		this.negotiation.openSession(type, sid);
    		
    	}
    	
    }

    
    
	/**
	 * Acts only in states other than RUNNING, CLOSED and STOPPED, so a call whose media started is
	 * never failed by this timer.
	 */
	@Override
	public void onTimeout() {
		ELog.e(TAG,  "call session: ", sessionId,  "  timeout");
		if ((state != Session.State.RUNNING) && (state != Session.State.CLOSED) && (state != Session.State.STOPPED)) {
			ELog.e(TAG, "this call session: ", sessionId, " is timeout, try to close");
			if (negotiation != null && negotiation.callback != null)
				negotiation.callback.onFailed(new Result(Result.TIMEOUT));
			else
				ELog.e(TAG, " negotiation or negotiation.listener is null");
		}
	}

	/**
	 * Acts only while the state is TRYING; any later state means the open phase has passed.
	 */
	@Override
	public void onOpenCallTimeout() {
		ELog.e(TAG, "open call timeout, session id: ", sessionId);
		if (state == Session.State.TRYING) {
			ELog.e(TAG, "open call is timeout, try to close, session id: ", sessionId);
			if (negotiation != null && negotiation.callback != null)
				negotiation.callback.onFailed(new Result(Result.TIMEOUT));
			else
				ELog.e(TAG, " negotiation or negotiation.listener is null");
		}
	}

	@Override
	public void onError(int errCode) {

	}

	/**
	 * Does nothing before media starts or after close, because videoCall is null then.
	 */
	public void pauseAudioRecord(String sid){
		if (null != videoCall) {
			videoCall.pauseAudioRecord();
		}
	}

	public void resumeAudioRecord(String sid){
		if (null != videoCall) {
			videoCall.resumeAudioRecord();
		}
	}

	public void pauseAudioPlay(String sid){
		if (null != videoCall) {
			videoCall.pauseAudioPlay();
		}
	}

	public void resumeAudioPlay(String sid){
		if (null != videoCall) {
			videoCall.resumeAudioPlay();
		}
	}

	/**
	 * Same as the audio controls: it captures only while a VideoCall exists, and otherwise does
	 * nothing.
	 */
	public void capture(String path, int width, int height) {
		if (null != videoCall) {
			videoCall.capture(path, width, height);
		}
	}
}
