package com.brivaro.icvss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivaro.icvss.api.ICVSSUserInstance;
import com.valnoza.app.ICVSSUserModule;
import com.valnoza.app.TestHost;
import com.valnoza.app.TestHost.Inbox;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestHost.startServer();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void signsInPingsAndSignsOut() {
        ICVSSUserInstance sdk = TestHost.sdk();
        Inbox inbox = new Inbox("login", ICVSSUserModule.ACTION_PING_PONG);
        TestHost.signIn(server);
        assertTrue(sdk.brivaroIsLogin());

        // the ping goes out two minutes after sign-in, and its pong comes back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        TestHost.idleUntil(() -> !inbox.intents.isEmpty()
                && inbox.intents.get(inbox.intents.size() - 1).getIntExtra(ICVSSUserModule.EXTRA_CODE, 0) == 4000);

        sdk.brivaroUserLogOut();
        assertFalse(sdk.brivaroIsLogin());
    }
}
