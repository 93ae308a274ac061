/*
 * Client-side SDK API covering sign-in, device management and settings, alarm and ring records,
 * lock control, QR pairing images, and calls. The interface comment says replies and pushes reach
 * the ICVSSListener given at creation. Most methods return void, and their results come back
 * through that listener, not to the caller. The example waits for replies by method name for
 * login, device list, alarm list, ring list and device info.
 */
package com.brivaro.icvss.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Surface;
import android.view.SurfaceView;

import com.brivaro.icvss.core.module.user.Buddy;

import java.net.URL;

/**
 * What a client application drives: sign-in, devices, settings, records, calls and locks. Replies
 * and pushes reach the ICVSSListener given at creation.
 */
public interface ICVSSUserInstance {
    /**
     * Connects the instance to its server URLs and sets the listener that later replies reach.
     */
    void open(ServerUrls icvssConfig, ICVSSListener icvssListener);

    /**
     * Returns the Buddy for a uid. The example treats null as "device not yet known" and polls
     * until it isn't.
     */
    Buddy getBuddyByUid(String remoteUid);

    void brivaroLogin(Context context, String username, String password, String sdkappid);

    boolean brivaroIsLogin();

    Bitmap brivaroCreateQrcode(String ssid, String passwd, String otp, int deviceType, int size);

    /**
     * Same as the overload above, with an extra uuid string.
     */
    Bitmap brivaroCreateQrcode(String ssid, String passwd, String otp, String uuid, int deviceType, int size);

    void brivaroAckAddResponse(String uid, int response);

    void brivaroDelDevice(String deviceId);

    void brivaroGetDeviceList();

    void brivaroGetDeviceInfo(String uid);

    void brivaroSetDeviceNick(String deviceId, String nickname);

    void brivaroSetPirEnable(String uid, int enable);

    void brivaroSetDoorbellLight(String uid, int status);

    void brivaroSetDoorbellRingtone(String uid, int toneId);

    void brivaroGetDevicePirInfo(String uid);

    void brivaroSetDevicePirInfo(String uid, int duration, int sensitivity, int ringtone,
                                 int volume, int watchTime, int imageFormat);

    /**
     * Queries one device's alarms between startTime and endTime, capped at size entries.
     */
    void brivaroGetAlarmMessageList(String uid, long startTime, long endTime, int size);

    URL brivaroGetAlarmfileUrl(String deviceId, String filename);

    URL brivaroGetThumbUrl(String deviceId, String filename);

    /**
     * Deletes the records whose keys are given, along with an int size.
     */
    void brivaroDelAlarmMessage(String uid, String[] key, int size);

    void brivaroGetRingRecordList(String uid, long beginTime, long endTime, int size);

    URL brivaroGetRingPictureUrl(String deviceId, String filename);

    void brivaroDelRingRecord(String uid, String[] key, int size);

    void brivaroCloseCall(String transId);

    void brivaroAudioPlayEnable(boolean enable, String transId);

    void brivaroAudioRecordEnable(boolean enable, String transId);

    void brivaroSnapCapture(int deviceType, String transId);

    void brivaroRestartDevice(String uid);

    void brivaroDeviceLogUpload(String uid);

    void brivaroChangeWifi(String uid, String ssid, String passwd);

    void removeBuddiesByBid(String uid);

    void brivaroUpgradeDevice(String uid);

    String getValnoZaVersion();

    void brivaroUserLogOut();

    void brivaroGetLockList(String uid);

    void brivaroOpenLock(String uid, String lockId, String password);

    void brivaroGetLockMsgList(String uid, String lockId, long startTime, long endTime, int size);

    /**
     * Same query as the five-argument overload, plus an int begin.
     */
    void brivaroGetLockMsgList(String uid, String lockId, long startTime, long endTime, int size, int begin);

    void brivaroGetLockAlarmList(String uid, String lockId, long startTime, long endTime, int size);

    /**
     * Same as the five-argument alarm query, plus an int begin.
     */
    void brivaroGetLockAlarmList(String uid, String lockId, long startTime, long endTime, int size, int begin);

    void brivaroDelLockMsg(String uid, String lockId, int size, String[] ids);

    void euqesDelLockAlarm(String uid, String lockId, int size, String[] ids);

    /**
     * Both overloads return a String. One takes a Surface; the other takes a SurfaceView and a
     * Drawable.
     */
    String brivaroOpenCall(String uid, Surface surface, boolean isOpenRearCamera);

    String brivaroOpenCall(String deviceId, SurfaceView view, Drawable drawable, boolean isOpenBack);
}
