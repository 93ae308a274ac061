/*
 * Checks the look-up helpers without a server. It maps error codes to text, MAC strings to device
 * types and ints to settings support types, parses 433 alarm devices from JSON, and computes
 * digest responses with Md5Utils. Each assertion pins one table entry, or the fallback for an
 * input the table lacks.
 */
package com.brivaro.icvss;

import static org.junit.Assert.*;

import com.brivaro.icvss.core.module.call.CallErrorMessages;
import com.brivaro.icvss.core.module.settings.AlarmDeviceFor433;
import com.brivaro.icvss.core.module.settings.SettingsType;
import com.brivaro.icvss.core.module.user.BuddyType;
import com.brivaro.icvss.digest.Md5Utils;
import com.brivaro.icvss.utils.ResultReason;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's look-up tables and digests. */
@RunWith(RobolectricTestRunner.class)
public class LookupsTest {

    @Test
    public void errorMessagesAndReasons() {
        // Codes outside the table fall back to unknown, whether above it like 4150 or below it
        // like 3999.
        assertEquals("timeout", CallErrorMessages.getMessage(4002));
        assertEquals("not found user", CallErrorMessages.getMessage(4102));
        assertEquals("unknown", CallErrorMessages.getMessage(4150));
        assertEquals("unknown", CallErrorMessages.getMessage(3999));
        // ResultReason is a separate table: 4003 gives network error here, and 4999 falls back to
        // unknown.
        assertEquals("network error", ResultReason.getReason(4003));
        assertEquals("invalid password", ResultReason.getReason(4114));
        assertEquals("unknown", ResultReason.getReason(4999));
    }

    @Test
    public void deviceTypesFromMacAddresses() {
        // The type follows the MAC: these three MACs give R22, R20 and A21. A MAC outside them,
        // 001122334455, also gives A21.
        assertEquals(BuddyType.TYPE_WIFI_DOOR_R22, BuddyType.getR23DeviceType("e0d31affff41"));
        assertEquals(BuddyType.TYPE_WIFI_DOOR_R20, BuddyType.getR23DeviceType("e0d31a003001"));
        assertEquals(BuddyType.TYPE_WIFI_DOOR_A21, BuddyType.getR23DeviceType("e0d31a500000"));
        assertEquals(BuddyType.TYPE_WIFI_DOOR_A21, BuddyType.getR23DeviceType("001122334455"));
        // 5 gives PIR, 8 gives basic, and 9 gives the unknown type.
        assertEquals(SettingsType.SUPPORT_PIR, SettingsType.getSupportType(5));
        assertEquals(SettingsType.SUPPORT_BASIC, SettingsType.getSupportType(8));
        assertEquals(SettingsType.SUPPORT_UNKNOWN, SettingsType.getSupportType(9));
    }

    @Test
    public void alarmDevicesFromJson() throws Exception {
        AlarmDeviceFor433 named = new AlarmDeviceFor433().get433DeviceForJson(
                new JSONObject("{\"sn\":\"A1\",\"nick\":\"Window\",\"enable\":1}"), "2001", "demo");
        // When nick is present it becomes the nick name, and enable sets enablemd.
        assertEquals("Window", named.getNickName());
        assertEquals(1, named.getEnablemd());
        AlarmDeviceFor433 bare = new AlarmDeviceFor433().get433DeviceForJson(new JSONObject("{\"sn\":\"B2\"}"), "2001", "demo");
        // Without nick the sn is used as the nick name, and a missing enable gives 0.
        assertEquals("B2", bare.getNickName());
        assertEquals(0, bare.getEnablemd());
    }

    @Test
    public void digests() {
        // RFC 2617's example: MD5("Mufasa:testrealm@host.com:Circle Of Life")
        assertEquals("939e7578ed9e3c518a452acee763bce9",
                Md5Utils.computeDigestResponse("md5", "Mufasa", "Circle Of Life", "testrealm@host.com", "n", "c"));
        // With two nulls and an empty last argument, the auth-info variant equals md5Pair of
        // user:realm and the password.
        assertEquals(Md5Utils.md5Pair("Mufasa:testrealm@host.com", "Circle Of Life"),
                Md5Utils.computeDigestResponseWithAuthInfo("Mufasa", "Circle Of Life", "testrealm@host.com", null, null, ""));
        // md5 and md5-sess must give different responses for the same inputs.
        assertNotEquals(Md5Utils.computeDigestResponse("md5", "u", "p", "r", "n", "c"),
                Md5Utils.computeDigestResponse("md5-sess", "u", "p", "r", "n", "c"));
    }
}
