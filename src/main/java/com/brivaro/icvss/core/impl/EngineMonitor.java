/*
 * Runs a background thread that sleeps two seconds per pass and periodically logs the engine's
 * debug info, then calls stopCalls() and stopP2p() on the client. start() launches the thread and
 * stop() interrupts it.
 */
package com.brivaro.icvss.core.impl;

import com.brivaro.icvss.utils.ELog;

public class EngineMonitor {

    private static final int REPORT_CYCLES = 30;
    private ICVSSEngineImpl engine;
    private IcvssClientImpl coreInstance;
    private Thread monitorThread = new Thread(new Runnable() {

        @Override
        public void run() {

            int cycleCount = 0;

            while (!monitorThread.isInterrupted()) {
                // Post-increment tests the old count, so the first report comes on pass 31, about
                // 60 s in, and each later one 31 passes after the last.
                if(cycleCount ++ >= REPORT_CYCLES) {
                    cycleCount = 0;

                    String dbg = engine.getDebugInfo();

                    ELog.i("core", dbg);

                    // every REPORT_CYCLES ticks, also act on the calls and transports
                    coreInstance.stopCalls();
                    coreInstance.stopP2p();
                }

                try {
                    Thread.sleep(1000 * 2);
                } catch (InterruptedException ex) {
                    ELog.w("core", "monitor thread run(), interrupted!");
                    // Catching the exception clears the interrupt flag, so without this break the
                    // loop test would keep the thread running.
                    break;
                }
            }
            ELog.d("core", "monitor thread end");
        }
    });

    public EngineMonitor(IcvssClientImpl coreInstance, ICVSSEngineImpl engine) {
        this.engine = engine;
        this.coreInstance = coreInstance;
    }

    public void start() {
        monitorThread.start();
    }

    public void stop() {
        monitorThread.interrupt();
    }
}
