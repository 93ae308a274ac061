/*
 * Configures and runs one native audio/video call session over a transport channel handle. Media
 * flags come from a CallConfig or from setters and, with the surface and channel, are held in
 * fields until start. start closes any earlier session, creates a native object, applies every
 * setting and any default pauses, prepares it with the listener and starts it. Setters only change
 * fields, so they take effect at the next start. The pause, resume and capture methods act only
 * while a native object exists, and close stops it, destroys it and resets the pointer.
 */
package com.brivaro.icvss.jni;

import com.brivaro.icvss.core.module.call.CallConfig;
import com.brivaro.icvss.utils.ELog;

public class VideoCall {

	protected static final String TAG = "VideoCall";

	/**
	 * Native session pointer, where 0 means no session; the pause, resume, capture and close
	 * methods test it before any native call.
	 */
	private long nativePtr;
	/**
	 * Transport channel handle passed to nativeSetChannel during start, so set it before start.
	 */
	private long channel;

	private boolean enableVideoRecord = false;
	private boolean enableVideoPlay = false;
	private boolean enableAudioRecord = false;
	private boolean enableAudioPlay = false;
	/**
	 * When true, start pauses audio playback right after enabling it, so the session begins with
	 * playback paused until resumeAudioPlay.
	 */
	private boolean defaultPauseAudioPlay = false;
	private boolean defaultPauseAudioRecord = false;
	private boolean useVoiceCall = false;
	private Object surface;

	private NativeVideoCallListener nativeVideoCallListener;

	/**
	 * Leaves every flag false, so the wanted media must be enabled through the setters before
	 * start.
	 */
	public VideoCall() {
	}

	/**
	 * Copies the boolean flags once, so later changes to the config object do not reach this call.
	 */
	public VideoCall(CallConfig _config) {
		enableAudioPlay = _config.enableAudioPlay;
		enableAudioRecord = _config.enableAudioRecord;
		enableVideoPlay = _config.enableVideoPlay;
		enableVideoRecord = _config.enableVideoRecord;
		defaultPauseAudioPlay = _config.defaultPauseAudioPlay;
		defaultPauseAudioRecord = _config.defaultPauseAudioRecord;
		useVoiceCall = _config.useVoiceCall;
	}

	/**
	 * Has no effect before start or after close, when nativePtr is 0.
	 */
	public void pauseAudioRecord() {
		if (0 != nativePtr) {
			nativePauseAudioRecord(nativePtr);
		}
	}

	public void resumeAudioRecord() {
		if (0 != nativePtr) {
			nativeResumeAudioRecord(nativePtr);
		}
	}

	public void pauseAudioPlay() {
		if (0 != nativePtr) {
			nativePauseAudioPlay(nativePtr);
		}
	}

	public void resumeAudioPlay() {
		if (0 != nativePtr) {
			nativeResumeAudioPlay(nativePtr);
		}
	}

	/**
	 * 设置通道id
	 */
	public void setChannel(long channel) {
		this.channel = channel;
	}

	/**
	 * 设置是否启用视频发送
	 */
	public void setEnableVideoRecord(boolean enableVideoRecord) {
		this.enableVideoRecord = enableVideoRecord;
	}

	/**
	 * 设置是否启用视频显示
	 */
	public void setEnableVideoPlay(boolean enableVideoPlay) {
		this.enableVideoPlay = enableVideoPlay;
	}

	/**
	 * 设置是否启用语音输入
	 */
	public void setEnableAudioRecord(boolean enableAudioRecord) {
		this.enableAudioRecord = enableAudioRecord;
	}

	/**
	 * 设置是否启用音频播放
	 */
	public void setEnableAudioPlay(boolean enableAudioPlay) {
		this.enableAudioPlay = enableAudioPlay;
	}

	/**
	 * 设置显示视频画面句柄
	 */
	public void setSurface(Object surface) {
		this.surface = surface;
	}

	/**
	 * 设置是否开启音频对讲
	 */
	public void setUseVoiceCall(boolean useVoiceCall) {
		this.useVoiceCall = useVoiceCall;
	}

	/**
	 * 设置视频对讲事件监听
	 */
	public void setNativeVideoCallListener(NativeVideoCallListener l) {
		nativeVideoCallListener = l;
	}

	/**
	 * 视频对讲开启
	 */
	public boolean start() {
		// Each start makes a new native object; one left from an earlier start is closed first.
		close();
		nativePtr = nativeCreate();
		if (0 == nativePtr) {
			return false;
		} else {

			// Without a surface no display handle is bound, but the session still starts.
			if (surface == null) {
				ELog.i(TAG, "surface is null");
			} else {
				ELog.i(TAG, "surface is not null");
				nativeSetSurface(nativePtr, surface);
			}

			ELog.i(TAG, "enableVideoRecord: ", enableVideoRecord, "\t enableVideoPlay: ",
					enableVideoPlay, "\t enableAudioRecord: ", enableAudioRecord,
					"\t enableAudioPlay", enableAudioPlay);
			// Each setting reaches the native object before nativePrepare and nativeStart, so it
			// is already in place when the session starts.
			nativeSetChannel(nativePtr, channel);
			nativeEnableVideoRecord(nativePtr, enableVideoRecord);
			nativeEnableVideoPlay(nativePtr, enableVideoPlay);
			nativeEnableAudioRecord(nativePtr, enableAudioRecord);
			nativeEnableAudioPlay(nativePtr, enableAudioPlay);
			nativeUseVoiceCall(nativePtr, useVoiceCall);

			// Default pauses come after the enable calls, so they act on media that has already
			// been enabled.
			if (defaultPauseAudioPlay) {
				nativePauseAudioPlay(nativePtr);
			}

			if (defaultPauseAudioRecord) {
				nativePauseAudioRecord(nativePtr);
			}

			// True only when nativeStart succeeds (0); the result of nativePrepare is ignored.
			nativePrepare(nativePtr, nativeVideoCallListener);
			return nativeStart(nativePtr) == 0;
		}
	}

	public void stop() {
		// Stops the session without destroying it, so the native object remains until close or the
		// next start.
		nativeStop(nativePtr);
	}

	/**
	 * 关闭对讲
	 */
	public void close() {
		if (0 == nativePtr) {
			return;
		}
		// Stop comes before destroy, and resetting nativePtr makes a second close return early.
		nativeStop(nativePtr);
		nativeDestroy(nativePtr);
		nativePtr = 0;
	}

	public void capture(String filename, int width, int height) {
		if (0 != nativePtr) {
			// The native method is static, so the session pointer is passed as the last argument.
			nativeCapture(filename, width, height, nativePtr);
		}

	}

	private static native void nativeCapture(String filename, int width, int height, long l);

	private native long nativeCreate();

	private native void nativeUseVoiceCall(long l, boolean flag);

	/**
	 * 设置传输通道
	 */
	private native void nativeSetChannel(long l, long channel);

	/**
	 * 是否允许录视频
	 */
	private native void nativeEnableVideoRecord(long l, boolean flag);

	/**
	 * 是否允许显示视频
	 */
	private native void nativeEnableVideoPlay(long l, boolean flag);

	/**
	 * 是否允许录音频
	 */
	private native void nativeEnableAudioRecord(long l, boolean flag);

	/**
	 * 是否允许播放音频
	 */
	private native void nativeEnableAudioPlay(long l, boolean flag);

	/**
	 * 关闭音频播放
	 */
	private native void nativePauseAudioPlay(long l);

	/**
	 * 打开音频播放
	 */
	private native void nativeResumeAudioPlay(long l);
	/**
	 * 关闭音频录制
	 */
	private native void nativePauseAudioRecord(long l);

	/**
	 * 打开音频录制
	 */
	private native void nativeResumeAudioRecord(long l);

	/**
	 * 音视频参数准备
	 */
	private native long nativePrepare(long l, NativeVideoCallListener listener);

	/**
	 * 音视频开启
	 */
	private native int nativeStart(long l);

	/**
	 * 音视频停止
	 */
	private native void nativeStop(long l);

	/**
	 * 音视频销毁
	 */
	private native void nativeDestroy(long l);

	/**
	 * 绑定显示句柄（surface）
	 */
	private native void nativeSetSurface(long nativePtr, Object obj);

	public static native byte[] testSurface();
}
