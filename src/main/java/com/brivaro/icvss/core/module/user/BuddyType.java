/*
 * Integer type codes for door and camera models, plus a lookup that turns a hex MAC string into
 * one of them. getR23DeviceType checks for the prefix and converts the whole string with hex2Dec.
 * It then scans MAC_ADDR in order and maps the first matching row to DEVICE_TYPE at row index
 * divided by three. Each miss along the way falls back to TYPE_WIFI_DOOR_A21.
 */
package com.brivaro.icvss.core.module.user;

import com.brivaro.icvss.utils.ELog;

public class BuddyType {
    private static final String PREFIX = "e0d31a";

    public static final int TYPE_WIFI_DOOR_R20   = 3;
    public static final int TYPE_WIFI_DOOR_R22   = 5;
    public static final int TYPE_WIFI_DOOR_R22E  = 6;
    public static final int TYPE_WIFI_DOOR_R230  = 15;
    public static final int TYPE_WIFI_DOOR_R231  = 16;
    public static final int TYPE_WIFI_DOOR_R233  = 17;
    public static final int TYPE_WIFI_DOOR_R21   = 7;
    public static final int TYPE_WIFI_DOOR_A19   = 8;
    public static final int TYPE_CAMERA_C01      = 9;
    public static final int TYPE_WIFI_DOOR_A21   = 13;
    public static final int TYPE_WIFI_DOOR_A23   = 14;
    public static final int TYPE_WIFI_DOOR_R16W  = 12;
    public static final int TYPE_WIFI_DOOR_R23E  = 10;
    public static final int TYPE_WIFI_DOOR_R22Q  = 19;
    public static final int TYPE_CLIENT          = 4;
    public static final int TYPE_WIFI_DOOR_R26   = 11;
    public static final int TYPE_WIFI_DOOR_R26F  = 18;
    public static final int TYPE_WIFI_DOOR_R22D  = 20;

    // MAC 地址区间，每三个区间对应 DEVICE_TYPE 中的一个设备类型
    private static final String[][] MAC_ADDR= {
            {"e0d31a003000", "e0d31a0090A0"},
            {"e0d31a00f000", "e0d31a00ffff"},
            {"e0d31affff00", "e0d31affff2f"},

            {"e0d31a020000", "e0d31a0290a0"},
            {"e0d31affff40", "e0d31affff6f"},
            {"e0d31a02f000", "e0d31a02ffff"},

            {"e0d31a040000", "e0d31a0490a0"},
            {"e0d31affff70", "e0d31affff8f"},
            {"e0d31a04f000", "e0d31a04ffff"},

            {"e0d31a120000", "e0d31a1290a0"},
            {"e0d31afffe00", "e0d31afffe1f"},
            {"e0d31a12f000", "e0d31a12ffff"},

            {"e0d31a030000", "e0d31a0390a0"},
            {"e0d31afffe20", "e0d31afffe3f"},
            {"e0d31a03f000", "e0d31a03ffff"},

            {"e0d31a090000", "e0d31a0990a0"},
            {"e0d31afffe40", "e0d31afffe5f"},
            {"e0d31a09f000", "e0d31a09ffff"},

            {"e0d31a060000", "e0d31a0690a0"},
            {"e0d31afffe60", "e0d31afffe7f"},
            {"e0d31a06f000", "e0d31a06ffff"},

            {"e0d31a100000", "e0d31a1090a0"},
            {"e0d31affffb0", "e0d31affffcf"},
            {"e0d31a10f000", "e0d31a10ffff"},

            {"e0d31a110000", "e0d31a1190a0"},
            {"e0d31affffd0", "e0d31affffef"},
            {"e0d31a11f000", "e0d31a11ffff"},

            {"e0d31a070000", "e0d31a0790a0"},
            {"e0d31afffe80", "e0d31afffe9f"},
            {"e0d31a07f000", "e0d31a07ffff"},

            {"e0d31a160000", "e0d31a1690a0"},
            {"e0d31afffea0", "e0d31afffebf"},
            {"e0d31a16f000", "e0d31a16ffff"},

            {"e0d31afffa00", "e0d31afffdff"},

            {"e0d31afffec0", "e0d31afffedf"},
            {"e0d31afffec0", "e0d31afffedf"}
    };

    /**
     * Entry k answers table rows 3k to 3k+2; the twelve entries cover rows 0 to 35, so the
     * trailing rows 33 to 35 all map to TYPE_WIFI_DOOR_R22Q.
     */
    private static final int[] DEVICE_TYPE= {
            // R20
            TYPE_WIFI_DOOR_R20,
            // R22
            TYPE_WIFI_DOOR_R22,
            TYPE_WIFI_DOOR_R22E,
            // R23
            TYPE_WIFI_DOOR_A23,
            TYPE_WIFI_DOOR_R230,
            TYPE_WIFI_DOOR_R231,
            TYPE_WIFI_DOOR_R233,

            // A19
            TYPE_WIFI_DOOR_A19,
            // A21
            TYPE_WIFI_DOOR_A21,

            //R26
            TYPE_WIFI_DOOR_R26,
            //R26F
            TYPE_WIFI_DOOR_R26F,
            // R22Q
            TYPE_WIFI_DOOR_R22Q
    };

    public static int getR23DeviceType(String mac) {
        // 根据 MAC 地址区间返回门禁设备类型
        int index = mac.indexOf(PREFIX);
        // indexOf is case-sensitive and accepts the prefix anywhere in the string, so an
        // upper-case "E0D31A..." misses here and gets the A21 fallback; a null mac throws
        // NullPointerException.
        if (index == -1) {
            return TYPE_WIFI_DOOR_A21;
        }

        // A 12-digit MAC needs 48 bits, well inside a long, so a well-formed value cannot
        // overflow.
        long macValue = hex2Dec(mac);
        int  pos = -1;
        int  defaultType = TYPE_WIFI_DOOR_A21;

        // The first matching row wins, so table order decides overlapping ranges; a value inside
        // row 4's range stops at i = 4, pos = 1, returning TYPE_WIFI_DOOR_R22.
        for (int i = 0; i < MAC_ADDR.length; ++i) {
            if (rangeInDefined(macValue,
                    Long.parseLong(MAC_ADDR[i][0], 16),
                    Long.parseLong(MAC_ADDR[i][1], 16))) {
                pos = i / 3;
                break;
            }
        }

        if (pos == -1) {
            return defaultType;
        }

        int deviceType = DEVICE_TYPE[pos];
        if (deviceType == -1 || deviceType == 0) {
            return TYPE_WIFI_DOOR_A21;
        }
        return deviceType;
    }

    /**
     * Inclusive range test: the larger of min and current equals the smaller of max and current
     * only when min <= current <= max. With min 3 and max 7, current 5 gives 5 on both sides
     * (true), while current 9 gives 9 against 7 (false).
     */
    private static boolean rangeInDefined(long current, long min, long max) {
        return Math.max(min, current) == Math.min(max, current);
    }

    /**
     * Upper-cases first, so a-f and A-F both parse. The first non-hex character is logged and the
     * digits before it are returned: "1G" yields 1, and "e0:d3" yields 0xE0, which is 224.
     */
    private static long hex2Dec(String hexString) {
        long result = 0;

        hexString = hexString.toUpperCase();

        for (int i = 0; i < hexString.length(); ++i) {
            char c = hexString.charAt(i);
            int digit;
            if (c >= '0' && c <= '9') {
                digit = c - '0';
            } else if (c >= 'A' && c <= 'F') {
                digit = c - 'A' + 10;
            } else {
                // 非十六进制字符，返回已解析部分
                ELog.e("user", "error char: ", c);
                return result;
            }
            result = result * 16 + digit;
        }

        return result;
    }
}
