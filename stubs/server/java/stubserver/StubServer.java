// Stand-in for the ICVSS cloud server and its doorbells, which can't be had (see README.md, "Stand-ins").
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ICVSS cloud server and its doorbells, which can't be had: one HTTPS and WSS
 * listener serving the distribute request, the third-party login, buddy lists, alarm, ring and lock
 * records, picture downloads and routing by "to"; at sign-in it pushes the account's pending add
 * requests. Messages sent to a seeded device are answered as that device would answer them; a
 * method it doesn't know goes unanswered. Its data comes from stub-server-seed.json; its key from the
 * keystore in the stub.keystore setting.
 *
 * Start: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer
 * (settings: stub.host, stub.port, stub.keystore, stub.storepass).
 */
public class StubServer {

    private final String host;
    private final int requestedPort;
    private final JSONObject seed;
    private final Map<String, WebSocketChannel> connections = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<JSONObject> received = new ArrayList<>();
    private Undertow undertow;
    private int port;

    public StubServer(String host, int port, InputStream seedJson) throws IOException {
        this.host = host;
        this.requestedPort = port;
        this.seed = JSON.parseObject(new String(seedJson.readAllBytes(), "UTF-8"));
    }

    public static StubServer seeded(String host, int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-server-seed.json")) {
            return new StubServer(host, port, in);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = seeded(System.getProperty("stub.host", "127.0.0.1"),
                Integer.parseInt(System.getProperty("stub.port", "8443")));
        server.start();
        System.out.println("stub server listening on " + server.address());
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpHandler routes = Handlers.path()
                .addExactPath("/distribute/icvss/thirdparty", this::distribute)
                .addExactPath("/brivaro/icvss/alarm-pic-down", this::picture)
                .addExactPath("/brivaro/icvss/file-down", this::picture)
                .addExactPath("/brivaro/icvss/thirdparty", Handlers.websocket((exchange, channel) -> {
                    List<String> keys = exchange.getRequestParameters().get("AppKey");
                    String appKey = keys == null ? null : keys.get(0);
                    channel.getReceiveSetter().set(new AbstractReceiveListener() {
                        @Override
                        protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                            receive(ch, appKey, JSON.parseObject(message.getData()));
                        }

                        @Override
                        protected void onClose(WebSocketChannel ch, io.undertow.websockets.core.StreamSourceFrameChannel frame)
                                throws IOException {
                            forget(ch);
                            super.onClose(ch, frame);
                        }
                    });
                    channel.resumeReceives();
                }));
        undertow = Undertow.builder().addHttpsListener(requestedPort, host, ssl).setHandler(routes).build();
        undertow.start();
        port = ((InetSocketAddress) undertow.getListenerInfo().get(0).getAddress()).getPort();
    }

    public void stop() {
        undertow.stop();
    }

    /** host:port, the address that distribute hands out */
    public String address() {
        return host + ":" + port;
    }

    private static String first(Map<String, Deque<String>> params, String name) {
        Deque<String> values = params.get(name);
        return values == null ? null : values.peekFirst();
    }

    // ---------------- HTTPS ----------------

    private void distribute(HttpServerExchange exchange) {
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
        JSONObject reply = new JSONObject();
        reply.put("ip", address());
        exchange.getResponseSender().send(reply.toJSONString());
    }

    /** a small generated picture for a signed-in user whose token is the one getok gave */
    private void picture(HttpServerExchange exchange) throws IOException {
        Map<String, Deque<String>> params = exchange.getQueryParameters();
        String uid = first(params, "uid");
        String token = first(params, "token");
        String fid = first(params, "fid");
        synchronized (this) {
            if (uid == null || token == null || !token.equals(tokens.get(uid)) || fid == null) {
                exchange.setStatusCode(403);
                exchange.endExchange();
                return;
            }
        }
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(fid.hashCode() & 0xffffff).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "image/png");
        exchange.getResponseSender().send(ByteBuffer.wrap(png.toByteArray()));
    }

    // ---------------- WSS ----------------

    private synchronized void forget(WebSocketChannel channel) {
        connections.values().removeIf(c -> c == channel);
    }

    private static void send(WebSocketChannel channel, JSONObject message) {
        WebSockets.sendText(message.toJSONString(), channel, null);
    }

    /** the seed's entry of the table with this uid, or null */
    private JSONObject seeded(String table, String uid) {
        for (Object o : seed.getJSONArray(table)) {
            JSONObject entry = (JSONObject) o;
            if (entry.getString("uid").equals(uid)) {
                return entry;
            }
        }
        return null;
    }

    private JSONObject account(String uid) {
        return seeded("accounts", uid);
    }

    private JSONObject device(String uid) {
        return seeded("devices", uid);
    }

    private synchronized void receive(WebSocketChannel channel, String appKey, JSONObject msg) {
        String method = msg.getString("method");
        String uid = (String) channel.getAttribute("uid");
        if (uid == null) {
            login(channel, appKey, msg);
            return;
        }
        received.add(msg);
        String to = msg.getString("to");
        if (to != null && !to.equals(uid)) {
            if (connections.containsKey(to)) {
                send(connections.get(to), msg);
            } else if (device(to) != null && account(uid).getJSONArray("devices").contains(to)) {
                deviceReceive(device(to), uid, msg);
            }
            return;
        }
        JSONObject acc = account(uid);
        JSONObject reply = new JSONObject();
        reply.put("method", method);
        switch (method) {
            case "getok":
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(uid, token);
                reply.put("token", token);
                reply.put("life", 3600);
                break;
            case "bdylist":
                buddyList(acc, reply);
                break;
            case "setnick":
                JSONObject named = device(msg.getString("bid"));
                boolean mine = named != null && acc.getJSONArray("devices").contains(named.getString("uid"));
                if (mine) {
                    named.put("nick", msg.getString("nick"));
                }
                reply.put("code", mine ? 4000 : 4104);
                reply.put("bid", msg.getString("bid"));
                reply.put("nick", msg.getString("nick"));
                break;
            case "rmbdy_req":
                reply.put("method", "rmbdy_result");
                reply.put("code", acc.getJSONArray("devices").remove(msg.getString("bid")) ? 4000 : 4104);
                reply.put("bid", msg.getString("bid"));
                break;
            case "on_addbdy_resp":
                addBuddyResponse(acc, msg, reply);
                break;
            case "almlist":
            case "ringlist":
            case "locklist":
            case "lockmsglist":
            case "lockalarmlist":
                reply.put("code", 4000);
                reply.put(method, records(acc, method, msg));
                break;
            case "delalm":
                reply.put("code", 4000);
                reply.put("count", delete(acc, "alarms", "aid", msg.getString("bid"), msg.getJSONArray("aid"), null));
                break;
            case "delring":
                reply.put("code", 4000);
                reply.put("count", delete(acc, "rings", "fid", msg.getString("bid"), msg.getJSONArray("fid"), null));
                break;
            case "dellockmsg":
            case "dellockalarm":
                reply.put("code", 4000);
                reply.put("count", delete(acc, method.equals("dellockmsg") ? "lockmsgs" : "lockalarms", "id",
                        msg.getString("bid"), msg.getJSONArray("id"), msg.getString("lockid")));
                break;
            default:
                return;
        }
        send(channel, reply);
    }

    /** a seeded account with its app key gets code 4000 and its uid; any other is closed with 4102 */
    private void login(WebSocketChannel channel, String appKey, JSONObject msg) {
        JSONObject found = null;
        for (Object o : seed.getJSONArray("accounts")) {
            JSONObject a = (JSONObject) o;
            if ("login".equals(msg.getString("method")) && a.getString("account").equalsIgnoreCase(msg.getString("username"))
                    && a.getString("appkey").equals(appKey)) {
                found = a;
            }
        }
        if (found == null) {
            WebSockets.sendClose(4102, "user not found", channel, null);
            return;
        }
        String uid = found.getString("uid");
        channel.setAttribute("uid", uid);
        connections.put(uid, channel);
        JSONObject reply = new JSONObject();
        reply.put("method", "login");
        reply.put("code", 4000);
        reply.put("uid", uid);
        reply.put("stunip", host);
        reply.put("stunport", port);
        reply.put("turnip", host);
        reply.put("turnport", port);
        reply.put("relayip", host);
        reply.put("relayport", port);
        reply.put("curtime", System.currentTimeMillis());
        send(channel, reply);
        for (Object o : found.containsKey("pending") ? found.getJSONArray("pending") : new JSONArray()) {
            JSONObject request = (JSONObject) o;
            JSONObject push = buddyInfo(device(request.getString("bid")));
            push.put("method", "on_addbdy_req");
            push.put("reqid", request.getString("reqid"));
            send(channel, push);
        }
    }

    private JSONObject buddyInfo(JSONObject device) {
        JSONObject b = new JSONObject();
        b.put("name", device.getString("name"));
        b.put("nick", device.getString("nick"));
        b.put("bid", device.getString("uid"));
        b.put("role", device.getIntValue("role"));
        return b;
    }

    private JSONObject onlineInfo(JSONObject device) {
        JSONObject o = new JSONObject();
        o.put("uid", device.getString("uid"));
        o.put("bid", device.getString("uid"));
        o.put("status", device.getBooleanValue("online") ? 1 : 0);
        return o;
    }

    private void buddyList(JSONObject acc, JSONObject reply) {
        JSONArray buddies = new JSONArray();
        JSONArray onlines = new JSONArray();
        for (Object bid : acc.getJSONArray("devices")) {
            JSONObject d = device((String) bid);
            buddies.add(buddyInfo(d));
            if (d.getBooleanValue("online")) {
                onlines.add(onlineInfo(d));
            }
        }
        reply.put("bdylist", buddies);
        reply.put("onlines", onlines);
    }

    /** a pending request to add a device: allowed, the device joins the account */
    private void addBuddyResponse(JSONObject acc, JSONObject msg, JSONObject reply) {
        reply.put("method", "on_addbdy_result");
        reply.put("reqid", msg.getString("reqid"));
        JSONArray pending = acc.getJSONArray("pending");
        for (Iterator<Object> it = pending.iterator(); it.hasNext(); ) {
            JSONObject request = (JSONObject) it.next();
            if (!request.getString("reqid").equals(msg.getString("reqid"))) {
                continue;
            }
            it.remove();
            if (msg.getIntValue("allow") != 1) {
                reply.put("code", 4001);
                return;
            }
            JSONObject d = device(request.getString("bid"));
            acc.getJSONArray("devices").add(d.getString("uid"));
            reply.put("code", 4000);
            reply.put("added_bdy", buddyInfo(d));
            JSONArray onlines = new JSONArray();
            onlines.add(onlineInfo(d));
            reply.put("onlines", onlines);
            return;
        }
        reply.put("code", 4104);
    }

    private static final Map<String, String> TABLES = Map.of("almlist", "alarms", "ringlist", "rings",
            "locklist", "locks", "lockmsglist", "lockmsgs", "lockalarmlist", "lockalarms");

    /** a ring's ringtime, or any other record's time */
    private static long timeOf(JSONObject record) {
        return record.getLongValue(record.containsKey("ringtime") ? "ringtime" : "time");
    }

    /** the account's records of a device, in [start, end], newest first, paged by offset and limit */
    private JSONArray records(JSONObject acc, String method, JSONObject msg) {
        String devid = msg.getString("devid");
        String lockid = msg.getString("lockid");
        List<JSONObject> found = new ArrayList<>();
        for (Object o : seed.getJSONArray(TABLES.get(method))) {
            JSONObject r = (JSONObject) o;
            long time = timeOf(r);
            if (!r.getString("bid").equals(devid) || !acc.getJSONArray("devices").contains(devid)
                    || (lockid != null && !lockid.equals(r.getString("lockid")))) {
                continue;
            }
            if (msg.containsKey("start") && (time < msg.getLongValue("start") || time > msg.getLongValue("end"))) {
                continue;
            }
            JSONObject copy = new JSONObject(new HashMap<>(r));
            copy.remove("password");
            found.add(copy);
        }
        found.sort((a, b) -> Long.compare(timeOf(b), timeOf(a)));
        int offset = msg.getIntValue("offset");
        int limit = msg.containsKey("limit") ? msg.getIntValue("limit") : found.size();
        JSONArray page = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            page.add(found.get(i));
        }
        return page;
    }

    /** deletes the listed records of a device; with no list, all of them */
    private int delete(JSONObject acc, String table, String idKey, String bid, JSONArray ids, String lockid) {
        if (bid == null || !acc.getJSONArray("devices").contains(bid)) {
            return 0;
        }
        int count = 0;
        for (Iterator<Object> it = seed.getJSONArray(table).iterator(); it.hasNext(); ) {
            JSONObject r = (JSONObject) it.next();
            if (r.getString("bid").equals(bid) && (lockid == null || lockid.equals(r.getString("lockid")))
                    && (ids == null || ids.contains(r.get(idKey)))) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    // ---------------- the seeded devices ----------------

    /** pushes a message from a device to the user that owns it, as if the device had sent it */
    public synchronized void pushFromDevice(String deviceUid, JSONObject msg) {
        for (Object o : seed.getJSONArray("accounts")) {
            JSONObject a = (JSONObject) o;
            WebSocketChannel channel = connections.get(a.getString("uid"));
            if (a.getJSONArray("devices").contains(deviceUid) && channel != null) {
                msg.put("from", deviceUid);
                msg.put("to", a.getString("uid"));
                send(channel, msg);
            }
        }
    }

    /** the messages that signed-in users have sent, oldest first */
    public synchronized List<JSONObject> received() {
        return new ArrayList<>(received);
    }

    /** what a device keeps, as a later deviceinfo or alarm_get reports it */
    public synchronized JSONObject deviceSettings(String deviceUid) {
        return new JSONObject(new HashMap<>(device(deviceUid).getJSONObject("settings")));
    }

    private JSONObject devst(JSONObject device, boolean online) {
        JSONObject m = buddyInfo(device);
        m.put("method", "devst");
        m.put("uid", device.getString("uid"));
        m.put("status", online ? 1 : 0);
        return m;
    }

    private static final String[] SETTING_KEYS = {"alarm_enable", "battery_level", "battery_status",
            "storage_total_size", "storage_free_size", "db_light_enable", "wifi_config", "wifi_level",
            "sw_version", "hw_version", "doorbell_ring"};
    private static final String[] PIR_KEYS = {"sense_time", "sense_sensitivity", "ringtone", "volume", "capture_num", "format"};

    /** marks the first reply "try" and adds a copy of it marked "ok", which it returns */
    private static JSONObject tryThenOk(List<JSONObject> replies) {
        JSONObject reply = replies.get(0);
        reply.put("state", "try");
        JSONObject ok = new JSONObject(new HashMap<>(reply));
        ok.put("state", "ok");
        replies.add(ok);
        return ok;
    }

    private void deviceReceive(JSONObject device, String user, JSONObject msg) {
        String dev = device.getString("uid");
        String method = msg.getString("method");
        String state = msg.getString("state");
        JSONObject settings = device.getJSONObject("settings");
        JSONObject reply = new JSONObject();
        reply.put("from", dev);
        reply.put("to", user);
        reply.put("sid", msg.getString("sid"));
        List<JSONObject> replies = new ArrayList<>();
        replies.add(reply);
        switch (method) {
            case "call":
                reply.put("method", "call");
                if ("open".equals(state)) {
                    tryThenOk(replies).put("vdirect", true);
                } else {
                    replies.clear();
                }
                break;
            case "punch":
                reply.put("method", "punch");
                if ("open".equals(state) && (device.getBooleanValue("nopunch") || device.getBooleanValue("notransport"))) {
                    reply.put("state", "close");
                    reply.put("code", 4003);
                } else if ("open".equals(state)) {
                    reply.put("state", "try");
                    reply.put("host", host + ":" + port);
                    reply.put("srvflx", host + ":" + port);
                } else if ("ok".equals(state)) {
                    reply.put("state", "ok");
                } else {
                    replies.clear();
                }
                break;
            case "relay":
                // a device that can't be punched is reached through the relay at this stand-in's address
                if ("open".equals(state) && device.getBooleanValue("nopunch") && !device.getBooleanValue("notransport")) {
                    reply.put("method", "relay");
                    tryThenOk(replies).put("relay", host + ":" + port);
                    break;
                }
            case "turn":
            case "lan":
                reply.put("method", method);
                reply.put("state", "close");
                reply.put("code", 4003);
                if (!"open".equals(state)) {
                    replies.clear();
                }
                break;
            case "deviceinfo":
                reply.put("method", "deviceinfo_result");
                for (String key : SETTING_KEYS) {
                    reply.put(key, settings.get(key));
                }
                JSONArray names = seed.getJSONArray("ringtones");
                reply.put("doorbell_ring_name", names.getString(settings.getIntValue("doorbell_ring") % names.size()));
                break;
            case "alarm_get":
            case "alarm_set":
                for (String key : PIR_KEYS) {
                    if (method.equals("alarm_set") && msg.containsKey(key)) {
                        settings.put(key, msg.get(key));
                    }
                    reply.put(key, settings.get(key));
                }
                reply.put("method", method + "_result");
                break;
            case "upload_log":
                reply.put("method", "upload_log_done");
                reply.put("result", 0);
                break;
            case "devupg":
                reply.put("method", "upgrade_result");
                reply.put("result", 0);
                break;
            case "zigbee_open_lock":
                int result = 1;
                for (Object o : seed.getJSONArray("locks")) {
                    JSONObject lock = (JSONObject) o;
                    if (lock.getString("lockid").equals(msg.getString("lockid")) && lock.getString("bid").equals(dev)
                            && lock.getString("password").equals(msg.getString("password"))) {
                        result = 0;
                    }
                }
                reply.put("method", "zigbee_open_lock_result");
                reply.put("lockid", msg.getString("lockid"));
                reply.put("result", result);
                break;
            case "alarm_enable":
            case "db_light_enable":
            case "set_doorbell_ring":
            case "change_wifi":
            case "restart_device":
                if ("set_doorbell_ring".equals(method)) {
                    settings.put("doorbell_ring", msg.getIntValue("ringtone"));
                } else if ("change_wifi".equals(method)) {
                    settings.put("wifi_config", msg.getString("ssid"));
                    reply.put("ssid", msg.getString("ssid"));
                } else if ("restart_device".equals(method)) {
                    replies.add(devst(device, false));
                    replies.add(devst(device, true));
                } else {
                    settings.put(method, msg.getIntValue("enable"));
                }
                reply.put("method", method + "_result");
                reply.put("result", 0);
                break;
            default:
                // a method the device doesn't know goes unanswered
                return;
        }
        for (JSONObject r : replies) {
            pushFromDevice(dev, r);
        }
    }
}
