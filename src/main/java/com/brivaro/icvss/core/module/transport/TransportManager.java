/*
 * Sets up and tears down four kinds of peer transport session (punch, lan, turn, relay) by
 * exchanging JSON signaling messages with a Buddy through the MessageSender that the client
 * returns for that buddy. Outgoing sessions start in the create methods. Incoming signaling enters
 * through dispatch, which routes on the message method to a handler that finds or creates the
 * session under its "sid" and acts on the "state" field: open, try, ok or close. All sessions
 * share one map keyed by session id, filled by the create methods and the open branches and
 * emptied by the close methods. Native transports report through private listener classes, most of
 * which move their session work onto the engine's scheduled tasks.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.MessageHandler;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.impl.ICVSSMessage;
import com.brivaro.icvss.core.impl.IcvssClientImpl;
import com.brivaro.icvss.core.impl.NamedTask;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.core.module.user.UserManager;
import com.brivaro.icvss.jni.NativeLanListener;
import com.brivaro.icvss.jni.NativeP2PListener;
import com.brivaro.icvss.jni.NativeRelayClientListener;
import com.brivaro.icvss.jni.NativeRelayPeerListener;
import com.brivaro.icvss.jni.NativeTurnClientListener;
import com.brivaro.icvss.jni.NativeTurnPeerListener;
import com.brivaro.icvss.jni.TransportLanPeer;
import com.brivaro.icvss.jni.TransportLanServer;
import com.brivaro.icvss.jni.TransportP2P;
import com.brivaro.icvss.jni.TransportRelayClient;
import com.brivaro.icvss.jni.TransportRelayPeer;
import com.brivaro.icvss.jni.TransportTurnClient;
import com.brivaro.icvss.jni.TransportTurnPeer;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.MessageSender;
import com.brivaro.icvss.utils.ResultCode;
import com.brivaro.icvss.websocket.WSClient;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportManager implements MessageHandler {
    protected final static String TAG = "transport";

    /**
     * One SecureRandom shared by every call to newSessionId, so all session ids come from the same
     * generator.
     */
    private static final SecureRandom SESSION_ID_RANDOM = new SecureRandom();

    /**
     * Set through setRole; each TransportP2P built here receives true exactly when this equals
     * ICVSSRoleType.DEVICE.
     */
    private ICVSSRoleType roleType;
    /**
     * Supplies the per-buddy MessageSender whose from, to and connection fields address every
     * signaling message this class sends.
     */
    private IcvssClientImpl  sender = null;

    /**
     * Advertised as "port" in the lan "ok" reply; the opening side then connects to this port at
     * the buddy's LAN address.
     */
    private final int lanPort = 9020;

    /**
     * STUN endpoint handed to each TransportP2P. setStunServer and setStunPort ignore blank names
     * and non-positive ports, so it stays null and 0 until they receive usable values.
     */
    private String stunServer = null;
    private int stunPort = 0;

    /**
     * TURN server used only by the answering side of a turn session, as the target of its
     * TransportTurnClient.
     */
    private String turnHost = null;
    private int turnPort = 0;

    /**
     * Relay server used only by the answering side of a relay session, as the target of its
     * TransportRelayClient.
     */
    private String relayHost = null;
    private int relayPort = 0;
    private String turnUser = null;
    private String turnPassword = null;
    /**
     * When non-blank, createTurnSession and createRelaySession use this value directly as the
     * "srvflx" of the open message instead of gathering one with a TransportP2P.
     */
    private String turnRelay = null; // guy srvflx

    private TransportLanServer lanServer = null;

	/**
	 * Single registry for every session kind, keyed by session id alone. Because it is a
	 * concurrent map, close() can iterate while other calls add or remove entries without a
	 * ConcurrentModificationException.
	 */
	private ConcurrentHashMap<String, TransportSession> sessions = new ConcurrentHashMap<String, TransportSession>();

	private ICVSSEngineImpl engine;

	private UserManager buddyManager;

	/**
	 * Plain flag, read through isRunning and written through setRunning or directly, since it is
	 * public.
	 */
	public boolean running = false;



    /**
     * Keeps the three collaborators only; the STUN, TURN and relay fields stay null or 0 until
     * their setters run.
     */
    public TransportManager(IcvssClientImpl sender, ICVSSEngineImpl engine,
    		UserManager buddyManager) {
        this.sender = sender;
        this.engine = engine;
        this.buddyManager = buddyManager;
    }

    /**
     * Host and port are replaced only when given a non-null host or a positive port, but user,
     * password and relay are always overwritten, so null clears them. For example
     * setTurnConfig(null, 0, "u", "p", null) keeps the earlier host and port, stores the
     * credentials and blanks turnRelay, so later turn and relay sessions gather their srvflx
     * instead.
     */
    public void setTurnConfig(String host, int port, String userId, String password, String relay)
    {
        if (null != host) {
            this.turnHost = host;
        }
        if (0 < port) {
            this.turnPort = port;
        }
        this.turnUser = userId;
        this.turnPassword = password;
        this.turnRelay = relay;
    }

    /**
     * Logs the session count, then each session's transport type and state, reading the concurrent
     * map without locking.
     */
    public void printStates() {
    	ELog.i(TAG, "transport count: ", sessions.size());
    	for (Map.Entry<String, TransportSession> e : sessions.entrySet()) {
    		TransportSession s = e.getValue();
    		ELog.i(TAG, s.getTransportType(), " state: ", s.getState());
    	}
    }

    /**
     * Routes by message.method; any other method is ignored. A JSONException from a missing field
     * such as "sid", "state" or "from" is printed and the message dropped, while other runtime
     * exceptions raised by the handlers, such as NumberFormatException or ClassCastException, pass
     * out of this method.
     */
    @Override
    public void dispatch(ICVSSMessage message) {

        String type = message.method;
        try {
            if ("punch".equals(type)) {
                handlePunch(message);
            } else if ("turn".equals(type)) {
                handleTurn(message);
            } else if ("lan".equals(type)) {
                handleLan(message);
            } else if ("relay".equals(type)) {
                handleRelay(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setStunServer(String server) {
        // A blank name is ignored, so an earlier setting survives.
        if (StringUtils.isNotBlank(server)) {
            this.stunServer = server;
        }
    }

    public void setStunPort(int port) {
        // Zero or negative ports are ignored, keeping the earlier value.
        if (port > 0) {
            this.stunPort = port;
        }
    }

    public void setRelayHost(String host)
    {
        // A blank host keeps the earlier relay host.
        if (StringUtils.isNotBlank(host)) {
            this.relayHost = host;
        }
    }

    public void setRelayPort(int port) {
        if (port > 0) {
            this.relayPort = port;
        }
    }


    /**
     * Decides the DEVICE flag of each TransportP2P created afterwards; sessions built before a
     * change keep the flag they were given.
     */
    @Override
    public void setRole(ICVSSRoleType role) {
        this.roleType = role;
    }

    /**
     * Tells the buddy this punch session is closing, then drops it from the map. A failure while
     * getting the sender or sending is printed and removal still happens, so a session never stays
     * registered because its close notice failed. The lan, turn and relay variants below follow
     * the same steps with their own method name.
     */
    public void closeSession(P2PSession session) {
        JSONObject json = new JSONObject();
        try {
            MessageSender to = sender.getSender(session.getBuddy());
            json.put("method", "punch");
            json.put("from", to.from);
            json.put("to", to.to);
            json.put("sid", session.getSessionId());
            json.put("state", "close");
            to.connection.sendMessage(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        sessions.remove(session.getSessionId());
    }

    public void closeSession(LanSession session) {
        JSONObject json = new JSONObject();
        try {
            MessageSender to = sender.getSender(session.getBuddy());
            json.put("method", "lan");
            json.put("from", to.from);
            json.put("to", to.to);
            json.put("sid", session.getSessionId());
            json.put("state", "close");
            to.connection.sendMessage(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        sessions.remove(session.getSessionId());
    }


    public void closeTurnSession(TurnSession session) {
        JSONObject json = new JSONObject();
        try {
            MessageSender to = sender.getSender(session.getBuddy());
            json.put("method", "turn");
            json.put("from", to.from);
            json.put("to", to.to);
            json.put("sid", session.getSessionId());
            json.put("state", "close");
            to.connection.sendMessage(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        sessions.remove(session.getSessionId());
    }

    public void closeSession(RelaySession session) {

        JSONObject json = new JSONObject();
        try {
            MessageSender to = sender.getSender(session.getBuddy());
            json.put("method", "relay");
            json.put("from", to.from);
            json.put("to", to.to);
            json.put("sid", session.getSessionId());
            json.put("state", "close");
            to.connection.sendMessage(json.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        sessions.remove(session.getSessionId());
    }

    /**
     * Looks up by sid only; returns null when no session has that id.
     */
    public TransportSession getSession(String type, String sid) {
        return sessions.get(sid);
    }

    /**
     * Sixteen characters drawn from letters and digits over the full character range (start and
     * end both 0), using SESSION_ID_RANDOM. This id becomes the "sid" the buddy echoes back, which
     * ties every later message to this session.
     */
    private static String newSessionId() {
        return RandomStringUtils.random(16, 0, 0, true, true, null, SESSION_ID_RANDOM);
    }



    /**
     * Runs on the engine's task scheduler rather than the caller's thread and calls close() on
     * each registered session; this method itself removes no map entries.
     */
    @Override
    public void close() {
    	engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
                for (Map.Entry<String, TransportSession> entry : sessions.entrySet()) {
                    TransportSession value = entry.getValue();
                    value.close();
                }
			}

			@Override
			public String getName() {
				return "TransportManager_close";
			}
    	});
    }

    /**
     * Gives the negotiator this manager as its session factory and the same engine, so sessions it
     * asks for are built by the create methods and land in this map.
     */
    public TransportNegotiator createNegotiator() {
    	TransportNegotiator negotiator = new TransportNegotiator();
    	negotiator.sessionFactory = this;
    	negotiator.engine = engine;
    	return negotiator;
    }

    /**
     * Outgoing punch session. The PunchListener is attached before gather() starts so no gather
     * callback is missed, and the session is registered right after. No signaling leaves here: the
     * first message is sent once gathering succeeds. PunchListener sends state "open" while the
     * session isPrepare and "try" once it isTrying; only the answering side in handlePunch calls
     * markTrying before gathering.
     */
    public P2PSession createPunchSession(Buddy buddy, SessionListener listener) {
        P2PSession session = new P2PSession(engine, this,  newSessionId());
        session.setListener(listener);
        TransportP2P p2p = new TransportP2P(this.stunServer, this.stunPort, this.roleType == ICVSSRoleType.DEVICE);
        session.setTransport(p2p);
        session.setBuddy(buddy);
        p2p.setListener(new PunchListener(session));
        p2p.gather();
        sessions.put(session.getSessionId(), session);
        return session;
    }


    /**
     * Outgoing LAN session. The address stored with setLocalAddress is the host address of the
     * remote end of the buddy's LAN socket; the "ok" branch of handleLan later connects to it at
     * the port from the reply. The open message goes out at once; if building or sending it
     * throws, null is returned and the session is never registered.
     */
    public LanSession createLanSession(Buddy buddy, SessionListener listener) {
        LanSession session = new LanSession(engine, this,  newSessionId());
        session.setListener(listener);
        session.setLocalAddress(buddy.getLanSocket().getRemoteAddress().getAddress().getHostAddress());
        session.setBuddy(buddy);

        JSONObject json = new JSONObject();
        try {
            MessageSender to = sender.getSender(session.getBuddy());
            json.put("method", "lan");
            json.put("from", to.from);
            json.put("to", to.to);
            json.put("state", "open");
            json.put("sid", session.getSessionId());
            to.connection.sendMessage(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        sessions.put(session.getSessionId(), session);
        return session;
    }

    /**
     * Outgoing TURN session with two paths. With turnRelay blank, a TransportP2P gathers and
     * TurnGatherListener sends the open message later, carrying the gathered srvflx IP. Otherwise
     * turnRelay becomes the token and the open message with it goes out now. The session is
     * registered in both paths; null is returned only when that immediate send fails.
     */
    public  TurnSession createTurnSession(final Buddy buddy, SessionListener listener) {
    	final TurnSession session = new TurnSession(engine, this, newSessionId());
        session.setListener(listener);
        session.setBuddy(buddy);

        if (StringUtils.isBlank(this.turnRelay)) {
            final TransportP2P p2p = new TransportP2P(this.stunServer, this.stunPort, this.roleType == ICVSSRoleType.DEVICE);
            p2p.setListener(new TurnGatherListener(session));
            session.setP2pTransport(p2p);
            p2p.gather();
        } else  {
            session.setToken(turnRelay);

            JSONObject json = new JSONObject();
            try {
                MessageSender to = sender.getSender(session.getBuddy());
                json.put("method", "turn");
                json.put("from", to.from);
                json.put("to", to.to);
                json.put("state", "open");
                json.put("sid", session.getSessionId());
                json.put("srvflx", session.getToken());
                to.connection.sendMessage(json.toString());

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        sessions.put(session.getSessionId(), session);
        return session;
    }



    /**
     * Same two paths as createTurnSession, but with RelayGatherListener and method "relay"; the
     * answering side uses the srvflx value it receives as the relay peer id.
     */
    public RelaySession createRelaySession(final Buddy buddy, SessionListener listener) {
    	final RelaySession session = new RelaySession(engine, this, newSessionId());
        session.setListener(listener);
        session.setBuddy(buddy);

        if (StringUtils.isBlank(this.turnRelay)) {
            final TransportP2P p2p= new TransportP2P(this.stunServer, this.stunPort, this.roleType == ICVSSRoleType.DEVICE);
            p2p.setListener(new RelayGatherListener(session));
            session.setP2pTransport(p2p);
            p2p.gather();
        } else  {
            session.setToken(turnRelay);
            JSONObject json = new JSONObject();
            try {
                MessageSender to = sender.getSender(session.getBuddy());
                json.put("method", "relay");
                json.put("from", to.from);
                json.put("to", to.to);
                json.put("state", "open");
                json.put("sid", session.getSessionId());
                json.put("srvflx", session.getToken());

                to.connection.sendMessage(json.toString());

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        sessions.put(session.getSessionId(), session);
        return session;
    }


    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }


    // ==============
    // handle incoming messages
    // ==============
    private void handleLan(ICVSSMessage message) throws JSONException {
        // LAN signaling. The answering side handles "open": it starts a TransportLanServer,
        // replies "ok" with lanPort and marks itself ok at once. The opening side handles that
        // "ok" by connecting a TransportLanPeer to the stored address and port. "try" is accepted
        // and ignored, and "close" ends the session with ResultCode.SUCCESS.
        JSONObject json = message.json;
        String sid = json.getString("sid");
        String state = json.getString("state");
        String from = json.getString("from");
        Buddy buddy;
        if (message.webSocket instanceof WSClient) {
            buddy = buddyManager.getBuddyByUid(from);
        } else {
            buddy = buddyManager.getBuddyByUid(from);
        }
        // A message from a uid the UserManager does not know stops here, before any session
        // lookup.
        if (null == buddy) {
            ELog.e(TAG, "received a call from stranger");
            return;
        }
        ELog.i(TAG, "received a call from ", from);

        // The map holds every session kind, so a sid belonging to a non-LAN session makes this
        // cast throw ClassCastException, which dispatch does not catch.
        LanSession session = (LanSession) sessions.get(sid);
        if (state.equals("open")) {
            // A repeated open for a known sid is dropped, so an existing session is never
            // replaced.
            if (null != session) {
                ELog.e(TAG, "invalid punch open mesage: sid already exist");
                return;
            }

            session = new LanSession(engine, this, sid);
            session.setBuddy(buddy);
            session.markTrying();

            JSONObject send = new JSONObject();
            try {
                // The server is created before the reply is sent, so a failure to create it closes
                // the session without ever telling the buddy "ok".
                session.setServer(new TransportLanServer(new LanServerListener(session)));

                MessageSender sender = this.sender.getSender(buddy);
                send.put("method", message.method);
                send.put("from", sender.from);
                send.put("to", sender.to);
                send.put("sid", sid);
                send.put("state", "ok");
                send.put("port", lanPort);
                sender.connection.sendMessage(send.toString());
                // Marked ok right after the reply, without waiting for the buddy to connect; later
                // connection errors arrive through LanServerListener.onError.
                session.markOk();

            } catch (Exception e) {
                // Any failure closes the session and returns before it is added to the map.
                e.printStackTrace();
                session.close();
                return;
            }

            sessions.put(sid, session);
        } else if (state.equals("try")) {

        } else if (state.equals("ok")) {
            ELog.v(TAG, "lan msg: ok");
            if (null == session) {
                ELog.e(TAG, "the lan session not exist");
                return;
            }
            // An "ok" arriving after a local close is ignored, so no peer is created for a dead
            // session.
            if (session.isClosed()) {
                ELog.e(TAG, "this lan session already closed");
                return;
            }
            int port = json.getInt("port");

            try {
                TransportLanPeer peer = new TransportLanPeer();
                peer.setListener(new LanPeerListener(session));
                session.setPeer(peer);
                peer.connect(sid, session.getLocalAddress(), port);
            } catch (IOException e) {
                JSONObject send = new JSONObject();
                MessageSender sender = this.sender.getSender(session.getBuddy());
                send.put("method", "lan");
                send.put("from", sender.from);
                send.put("to", sender.to);
                send.put("sid", sid);
                send.put("state", "close");
                send.put("code", ResultCode.NETWORK_ERROR);
                send.put("reason", "connect to lan address failed");
                try {
                    sender.connection.sendMessage(send.toString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }

        } else if (state.equals("close")) {
            ELog.v(TAG, "lan msg: close");
            if (null == session) {
                ELog.e(TAG, "lan turn session not exist");
                return;
            }
            // A remote close is passed to onError with SUCCESS, so the session ends through its
            // usual error path carrying a success code.
            session.onError(ResultCode.SUCCESS);
        }
    }


    /**
     * TURN signaling. The answering side takes "open": it stores the srvflx value as the session
     * secret, replies "try", then starts a TransportTurnClient toward turnHost and turnPort;
     * TurnClientListener later sends "ok" with the relay address. The opening side takes that "ok"
     * and builds a TransportTurnPeer to the relay. "try" is ignored and "close" ends the session
     * with SUCCESS.
     */
    private void handleTurn(ICVSSMessage message) throws JSONException {

        JSONObject json = message.json;
        String sid = json.getString("sid");
        String state = json.getString("state");
        String from = json.getString("from");
        Buddy buddy;
        if (message.webSocket instanceof WSClient) {
            buddy = buddyManager.getBuddyByUid(from);
        } else {
            buddy = buddyManager.getBuddyByUid(from);
        }
        if (null == buddy) {
            ELog.e(TAG, "received a call from stranger");
            return;
        }
        ELog.i(TAG, "received a call from ", from);

        TurnSession session = (TurnSession) sessions.get(sid);
        if (state.equals("open")) {
            if (null != session) {
                ELog.e(TAG, "invalid punch open mesage: sid already exist");
                return;
            }

            session = new TurnSession(engine, this, sid);
            session.setBuddy(buddy);
            session.markTrying();

            // A missing "srvflx" throws JSONException after the session object exists but before
            // it is registered, so dispatch simply drops the message.
            String guy = json.getString("srvflx");

            session.setSecret(guy);

            JSONObject send = new JSONObject();
            try {
                MessageSender sender = this.sender.getSender(buddy);
                send.put("method", "turn");
                send.put("from", sender.from);
                send.put("to", sender.to);
                send.put("sid", sid);
                // The reply is sent before the client starts; the opening side ignores "try" and
                // acts only on the later "ok".
                send.put("state", "try");
                sender.connection.sendMessage(send.toString());

                TransportTurnClient turnClient = new TransportTurnClient(turnHost, turnPort, guy, new TurnClientListener(session));

                // Credentials are set only when both user and password are non-blank; otherwise
                // the client starts without them.
                if (StringUtils.isNotBlank(turnUser) && StringUtils.isNotBlank(turnPassword)) {
                    turnClient.setCredential(turnUser, turnPassword);
                }
                session.setTurnClient(turnClient);
                turnClient.start();
            } catch (Exception e) {
                // Any failure closes the session and returns before it is added to the map.
                e.printStackTrace();
                session.close();
                return;
            }
            sessions.put(sid, session);
        } else if (state.equals("try")) {
        } else if (state.equals("ok")) {
            ELog.v(TAG, "turn msg: ok");
            if (null == session) {
                ELog.e(TAG, "the turn session not exist");
                return;
            }
            if (session.isClosed()) {
                ELog.e(TAG, "this turn session already closed");
                return;
            }

            // "relay" holds "ip:port" as built in TurnClientListener. For "hostA:5000" the split
            // gives turn[0] = "hostA" and turn[1] = "5000". A value without ':' makes turn[1]
            // throw ArrayIndexOutOfBoundsException, which dispatch does not catch.
            String relay = json.getString("relay");
            String[] turn = relay.split(":");

            try {
                TransportTurnPeer peer = new TransportTurnPeer(turn[0], Integer.valueOf(turn[1]), new TurnPeerListener(session));
                session.setTurnPeer(peer);
                ELog.v(TAG, "TurnSession ----> session.setTurnPeer(turnClient) ");
            } catch (IOException e) {
                JSONObject send = new JSONObject();
                MessageSender sender = this.sender.getSender(session.getBuddy());
                send.put("method", "turn");
                send.put("from", sender.from);
                send.put("to", sender.to);
                send.put("sid", sid);
                send.put("state", "close");
                send.put("code", ResultCode.NETWORK_ERROR);
                send.put("reason", "connect to relay address failed");
                try {
                    sender.connection.sendMessage(send.toString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }

        } else if (state.equals("close")) {
            ELog.v(TAG, "turn msg: close");
            if (null == session) {
                ELog.e(TAG, "the turn session not exist");
                return;
            }
            session.onError(ResultCode.SUCCESS);
        }
    }

    /**
     * Hole-punch signaling. On "open" the answering side builds its own P2P session, marks it
     * trying, records the buddy's host and srvflx addresses and starts gathering; its
     * PunchListener then replies "try" with its own addresses and punches. The opening side takes
     * "try", records the answer's addresses and punches too. "ok" marks the session ok, and
     * "close" ends it with SUCCESS.
     */
    public void handlePunch(ICVSSMessage message) throws JSONException {
        JSONObject json = message.json;
        String sid = json.getString("sid");
        String state = json.getString("state");
        String from = json.getString("from");
        Buddy buddy;
        if (message.webSocket instanceof WSClient) {
            buddy = buddyManager.getBuddyByUid(from);
        } else {
            buddy = buddyManager.getBuddyByUid(from);
        }
        if (null == buddy) {
            ELog.e(TAG, "received a punch from stranger");
            return;
        }
        ELog.i(TAG, "received a punch from ", from);

        P2PSession session = (P2PSession) sessions.get(sid);
        if (state.equals("open")) {
            if (null != session) {
                ELog.e(TAG, "invalid punch open mesage: sid already exist");
                return;
            }

            session = new P2PSession(engine, this, sid);
            session.setBuddy(buddy);
            TransportP2P p2p= new TransportP2P(this.stunServer, this.stunPort, this.roleType == ICVSSRoleType.DEVICE);
            p2p.setListener(new PunchListener(session));
            session.setTransport(p2p);
            // Marked trying before gathering, so the gather callback sends "try" rather than
            // "open" and punches afterwards.
            session.markTrying();

            // "host" and "srvflx" are "ip:port" strings as built in PunchListener; "hostA:5000"
            // becomes host[0] = "hostA" and port 5000. Integer.valueOf throws
            // NumberFormatException on a non-numeric port, which passes out of dispatch.
            String addr = json.getString("host");
            String[] host = addr.split(":");

            String guy = json.getString("srvflx");
            String[] ss = guy.split(":");

            session.setPunchInfo(host[0], Integer.valueOf(host[1]), ss[0], Integer.valueOf(ss[1]));
            // Gathering starts only after the punch info is stored, so the punch that follows
            // gathering already has its targets.
            p2p.gather();
            sessions.put(sid, session);
        } else if (state.equals("try")) {
            if (null == session) {
                ELog.e(TAG, "the punch session not exist");
                return;
            }
            String addr = json.getString("host");
            String[] host = addr.split(":");

            String guy = json.getString("srvflx");
            String[] ss = guy.split(":");

            session.setPunchInfo(host[0], Integer.valueOf(host[1]), ss[0], Integer.valueOf(ss[1]));
            // Punches right away, because this side gathered before it sent "open".
            session.punch();

        } else if (state.equals("ok")) {
            ELog.v(TAG, "received punch ok");
            if (null == session) {
                ELog.e(TAG, "the punch session not exist");
                return;
            }
            // The buddy's PunchListener.onPunchSuccess sends this "ok", so here the session learns
            // the buddy's punch worked.
            session.markOk();
        } else if (state.equals("close")) {
            if (null == session) {
                ELog.e(TAG, "the punch session not exist");
                return;
            }
            session.onError(ResultCode.SUCCESS);
        }
    }


    /**
     * Relay signaling, shaped like handleTurn. The answering side takes "open", stores srvflx as
     * the peer id, replies "try" and starts a TransportRelayClient toward relayHost and relayPort;
     * RelayClientListener later sends "ok" with the relay address. The opening side takes "ok" and
     * builds a TransportRelayPeer to it with the same sid. "try" is ignored and "close" ends the
     * session with SUCCESS.
     */
    private void handleRelay(ICVSSMessage message) throws JSONException {
        JSONObject json = message.json;
        String sid = json.getString("sid");
        String state = json.getString("state");
        String from = json.getString("from");
        // Logs the whole incoming message at verbose level.
        ELog.v(TAG, "----  json.toString: ----" , json.toString());
        Buddy buddy;
        if (message.webSocket instanceof WSClient) {
            buddy = buddyManager.getBuddyByUid(from);
        } else {
            buddy = buddyManager.getBuddyByUid(from);
        }
        if (null == buddy) {
            ELog.e(TAG, "received a call from stranger");
            return;
        }
        ELog.i(TAG, "received a call from ", from);

        RelaySession session = (RelaySession) sessions.get(sid);
        if (state.equals("open")) {
            ELog.i(TAG, " RelaySession ----> open ");

            if (null != session) {
                ELog.e(TAG, "invalid punch open mesage: sid already exist");
                return;
            }

            ELog.i(TAG, " RelaySession ----> new RelaySession ");
            session = new RelaySession(engine, this, sid);
            session.setBuddy(buddy);
            session.markTrying();

            String guy = json.getString("srvflx");

            session.setPeerId(guy);

            JSONObject send = new JSONObject();
            try {
                ELog.i(TAG, " RelaySession ----> core.getSender(buddy) ");
                MessageSender sender = this.sender.getSender(buddy);
                send.put("method", "relay");
                send.put("from", sender.from);
                send.put("to", sender.to);
                send.put("sid", sid);
                send.put("state", "try");
                sender.connection.sendMessage(send.toString());

                ELog.i(TAG, " RelaySession ---->send relay try Message...");
                ELog.i(TAG, " RelaySession ---->relayIP: ", this.relayHost, "  relayPort: ", this.relayPort );

                // The relay client receives both the peer id and the sid; the opening side passes
                // the same sid to its TransportRelayPeer.
                TransportRelayClient relayClient = new TransportRelayClient(relayHost, relayPort, guy, sid, new RelayClientListener(session));
                session.setRelayClient(relayClient);
                relayClient.start();
                ELog.i(TAG, " RelaySession ----> start ");
            } catch (Exception e) {
                e.printStackTrace();
                session.close();
                return;
            }
            sessions.put(sid, session);
        } else if (state.equals("try")) {
        } else if (state.equals("ok")) {
            ELog.v(TAG, "relay msg: ok");
            if (null == session) {
                ELog.e(TAG, "the relay session not exist");
                return;
            }
            if (session.isClosed()) {
                ELog.e(TAG, "this relay session already closed");
                return;
            }

            // Split as in handleTurn: "hostA:5000" gives host "hostA" and port 5000, with the same
            // uncaught exceptions for a missing ':' or a non-numeric port.
            String relay = json.getString("relay");
            String[] relays = relay.split(":");

            try {
                TransportRelayPeer peer = new TransportRelayPeer(relays[0], Integer.valueOf(relays[1]),sid, new RelayPeerListener(session));
                session.setRelayPeer(peer);

            } catch (IOException e) {
                // A failure to reach the relay is reported to the buddy as "close" with
                // NETWORK_ERROR; the local session stays as it is.
                JSONObject send = new JSONObject();
                MessageSender sender = this.sender.getSender(session.getBuddy());
                send.put("method", "relay");
                send.put("from", sender.from);
                send.put("to", sender.to);
                send.put("sid", sid);
                send.put("state", "close");
                send.put("code", ResultCode.NETWORK_ERROR);
                send.put("reason", "connect to relay address failed");
                try {
                    sender.connection.sendMessage(send.toString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }

        } else if (state.equals("close")) {
            ELog.v(TAG, "relay msg: close");
            if (null == session) {
                ELog.e(TAG, "the relay session not exist");
                return;
            }
            session.onError(ResultCode.SUCCESS);
        }
    }


	/**
	 * Gathers only to learn this side's srvflx IP for the relay open message; only srvflxIp goes
	 * into the token.
	 */
	private class RelayGatherListener implements NativeP2PListener {
        private RelaySession session = null;

        public RelayGatherListener(RelaySession session) {
            this.session = session;
        }

        /**
         * A non-null token means an earlier callback already handled gathering, so a repeat
         * returns at once. The token is set on the callback thread before the task is scheduled,
         * so a second callback is turned away even if the first task has not run yet.
         */
        @Override
        public void onGatherSuccess(String host, int port, final String srvflxIp, int srvflxPort) {

        ELog.i(TAG, "Relay onGatherSuccess: ", srvflxIp);

            if (null != session.getToken()) {
                ELog.w(TAG, "warning, this Relay session is already gathered");
                return;
            }

            session.setToken(srvflxIp);

            engine.scheduleTask(new NamedTask() {
			@Override
                public void run() {
                    // The session may have died between the callback and this task, in which case
                    // nothing is sent.
                    if (session.isStoppedOrClosed()) {
                    	ELog.w(TAG, "Relay session already died");
                        return;
                    }

                    // The P2P transport only served gathering, so it is closed before the open
                    // message leaves.
                    session.closeP2p();

                    JSONObject json = new JSONObject();
                    try {
                        MessageSender to = sender.getSender(session.getBuddy());
                        json.put("method", "relay");
                        json.put("from", to.from);
                        json.put("to", to.to);
                        json.put("state", "open");
                        json.put("sid", session.getSessionId());

                        json.put("srvflx", session.getToken());
                        to.connection.sendMessage(json.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A send failure ends the session with NETWORK_ERROR.
                        session.onError(ResultCode.NETWORK_ERROR);
                    }
                }
				@Override
				public String getName() {
					return "RelayGatherListener_onGatherSuccess";
				}
            });
        }

        /**
         * A gather failure reaches the session on the engine's task scheduler with the native code
         * unchanged.
         */
        @Override
        public void onError(final int code) {
            ELog.e(TAG, "gather srvflx ip for Relay session failed");
            engine.scheduleTask(new NamedTask() {
				@Override
                public void run() {
                    session.onError(code);
                }
				@Override
				public String getName() {
					return "RelayGatherListener_onError";
				}
            });
        }

        /**
         * Punching is not used for this transport, so the callback does nothing.
         */
        @Override
        public void onPunchSuccess() {}
    }


	/**
	 * TURN counterpart of RelayGatherListener: it gathers this side's srvflx IP, closes the P2P
	 * transport and sends the turn "open" message carrying that IP.
	 */
	private class TurnGatherListener implements NativeP2PListener {

        private TurnSession session = null;

        public TurnGatherListener(TurnSession session) {
            this.session = session;
            }

        @Override
        public void onGatherSuccess(String host, int port, final String srvflxIp, int srvflxPort) {
            ELog.i(TAG, "TURN onGatherSuccess: ", srvflxIp);

            // Same repeat guard as in RelayGatherListener: the token is set before scheduling, so
            // only the first callback schedules the open message.
            if (null != session.getToken()) {
                ELog.w(TAG, "warning, this turn session is already gathered");
                return;
            }

            session.setToken(srvflxIp);

            engine.scheduleTask(new NamedTask() {
                @Override
                public void run() {
                    if (session.isStoppedOrClosed()) {
                        ELog.w(TAG, "turn session already died");
                        return;
                    }

                    // Gathering is done, so the P2P transport is closed before "open" is sent.
                    session.closeP2pTransport();

                    JSONObject json = new JSONObject();
                    try {
                        MessageSender to = sender.getSender(session.getBuddy());
                        json.put("method", "turn");
                        json.put("from", to.from);
                        json.put("to", to.to);
                        json.put("state", "open");
                        json.put("sid", session.getSessionId());
                        json.put("srvflx", session.getToken());
                        to.connection.sendMessage(json.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                        session.onError(ResultCode.NETWORK_ERROR);
                    }
                }
				@Override
				public String getName() {
					return "TurnGatherListener_onGatherSuccess";
				}
            });
        }

        /**
         * Passes the native failure code to the session on the engine's task scheduler.
         */
        @Override
        public void onError(final int code) {
            ELog.e(TAG, "gather srvflx ip for turn session failed");
            engine.scheduleTask(new NamedTask() {
				@Override
                public void run() {
                    session.onError(code);
                }
				@Override
				public String getName() {
					return "TurnGatherListener_onError";
				}
            });
        }

        /**
         * No punching happens on this transport, so this stays empty.
         */
        @Override
        public void onPunchSuccess() {}
    }

	/**
	 * Serves the answering side's TransportTurnClient. Once permission succeeds, the scheduled
	 * task marks the session ok and sends "ok" with relay "ip:port" taken from
	 * session.getRelayIp() and getRelayPort(); handleTurn on the opening side splits that string
	 * to reach the relay.
	 */
	private class TurnClientListener implements NativeTurnClientListener {
        TurnSession session = null;

        public TurnClientListener(TurnSession session) {
            this.session = session;
        }

        @Override
        public void onPermitSuccess(final String raddr, final int rport) {
            ELog.v(TAG, "onPermitSuccess");
            engine.scheduleTask(new NamedTask() {
				@Override
                public void run() {
                    if (session.isStoppedOrClosed()) {
                    	ELog.e(TAG, "call session died");
                        return;
                    }

                    // Marked ok before sending, so a failed send leads to onError(NETWORK_ERROR)
                    // on a session that was already ok.
                    session.markOk();

                    JSONObject json = new JSONObject();
                    try {
                        MessageSender to = sender.getSender(session.getBuddy());
                        json.put("method", "turn");
                        json.put("from", to.from);
                        json.put("to", to.to);
                        json.put("state", "ok");
                        json.put("sid", session.getSessionId());
                        json.put("relay", session.getRelayIp() + ":" + session.getRelayPort());
                        to.connection.sendMessage(json.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                        session.onError(ResultCode.NETWORK_ERROR);
                    }

                }
				@Override
				public String getName() {
					return "TurnClientListenerImpl_onPermitSuccess";
				}
            });
        }

        /**
         * Client failures reach the session on the engine's task scheduler with the native code
         * unchanged.
         */
        @Override
        public void onError(final int code) {
            ELog.e(TAG, "TurnClientListenerImpl, error code: ", code);
            engine.scheduleTask(new NamedTask() {
				@Override
                public void run() {
                    session.onError(code);
                }
				@Override
				public String getName() {
					return "TurnClientListenerImpl_onError";
				}
            });
        }
    }

    /**
     * Serves the opening side's TransportTurnPeer. Success marks the session ok unless it was
     * stopped or closed meanwhile, and errors go to session.onError, both on the engine's task
     * scheduler.
     */
    private class TurnPeerListener implements NativeTurnPeerListener {
    	TurnSession session = null;

        public TurnPeerListener(TurnSession session) {
            this.session = session;
        }

        @Override
        public void onError(final int code) {
        	ELog.e(TAG, "TurnPeerListenerImpl, error, code: ", code);
        	engine.scheduleTask(new NamedTask() {
				@Override
                public void run() {
                    session.onError(code);
                }
				@Override
				public String getName() {
					return "TurnPeerListenerImpl onError";
				}
            });
        }

        @Override
        public void onSuccess() {
            ELog.i(TAG, "TurnPeerListenerImpl, onSuccess");
            engine.scheduleTask(new NamedTask() {
				@Override
                public void run() {
					if (session.isStoppedOrClosed()) {
                    	ELog.e(TAG, "this turn session is already closed");
                    	return;
                    }
					session.markOk();
                }
				@Override
				public String getName() {
					return "TurnPeerListenerImpl_onSuccess";
				}
            });
        }
    }

    /**
     * Relay counterpart of TurnClientListener: after permission succeeds it marks the session ok
     * and sends relay "ok" with "ip:port" from the session, which handleRelay on the opening side
     * splits; a send failure ends the session with NETWORK_ERROR.
     */
    private class RelayClientListener implements NativeRelayClientListener {
        RelaySession session = null;

        public RelayClientListener(RelaySession session) {
            this.session = session;
        }
        @Override
        public void onPermitSuccess(final String raddr, final int rport) {

            ELog.v(TAG, " Relay onPermitSuccess");
            engine.scheduleTask(new NamedTask() {
                @Override
                public void run() {
                    if (session.isStoppedOrClosed()) {
                        ELog.e(TAG, "call session died");
                        return;
                    }

                    session.markOk();

                    JSONObject json = new JSONObject();
                    try {
                        MessageSender to = sender.getSender(session.getBuddy());
                        json.put("method", "relay");
                        json.put("from", to.from);
                        json.put("to", to.to);
                        json.put("state", "ok");
                        json.put("sid", session.getSessionId());
                        json.put("relay", session.getRelayIp() + ":" + session.getRelayPort());
                        to.connection.sendMessage(json.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                        session.onError(ResultCode.NETWORK_ERROR);
                    }

                }
                @Override
                public String getName() {
                    return "RelayClientListenerImpl_onPermitSuccess";
                }
            });
        }
        /**
         * Client failures reach the session on the engine's task scheduler with the native code
         * unchanged.
         */
        @Override
        public void onError(final int code) {
            ELog.e(TAG, "RelayClientListenerImpl, error code: ", code);
            engine.scheduleTask(new NamedTask() {
                @Override
                public void run() {
                    session.onError(code);
                }
                @Override
                public String getName() {
                    return "RelayClientListenerImpl_onError";
                }
            });
        }
    }

    /**
     * Relay counterpart of TurnPeerListener for the opening side's TransportRelayPeer: success
     * marks the session ok unless it already stopped or closed, and errors go to session.onError.
     */
    private class RelayPeerListener implements NativeRelayPeerListener {
        RelaySession session = null;

        public RelayPeerListener(RelaySession session) {
            this.session = session;
        }
        @Override
        public void onError(final int code) {
            ELog.e(TAG, "RelayPeerListenerImpl, error, code: ", code);
            engine.scheduleTask(new NamedTask() {
                @Override
                public void run() {
                    session.onError(code);
                }
                @Override
                public String getName() {
                    return "RelayPeerListenerImpl onError";
                }
            });
        }
        @Override
        public void onSuccess() {
            ELog.i(TAG, "RelayPeerListenerImpl, onSuccess");
            engine.scheduleTask(new NamedTask() {
                @Override
                public void run() {
                    if (session.isStoppedOrClosed()) {
                        ELog.e(TAG, "this Relay session is already closed");
                        return;
                    }
                    session.markOk();
                }
                @Override
                public String getName() {
                    return "RelayPeerListenerImpl_onSuccess";
                }
            });
        }
    }


    /**
     * Attached to the answering side's TransportLanServer. The session was already marked ok when
     * the reply went out, so success only logs, and errors reach session.onError on the engine's
     * task scheduler.
     */
    private class LanServerListener implements NativeLanListener {
        private LanSession session;

        public LanServerListener(LanSession session) {
            this.session = session;
        }

        @Override
        public void onSuccess() {
            ELog.i("not support");
        }

        @Override
        public void onError(final int code) {
            ELog.i("lan peer connect success");
            engine.scheduleTask(new NamedTask() {
                @Override
                public void run() {
                    session.onError(code);
                }
                @Override
                public String getName() {
                    return "NativeLanPeerListenerImpl:onSuccess";
                }
            });
        }
    }

    /**
     * Attached to the opening side's TransportLanPeer. A successful connect marks the session ok
     * and an error goes to session.onError, both on the engine's task scheduler.
     */
    private class LanPeerListener implements NativeLanListener {
        private LanSession session;

        public LanPeerListener(LanSession session) {
            this.session = session;
        }

        @Override
        public void onSuccess() {
            ELog.i("lan peer connect success");
            engine.scheduleTask(new NamedTask() {
                @Override
                public void run() {
                    session.markOk();
                }
                @Override
                public String getName() {
                    return "NativeLanPeerListenerImpl:onSuccess";
                }
            });
        }

        @Override
        public void onError(final int code) {
            ELog.i("lan peer connect success");
            engine.scheduleTask(new NamedTask() {
                @Override
                public void run() {
                    session.onError(code);
                }

                @Override
                public String getName() {
                    return "NativeLanPeerListenerImpl:onSuccess";
                }
            });
        }
    }


    /**
     * Drives both sides of a hole punch. After gathering it stores the gathered addresses and
     * sends "open" or "try" with them. The answering side then starts punching, and a successful
     * punch sends "ok" to the buddy.
     */
    private class PunchListener implements NativeP2PListener {
        private P2PSession session;

        public PunchListener(P2PSession session) {
            this.session = session;
        }

        @Override
        public void onGatherSuccess(final String host, final int port, final String srvflxIp, final int srvflxPort) {
            ELog.i(TAG, "p2p onGatherSuccess");

            // isStarted guards against a repeat gather callback, so the addresses are stored and
            // sent only once.
            if (session.isStarted()) {
                ELog.e(TAG, "warning, is already gathered");
                return;
            }
            ELog.v(TAG, "gather success, host ", host, ":", port, ", srv: ", srvflxIp, ":", srvflxPort);

            session.setRemoteInfo(host, port, srvflxIp, srvflxPort);

            engine.scheduleTask(new NamedTask() {
				@Override
                public void run() {
                    if (session.isStoppedOrClosed()) {
                    	ELog.e(TAG, "p2p session is died");
                        return;
                    }

                    try {
                        MessageSender to = sender.getSender(session.getBuddy());
                        JSONObject json = new JSONObject();
                        json.put("method", "punch");
                        json.put("from", to.from);
                        json.put("to", to.to);
                        // The state sent depends on which side this is; a session in any other
                        // state fails with INTERNAL_ERROR and sends nothing.
                        if (session.isPrepare()) {
                            json.put("state", "open");
                        } else if (session.isTrying()) {
                            json.put("state", "try");
                        } else {
                        	ELog.e(TAG, "p2p session invalid state: " + session.getState());
                            session.onError(ResultCode.INTERNAL_ERROR);
                            return;
                        }
                        json.put("sid", session.getSessionId());
                        // Addresses go out as "ip:port" strings, e.g. host "hostA" and port 5000
                        // become "hostA:5000", which handlePunch splits back apart.
                        StringBuilder builder = new StringBuilder();
                        builder.append(host).append(":").append(port);
                        json.put("host", builder.toString());
                        builder = new StringBuilder();
                        builder.append(srvflxIp).append(":").append(srvflxPort);
                        json.put("srvflx", builder.toString());
                        to.connection.sendMessage(json.toString());
                    } catch (Exception e) {
                        // Any exception while getting the sender, building or sending ends the
                        // session with INTERNAL_ERROR and skips the punch below.
                        session.onError(ResultCode.INTERNAL_ERROR);
                        return;
                    }

                    // Only the answering side, already trying, punches now; the opening side waits
                    // for the buddy's "try", whose handler calls punch.
                    if (session.isTrying()) {
                        session.punch();
                    }
                }

				@Override
				public String getName() {
					return "NativeP2PListenerImpl_onGatherSuccess";
				}

            });
        }

        /**
         * Tells the buddy the punch succeeded. The local session is not marked ok here; that
         * happens only when the buddy's own "ok" reaches handlePunch.
         */
        @Override
        public void onPunchSuccess() {
            ELog.v(TAG, "P2P onPunchSuccess");

            engine.scheduleTask(new NamedTask() {
				@Override
                public void run() {
                    if (session.isStoppedOrClosed()) {
                    	ELog.v(TAG, "P2P session already died");
                        return;
                    }

                    JSONObject json = new JSONObject();
                    try {
                        MessageSender to = sender.getSender(session.getBuddy());
                        json.put("method", "punch");
                        json.put("from", to.from);
                        json.put("to", to.to);
                        json.put("state", "ok");
                        json.put("sid", session.getSessionId());
                        to.connection.sendMessage(json.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A send failure ends the session with NETWORK_ERROR.
                        session.onError(ResultCode.NETWORK_ERROR);
                    }
                }

				@Override
				public String getName() {
					return "NativeP2PListenerImpl_onPunchSuccess";
				}

            });
        }

        /**
         * Gather or punch failures reach the session on the engine's task scheduler with the
         * native code unchanged.
         */
        @Override
        public void onError(final int code) {
        	ELog.e(TAG, "NativeP2PListenerImpl, error, code: ", code);
        	engine.scheduleTask(new NamedTask() {
				@Override
                public void run() {
                    session.onError(code);
                }
				@Override
				public String getName() {
					return "NativeP2PListenerImpl_onError";
				}
            });
        }

    }
}
