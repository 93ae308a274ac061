/*
 * Covers device-side tools: it decodes the Wi-Fi set-up QR bitmap back to text with ZXing, runs
 * smart-lock requests through a server of its own, and uses the LAN socket, discovery and UDP
 * classes over the loopback address. Network tests get a free port by binding a probe socket to
 * port 0, closing it, and handing that port to the code under test. Listener threads put results
 * into bounded blocking queues. The test reads them with a five-second poll, so a missing message
 * fails the assertion with null instead of hanging.
 */
package com.brivaro.icvss;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.core.module.discovery.DiscoveryClient;
import com.brivaro.icvss.core.module.discovery.DiscoveryService;
import com.brivaro.icvss.nio.base.DatagramMessageListener;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.nio.base.SocketListener;
import com.brivaro.icvss.nio.lan.LanClientSocket;
import com.brivaro.icvss.nio.lan.LanServer;
import com.brivaro.icvss.nio.udp.MulticastClient;
import com.brivaro.icvss.nio.udp.UdpClient;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valnoza.app.TestHost;
import com.valnoza.app.TestHost.Inbox;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.ServerSocket;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The Wi-Fi set-up QR code, smart locks, LAN discovery and the LAN sockets. */
@RunWith(RobolectricTestRunner.class)
public class DeviceToolsTest {

    /**
     * Copies the bitmap's ARGB pixels row by row into one array, binarizes them and decodes a QR
     * code to its text. The reader throws if it finds no code.
     */
    private static String decode(Bitmap qr) throws Exception {
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    @Test
    public void qrCodesCarryTheWifiSetup() throws Exception {
        // The default zone is set to a fixed offset because some payloads carry that offset. The
        // finally block restores the saved zone for other tests.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            ICVSSUserInstance sdk = TestHost.sdk();
            // With 11 the payload is the otp, ssid and password joined by semicolons, with no zone
            // field.
            Bitmap plain = sdk.brivaroCreateQrcode("home", "pw", "otp1", 11, 300);
            assertEquals(300, plain.getWidth());
            assertEquals(300, plain.getHeight());
            assertEquals("otp1;home;pw", decode(plain));
            // With 9 the zone field comes first: GMT+08:00 is 480 minutes ahead and is written as
            // -480. In the uuid form the uuid follows the zone and the otp moves to the end.
            assertEquals("-480;otp1;home;pw", decode(sdk.brivaroCreateQrcode("home", "pw", "otp1", 9, 300)));
            assertEquals("-480;uuid7;home;pw;otp1", decode(sdk.brivaroCreateQrcode("home", "pw", "otp1", "uuid7", 9, 300)));
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
            // At GMT-05:00 the sign flips, so five hours gives +300. With 3 the uuid form has no
            // zone field.
            assertEquals("uuid7;home;pw;otp1", decode(sdk.brivaroCreateQrcode("home", "pw", "otp1", "uuid7", 3, 300)));
            assertEquals("+300;otp1;home;pw", decode(sdk.brivaroCreateQrcode("home", "pw", "otp1", 9, 300)));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void smartLocks() throws Exception {
        // A server started just for this test, which the finally block stops after logging out.
        StubServer server = TestHost.startServer();
        try {
            TestHost.signIn(server);
            ICVSSUserInstance sdk = TestHost.sdk();
            Inbox inbox = new Inbox("locklist", "zigbee_open_lock_result", "lockmsglist", "lockalarmlist",
                    "dellockmsg", "dellockalarm", "bdylist");
            // The buddy list is fetched and answered before any lock call to 2001.
            sdk.brivaroGetDeviceList();
            inbox.await("bdylist");

            sdk.brivaroGetLockList("2001");
            assertEquals("L1", inbox.await("locklist").getJSONArray("locklist").getJSONObject(0).getString("lockid"));

            // PIN 0000 gets result 1 and PIN 1234 gets 0. The inbox is cleared in between so the
            // second await cannot return the first answer.
            sdk.brivaroOpenLock("2001", "L1", "0000");
            assertEquals(1, inbox.await("zigbee_open_lock_result").optInt("result"));
            inbox.messages.clear();
            sdk.brivaroOpenLock("2001", "L1", "1234");
            assertEquals(0, inbox.await("zigbee_open_lock_result").optInt("result"));

            // Without the last argument the message list holds two entries; with 1 it starts with
            // m1. The alarm list behaves in the same way: one entry, then none.
            sdk.brivaroGetLockMsgList("2001", "L1", 0, Long.MAX_VALUE, 10);
            assertEquals(2, inbox.await("lockmsglist").getJSONArray("lockmsglist").length());
            inbox.messages.clear();
            sdk.brivaroGetLockMsgList("2001", "L1", 0, Long.MAX_VALUE, 10, 1);
            assertEquals("m1", inbox.await("lockmsglist").getJSONArray("lockmsglist").getJSONObject(0).getString("id"));

            sdk.brivaroGetLockAlarmList("2001", "L1", 0, Long.MAX_VALUE, 10);
            assertEquals(1, inbox.await("lockalarmlist").getJSONArray("lockalarmlist").length());
            inbox.messages.clear();
            sdk.brivaroGetLockAlarmList("2001", "L1", 0, Long.MAX_VALUE, 10, 1);
            assertEquals(0, inbox.await("lockalarmlist").getJSONArray("lockalarmlist").length());

            // Deleting one id, first a message and then an alarm, answers with a count of 1 each
            // time.
            sdk.brivaroDelLockMsg("2001", "L1", 0, new String[]{"m2"});
            assertEquals(1, inbox.await("dellockmsg").optInt("count"));
            sdk.euqesDelLockAlarm("2001", "L1", 0, new String[]{"la1"});
            assertEquals(1, inbox.await("dellockalarm").optInt("count"));
        } finally {
            TestHost.sdk().brivaroUserLogOut();
            server.stop();
        }
    }

    @Test
    public void lanSocketsCarryFramedMessages() throws Exception {
        // Binding port 0 lets the OS pick a free port. The probe is closed so the LAN server can
        // bind that port.
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        LanServer server = new LanServer();
        BlockingQueue<String> heard = new ArrayBlockingQueue<>(4);
        // The server side gets a new Listener from the factory for each connection. Both sides add
        // to the one heard queue, tagged by side.
        server.start("127.0.0.1", port, () -> new Listener(heard, "server"));
        try {
            LanClientSocket client = new LanClientSocket();
            client.connect("127.0.0.1", port, new Listener(heard, "client"));
            // Only the client reports connecting, so its connect is the first entry in the queue.
            assertEquals("client connected", heard.poll(5, TimeUnit.SECONDS));
            // The text includes a non-ASCII character and must reach the server whole and
            // unchanged.
            client.sendMessage("{\"method\":\"lanlogin\",\"name\":\"门\"}");
            assertEquals("server: {\"method\":\"lanlogin\",\"name\":\"门\"}", heard.poll(5, TimeUnit.SECONDS));
            // The client's remote address carries the server's port.
            assertEquals(port, client.getRemoteAddress().getPort());
            client.close();
        } finally {
            server.stop();
        }
    }

    /** reports what it hears */
    private static final class Listener implements SocketListener {
        /**
         * Shared with the test. add throws IllegalStateException once all four slots are full.
         */
        private final BlockingQueue<String> heard;
        private final String side;
        /**
         * The connection handed over in onConnected.
         */
        private SimpleWebSocket socket;

        Listener(BlockingQueue<String> heard, String side) {
            this.heard = heard;
            this.side = side;
        }

        @Override
        public void onConnected(SimpleWebSocket conn) {
            socket = conn;
            // Only the client side queues its connect, so the queue order stays predictable for
            // the assertions.
            if (side.equals("client")) {
                heard.add("client connected");
            }
        }

        @Override
        public void onDisconnect(int status, String message) {
        }

        @Override
        public void onBinary(byte[] bytes) {
        }

        @Override
        public void onMessage(String message) {
            // Each text message is queued with its side as a prefix, for example "server: "
            // followed by the JSON.
            heard.add(side + ": " + message);
        }
    }

    @Test
    public void discoveryFindsADeviceOnThisMachine() throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // Both come from getInstance and are stopped in finally even when an assertion fails.
        DiscoveryService service = DiscoveryService.getInstance();
        DiscoveryClient client = DiscoveryClient.getInstance();
        BlockingQueue<String> found = new ArrayBlockingQueue<>(4);
        try {
            assertTrue(service.start("127.0.0.1", port, "2001", 8020));
            assertTrue(client.start("127.0.0.1", port, (did, host, ctrlPort) -> found.add(did + "@" + host + ":" + ctrlPort)));
            // A single discovery request to the loopback port is enough for the service to answer.
            client.sendDiscovery();
            assertEquals("2001@127.0.0.1:8020", found.poll(5, TimeUnit.SECONDS));
        } finally {
            client.stop();
            service.stop();
        }
    }

    @Test
    public void aDatagramOfMoreThanFiveHundredBytesArrivesWhole() throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        BlockingQueue<String> got = new ArrayBlockingQueue<>(1);
        DatagramMessageListener listener = new DatagramMessageListener() {
            @Override
            public void onMessage(String msg, SocketAddress from) {
                got.add(msg);
            }

            @Override
            public void onData(byte[] data, SocketAddress from) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        // The receiver listens on the probed port. The sender uses its own socket and the same
        // listener, which queues only text messages.
        UdpClient receiver = new MulticastClient("127.0.0.1", port, listener);
        UdpClient sender = new UdpClient(listener);
        try {
            // new char[600] is filled with NUL characters, which are replaced by 'x' to give 600
            // ASCII bytes, more than the 500 in the test's name.
            String message = new String(new char[600]).replace('\0', 'x');
            sender.send(message, new InetSocketAddress("127.0.0.1", port));
            assertEquals(message, got.poll(5, TimeUnit.SECONDS));
        } finally {
            // Both sockets are closed even when the poll fails.
            sender.close();
            receiver.close();
        }
    }
}
