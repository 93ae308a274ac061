package com.brivaro.icvss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.brivaro.icvss.api.ICVSSInstanceCreator;
import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.module.user.BuddyStatus;
import com.valnoza.app.ICVSSUserModule;
import com.valnoza.app.TestHost;
import com.valnoza.app.TestHost.Inbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StubServer;

/** Jobs 1 to 4: the SDK's life, sign-in, the device list and device management. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final StubServer server;

    public AccountJobsTest() throws Exception {
        server = TestHost.server();
    }

    @Test
    public void createsOneInstanceAndClosesIt() {
        ICVSSUserInstance first = TestHost.sdk();
        assertSame(first, ICVSSInstanceCreator.createDeviceInstance(ICVSSRoleType.DEVICE, null));
        ICVSSInstanceCreator.close();
        ICVSSUserInstance second = TestHost.sdk();
        assertNotSame(first, second);
        assertFalse(second.brivaroIsLogin());
    }

    @Test
    public void signsInPingsAndSignsOut() {
        ICVSSUserInstance sdk = TestHost.sdk();
        Inbox inbox = new Inbox("login", ICVSSUserModule.ACTION_PING_PONG);
        TestHost.signIn(server);
        assertTrue(sdk.brivaroIsLogin());
        assertEquals(server.address(), inbox.await("login").optString("serverIp"));

        // the ping goes out two minutes after sign-in, and its pong comes back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        TestHost.idleUntil(() -> inbox.intents.stream()
                .anyMatch(i -> i.getIntExtra(ICVSSUserModule.EXTRA_CODE, 0) == 4000));

        sdk.brivaroUserLogOut();
        assertFalse(sdk.brivaroIsLogin());
    }

    @Test
    public void signInErrorsReachTheListener() {
        ICVSSUserInstance sdk = TestHost.sdk();
        sdk.brivaroUserLogOut();
        Inbox inbox = new Inbox("login");
        sdk.brivaroLogin(RuntimeEnvironment.getApplication(), server.address(), "nobody@valnoza.test", TestHost.APP_KEY);
        inbox.await(m -> m.optInt("code") == 4102);
        sdk.brivaroLogin(RuntimeEnvironment.getApplication(), "127.0.0.1:1", TestHost.ACCOUNT, TestHost.APP_KEY);
        inbox.await(m -> m.optInt("code") == 4005);
        assertFalse(sdk.brivaroIsLogin());
    }

    @Test
    public void listsDevicesAndFollowsTheirStatus() {
        TestHost.signIn(server);
        ICVSSUserInstance sdk = TestHost.sdk();
        Inbox inbox = new Inbox("bdylist", "devst");
        sdk.brivaroGetDeviceList();
        assertEquals(3, inbox.await("bdylist").optJSONArray("bdylist").length());
        TestHost.idleUntil(() -> sdk.getBuddyByUid("2001") != null && sdk.getBuddyByUid("2002") != null);
        assertEquals(BuddyStatus.ONLINE, sdk.getBuddyByUid("2001").getStatus());

        JSONObject offline = new JSONObject();
        offline.put("method", "devst");
        offline.put("uid", "2001");
        offline.put("name", "FrontDoor");
        offline.put("status", 0);
        server.pushFromDevice("2001", offline);
        TestHost.idleUntil(() -> sdk.getBuddyByUid("2001") == null);

        JSONObject online = new JSONObject(offline);
        online.put("status", 1);
        server.pushFromDevice("2001", online);
        TestHost.idleUntil(() -> sdk.getBuddyByUid("2001") != null);
    }

    @Test
    public void managesDevices() throws Exception {
        StubServer own = TestHost.startServer();
        try {
            Inbox inbox = new Inbox("on_addbdy_req", "setnick", "rmbdy_result", "on_addbdy_result", "bdylist");
            TestHost.signIn(own);
            ICVSSUserInstance sdk = TestHost.sdk();
            sdk.brivaroGetDeviceList();
            inbox.await("bdylist");

            sdk.brivaroSetDeviceNick("2001", "Porch");
            assertEquals(4000, inbox.await("setnick").optInt("code"));

            sdk.brivaroAckAddResponse(inbox.await("on_addbdy_req").optString("reqid"), 1);
            assertEquals("2003", inbox.await("on_addbdy_result").optJSONObject("added_bdy").optString("bid"));
            TestHost.idleUntil(() -> sdk.getBuddyByUid("2003") != null);

            sdk.brivaroDelDevice("2002");
            assertEquals(4000, inbox.await("rmbdy_result").optInt("code"));
            sdk.removeBuddiesByBid("2002");
            TestHost.idleUntil(() -> sdk.getBuddyByUid("2002") == null);

            sdk.brivaroGetDeviceList();
            TestHost.idleUntil(() -> inbox.messages.stream().filter(m -> "bdylist".equals(m.optString("method")))
                    .count() == 2);
            assertTrue(inbox.messages.get(inbox.messages.size() - 1).toString().contains("Porch"));
            assertEquals("1.0", sdk.getValnoZaVersion());
        } finally {
            TestHost.sdk().brivaroUserLogOut();
            own.stop();
        }
    }

    @Test
    public void buddyStatusCodes() {
        assertEquals(BuddyStatus.OFFLINE, BuddyStatus.code(0));
        assertEquals(BuddyStatus.ONLINE, BuddyStatus.code(1));
        assertTrue(BuddyStatus.code(4).isOnline());
        assertFalse(BuddyStatus.code(5).isOnline());
        assertEquals(BuddyStatus.UNKNOWN, BuddyStatus.code(42));
    }
}
