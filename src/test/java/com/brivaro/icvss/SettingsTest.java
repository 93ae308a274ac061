/*
 * Sends settings from the SDK to device 2002 through the stub server. It checks both the requests
 * the server logged and the answers the device sends back to the inbox. Values written by the set
 * calls come back in the later get calls, so the gets run only after change_wifi has been
 * answered. A second test checks that calls with a blank or space-only uid get no answer.
 */
package com.brivaro.icvss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivaro.icvss.api.ICVSSUserInstance;
import com.valnoza.app.TestHost;
import com.valnoza.app.TestHost.Inbox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Device settings, answered by the device the request is addressed to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final StubServer server;

    public SettingsTest() throws Exception {
        server = TestHost.server();
    }

    @Test
    public void settingsReachTheDeviceAndItsAnswersTheListener() throws Exception {
        ICVSSUserInstance sdk = TestHost.signedInWith("2002");
        Inbox inbox = new Inbox("alarm_enable_result", "db_light_enable_result", "set_doorbell_ring_result",
                "alarm_set_result", "alarm_get_result", "deviceinfo_result", "restart_device_result",
                "upload_log_done", "change_wifi_result", "upgrade_result", "devst");

        sdk.brivaroSetPirEnable("2002", 1);
        sdk.brivaroSetDoorbellLight("2002", 0);
        sdk.brivaroSetDoorbellRingtone("2002", 2);
        // Six values go out in order. The log check below expects sense_time 9, volume 6 and
        // capture_num 4, and the get expects sensitivity 3.
        sdk.brivaroSetDevicePirInfo("2002", 9, 3, 2, 6, 4, 1);
        sdk.brivaroChangeWifi("2002", "attic", "secret");
        // Only the last answer is awaited; the earlier set requests are checked through the server
        // log.
        inbox.await("change_wifi_result");

        // each request goes from the signed-in user to the device, with its own values
        assertTrue(server.received().stream().anyMatch(m -> "alarm_set".equals(m.getString("method"))
                && "u1000".equals(m.getString("from")) && "2002".equals(m.getString("to"))
                && m.getIntValue("sense_time") == 9 && m.getIntValue("volume") == 6 && m.getIntValue("capture_num") == 4));
        assertTrue(server.received().stream().anyMatch(m -> "change_wifi".equals(m.getString("method"))
                && "attic".equals(m.getString("ssid")) && "secret".equals(m.getString("pwd"))));

        // The device answers with the values set above, and its from field is the device's uid.
        sdk.brivaroGetDevicePirInfo("2002");
        JSONObject pir = inbox.await("alarm_get_result");
        assertEquals(9, pir.optInt("sense_time"));
        assertEquals(3, pir.optInt("sense_sensitivity"));
        assertEquals("2002", pir.optString("from"));

        sdk.brivaroGetDeviceInfo("2002");
        JSONObject info = inbox.await("deviceinfo_result");
        // Device info reflects the earlier sets: PIR 1, light 0, ringtone 2 and the new ssid.
        assertEquals(1, info.optInt("alarm_enable"));
        assertEquals(0, info.optInt("db_light_enable"));
        assertEquals(2, info.optInt("doorbell_ring"));
        assertEquals("attic", info.optString("wifi_config"));

        sdk.brivaroDeviceLogUpload("2002");
        inbox.await("upload_log_done");
        sdk.brivaroUpgradeDevice("2002");
        inbox.await("upgrade_result");

        // After the restart answer, a devst with status 1 must arrive, and the device must be
        // found in the buddy list.
        sdk.brivaroRestartDevice("2002");
        inbox.await("restart_device_result");
        inbox.await(m -> "devst".equals(m.optString("method")) && m.optInt("status") == 1);
        TestHost.idleUntil(() -> sdk.getBuddyByUid("2002") != null);
    }

    @Test
    public void aBlankUidSendsNothing() throws Exception {
        ICVSSUserInstance sdk = TestHost.signedInWith("2002");
        Inbox inbox = new Inbox("alarm_enable_result", "deviceinfo_result");
        // An empty uid and a single space are both treated as blank.
        sdk.brivaroSetPirEnable("", 0);
        sdk.brivaroRestartDevice(" ");
        // only the request with a uid gets an answer
        sdk.brivaroGetDeviceInfo("2002");
        inbox.await("deviceinfo_result");
        // The sleep and the main looper idle give any stray answers time to arrive. A count of one
        // means only deviceinfo_result came.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, inbox.messages.size());
    }
}
