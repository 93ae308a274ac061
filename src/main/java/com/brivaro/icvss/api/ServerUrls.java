/*
 * Gathers server constants (schemes, port, request paths, timeouts, retry limits) and static
 * builders that join them into HTTPS or WSS URLs by plain concatenation. Query values are appended
 * exactly as given, with no encoding. An instance carries per-connection settings, a server host
 * and a role type that defaults to CLIENT, and ICVSSInstanceCreator passes it to the client's open
 * call.
 */
package com.brivaro.icvss.api;

import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.NetWorkType;
import com.brivaro.icvss.utils.StringUtils2;

/**
 * @brief 服务器相关信息
 */
public class ServerUrls {
    public static final String UPLOAD_TYPE = "upload";
    public static final String PREVIEW_TYPE = "preview";
    public static final String PLATFORM_ANDROID = "android";
    public static final String PLATFORM_IOS = "ios";
    public static final String PLATFORM_WP = "wp";

    public static final boolean DEBUG_MODE = false;
    public final static String HTTPS_SCHEME = "https://";
    public final static String WSS_SCHEME = "wss://";

    public final static String SSL_PORT = "8443";
    private final static String THIRDPARTY_PATH = "/brivaro/icvss/thirdparty?AppKey=";
    private final static String ALARM_PATH = "/brivaro/icvss/alarm";
    private final static String DISTRIBUTE_THIRDPARTY_PATH = "/distribute/icvss/thirdparty?name=";
    /**
     * Ends with the first query key, so the builder appends the user id value straight after it.
     */
    private final static String FILE_DOWN_PATH = "/brivaro/icvss/file-down?role=4&uid=";
    private final static String ALARM_PIC_DOWN_PATH = "/brivaro/icvss/alarm-pic-down?uid=";

    private final static String CONFIG_TAG = "ICVSSConfig";
    public final static int WS_TIMEOUT = 15000;
    /**
     * SESSION_TIMEOUT and SESSION_OPEN_TIMEOUT reach Timer.schedule through the engine, so they
     * are milliseconds: 30 s and 10 s.
     */
    public static final int SESSION_OPEN_TIMEOUT = 10000;
    public final static int SESSION_TIMEOUT = 30000;
    public final static int CONNECT_TIMEOUT = 10000;
    public final static int RETRY_INTERVAL = 3000;
    public final static int HTTP_TIMEOUT = 15000;
    public final static int PING_TIMEOUT = 5000;
    public final static int MAX_RETRY_COUNT = 5;

    public ServerUrls() {
    }

    public static String buildFileDownUrl(String serverHost, String strUserID, String token,
            String strFileID, String strDevID) {
        return StringUtils2.concat(HTTPS_SCHEME, serverHost, FILE_DOWN_PATH,
                strUserID, "&token=", token, "&fid=", strFileID, "&devid=", strDevID);
    }

    public static String buildDistributeUrl(String name, String serverAddr,
            String strAppKey) {
        return StringUtils2.concat(HTTPS_SCHEME, serverAddr, DISTRIBUTE_THIRDPARTY_PATH, name,
                "&appkey=", strAppKey);
    }

    public static String buildAlarmPicDownUrl(String serverHost, String strUserID, String token,
            String strFileID, String strDevID) {
        // Splitting "&" and "token=" yields the same text as the file-down builder's "&token=".
        return StringUtils2.concat(HTTPS_SCHEME, serverHost, ALARM_PIC_DOWN_PATH,
                strUserID, "&", "token=", token, "&fid=", strFileID, "&devid=",
                strDevID);
    }

    /**
     * Uses the WSS scheme rather than HTTPS, and the app key is the final query value.
     */
    public static String buildThirdPartyWsUrl(String host, String strAppKey) {
        return StringUtils2.concat(WSS_SCHEME, host, THIRDPARTY_PATH,
                strAppKey);
    }

    public static String buildAlarmUrl(String host) {
        return StringUtils2.concat(HTTPS_SCHEME, host, ALARM_PATH);
    }

    public String serverHost;
    public ICVSSRoleType roleType = ICVSSRoleType.CLIENT;

    /**
     * Fixed at INTENT, so ICVSSInstanceCreator only opens its selector for other network types.
     */
    public static final NetWorkType NETWORK_TYPE = NetWorkType.INTENT;
}
