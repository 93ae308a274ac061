/*
 * Callback that VideoCall hands to native code through nativePrepare.
 */
package com.brivaro.icvss.jni;

public interface NativeVideoCallListener {

	/**
	 * 视频通话中，对端数据传输中发送回调
	 */
	public void onVideoDataPlaying();
}
