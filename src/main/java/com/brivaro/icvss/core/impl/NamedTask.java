package com.brivaro.icvss.core.impl;

/**
 * A task run on the engine thread; its name shows in the engine's debug report.
 */
public interface NamedTask extends Runnable {
    /**
     * ZigbeeModule uses the request's method as this name.
     */
    String getName();
}
