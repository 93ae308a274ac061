/*
 * Reference-counts use of the native library's global state under one lock: the first initGlobal
 * runs init, and the finiGlobal that brings the count back to 0 runs fini.
 */
package com.brivaro.icvss.jni;

public class Global {
    private static final Object lock = new Object();
    private static int ref = 0;

    static {
        System.loadLibrary("icvss");
    }

    private native static int init();

    private native static void fini();

    public static void initGlobal() {
        synchronized (lock) {
            if (ref == 0)
                init();
            ref++;
        }
    }

    public static void finiGlobal() {
        synchronized (lock) {
            ref--;
            if (ref == 0)
                fini();
        }
    }
}
