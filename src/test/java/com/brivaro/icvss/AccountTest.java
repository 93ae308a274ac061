/*
 * Tests the user SDK under Robolectric against the stub server that TestHost provides. They cover
 * the single-instance rule, sign-in with its ping and pong, sign-in errors, and how WSClient's
 * login ends against a small local web socket server. They also check that HttpsUtils reads a
 * reply from a local HTTPS server, that UserManager follows buddy status, and that devices can be
 * listed and managed. Results reach the tests the way the app receives them, as broadcasts
 * collected in an Inbox, and the tests use TestHost.idleUntil to wait for state that changes
 * asynchronously.
 */
package com.brivaro.icvss;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.brivaro.icvss.api.ICVSSInstanceCreator;
import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.impl.ICVSSMessage;
import com.brivaro.icvss.core.module.user.BuddyStatus;
import com.brivaro.icvss.core.module.user.UserManager;
import com.brivaro.icvss.utils.HttpsUtils;
import com.brivaro.icvss.websocket.AuthError;
import com.brivaro.icvss.websocket.TurnConfig;
import com.brivaro.icvss.websocket.WSCallback;
import com.brivaro.icvss.websocket.WSClient;
import com.valnoza.app.ICVSSUserModule;
import com.valnoza.app.TestHost;
import com.valnoza.app.TestHost.Inbox;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubserver.StubServer;

/** The SDK's life, sign-in, the device list and device management. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * JUnit creates a new instance for each test method, so TestHost.server() is called once per
     * test.
     */
    private final StubServer server;

    public AccountTest() throws Exception {
        server = TestHost.server();
    }

    @Test
    public void createsOneInstanceAndClosesIt() {
        ICVSSUserInstance first = TestHost.sdk();
        // The creator keeps one instance, and asking for a device role still returns that same
        // user instance.
        assertSame(first, ICVSSInstanceCreator.createDeviceInstance(ICVSSRoleType.DEVICE, null));
        ICVSSInstanceCreator.close();
        // Once close() has run, a new instance is built, and it starts out signed out.
        ICVSSUserInstance second = TestHost.sdk();
        assertNotSame(first, second);
        assertFalse(second.brivaroIsLogin());
    }

    @Test
    public void signsInPingsAndSignsOut() {
        ICVSSUserInstance sdk = TestHost.sdk();
        // The inbox is set up before sign-in so the login broadcast is not missed.
        Inbox inbox = new Inbox("login", ICVSSUserModule.ACTION_PING_PONG);
        TestHost.signIn(server);
        assertTrue(sdk.brivaroIsLogin());
        // The login reply reports the address of the stub server that was used.
        assertEquals(server.address(), inbox.await("login").optString("serverIp"));

        // the ping goes out two minutes after sign-in, and its pong comes back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // The pong arrives as a ping-pong broadcast whose code extra is 4000; a missing extra
        // reads as 0, so it cannot match by chance.
        TestHost.idleUntil(() -> inbox.intents.stream()
                .anyMatch(i -> i.getIntExtra(ICVSSUserModule.EXTRA_CODE, 0) == 4000));

        sdk.brivaroUserLogOut();
        assertFalse(sdk.brivaroIsLogin());
    }

    @Test
    public void signInErrorsReachTheListener() {
        ICVSSUserInstance sdk = TestHost.sdk();
        // Signing out first means each login below starts from an SDK that is signed out.
        sdk.brivaroUserLogOut();
        Inbox inbox = new Inbox("login");
        sdk.brivaroLogin(RuntimeEnvironment.getApplication(), server.address(), "nobody@valnoza.test", TestHost.APP_KEY);
        // An account the stub does not know ends with code 4102.
        inbox.await(m -> m.optInt("code") == 4102);
        // Nothing listens on port 1 of the loopback address, so the connection fails and the login
        // ends with 4005.
        sdk.brivaroLogin(RuntimeEnvironment.getApplication(), "127.0.0.1:1", TestHost.ACCOUNT, TestHost.APP_KEY);
        inbox.await(m -> m.optInt("code") == 4005);
        assertFalse(sdk.brivaroIsLogin());
    }

    /** a web socket server on this machine that answers the n-th message it gets with replies[n] */
    private static WebSocketServer answering(String... replies) throws Exception {
        // Binding to port 0 lets the system pick a free port. The latch waits up to five seconds
        // for onStart, so the server is listening before a client connects.
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            // Counts the messages received so far. Once the replies run out, later messages get no
            // answer, which is how the silent case is built.
            private int next;

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                if (next < replies.length) {
                    conn.send(replies[next++]);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        ws.start();
        started.await(5, TimeUnit.SECONDS);
        return ws;
    }

    /** how a login with this password and timeout ends against a server with these replies */
    private static String login(String password, int timeout, String... replies) throws Exception {
        WebSocketServer ws = answering(replies);
        // Exactly one of the two login callbacks adds the outcome as "ok relayIp:relayPort" or
        // "error code".
        BlockingQueue<String> ended = new ArrayBlockingQueue<>(2);
        WSClient client = new WSClient(new WSCallback() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onError(int code) {
            }

            @Override
            public void onLoginSuccess(TurnConfig turnConfig) {
                ended.add("ok " + turnConfig.relayIp + ":" + turnConfig.relayPort);
            }

            @Override
            public void onLoginError(AuthError authError) {
                ended.add("error " + authError.getCode());
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onBinary(byte[] data) {
            }

            @Override
            public void onEvent(String type, String event) {
            }
        });
        try {
            client.loginWithPassword("ws://127.0.0.1:" + ws.getPort() + "/ws", "client", "demo", password, false,
                    null, timeout);
            // If neither callback fires within ten seconds, the result is null and the assertion
            // fails.
            return ended.poll(10, TimeUnit.SECONDS);
        } finally {
            // The client and the server are shut down even when the login throws, so no thread or
            // port carries over to the next case.
            client.close();
            ws.stop();
        }
    }

    @Test
    public void signInEndsOnARejectionOnSilenceAndAfterADigestChallenge() throws Exception {
        // A 4101 rejection is passed on as the login error unchanged.
        assertEquals("error 4101", login(null, 15000, "{\"method\":\"login\",\"code\":4101}"));
        // With no replies at all, the 300 ms timeout runs out and the login ends with 4002.
        assertEquals("error 4002", login(null, 300));
        assertEquals("ok 127.0.0.1:3478", login("secret", 15000,
                "{\"method\":\"login\",\"code\":4100,\"nonce\":\"n1\",\"realm\":\"icvss\"}",
                "{\"method\":\"login\",\"code\":4000,\"relayip\":\"127.0.0.1\",\"relayport\":3478}"));
    }

    @Test
    public void httpsTextComesBackWholeWithItsParametersEncoded() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The JVM's trust store doubles as the server's key store, so the client trusts the
        // certificate the server presents.
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/echo", exchange -> {
            // The server echoes the raw query and adds Chinese text, which checks that multibyte
            // UTF-8 comes back whole.
            byte[] body = (exchange.getRequestURI().getRawQuery() + " 门铃").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.start();
        try {
            // The space and the ampersand in the value have to be sent as %20 and %26, or the
            // server would see a different query.
            assertEquals("name=front%20door%26back 门铃", new HttpsUtils().fetchTextWithParams(
                    "https://127.0.0.1:" + https.getAddress().getPort() + "/echo",
                    Collections.singletonMap("name", "front door&back"), "c=1"));
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void deviceStatusFollowsABuddyWhoseUidIsNotItsBid() {
        List<org.json.JSONObject> heard = new ArrayList<>();
        // The UserManager is built directly, and each dispatch is handled straight away, so no
        // idling is needed.
        UserManager users = new UserManager("me", ICVSSRoleType.CLIENT, null, null, new ICVSSListener() {
            @Override
            public void onDisconnect(int responseCode) {
            }

            @Override
            public void onPingPong(int time) {
            }

            @Override
            public void onMeaasgeResponse(org.json.JSONObject jsonObject) {
                heard.add(jsonObject);
            }
        });
        // The list names device b1, and the onlines entry puts uid u1 behind that bid; the buddy
        // is then found by u1 even though u1 is not its bid.
        users.dispatch(message("{\"method\":\"bdylist\",\"bdylist\":[{\"bid\":\"b1\",\"name\":\"Door\"}],"
                + "\"onlines\":[{\"uid\":\"u1\",\"bid\":\"b1\",\"status\":1}]}"));
        assertNotNull(users.getBuddyByUid("u1"));
        users.dispatch(message("{\"method\":\"devst\",\"uid\":\"u1\",\"bid\":\"b1\",\"name\":\"Door\",\"status\":0}"));
        // A devst with status 0 removes the buddy.
        assertNull(users.getBuddyByUid("u1"));
        // a status without a name comes through too
        users.dispatch(message("{\"method\":\"devst\",\"uid\":\"u1\",\"bid\":\"b1\",\"status\":1}"));
        // All three dispatched messages reached the listener, including the one with no name.
        assertEquals(3, heard.size());
        assertNotNull(users.getBuddyByUid("u1"));
    }

    /**
     * Malformed JSON in a test fails the test as an AssertionError, and the method is copied out
     * of the JSON as dispatch needs it.
     */
    private static ICVSSMessage message(String json) {
        ICVSSMessage message = new ICVSSMessage();
        try {
            message.json = new org.json.JSONObject(json);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        message.method = message.json.optString("method");
        return message;
    }

    @Test
    public void listsDevicesAndFollowsTheirStatus() {
        TestHost.signIn(server);
        ICVSSUserInstance sdk = TestHost.sdk();
        Inbox inbox = new Inbox("bdylist", "devst");
        sdk.brivaroGetDeviceList();
        // The stub's device list holds three devices, and 2001 and 2002 show up as online buddies.
        assertEquals(3, inbox.await("bdylist").optJSONArray("bdylist").length());
        TestHost.idleUntil(() -> sdk.getBuddyByUid("2001") != null && sdk.getBuddyByUid("2002") != null);
        assertEquals(BuddyStatus.ONLINE, sdk.getBuddyByUid("2001").getStatus());

        JSONObject offline = new JSONObject();
        offline.put("method", "devst");
        offline.put("uid", "2001");
        offline.put("name", "FrontDoor");
        offline.put("status", 0);
        server.pushFromDevice("2001", offline);
        // A devst with status 0 pushed from 2001 removes that buddy.
        TestHost.idleUntil(() -> sdk.getBuddyByUid("2001") == null);

        // The same message again with status 1 brings the buddy back.
        JSONObject online = new JSONObject(offline);
        online.put("status", 1);
        server.pushFromDevice("2001", online);
        TestHost.idleUntil(() -> sdk.getBuddyByUid("2001") != null);
    }

    @Test
    public void managesDevices() throws Exception {
        // A server of its own keeps this test's device changes away from the server the other
        // tests share.
        StubServer own = TestHost.startServer();
        try {
            // The stub sends on_addbdy_req without being asked, so the inbox listens from before
            // sign-in.
            Inbox inbox = new Inbox("on_addbdy_req", "setnick", "rmbdy_result", "on_addbdy_result", "bdylist");
            TestHost.signIn(own);
            ICVSSUserInstance sdk = TestHost.sdk();
            sdk.brivaroGetDeviceList();
            inbox.await("bdylist");

            sdk.brivaroSetDeviceNick("2001", "Porch");
            assertEquals(4000, inbox.await("setnick").optInt("code"));

            // Accepting with 1 adds device 2003, which then appears as a buddy.
            sdk.brivaroAckAddResponse(inbox.await("on_addbdy_req").optString("reqid"), 1);
            assertEquals("2003", inbox.await("on_addbdy_result").optJSONObject("added_bdy").optString("bid"));
            TestHost.idleUntil(() -> sdk.getBuddyByUid("2003") != null);

            sdk.brivaroDelDevice("2002");
            assertEquals(4000, inbox.await("rmbdy_result").optInt("code"));
            // The server confirms the removal with 4000, but the buddy is only dropped locally
            // once removeBuddiesByBid is called.
            sdk.removeBuddiesByBid("2002");
            TestHost.idleUntil(() -> sdk.getBuddyByUid("2002") == null);

            sdk.brivaroGetDeviceList();
            // Waits for the second device list; its last message holding "Porch" shows the
            // nickname set earlier was stored.
            TestHost.idleUntil(() -> inbox.messages.stream().filter(m -> "bdylist".equals(m.optString("method")))
                    .count() == 2);
            assertTrue(inbox.messages.get(inbox.messages.size() - 1).toString().contains("Porch"));
            assertEquals("1.0", sdk.getValnoZaVersion());
        } finally {
            // Signs out and stops the private server even when an assertion fails, so later tests
            // start signed out.
            TestHost.sdk().brivaroUserLogOut();
            own.stop();
        }
    }

    @Test
    public void buddyStatusCodes() {
        // Codes 0 and 1 map to OFFLINE and ONLINE, code 4 also counts as online, code 5 does not,
        // and a code with no mapping gives UNKNOWN.
        assertEquals(BuddyStatus.OFFLINE, BuddyStatus.code(0));
        assertEquals(BuddyStatus.ONLINE, BuddyStatus.code(1));
        assertTrue(BuddyStatus.code(4).isOnline());
        assertFalse(BuddyStatus.code(5).isOnline());
        assertEquals(BuddyStatus.UNKNOWN, BuddyStatus.code(42));
    }
}
