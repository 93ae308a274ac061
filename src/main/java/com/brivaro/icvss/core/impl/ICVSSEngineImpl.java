/*
 * Runs one worker thread that drains a bounded event queue, so message handling and timer tasks
 * execute one at a time on that thread. WebSocket text is parsed into an ICVSSMessage and queued
 * as MSG, and scheduleTask queues a NamedTask as TASK. scheduleTimeout uses a java.util.Timer
 * whose firing only queues the task, so task bodies never run on the Timer thread. The run loop
 * sends MSG to the handler registered for its method (else the core handler), runs TASK inline,
 * and stops on QUIT, which shutdown queues after cancelling the timer.
 */
package com.brivaro.icvss.core.impl;

import com.brivaro.icvss.core.iface.ICVSSEngine;
import com.brivaro.icvss.core.iface.MessageHandler;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.utils.ELog;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class ICVSSEngineImpl extends Thread implements ICVSSEngine {
    private enum EventType {
        UNKNOWN, MSG, BIN, QUIT, TASK;
    }

    public enum Status {
        IDLE, WAITING, HANDLING_MSG, HANDLING_TASK, QUITING, STOPPED;
    }

    private class EngineEvent {
        public EventType type = EventType.UNKNOWN;
        public Object payload = null;
    }

    private class ScheduledTask extends TimerTask {
        NamedTask task;

        public ScheduledTask(NamedTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            ICVSSEngineImpl.this.scheduleTask(task);
        }
    }

    protected static final String TAG = "engine";
    private MessageHandler coreHandler;
    /**
     * Keyed by the message's method string; registering the same method again replaces the earlier
     * handler.
     */
    private HashMap<String, MessageHandler> methodHandlers = new HashMap<String, MessageHandler>();
    private HashMap<EventType, MessageHandler> typeHandlers = new HashMap<EventType, MessageHandler>();
    /**
     * Capacity 1000. Producers call offer, so when the queue is full a new message or task is
     * dropped with an error log and the socket or Timer thread is not blocked.
     */
    private BlockingQueue<EngineEvent> eventQueue = new LinkedBlockingQueue<EngineEvent>(1000);
    private Timer timer = new Timer();
    private Status status = Status.IDLE;
    /**
     * Set while an event is handled and cleared afterwards; getDebugInfo reads it from other
     * threads.
     */
    private EngineEvent currentEvent = null;

    @Override
    public void setCoreHandler(MessageHandler h) {
        this.coreHandler = h;
    }

    @Override
    public void handleMessage(ICVSSMessage msg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getDebugInfo() {
        // Copied to a local because the engine thread may clear the field between the null check
        // and the switch.
        EngineEvent e = currentEvent;
        String ret = "engine info:\n";
        ret = ret + "status: " + this.status + "\n";
        ret = ret + "event count: " + eventQueue.size() + "\n";
        if (e == null) {
            ret = ret + "event: none\n";
        } else {
            switch (e.type) {
            case MSG:
                ICVSSMessage msg = (ICVSSMessage) e.payload;
                ret = ret + "event: " + "handle msg: " + msg.method;
                break;
            case QUIT:
                ret = ret + "event: " + "quit";
                break;
            case TASK:
                this.status = Status.HANDLING_TASK;
                NamedTask task = (NamedTask) e.payload;
                ret = ret + "event: " + "handle task: " + task.getName();
                break;
            case UNKNOWN:
            default:
                ret = ret + "event: " + "unknown";
                break;
            }
        }
        return ret;
    }

    @Override
    public void onWebSocketMessage(SimpleWebSocket ws, SocketAddress address, String msg) {
        EngineEvent event = new EngineEvent();
        ICVSSMessage icvssMsg = new ICVSSMessage();
        try {
            icvssMsg.json = new JSONObject(msg);
            // With a null default, a message lacking "method" is dropped with a warning;
            // {"method":"ping"} gives method "ping".
            icvssMsg.method = icvssMsg.json.optString("method", null);
            if (icvssMsg.method == null) {
                ELog.w(TAG, "warning, not found method segment");
                return;
            }
            icvssMsg.remoteAddress = address;
            icvssMsg.webSocket = ws;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        event.type = EventType.MSG;
        event.payload = icvssMsg;
        if (!(eventQueue.offer(event))) {
            ELog.e(TAG, "dispatchMessage failed, engine's queue is full, method: ", icvssMsg.method);
        }
    }

    @Override
    public void registerMethodHandler(String method, MessageHandler h) {
        methodHandlers.put(method, h);
    }

    public void registerTypeHandler(EventType type, MessageHandler h) {
        typeHandlers.put(type, h);
    }

    public BlockingQueue<EngineEvent> getEventQueue() {
        return eventQueue;
    }

    public void scheduleTask(NamedTask task) {
        EngineEvent event = new EngineEvent();
        event.type = EventType.TASK;
        event.payload = task;
        if (!(eventQueue.offer(event))) {
            ELog.e(TAG, "schedule task failed, engine's queue is full, task name: ", task.getName());
        }
    }

    public TimerTask scheduleTimeout(NamedTask task, int timeout) {
        // The wrapper's run only enqueues the task; the returned TimerTask lets the caller cancel
        // before it fires.
        ScheduledTask t = new ScheduledTask(task);
        // One-shot delay in milliseconds.
        timer.schedule(t, timeout);
        return t;
    }

    @Override
    public void run() {
        boolean stop = false;
        EngineEvent event = null;
        while (!stop) {
            try {
                status = Status.WAITING;
                // take blocks until an event arrives. An interrupt ends the loop without a QUIT
                // event, and status still becomes STOPPED.
                event = eventQueue.take();
                currentEvent = event;
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }

            switch (event.type) {
            case MSG:
                status = Status.HANDLING_MSG;
                dispatchEvent(event);
                break;
            case QUIT:
                status = Status.QUITING;
                // The loop ends after this event, and events queued behind QUIT are left
                // unprocessed.
                stop = true;
                break;
            case TASK:
                status = Status.HANDLING_TASK;
                NamedTask task = (NamedTask) event.payload;
                // Runs inline with no try block, so an exception from a task propagates out of run
                // and ends the engine thread.
                task.run();
                break;
            case UNKNOWN:
            default:
                ELog.w(TAG, "[ICVSSEngineImpl] warning, unknown event: ", event.type);
                break;

            }
            currentEvent = null;
        }
        status = Status.STOPPED;
        ELog.i(TAG, "engine run is exit, stop: ", stop, "\t is: ", isInterrupted());
    }

    @Override
    public void shutdown() {
        // Cancelling the Timer discards pending timeouts before the quit request is queued; if the
        // queue is full, the offer fails and only an error is logged.
        timer.cancel();
        EngineEvent event = new EngineEvent();
        event.type = EventType.QUIT;
        if (!(eventQueue.offer(event))) {
            ELog.e(TAG, "schedule task failed, engine's queue is full, task name: ");
        }
    }

    private void dispatchEvent(EngineEvent event) {
        try {
            ICVSSMessage icvssMsg = (ICVSSMessage) event.payload;
            // Method-specific handler first, core handler as fallback; exceptions from either are
            // caught here so one message cannot stop the loop.
            MessageHandler h = methodHandlers.get(icvssMsg.method);
            if (h != null) {
                h.dispatch(icvssMsg);
            } else {
                if (coreHandler == null) {
                    ELog.w(TAG, "unknown method: ", icvssMsg.method);
                } else {
                    coreHandler.dispatch(icvssMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
