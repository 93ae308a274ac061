package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.iface.Session;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.ResultCode;

/**
 * abstract class for Session, include p2p, relay, turn session
 */
public abstract class TransportSession extends Session {

	private static final String TAG = "TransportSe";

	protected SessionListener listener;

	protected Buddy buddy;

	protected TransportManager factory;

	/**
	 * JERR_UNREADY stays the error code until onError sets a real one.
	 */
	protected int errorCode = ResultCode.JERR_UNREADY;

	public abstract void close();

	public abstract long getChannel();

	public abstract String getTransportType();

	public final void setBuddy(Buddy buddy) {

		this.buddy = buddy;
	}

	public final Buddy getBuddy() {

		return buddy;
	}

	public final void setListener(SessionListener listener) {

		this.listener = listener;
	}

	public final String getSessionId() {

		return this.sessionId;
	}

	public final int getErrorCode() {

		return this.errorCode;
	}

	/**
	 * Called before a call takes the channel: the session then runs, so its timeout no longer
	 * applies.
	 */
	public void prepare() {

		cancelTimeoutTask();
		markRunning();
	}

	@Override
	public final void onTimeout() {

		// Only a session still negotiating times out; OK, RUNNING, CLOSED and STOPPED are left as
		// they are.
		if (state != State.OK && state != State.RUNNING && state != State.CLOSED && state != State.STOPPED) {

			ELog.e(TAG, " TransportSession is timeout, try to close, state: ", state);
			onError(ResultCode.TIMEOUT);
		}
	}

	@Override
	public void onOpenCallTimeout() {

	}

	@Override
	public final void markOk() {

		// OK counts as active, so selectSession can pick this session.
		this.state = State.OK;

		if (listener != null) {

			listener.onSuccess();
		}
	}

	@Override
	public final void onError(int errorCode) {

		// After a stop or close, later errors are ignored so the first error code stays.
		if (super.isStoppedOrClosed()) {

			ELog.e(TAG, "this session already closed");
			return;
		}

		this.errorCode = errorCode;

		cancelTimeoutTask();

		if (listener != null) {

			// With a listener the session becomes STOPPED but stays open, so the owner has to
			// close it; with no listener it is closed here.
			state = State.STOPPED;
			listener.onError(errorCode, "TODO");
		} else { //force close

			close();
		}

	}

	@Override
	public final boolean isClosed() {

		return this.state == State.CLOSED;

	}

	public final boolean isActive() {

		return this.state == State.OK || this.state == State.RUNNING;
	}

	public final boolean isFinished() {

		return this.state == State.CLOSED || this.state == State.STOPPED;
	}
}
