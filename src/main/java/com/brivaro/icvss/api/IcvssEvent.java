package com.brivaro.icvss.api;

/**
 * Arguments of an SDK event passed to IcvssClientImpl.handleEvent.
 */
public interface IcvssEvent {
}
