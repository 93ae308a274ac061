package com.brivaro.icvss.api;

/**
 * The device-side view of the SDK; ICVSSInstanceCreator hands out the same client object for it.
 */
public interface ICVSSDeviceInstance {
}
