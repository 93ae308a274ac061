/*
 * Base for a server session that tracks a lifecycle state and arms two one-shot timers on the
 * engine. Subclasses move the state along through the mark methods and supply onTimeout,
 * onOpenCallTimeout and onError. When a timer fires it only queues a task on the engine, so the
 * callback runs later on the engine thread, in order with message handling. The engine field must
 * be set before a timer is started; otherwise the start call logs an error, returns null and arms
 * nothing.
 */
package com.brivaro.icvss.core.iface;

import com.brivaro.icvss.api.ServerUrls;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.impl.NamedTask;
import com.brivaro.icvss.utils.ELog;

import java.util.TimerTask;

public abstract class Session {

    private static final String TAG = "Session";
    protected ICVSSEngineImpl engine;
    /**
     * Starts at PREPARE; isAlive is true for every state except STOPPED and CLOSED.
     */
    protected State state = State.PREPARE;
    protected TimerTask timeoutTask;
    protected TimerTask openCallTimeoutTask;
    protected String sessionId = null;

    public enum State {
        PREPARE, TRYING, TRYOK, OK, RUNNING, STOPPED, CLOSED;
    }

    public State getState() {
        return state;
    }

    public void markOk() {
        this.state = State.OK;
    }

    public void markRunning() {
        ELog.i(TAG, "onRunning");
        this.state = State.RUNNING;
    }
    
    public void markTrying(){
        state = State.TRYING;
    }
    
    public void markTryOk(){
        state = State.TRYOK;
    }

    public boolean isPrepare() {
        return state == State.PREPARE;
    }
    
    public boolean isTrying(){
        return state == State.TRYING;
    }

    public boolean isTryOk() {
        return state == State.TRYOK;
    }

    public boolean isStoppedOrClosed() {
        return state == State.STOPPED || state == State.CLOSED;
    }

    public boolean isAlive() {
        return !isStoppedOrClosed();
    }

    public boolean isClosed() {
        return state == State.CLOSED;
    }

    public String getSessionId() {
        return sessionId;
    }

    public TimerTask startTimeoutTask() {
        if (engine == null) {
            ELog.e(TAG, "startTimeoutTask, engine is null");
            return null;
        }

        // Fires once after SESSION_TIMEOUT (30 s); the stored task is what cancelTimeoutTask later
        // cancels.
        timeoutTask = engine.scheduleTimeout(new NamedTask() {
            @Override
            public void run() {
                onTimeout();
            }

            @Override
            public String getName() {
                return "Sessoin_TImeoutTask";
            }
        }, ServerUrls.SESSION_TIMEOUT);

        return timeoutTask;
    }

    /**
     * Cancelling stops a firing that is still pending; if the timer already queued the task on the
     * engine, that queued task still runs onTimeout.
     */
    public void cancelTimeoutTask() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            // Clearing the field makes a second cancel call a no-op.
            timeoutTask = null;
        }
    }

    public TimerTask startOpenCallTimeoutTask() {
        if (engine == null) {
            ELog.e(TAG, "startOpenCallTimeoutTask, engine is null");
            return null;
        }
        // Shorter window than the session timeout: SESSION_OPEN_TIMEOUT, 10 s.
        openCallTimeoutTask = engine.scheduleTimeout(new NamedTask() {
            @Override
            public void run() {
                onOpenCallTimeout();
            }
            @Override
            public String getName() {
                return "Sessoin_openCallTimeoutTask";
            }
        }, ServerUrls.SESSION_OPEN_TIMEOUT);
        return openCallTimeoutTask;
    }

    public void cancelOpenCallTimeoutTask() {
        if (openCallTimeoutTask != null) {
            openCallTimeoutTask.cancel();
            openCallTimeoutTask = null;
        }
    }

    public abstract void onTimeout();

    public abstract void onOpenCallTimeout();

    public abstract void onError(int errorCode);

}
