/*
 * Reads the alarm and ring records of device 2001 from the stub server through the signed-in SDK,
 * then fetches over HTTP the picture URLs the SDK builds for them. The first two tests use the
 * shared server and its seeded records. The delete test starts a server of its own and, in
 * finally, logs out and stops it. Each list answer arrives in the inbox under the list's name and
 * is read as a JSON array.
 */
package com.brivaro.icvss;

import static org.junit.Assert.*;

import com.brivaro.icvss.api.ICVSSUserInstance;
import com.valnoza.app.TestHost;
import com.valnoza.app.TestHost.Inbox;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;

/** Alarm and visit records, their deletes and their picture URLs. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private final StubServer server;

    public RecordsTest() throws Exception {
        server = TestHost.server();
    }

    @Test
    public void listsRecordsAndServesTheirPictures() throws Exception {
        TestHost.signIn(server);
        ICVSSUserInstance sdk = TestHost.sdk();
        Inbox inbox = new Inbox("almlist", "ringlist");

        // The range 0 to Long.MAX_VALUE with a limit of 10 covers all seeded records: three alarms
        // and two rings.
        sdk.brivaroGetAlarmMessageList("2001", 0, Long.MAX_VALUE, 10);
        JSONArray alarms = inbox.await("almlist").getJSONArray("almlist");
        assertEquals(3, alarms.length());
        sdk.brivaroGetRingRecordList("2001", 0, Long.MAX_VALUE, 10);
        JSONArray rings = inbox.await("ringlist").getJSONArray("ringlist");
        assertEquals(2, rings.length());

        // The URLs are built from ids in the list entries: the first pvid and the first fid of the
        // first alarm, and the fid of the first ring.
        URL thumb = sdk.brivaroGetThumbUrl(alarms.getJSONObject(0).getJSONArray("pvid").getString(0), "2001");
        URL file = sdk.brivaroGetAlarmfileUrl(alarms.getJSONObject(0).getJSONArray("fid").getString(0), "2001");
        URL ring = sdk.brivaroGetRingPictureUrl(rings.getJSONObject(0).getString("fid"), "2001");
        for (URL url : new URL[]{thumb, file, ring}) {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The URL is the failure message, so a failing check shows which URL failed.
            assertEquals(url.toString(), 200, conn.getResponseCode());
            assertEquals("image/png", conn.getContentType());
        }
        // The URL carries the session token. With the token replaced by another string, the server
        // answers 403.
        HttpURLConnection forged = (HttpURLConnection) new URL(thumb.toString()
                .replace(TestHost.tokenOf(sdk), "forged")).openConnection();
        assertEquals(403, forged.getResponseCode());
    }

    @Test
    public void pagesAndFiltersByTime() throws Exception {
        TestHost.signIn(server);
        ICVSSUserInstance sdk = TestHost.sdk();
        Inbox inbox = new Inbox("almlist");
        // seeded alarm times of 2001: 1767225600000, 1767229200000, 1767232800000; newest first
        sdk.brivaroGetAlarmMessageList("2001", 1767229200000L, Long.MAX_VALUE, 1);
        JSONArray page = inbox.await("almlist").getJSONArray("almlist");
        assertEquals(1, page.length());
        assertEquals("a3", page.getJSONObject(0).getString("aid"));
    }

    @Test
    public void deletesRecords() throws Exception {
        StubServer own = TestHost.startServer();
        try {
            TestHost.signIn(own);
            ICVSSUserInstance sdk = TestHost.sdk();
            Inbox inbox = new Inbox("almlist", "ringlist", "delalm", "delring");
            // Deleting two alarm ids gives a count of 2 and one ring fid a count of 1. Afterwards
            // the lists hold one alarm of three and one ring of two.
            sdk.brivaroDelAlarmMessage("2001", new String[]{"a1", "a2"}, 0);
            assertEquals(2, inbox.await("delalm").optInt("count"));
            sdk.brivaroDelRingRecord("2001", new String[]{"f-r1"}, 0);
            assertEquals(1, inbox.await("delring").optInt("count"));

            sdk.brivaroGetAlarmMessageList("2001", 0, Long.MAX_VALUE, 10);
            assertEquals(1, inbox.await("almlist").getJSONArray("almlist").length());
            sdk.brivaroGetRingRecordList("2001", 0, Long.MAX_VALUE, 10);
            assertEquals(1, inbox.await("ringlist").getJSONArray("ringlist").length());
        } finally {
            TestHost.sdk().brivaroUserLogOut();
            own.stop();
        }
    }
}
