/*
 * Fronts the device and user API interfaces with feature modules that open() builds around one
 * shared engine. open() initialises the native globals, starts the engine, creates the user,
 * transport, call, alarm, settings and zigbee modules, and registers each one under the protocol
 * method names it handles. Most other public methods forward to one module, so open() must run
 * first; only getWSState() and isWSConnected() tolerate null modules. close() closes the call,
 * transport and user modules, joins the engine, then frees the globals. The QR methods render a
 * semicolon-separated payload with ZXing.
 */
package com.brivaro.icvss.core.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.brivaro.icvss.api.ICVSSDeviceInstance;
import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.api.IcvssEvent;
import com.brivaro.icvss.api.ServerUrls;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.MessageHandler;
import com.brivaro.icvss.core.module.alarm.AlarmModule;
import com.brivaro.icvss.core.module.call.CallConfig;
import com.brivaro.icvss.core.module.call.CallManager;
import com.brivaro.icvss.core.module.settings.AlarmSettingInfo;
import com.brivaro.icvss.core.module.settings.SettingsManager;
import com.brivaro.icvss.core.module.transport.TransportManager;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.core.module.user.BuddyType;
import com.brivaro.icvss.core.module.user.UserManager;
import com.brivaro.icvss.core.module.zigbee.ZigbeeModule;
import com.brivaro.icvss.jni.Global;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.MessageSender;
import com.brivaro.icvss.websocket.WSClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class IcvssClientImpl implements ICVSSDeviceInstance, ICVSSUserInstance, MessageHandler {
    //Log tag.
    protected static final String LOG_TAG = "core";

    /**
     * Created and started in open(), handed to every module, then shut down and joined in close().
     */
    private ICVSSEngineImpl engine;
    /**
     * Null until open(). The transport, call and settings modules are all given this instance, so
     * it is built first.
     */
    private UserManager userModule;
    private TransportManager p2pModule;
    private CallManager callModule;
    private AlarmModule alarmModule;
    private SettingsManager settingsModule;
    private ZigbeeModule zigbeeModule;

    private ICVSSListener listener;
    /**
     * Copied from the config in open() and passed through setRole to the transport, call, settings
     * and zigbee modules; the user module takes the config's role in its constructor instead.
     */
    private ICVSSRoleType role;

    private String currentUid = null;

    /**
     * open icvss.
     *
     * @param icvssConfig the icvss config.
     * @param icvssListener the icvss listener.
     */
    @Override
    public void open(ServerUrls icvssConfig, ICVSSListener icvssListener) {
        // Both arguments are checked before any native or engine setup, so a failed open() leaves
        // nothing started that would need undoing.
        if (null == icvssConfig) {
            ELog.e(LOG_TAG, "icvss open is failed, icvss config is null");
            throw new NullPointerException();
        }
        if (null == icvssListener) {
            ELog.e(LOG_TAG, "icvss open is failed, icvss listener is null");
            throw new NullPointerException();
        }
        // Native globals are set up before the engine starts and torn down in close() only after
        // the engine thread has joined.
        Global.initGlobal();

        engine = new ICVSSEngineImpl();
        // The core handler is attached before start(), so it is already in place when the engine
        // thread begins.
        engine.setCoreHandler(this);
        engine.start();

        // listener and role must be assigned before the modules below: the user module is built
        // from the listener field and the later modules read role.
        listener = icvssListener;
        role = icvssConfig.roleType;

        userModule = new UserManager(icvssConfig.serverHost, icvssConfig.roleType, this, engine,
                listener);
        // Each registration pairs a protocol method name with the module that handles it; the user
        // module takes buddy, status, nickname, password, upgrade, ping and log messages.
        engine.registerMethodHandler("bdylist", userModule);
        engine.registerMethodHandler("addbdy", userModule);
        engine.registerMethodHandler("rmbdy_req", userModule);
        engine.registerMethodHandler("bdyadd", userModule);
        engine.registerMethodHandler("addbdy_req", userModule);
        engine.registerMethodHandler("on_addbdy_req", userModule);
        engine.registerMethodHandler("on_addbdy_resp", userModule);
        engine.registerMethodHandler("addbdy_result", userModule);
        engine.registerMethodHandler("on_addbdy_result", userModule);
        engine.registerMethodHandler("rmbdy_result", userModule);
        engine.registerMethodHandler("on_bdy_removed", userModule);
        engine.registerMethodHandler("refresh", userModule);
        engine.registerMethodHandler("devst", userModule);
        engine.registerMethodHandler("awymsg", userModule);
        engine.registerMethodHandler("setnick", userModule);
        engine.registerMethodHandler("repass", userModule);
        engine.registerMethodHandler("devupg", userModule);
        engine.registerMethodHandler("upgrade_result", userModule);
        engine.registerMethodHandler("ping", userModule);
        engine.registerMethodHandler("pong", userModule);
        engine.registerMethodHandler("upload_log", userModule);
        engine.registerMethodHandler("upload_log_done", userModule);
        engine.registerMethodHandler("getok", userModule);

        // Built after the user module, which it takes as an argument; the call module in turn
        // needs both of them.
        p2pModule = new TransportManager(this, engine, userModule);
        p2pModule.setRole(role);
        engine.registerMethodHandler("punch", p2pModule);
        engine.registerMethodHandler("turn", p2pModule);
        engine.registerMethodHandler("lan", p2pModule);
        engine.registerMethodHandler("relay", p2pModule);

        callModule = new CallManager(this, engine, userModule, p2pModule);
        callModule.setListener(listener);
        callModule.setRole(role);

        // The CLIENT role sets the client flags with clientOption 1, and any other role takes the
        // device branch. Fields a branch leaves unset keep whatever CallConfig gives them by
        // default.
        CallConfig callConfig = new CallConfig();
        if (ICVSSRoleType.CLIENT == role) {
            callConfig.clientFlag = true;
            callConfig.sharedFlag = false;
            callConfig.clientOnlyFlag = true;
            callConfig.clientOption = 1;
        } else {
            callConfig.deviceFlag = true;
            callConfig.clientOnlyFlag = false;
            callConfig.sharedFlag = false;
        }

        callModule.setPolicy(callConfig);
        engine.registerMethodHandler("call", callModule);
        engine.registerMethodHandler("filetrans", callModule);

        // The alarm module gets neither the user module nor a role, and it receives the listener
        // through setListener rather than its constructor.
        alarmModule = new AlarmModule(this, engine);
        alarmModule.setListener(listener);
        engine.registerMethodHandler("newalm", alarmModule);
        engine.registerMethodHandler("almlist", alarmModule);
        engine.registerMethodHandler("ringlist", alarmModule);
        engine.registerMethodHandler("delalm", alarmModule);
        engine.registerMethodHandler("delring", alarmModule);

        // Receives icvssListener directly, which is the same object already stored in listener.
        settingsModule = new SettingsManager(this, engine, userModule, icvssListener);
        settingsModule.setRole(role);

        engine.registerMethodHandler("alarm_enable", settingsModule);
        engine.registerMethodHandler("alarm_enable_result", settingsModule);
        engine.registerMethodHandler("alarm_get", settingsModule);
        engine.registerMethodHandler("alarm_get_result", settingsModule);
        engine.registerMethodHandler("alarm_set", settingsModule);
        engine.registerMethodHandler("alarm_set_result", settingsModule);
        engine.registerMethodHandler("db_light_enable", settingsModule);
        engine.registerMethodHandler("db_light_enable_result", settingsModule);
        engine.registerMethodHandler("battery_low", settingsModule);
        engine.registerMethodHandler("storage_low", settingsModule);
        engine.registerMethodHandler("deviceinfo", settingsModule);
        engine.registerMethodHandler("deviceinfo_result", settingsModule);
        engine.registerMethodHandler("change_wifi", settingsModule);
        engine.registerMethodHandler("change_wifi_result", settingsModule);
        engine.registerMethodHandler("battery_status", settingsModule);
        engine.registerMethodHandler("wifi_status", settingsModule);
        engine.registerMethodHandler("pir_enable_alarm", settingsModule);
        engine.registerMethodHandler("sync_alarm_settings", settingsModule);
        engine.registerMethodHandler("sync_doorbell_settings", settingsModule);
        engine.registerMethodHandler("restart_device", settingsModule);
        engine.registerMethodHandler("restart_device_result", settingsModule);
        engine.registerMethodHandler("set_doorbell_ring", settingsModule);
        engine.registerMethodHandler("set_doorbell_ring_result", settingsModule);
        engine.registerMethodHandler("get_433_devices", settingsModule);
        engine.registerMethodHandler("get_433_devices_result", settingsModule);
        engine.registerMethodHandler("add_433_device", settingsModule);
        engine.registerMethodHandler("add_433_device_result", settingsModule);
        engine.registerMethodHandler("del_433_device", settingsModule);
        engine.registerMethodHandler("del_433_device_result", settingsModule);
        engine.registerMethodHandler("update_433_device", settingsModule);
        engine.registerMethodHandler("update_433_device_result", settingsModule);

        // Takes the listener in its constructor and the role through setRole, but not the user
        // module.
        zigbeeModule = new ZigbeeModule(this, engine, icvssListener);
        zigbeeModule.setRole(role);
        engine.registerMethodHandler("lockmsg", zigbeeModule);
        engine.registerMethodHandler("new_lockmsg", zigbeeModule);
        engine.registerMethodHandler("dellockmsg", zigbeeModule);
        engine.registerMethodHandler("lockmsglist", zigbeeModule);
        engine.registerMethodHandler("zigbee_devlist", zigbeeModule);
        engine.registerMethodHandler("zigbee_devlist_result", zigbeeModule);
        engine.registerMethodHandler("zigbee_get_devinfo", zigbeeModule);
        engine.registerMethodHandler("zigbee_get_devinfo_result", zigbeeModule);
        engine.registerMethodHandler("lockalarm", zigbeeModule);
        engine.registerMethodHandler("new_lockalarm", zigbeeModule);
        engine.registerMethodHandler("dellockalarm", zigbeeModule);
        engine.registerMethodHandler("lockalarmlist", zigbeeModule);
        engine.registerMethodHandler("zigbee_open_lock", zigbeeModule);
        engine.registerMethodHandler("zigbee_open_lock_result", zigbeeModule);
        engine.registerMethodHandler("zigbee_reset", zigbeeModule);
        engine.registerMethodHandler("zigbee_reset_result", zigbeeModule);
        engine.registerMethodHandler("locklist", zigbeeModule);
        engine.registerMethodHandler("bindlock", zigbeeModule);
        engine.registerMethodHandler("unbindlock", zigbeeModule);
        engine.registerMethodHandler("setlocknick", zigbeeModule);

    }

    /**
     * Forwards to callModule.dumpCalls(); EngineMonitor calls this on each of its report cycles.
     */
    public void stopCalls() {
        callModule.dumpCalls();
    }

    /**
     * get a sender for the buddy, preferring its lan socket over its web socket.
     *
     * @param buddy the target buddy.
     * @return the sender, or null if the buddy has no socket.
     */
    public MessageSender getSender(Buddy buddy) {

        // Both branches fill from and to the same way, so only the chosen socket differs. A null
        // buddy throws NullPointerException at the first getter.
        MessageSender sender = new MessageSender();
        SimpleWebSocket websocket = null;

        // The lan socket is chosen whenever it is present, even if a web socket also exists.
        websocket = buddy.getLanSocket();
        if (websocket != null) {
            ELog.i(LOG_TAG, "use lan socket");
            sender.from = userModule.getLoginUid();
            sender.to = buddy.getUid();
        } else {
            websocket = buddy.getWebSocket();
            if (null == websocket) {
                ELog.i(LOG_TAG, "no socket, get sender failed ");
                return null;
            }
            ELog.i(LOG_TAG, "use web socket");
            sender.from = userModule.getLoginUid();
            sender.to = buddy.getUid();
        }

        sender.connection = websocket;
        return sender;
    }

    /**
     * Forwards to p2pModule.printStates(); EngineMonitor calls this right after stopCalls().
     */
    public void stopP2p() {
        p2pModule.printStates();
    }

    /**
     * Asks the user module for the buddy list without clearing the local copy, unlike
     * brivaroGetDeviceList().
     */
    public void requestBuddyList() {
        userModule.requestBuddyList();
    }

    /**
     * remove user's buddy.
     *
     * @param buddyUid the buddy uid.
     */
    public void removeBuddy(String buddyUid) {
        // Sends a removal request through the user module; removeBuddiesByBid calls the user
        // module's removeBuddy instead.
        userModule.removeBuddyRequest(buddyUid);
    }

    public void addBuddy(String buddyUid) {
        userModule.addBuddy(buddyUid);
    }

    /**
     * change the name of buddy.
     * @param buddyUid buddy id.
     * @param newName new name.
     */
    public void renameBuddy(String buddyUid, String newName) {
        // isBlank rejects null, empty and whitespace-only strings, so a name of three spaces is
        // refused. A failure only logs, and the caller gets no signal.
        if (StringUtils.isBlank(buddyUid)) {
            ELog.e(LOG_TAG, "buddy uid is null, rename buddy is failed");
            return;
        }
        if (StringUtils.isBlank(newName)) {
            ELog.e(LOG_TAG, "newName is null, rename buddy is failed");
            return;
        }
        // setNickName takes the new name first and the buddy uid second.
        userModule.setNickName(newName, buddyUid);
    }

    /**
     * change the password of buddy.
     *
     * @param oldPwd old password.
     * @param newPwd new password.
     */
    public void changePassword(String oldPwd, String newPwd) {
        userModule.changePassword(oldPwd, newPwd);
    }

    public String openCall(String buddyUid, Object obj, boolean isOpenBack) {
        Buddy buddy = userModule.getBuddyByUid(buddyUid);
        // An unknown uid returns null; otherwise the caller gets whatever callModule.openCall
        // returns.
        if (null == buddy) {
            ELog.e(LOG_TAG, "error the buddyId not exist");
            return null;
        }
        return callModule.openCall(buddy, obj, isOpenBack);
    }

    /**
     * open call to all thedevices that under an user.
     *
     * @param obj the display obj.
     * @param isOpenBack whether is open back camera, if not it is open front camera.
     * @return always null.
     */
    public String openCallToAll(Object obj, boolean isOpenBack) {
        Buddy buddy;
        // getBuddyMap() returns null rather than an empty map, so this check also covers the case
        // of no buddies.
        Map<String, Buddy> map = getBuddyMap();
        if (null == map) {
            return null;
        }
        Set<Map.Entry<String, Buddy>> entrys = map.entrySet();
        for (Map.Entry<String, Buddy> entry : entrys) {
            buddy = entry.getValue();
            if (null != buddy) {
                // Each openCall result is discarded, so callers cannot learn the per-buddy call
                // ids from here.
                callModule.openCall(buddy, obj, isOpenBack);
            }
        }
        return null;
    }

    public void ringDevice(String transId) {
        callModule.ringDevice(transId);

    }

    /**
     * get buddy map.
     * @return buddy map.
     */
    public Map<String, Buddy> getBuddyMap() {
        HashMap<String, Buddy> map = userModule.getBuddies();
        // An empty buddy set becomes null, so callers must test for null rather than checking
        // size.
        if (map.size() <= 0) {
            ELog.i(LOG_TAG, "buddy list size is 0");
            return null;
        }
        return map;
    }

    public void acceptCall(String transId, Object obj, boolean isOpenBack) {
        // A blank id is logged and ignored, and the call module is never told.
        if (StringUtils.isBlank(transId)) {
            ELog.e(LOG_TAG, "callId is null, accept call is failed");
        } else {
            callModule.acceptCall(transId, obj, isOpenBack);
        }
    }

    public void hangUpCall(String transId) {
        if (StringUtils.isBlank(transId)) {
            ELog.e(LOG_TAG, "callId is null, hang up is failed");
        } else {
            callModule.hangUp(transId);
        }
    }

    public void hangUpAll() {
        callModule.hangAll();
    }

    public int getCallCount() {
        return callModule.getCallCount();
    }

    /**
     * login the user.
     *
     * @param uid  user uid.
     * @param bid  user bid.
     * @param mail user email.
     * @param pswd user password.
     */
    public void login(String uid, String bid, String mail, String pswd, JSONObject payload) {
        userModule.login(uid, bid, mail, pswd, payload);
    }

    /**
     * Order matters here. The modules close first, then the engine thread is stopped and joined,
     * and only then are the native globals freed. If the join is interrupted, the engine thread may
     * still run, so the globals are left and the interrupt is kept for the caller.
     */
    @Override
    public void close() {
        // The three modules close in the reverse of their construction order: calls, then
        // transport, then users.
        callModule.close();
        p2pModule.close();
        userModule.close();

        // shutdown() asks the engine to stop, and join() then waits for its thread to end before
        // the globals can go.
        engine.shutdown();
        try {
            ELog.v("core", "join engine thread\n");
            engine.join();
            ELog.d("core", "join engine exit\n");
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Catching InterruptedException clears the thread's flag, so it is set again here
            // before returning early.
            Thread.currentThread().interrupt();
            return;
        }

        // Reached only when join() returns normally.
        Global.finiGlobal();
    }

    public String getUid() {
        return userModule.getLoginUid();
    }

    /**
     * get the login user bid.
     *
     * @return the login user bid.
     */
    public String getLoginBid() {
        return userModule.getLoginBid();
    }

    public WSClient.State getWSState() {
        // The guard lets this run before open(), returning UNKNOWN while the user module is still
        // null.
        if (null != userModule) {
            return userModule.getState();
        } else {
            return WSClient.State.UNKNOWN;
        }
    }

    public boolean isWSConnected() {
        // The same guard applies, giving false before open().
        if (null != userModule) {
            return userModule.isConnected();
        } else {
            return false;
        }
    }

    public SimpleWebSocket getWebSocket(String remoteUid) {
        return userModule.getWebSocket(remoteUid);
    }

    public void sendRequest(String remoteUid) throws IOException {
        // Any IOException from the user module's sendMessage passes straight through to the
        // caller.
        userModule.sendMessage(remoteUid);
    }

    @Override
    public Buddy getBuddyByUid(String remoteUid) {
        // openCall treats a null result from this lookup as an unknown buddy.
        return userModule.getBuddyByUid(remoteUid);
    }

    public void configureP2p(String remoteUid, int mediatype) {
        // Stores remoteUid as the transport's STUN server and mediatype as its STUN port.
        p2pModule.setStunServer(remoteUid);
        p2pModule.setStunPort(mediatype);
    }

    public void resetP2p(String remoteUid, int mediatype) {
        // Stores remoteUid as the relay host and mediatype as the relay port.
        p2pModule.setRelayHost(remoteUid);
        p2pModule.setRelayPort(mediatype);
    }

    public void connectP2p(String turnHost, int turnPort, String uname, String pswd, String realm) {
        // Hands all five TURN settings to the transport manager in a single call.
        p2pModule.setTurnConfig(turnHost, turnPort, uname, pswd, realm);
    }

    public void handleNotice(String notice) {
    }

    @Override
    public void dispatch(ICVSSMessage message) {
    }

    public void handleEvent(String event, IcvssEvent args) {
    }

    public void connectPeer(String remoteUid) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void disconnectPeer(String remoteUid) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setRole(ICVSSRoleType roleType) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Disable maps to pause and enable maps to resume, each keyed by the call's transId.
     */
    public void disableAudioRecord(String transId) {
        callModule.pauseAudioRecord(transId);
    }

    public void enableAudioRecord(String transId) {
        callModule.resumeAudioRecord(transId);
    }

    public void disableAudioPlay(String transId) {
        callModule.pauseAudioPlay(transId);
    }

    public void enableAudioPlay(String transId) {
        callModule.resumeAudioPlay(transId);
    }

    @Override
    public void brivaroLogin(Context context, String username, String password, String sdkappid) {
        // Goes through userModule.init with the Android context and an sdkappid, unlike login(),
        // which calls userModule.login.
        userModule.init(context, username, password, sdkappid);
    }

    @Override
    public boolean brivaroIsLogin() {
        // Reports the same value as isWSConnected() but without its null guard, so calling it
        // before open() throws NullPointerException.
        return userModule.isConnected();
    }

    @Override
    public Bitmap brivaroCreateQrcode(String ssid, String passwd, String otp, int deviceType, int size) {
        String timezone;

        // getRawOffset() is in milliseconds and ignores daylight saving, so dividing by 60000
        // gives minutes.
        int offset = TimeZone.getDefault().getRawOffset();
        offset /= 60000;

        String str_offset = String.valueOf(offset);

        // The sign is flipped: UTC-5 gives -300 minutes and becomes "+300", while a zero offset
        // gives "-0".
        if (offset >= 0) {
            timezone = "-" + str_offset;
        } else {
            timezone = "+" + -offset;
        }

        // StringUtils.join with no separator simply concatenates and turns any null element into
        // an empty string, so a null otp yields ";ssid;passwd".
        String qr = StringUtils.join(new String[]{otp, ";", ssid, ";", passwd});

        // Only a TYPE_CAMERA_C01 device gets the timezone prefix, giving "-480;otp;ssid;passwd".
        if (deviceType == BuddyType.TYPE_CAMERA_C01) {
            qr = timezone + ";" + qr;
        }

        // Returns null if ZXing cannot encode the payload.
        return createQrBitmap(qr, size);
    }

    @Override
    public Bitmap brivaroCreateQrcode(String ssid, String passwd, String otp, String uuid, int deviceType, int size) {
        String  timezone;

        int offset = TimeZone.getDefault().getRawOffset();
        offset /= 60000;

        String str_offset = String.valueOf(offset);

        if (offset >= 0) {
            timezone = "-" + str_offset;
        } else {
            timezone = "+" + -offset;
        }

        // This overload orders the fields uuid, ssid, passwd, otp, as in "uuid;ssid;passwd;otp",
        // and applies the same timezone prefix for TYPE_CAMERA_C01.
        String qr = StringUtils.join(new String[]{uuid, ";", ssid, ";", passwd, ";", otp});

        if (deviceType == BuddyType.TYPE_CAMERA_C01) {
            qr=timezone + ";" + qr;
        }

        return createQrBitmap(qr, size);

    }


    @Override
    public void brivaroAckAddResponse(String uid, int response) {
        userModule.respondAddBuddy(uid, response);
    }



    @Override
    public void brivaroDelDevice(String deviceId) {
        // Deletes a device by sending the same removal request that removeBuddy() sends.
        userModule.removeBuddyRequest(deviceId);
    }


    @Override
    public void brivaroGetDeviceList() {
        // The local buddies are cleared first, so getBuddyMap() returns null until entries are
        // added again.
        userModule.clearBuddies();
        userModule.requestBuddyList();

    }

    @Override
    public void brivaroGetDeviceInfo(String uid) {
        settingsModule.requestDeviceInfo(uid);
    }

    @Override
    public void brivaroSetDeviceNick(String deviceId, String nickname) {
        userModule.setNickName(nickname, deviceId);
    }


    @Override
    public void brivaroSetPirEnable(String uid, int enable) {
        // PIR enable maps to the settings module's alarm enable.
        settingsModule.setAlarmEnable(uid, enable);
    }

    @Override
    public void brivaroSetDoorbellLight(String uid, int status) {
        settingsModule.setDoorbellLightEnable(uid, status);
    }

    @Override
    public void brivaroSetDoorbellRingtone(String uid, int toneId) {
        settingsModule.setDoorbellRing(uid, toneId);
    }

    @Override
    public void brivaroGetDevicePirInfo(String uid) {
        settingsModule.getAlarmSettings(uid);

    }

    @Override
    public void brivaroSetDevicePirInfo(String uid, int duration, int sensitivity, int ringtone,
                                      int volume, int watchTime, int imageFormat) {

        // The parameter names differ from the setters: duration goes to senseTime, sensitivity to
        // sense_sensitivity and watchTime to capture_num.
        AlarmSettingInfo alarmSettings = new AlarmSettingInfo();

        alarmSettings.setRingtone(ringtone);
        alarmSettings.setSense_sensitivity(sensitivity);
        alarmSettings.setSenseTime(duration);
        alarmSettings.setVolume(volume);
        alarmSettings.setCapture_num(watchTime);
        alarmSettings.setFormat(imageFormat);

        settingsModule.setAlarmSettings(uid, alarmSettings);
    }

    @Override
    public void brivaroGetAlarmMessageList(String uid, long startTime, long endTime, int size) {

        // The final argument 0 selects alarms, while brivaroGetRingRecordList passes 1 for rings.
        // The offset always starts at 0.
        alarmModule.queryAlarms(uid, startTime, endTime, 0, size, 0);
    }

    @Override
    public URL brivaroGetAlarmfileUrl(String deviceId, String filename) {
        // Alarm files and thumbnails both use buildSecureUrl, while ring pictures use buildUrl.
        return userModule.buildSecureUrl(deviceId, filename);
    }
    @Override
    public URL brivaroGetThumbUrl(String deviceId, String filename) {
        return userModule.buildSecureUrl(deviceId, filename);
    }

    @Override
    public void brivaroDelAlarmMessage(String uid, String[] key, int size) {
        // The alarm module takes size, keys, uid, which is the reverse of this method's parameter
        // order.
        alarmModule.deleteAlarms(size, key, uid);
    }


    @Override
    public void brivaroGetRingRecordList(String uid, long beginTime, long endTime, int size) {
        alarmModule.queryAlarms(uid, beginTime, endTime, 0, size, 1);
    }

    @Override
    public URL brivaroGetRingPictureUrl(String deviceId, String filename) {
        return userModule.buildUrl(deviceId, filename);
    }

    @Override
    public void brivaroDelRingRecord(String uid, String[] key, int size) {
        // Uses the same reversed argument order as brivaroDelAlarmMessage, but is routed to
        // deleteRings.
        alarmModule.deleteRings(size, key, uid);
    }

    @Override
    public void brivaroCloseCall(String transId) {
        // Goes through hangUpCall, so a blank transId is logged and ignored.
        hangUpCall(transId);
    }

    @Override
    public void brivaroAudioPlayEnable(boolean enable, String transId) {
        // true resumes playback and false pauses it, both through the call module.
        if (enable) {
            enableAudioPlay(transId);
        } else {
            disableAudioPlay(transId);
        }
    }

    @Override
    public void brivaroAudioRecordEnable(boolean enable, String transId) {
        if (enable) {
            enableAudioRecord(transId);
        } else {
            disableAudioRecord(transId);
        }
    }

    @Override
    public void brivaroSnapCapture(int deviceType, String transId) {
        // The capture size defaults to 640x480. TYPE_WIFI_DOOR_R26 is captured at 864x480 and
        // TYPE_CAMERA_C01 at 640x360.
        int width = 640;
        int height = 480;

        if (deviceType == BuddyType.TYPE_WIFI_DOOR_R26) {
            width = 864;

        } else if (deviceType == BuddyType.TYPE_CAMERA_C01) {
            height = 360;

        }
        callModule.capturePicture(transId, width, height);
    }

    @Override
    public void brivaroRestartDevice(String uid) {
        settingsModule.restartDevice(uid);
    }

    @Override
    public void brivaroDeviceLogUpload(String uid) {
        settingsModule.uploadLog(uid, 5);
    }

    @Override
    public void brivaroChangeWifi(String uid, String ssid, String passwd) {
        settingsModule.changeWifi(uid, ssid, passwd);
    }

    @Override
    public void removeBuddiesByBid(String uid) {
        // Calls the user module's removeBuddy, not the removeBuddyRequest used by removeBuddy()
        // and brivaroDelDevice().
        userModule.removeBuddy(uid);
    }

    private Bitmap createQrBitmap(String str, int qrcSize) {
        try {
            int len = str.length();

            // An empty payload returns null before any ZXing work is done.
            if (str == null || "".equals(str) || str.length() < 1) {
                return null;
            }

            // 设置二维码相关配置
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();

            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            // Sets a quiet zone of one module instead of ZXing's default of four.
            hints.put(EncodeHintType.MARGIN, 1);


            ErrorCorrectionLevel correctionLevel;
            // Error correction alternates by length: M up to 26 chars, L for 27 to 32, M for 33 to
            // 42 and L over 42, so a 30-char payload gets L. Every int length hits one of the
            // first four branches.
            if (len <= 26) {
                correctionLevel = ErrorCorrectionLevel.M;
            } else if (len <= 32) {
                correctionLevel = ErrorCorrectionLevel.L;
            } else if (len <= 42) {
                correctionLevel = ErrorCorrectionLevel.M;
            } else if (42 < len) {
                correctionLevel = ErrorCorrectionLevel.L;
            } else {
                correctionLevel = null;
            }

            hints.put(EncodeHintType.ERROR_CORRECTION, correctionLevel);

            // 生成二维码矩阵信息
            QRCodeWriter writer = new QRCodeWriter();
            // The matrix is at least qrcSize on each side, so every x and y in the loops below is
            // inside it.
            BitMatrix matrix = writer.encode(str, BarcodeFormat.QR_CODE, qrcSize, qrcSize, hints);

            // 定义数组长度为矩阵高度*矩阵宽度，用于记录矩阵中像素信息
            int[] pixels = new int[qrcSize * qrcSize];

            // Fills row-major, so pixel (x, y) lands at y * qrcSize + x; with qrcSize 300, (2, 1)
            // is index 302. Set modules become opaque black and all others opaque white.
            for (int y = 0; y < qrcSize; y++) {
                for (int x = 0; x < qrcSize; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * qrcSize + x] = 0xff000000;
                    } else {
                        pixels[y * qrcSize + x] = 0xffffffff;
                    }
                }
            }

            // 生成二维码图片，格式为ARGB
            Bitmap bitmap = Bitmap.createBitmap(qrcSize, qrcSize, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, qrcSize, 0, 0, qrcSize, qrcSize);

            return bitmap;

        } catch (WriterException e) {
            Log.e(LOG_TAG, " createQRBitmap Exception bitMap is Null...");
        }

        return null;
    }

    // int Integer.parseInt(String s) points out: If the string does not
    // contain a parsable integer, an exception
    // is thrown
    private int parseId(String uid) {
        return Integer.parseInt(uid);
    }

    @Override
    public void brivaroUpgradeDevice(String uid) {
        // A device upgrade starts as a settings-module notification addressed to the device uid.
        settingsModule.notifyDeviceUpgrade(uid);
    }

    @Override
    public String getValnoZaVersion() {
        // Returns the app version name held by the user module.
        return userModule.getAppVersionName();
    }

    @Override
    public void brivaroUserLogOut() {
        userModule.logout();
    }

    @Override
    public void brivaroGetLockList(String uid) {
        zigbeeModule.requestLockList(uid);
    }

    @Override
    public void brivaroOpenLock(String uid, String lockId, String password) {
        zigbeeModule.openLock(uid, lockId, password);
    }

    @Override
    public void brivaroGetLockMsgList(String uid, String lockId, long startTime, long endTime, int size) {
        // This overload starts at offset 0. queryLockMessages takes the offset before size, the
        // reverse of the six-argument overload's parameters.
        zigbeeModule.queryLockMessages(uid, lockId, startTime, endTime, 0, size);
    }

    @Override
    public void brivaroGetLockMsgList(String uid, String lockId, long startTime, long endTime, int size, int begin) {
        zigbeeModule.queryLockMessages(uid, lockId, startTime, endTime, begin, size);
    }

    @Override
    public void brivaroGetLockAlarmList(String uid, String lockId, long startTime, long endTime, int size) {
        // Works like the lock message list: offset 0 here, and queryLockAlarms also takes begin
        // before size.
        zigbeeModule.queryLockAlarms(uid,lockId,  startTime, endTime, 0, size);
    }

    @Override
    public void brivaroGetLockAlarmList(String uid, String lockId, long startTime, long endTime,int size, int begin) {
        zigbeeModule.queryLockAlarms(uid, lockId, startTime, endTime, begin, size);
    }

    @Override
    public void brivaroDelLockMsg(String uid, String lockId, int size, String[] ids) {
        zigbeeModule.deleteLockMessages(uid, lockId, size, ids);
    }

    @Override
    public void euqesDelLockAlarm(String uid,String lockId, int size, String[] ids) {
        // Keeps the same uid, lockId, size, ids order as brivaroDelLockMsg, but is routed to
        // deleteLockAlarms.
        zigbeeModule.deleteLockAlarms(uid, lockId, size, ids);
    }
    @Override
    public String brivaroOpenCall(String uid, Surface surface, boolean isOpenRearCamera) {
        // An unknown uid returns null; otherwise the caller gets the call module's result for the
        // given Surface.
        Buddy buddy = userModule.getBuddyByUid(uid);
        if (null == buddy) {
            ELog.e(LOG_TAG, "error the buddy not exist");
            return null;
        }
        return callModule.openCall(buddy, surface, isOpenRearCamera);
    }

    @Override
    public String brivaroOpenCall(String deviceId, SurfaceView view, Drawable drawable, boolean isOpenBack) {
        // The background is set before the buddy lookup, so even an unknown deviceId changes the
        // view; a null drawable gives black.
        if (drawable != null) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackgroundResource(android.R.color.black);
        }
        Buddy buddy = userModule.getBuddyByUid(deviceId);
        if (null == buddy) {
            ELog.e(LOG_TAG, "error the buddy not exist");
            return null;
        }
        // The Surface comes from the view's holder and then takes the same path as the Surface
        // overload.
        Surface surface = view.getHolder().getSurface();
        return callModule.openCall(buddy, surface, isOpenBack);
    }
}
