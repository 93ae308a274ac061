package com.valnoza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brivaro.icvss.api.ICVSSUserInstance;
import com.qihoo360.replugin.loader.b.PluginLocalBroadcastManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * What the tests share: the server stand-in on a free port, the plug-in's SDK instance, and the
 * SDK messages that ICVSSUserModule broadcasts.
 */
public final class TestHost {

    public static final String ACCOUNT = "demo@valnoza.test";
    public static final String APP_KEY = "demo-app-key";

    /**
     * The address of the last sign-in, so signIn can skip signing in again to the same server.
     */
    private static String signedInTo;
    private static StubServer shared;

    private TestHost() {
    }

    public static StubServer startServer() throws Exception {
        // Port 0 lets the system pick a free port.
        StubServer server = StubServer.seeded("127.0.0.1", 0);
        server.start();
        return server;
    }

    /** the server stand-in that the tests share; tests that change its data start their own */
    public static synchronized StubServer server() throws Exception {
        if (shared == null) {
            shared = startServer();
        }
        return shared;
    }

    /** the SDK signed in to the shared server, with the given devices listed as buddies */
    public static ICVSSUserInstance signedInWith(String... devices) throws Exception {
        signIn(server());
        ICVSSUserInstance sdk = sdk();
        Inbox list = new Inbox("bdylist");
        sdk.brivaroGetDeviceList();
        list.await("bdylist");
        // Buddies may appear after the list reply, so wait for each uid. With no uids, allMatch
        // holds at once.
        idleUntil(() -> java.util.Arrays.stream(devices).allMatch(uid -> sdk.getBuddyByUid(uid) != null));
        return sdk;
    }

    public static ICVSSUserInstance sdk() {
        return ICVSSUserModule.getInstance(null).getIcvss();
    }

    /** runs the main looper, its clock advancing as time passes, until the condition holds, or fails after ten seconds */
    public static void idleUntil(BooleanSupplier condition) {
        // A wall-clock deadline of 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advancing the looper runs posted and delayed main-thread work. The real sleep gives
            // other threads time to deliver it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** collects the broadcasts of the given actions */
    public static final class Inbox extends BroadcastReceiver {
        public final List<JSONObject> messages = new ArrayList<>();
        public final List<Intent> intents = new ArrayList<>();

        public Inbox(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Registered on construction and never unregistered, so an Inbox goes on collecting
            // for the rest of the run.
            PluginLocalBroadcastManager.registerReceiver(
                    PluginLocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
            try {
                String json = intent.getStringExtra(ICVSSUserModule.EXTRA_JSON);
                // An intent without the JSON extra is kept as an empty object, so it still counts.
                messages.add(json == null ? new JSONObject() : new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /** waits for a message that matches, and returns it */
        public JSONObject await(Predicate<JSONObject> match) {
            JSONObject[] found = new JSONObject[1];
            idleUntil(() -> {
                // Scans every message so far, including those received before await was called;
                // the earliest match wins.
                for (JSONObject m : messages) {
                    if (match.test(m)) {
                        found[0] = m;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        public JSONObject await(String method) {
            // A message without "method" gives "", which never equals a non-empty method.
            return await(m -> method.equals(m.optString("method")));
        }
    }

    /** signs the plug-in's SDK in to the server with its token, unless it already is */
    public static void signIn(StubServer server) {
        ICVSSUserInstance sdk = sdk();
        if (sdk.brivaroIsLogin() && server.address().equals(signedInTo)) {
            return;
        }
        if (sdk.brivaroIsLogin()) {
            sdk.brivaroUserLogOut();
        }
        // The old token lets the wait below tell a fresh token from a stale one.
        String before = tokenOf(sdk);
        Inbox inbox = new Inbox("login");
        sdk.brivaroLogin(RuntimeEnvironment.getApplication(), server.address(), ACCOUNT, APP_KEY);
        assertEquals(4000, inbox.await("login").optInt("code"));
        idleUntil(() -> tokenOf(sdk) != null && !tokenOf(sdk).equals(before));
        signedInTo = server.address();
    }

    /** the token the SDK puts into its picture URLs (none before its first sign-in) */
    public static String tokenOf(ICVSSUserInstance sdk) {
        String url;
        try {
            url = String.valueOf(sdk.brivaroGetThumbUrl("p", "d"));
        } catch (NullPointerException e) {
            return null;
        }
        // For "...?a=1&token=xyz&b=2" this leaves "xyz".
        String token = url.replaceAll(".*token=([^&]*).*", "$1");
        // String.valueOf(null) gives "null", so that text counts as no token.
        return token.isEmpty() || token.equals("null") ? null : token;
    }
}
