/*
 * Keeps one user's server session, its buddy map and the local-network peer links for the engine.
 * Setup starts with init, which fetches a server address over HTTPS on a background thread and
 * then logs in through a WSClient. The WSClient callbacks configure P2P on the transport, start a
 * two-minute ping cycle and request a token. Messages handed to dispatch fold buddy lists and
 * device status into the buddies map and forward the JSON to the ICVSSListener. LAN discovery runs
 * either as a discovery client or as an announcing service plus LanServer, depending on the role.
 * Most outbound requests are wrapped in NamedTasks passed to engine.scheduleTask, and those tasks
 * read shared fields such as webSocketClient and pongReceived.
 */
package com.brivaro.icvss.core.module.user;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.api.ServerUrls;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.MessageHandler;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.impl.ICVSSMessage;
import com.brivaro.icvss.core.impl.IcvssClientImpl;
import com.brivaro.icvss.core.impl.NamedTask;
import com.brivaro.icvss.core.module.discovery.DiscoveryClient;
import com.brivaro.icvss.core.module.discovery.DiscoveryService;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.nio.base.SocketListener;
import com.brivaro.icvss.nio.lan.LanClientSocket;
import com.brivaro.icvss.nio.lan.LanServer;
import com.brivaro.icvss.nio.lan.LanServerSocket;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.HttpsUtils;
import com.brivaro.icvss.utils.PreferenceStore;
import com.brivaro.icvss.utils.ResultCode;
import com.brivaro.icvss.websocket.AuthError;
import com.brivaro.icvss.websocket.TurnConfig;
import com.brivaro.icvss.websocket.WSCallback;
import com.brivaro.icvss.websocket.WSClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Manages the user session, the buddy list and the LAN discovery. </p>
 *
 */
public class UserManager implements MessageHandler {
	
	protected static final String LOG_TAG = "user";

	/**
	 * Values for the userType argument of login; onEvent passes THIRD_PARTY_USER_TYPE for the
	 * login that follows a server address fetch.
	 */
	public static final String USER_TYPE = "user";
	public static final String THIRD_PARTY_USER_TYPE = "third_party_user";
	public final static String DEVICE_TYPE = "device";

	/**
	 * The engine schedules every deferred task here, including the ping timeout, and receives raw
	 * socket messages. The transport takes the P2P settings from login and carries upload_log
	 * requests.
	 */
	private ICVSSEngineImpl engine;
	private IcvssClientImpl transport;
	/**
	 * Null before the first login and after logout; each performLogin closes and replaces it.
	 */
	private WSClient webSocketClient;
	
	/**
	 * Set from the TurnConfig in onLoginSuccess and null until the first successful login;
	 * loginUid is also sent in the LAN lanlogin handshake.
	 */
	private String loginBid;
	private String loginUid;
	private String sessionId;
	
	/**
	 * Keyed by uid. mergeBuddies, the devst branch and LAN logins keep an entry only while the
	 * buddy is online or holds a LAN socket.
	 */
	HashMap<String, Buddy> buddies = new HashMap<String, Buddy>();
	/**
	 * Receives a clone of the buddy each time a LAN handshake completes.
	 */
	private List<Buddy> lanBuddyList = new ArrayList<Buddy>();
	

	// listeners
	private ICVSSListener listener = null;
    private ICVSSRoleType roleType;
	private PreferenceStore preferences;
    
	private String username;
	/**
	 * Whether accessKey is set decides if onEvent goes on to a third-party login after the server
	 * address fetch.
	 */
	private String accessKey;
	private String accountId;
	private boolean initialized;
	/**
	 * fetchServerIp assigns both of these together, so they are either both null or both set when
	 * passed to onEvent.
	 */
	private String serverIp;
	private String serverIpCache;

	
	/**
	 * Set by initDeviceInfo only after getPackageInfo succeeds; the lazy PreferenceStore creation
	 * and getAppVersionName rely on it, so init must run first.
	 */
	private Context appContext;
	private int appVersionCode;
	private String appVersionName;

	/**
	 * Passed to loginUser, so setConnectTimeout only affects logins started after it is called.
	 */
	private int connectTimeout = ServerUrls.WS_TIMEOUT;

	/**
	 * Built once by initDeviceInfo and sent with every login.
	 */
	private JSONObject clientInfo;
	private String pendingKey;
	
	/**
	 * The discovery client and the discovery service both use this address and port, so the two
	 * sides must match.
	 */
	private String multicastAddress = "224.101.113.117";
	private int discoveryPort = 7020;
	private DiscoveryService discoveryService;
	private DiscoveryClient discoveryClient;
	
	/**
	 * Lets startDiscovery ignore repeat calls until stopDiscovery resets it.
	 */
	private boolean discoveryRunning;
	
	/**
	 * Port the LanServer listens on, also announced by the discovery service so clients know where
	 * to connect.
	 */
	private int lanPort = 8020;
	private String serverName;
	private String hostName;
	private String extraInfo;


	/**
	 * roleType is assigned before setUsername runs. discoveryService is still null at that point,
	 * so only the username field is set.
	 */
	public UserManager(String username, ICVSSRoleType role,
			IcvssClientImpl transport, ICVSSEngineImpl engine,
			ICVSSListener listener) {
		this.engine = engine;
		this.listener = listener;
		this.transport = transport;
		this.roleType = role;
		setUsername(username);
	}
	
	

	/**
	 * Empties the whole map; onLoginSuccess calls it so each login starts with no buddies before
	 * the server list arrives.
	 */
	public void clearBuddies() {
		Iterator iter = buddies.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, Buddy> entry = (Map.Entry<String, Buddy>) iter.next();
			Buddy currLoadBuddy = entry.getValue();
			ELog.i(LOG_TAG," onLoginSuccess start buddies.get(i): "+ currLoadBuddy);
		}
		buddies.clear();
	
		Iterator iter2 = buddies.entrySet().iterator();
		while(iter2.hasNext()){
			Map.Entry<String, Buddy> entry = (Map.Entry<String, Buddy>) iter2.next();
			Buddy currLoadBuddy = entry.getValue();
			ELog.i(LOG_TAG," onLoginSuccess end buddies.get(i): "+ currLoadBuddy);
		}
	}
	/**
	 * Removes only the local entry; removeBuddyRequest is the call that tells the server.
	 */
	public void removeBuddy(String bid) {
		// The map is keyed by uid.
		Buddy buddy = getBuddyByBid(bid);
		if (buddy != null) {
			buddies.remove(buddy.getUid());
		}
	}

	/**
	 * Discovery stops at once on the caller's thread. The LAN server, each buddy's LAN socket and
	 * the server socket close later inside a scheduled task. webSocketClient keeps its reference,
	 * unlike after logout.
	 */
	@Override
	public void close() {
		stopDiscovery();

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {

				if (lanServer != null) {
					lanServer.stop();
				}

				for (Map.Entry<String, Buddy> entry : buddies.entrySet()) {
					Buddy buddy = entry.getValue();
					ELog.d(LOG_TAG, "buddy.uid: ", buddy.getUid());
					if(buddy.getLanSocket() != null) {
						buddy.getLanSocket().close();
					}
				}
				
				if (webSocketClient != null) {
					webSocketClient.close();
				}
			}

			@Override
			public String getName() {
				return "UserManager_close";
			}

		});
	}
	 /**
     * To start the user discovery
     * 
     * @param username
     */
	public void startDiscovery(String username) {
		// A second call while discovery runs does nothing, even if it passes a different username.
		if (discoveryRunning) {
			return;
		}
		
		this.setUsername(username);
	
		// Clears any earlier client or service first, so only one discovery side is active.
		stopDiscovery();
		// Client roles listen for announcements and react through foundDeviceListener. Every other
		// role announces its username and lanPort and accepts LAN connections.
		if (roleType == ICVSSRoleType.CLIENT) {
			ELog.d(LOG_TAG, "discoveryClient open");

			discoveryClient = DiscoveryClient.getInstance();
			discoveryClient.start(multicastAddress, discoveryPort,
					foundDeviceListener);
		} else {
			ELog.d(LOG_TAG, "discoveryService open");

			discoveryService = DiscoveryService.getInstance();
			discoveryService.start(multicastAddress, discoveryPort, username, lanPort);
			
			lanServer = new LanServer();
			// The factory gives each accepted connection its own LanServerListener, so
			// per-connection state is not shared.
			lanServer.start(null, lanPort, new LanServer.ListenerFactory() {
				@Override
				public SocketListener create() {
					return new LanServerListener();
				}
			});
		}

		discoveryRunning = true;
	}
	
	/**
	 * Does not touch lanServer; only close stops it.
	 */
	private void stopDiscovery() {
		if (discoveryClient != null) {
			discoveryClient.stop();
			discoveryClient = null;
		}

		if (discoveryService != null) {
			discoveryService.stop();
			discoveryService = null;
		}
		discoveryRunning = false;
	}
	
	/**
	 * 
	 * @param username
	 * @param ip
	 * @param port
	 */
	public void connectLanSocket(final String username, String ip, int port) {
		// Each call opens a new socket. LanClientListener then performs the lanlogin handshake and
		// registers the peer as a buddy.
		LanClientSocket lanClient = new LanClientSocket();
		lanClient.connect(ip, port, new LanClientListener());
	}
	
	/**
	 * To search the device which is in the local network 
	 * 
	 */
	public void searchDevices() {
		// Does nothing unless startDiscovery ran in the client role; the send itself is deferred
		// to the engine.
		if (discoveryClient != null) {
			if (engine == null) {
				ELog.e(LOG_TAG, "searchDevices, engine is null");
			} else {
				engine.scheduleTask(new NamedTask() {
					@Override
					public void run() {
						discoveryClient.sendDiscovery();
					}
					@Override
					public String getName() {
						return "searchDevices";
					}
				});
			}
		}
	}
	

	/**
	 * To login to server with the temporary id; 
	 * 
	 * @param uid
	 * @param userType
	 * @param username
	 * @param accessKey
	 * @param clientInfo
	 */
	public void login(final String uid, final String userType,
			final String username, final String accessKey, final JSONObject clientInfo) {

		
		// The username changes right away on the caller's thread, while the network login runs
		// later in the scheduled task.
		this.setUsername(username);
		
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				performLogin(uid, userType,username,accessKey,
						clientInfo);
			}
			@Override
			public String getName() {
				return "login";
			}
		});
	}
	
	
	/**
	 * Opens a new websocket client and logs in with it.
	 * 
	 * @param deviceId
	 * @param userType
	 * @param username
	 * @param token
	 * @param clientInfo
	 */
	private void performLogin(String deviceId, String userType,String username, String token,
			JSONObject clientInfo) {
		// A login while already connected closes the old client first, so only one server
		// connection is held.
		if (webSocketClient != null) {
			ELog.w(LOG_TAG, "Warning, this use is logined, try to relogin");
			webSocketClient.close();
		}
		webSocketClient = new WSClient(webSocketListener);
		// deviceId and token go into the URL; userType, username and clientInfo travel in the
		// login call.
		String wsLoginUrl = ServerUrls.buildThirdPartyWsUrl(deviceId,token);
		webSocketClient.loginUser(wsLoginUrl, userType, username, clientInfo, connectTimeout);
	}
	
	/**
	 * To get the user logout
	 * 
	 */
	public void logout() {
		ELog.v(LOG_TAG, " userManager logout start..");
		
		// Clearing the reference makes isConnected return false and getState return UNKNOWN. Later
		// scheduled sends either log and skip or throw inside their catch.
		if (webSocketClient != null) {
			ELog.v(LOG_TAG, " wsClient close start..");
			webSocketClient.close();
			webSocketClient = null;
		}
	}
	
	/**
	 * Also pushes the new name to a running discovery service as its device id, so announcements
	 * follow the change.
	 */
	private void setUsername(String username) {
		if (roleType == ICVSSRoleType.CLIENT) {
			RandomStringUtils.random(16, true, true);
		}
		this.username = username;
		if(discoveryService != null) {
			discoveryService.setDeviceId(username);
		}
	}
	
	@Override
	public void setRole(ICVSSRoleType roleType) {
		this.roleType = roleType; 
	}

	public WSClient getWebSocketClient() {
		return this.webSocketClient;
	}

	/**
	 * Every peer shares the single server connection here.
	 */
	public SimpleWebSocket getWebSocket(String peerUid) {
		return this.webSocketClient;
	}
	
	public String getLoginUid() {
		return loginUid;
	}
	
	public String getLoginBid() {
		return loginBid;
	}
	
	public String getSessionId() {
		return sessionId;
	}
		
	
	/**
	 * Sends on the caller's thread, unlike the scheduled requests. With no client nothing is sent,
	 * and an IOException is printed and dropped.
	 */
	public void sendMessage(String message) {
		if (webSocketClient != null) {
			try {
				webSocketClient.sendMessage(message);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Sends the awymsg method with no other fields.
	 */
	public void sendAwakeMessage() {
		JSONObject msg = new JSONObject();
		try {
			msg.put("method", "awymsg");
			if (webSocketClient != null) {
				webSocketClient.sendMessage(msg.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

	/**
	 * Returns UNKNOWN when no client exists instead of asking a WSClient.
	 */
	public WSClient.State getState() {
		if (webSocketClient == null) {
			return WSClient.State.UNKNOWN;
		}
		return webSocketClient.getState();
	}

	/**
	 * True only after the WSClient reports a finished login, not merely an open socket.
	 */
	public boolean isConnected() {
		if (webSocketClient == null) {
			return false;
		} else {
			return webSocketClient.isLogined();
		}

	}

	/**
	 * Scans the values and skips buddies with a null uid, returning the first match or null. The
	 * assert only fires when assertions are enabled.
	 */
	public Buddy getBuddyByUid(String uid) {
		assert (uid != null);

		for (Map.Entry<String, Buddy> entry : buddies.entrySet()) {
			Buddy buddy = entry.getValue();
				if (buddy.getUid() != null && buddy.getUid().equals(uid)) {
					return buddy;
				}
		}
		
		return null;
	}
	
	/**
	 * Needs a scan because the map is keyed by uid, not bid; returns the first match or null.
	 */
	public Buddy getBuddyByBid(String bid) {
		assert (bid != null);
		
		ELog.d(LOG_TAG, "getBuddy buddy bid: ", bid);

		for (Map.Entry<String, Buddy> entry : buddies.entrySet()) {
			Buddy buddy = entry.getValue();
			if (buddy.getBid() != null && buddy.getBid().equals(bid)) {
				return buddy;
			}
		}
		
		return null;
	}
	

	/**
	 * Returns the live map, so changes a caller makes alter the manager's own state.
	 */
	public HashMap<String, Buddy> getBuddies() {
		return buddies;
	}

	
	/**
	 * To send message "getToken" to the server for reading token value  for
	 * use to visit the security resource on the server 
	 * 
	 * 
	 */
	public void requestToken() {
		// The JSON is built on the caller's thread; the send is deferred. The reply reaches
		// dispatch as getok, whose token is stored by saveToken.
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "getok");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					if (null != webSocketClient) {
						webSocketClient.sendMessage(json.toString());
					} else {
						ELog.e(LOG_TAG, "*** brivaro_sdk getToken wsClient is Null ***");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			@Override
			public String getName() {
				return "getToken";
			}
		});
	}
	
	
	
	/**
	 * To send message "bdylist" to server for reading the current buddy list
	 * 
	 * 
	 */
	public void requestBuddyList() {
		// The reply comes back through dispatch's bdylist branch. With no client, the
		// NullPointerException lands in the catch and the request is dropped.
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "bdylist");
					webSocketClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public String getName() {
				return "buddyList";
			}
		});
	}

	/**
	 * Sends addbdy with the account under usr.
	 */
	public void addBuddy(final String account) {
		
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "addbdy");
					msg.put("usr", account);
					webSocketClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public String getName() {
				return "addBuddy";
			}
		});
	}

	/**
	 * Send a request to friend for adding buddy to your buddy list
	 * @param buddyName
	 */
	public void requestAddBuddy(final String buddyName) {
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "addbdy_req");
					msg.put("bdyname", buddyName);
					webSocketClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public String getName() {
				return "onAddbdyResp";
			}
		});
	}

	/**
	 * Respond the add buddy request from other user 
	 * @param reqId
	 * @param allow
	 */
	public void respondAddBuddy(final String reqId, final int allow) {
		// Answers a pending request by its reqid; allow is sent as the given integer.
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "on_addbdy_resp");
					msg.put("reqid", reqId);
					msg.put("allow", allow);
					webSocketClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public String getName() {
				return "onAddbdyResp";
			}
		});
	}

	
	/**
	 * To send the modify password request message to the server.
	 * 
	 * @param oldPass
	 * @param newPass
	 */
	public void changePassword(final String oldPass, final String newPass) {
		// Both passwords go into the repass message as the caller supplied them.
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "repass");
					msg.put("oldpass", oldPass);
					msg.put("newpass", newPass);
					webSocketClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public String getName() {
				return "repass";
			}
		});
	}

	
	/**
	 * To set the new nick name for user
	 * 
	 * @param nick
	 * @param bid
	 */
	public void setNickName(final String nick, final String bid) {
		// Sends setnick for the buddy with the given bid.
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "setnick");
					msg.put("bid", bid);
					msg.put("nick", nick);
					webSocketClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public String getName() {
				return "setNickName";
			}
		});
	}

	/**
	 * Removes a buddy
	 * @param bid
	 */
	public void removeBuddyRequest(final String bid) {
		// Only asks the server to remove the buddy; the local map changes when later status
		// messages arrive or when removeBuddy is called.
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				JSONObject msg = new JSONObject();
				try {
					msg.put("method", "rmbdy_req");
					msg.put("bid", bid);
					webSocketClient.sendMessage(msg.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public String getName() {
				return "rmbdy_req";
			}
		});
	}

	/**
	 * Receives the WSClient callbacks for login, errors, server messages and pong arrival.
	 */
	private WSCallback webSocketListener = new WSCallback() {

		@Override
		public void onLoginSuccess(TurnConfig config) {
			// The STUN settings are applied first, then the relay is reset, then the TURN
			// connection opens, all from the same TurnConfig.
			transport.configureP2p(config.stunIp, config.stunPort);
			transport.resetP2p(config.relayIp, config.relayPort);
			transport.connectP2p(config.turnIp, config.turnPort, config.turnUsr, config.turnPass, config.srvFlx);
			
			loginUid = config.uid;
			loginBid = config.bid;
			
			// Reset so the first ping after a login is not counted as a missed pong from an
			// earlier session.
			pongReceived = true;
			
			try {
				// Clearing comes before the success report, so the listener never sees buddies
				// from a previous login.
				clearBuddies();
			
				JSONObject json = new JSONObject();
				json.put("method", "login");
				json.put("code", ResultCode.SUCCESS);
				json.put("serverIp", serverIp);
				
				
				listener.onMeaasgeResponse(json);
				
				// Removing a pending ping first keeps repeated logins from stacking ping messages.
				// The next ping fires after 2 × 60 × 1000 = 120000 ms, and the token request runs
				// at once.
				handler.removeMessages(MSG_PING);
				handler.sendEmptyMessageDelayed(MSG_PING, 2 * 60 * 1000);
				handler.sendEmptyMessage(MSG_GET_TOKEN);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onLoginError(AuthError err) {
			try {
				JSONObject json = new JSONObject();
				json.put("method", "login");
				json.put("code", err.getCode());
				listener.onMeaasgeResponse(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		@Override
		public void onBinary(byte[] msg) {

		}
		// Called by fetchServerIp after the address lookup.
		@Override
		public void onEvent(String newServerIp, String oldServerIp) {
			// no server address was obtained
			if( newServerIp == null || oldServerIp==null ) {
				// A missing address is reported to the listener as a failed login with
				// ResultCode.ERROR.
				try{
					JSONObject json = new JSONObject();
					if(accessKey == null){
						json.put("method", "login");
						json.put("code", ResultCode.ERROR);
					} else {
						json.put("method", "login");
						json.put("code", ResultCode.ERROR);
					}
					listener.onMeaasgeResponse(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// log in as a third party user at the fetched server
			else {
				// The fetched server address fills the uid argument of login, which performLogin
				// passes as the first argument of buildThirdPartyWsUrl. Nothing happens when
				// accessKey is null.
				if(accessKey != null){
					UserManager.this.login(newServerIp, 
							THIRD_PARTY_USER_TYPE, accountId, accessKey,clientInfo);
				}
			}
		}

		@Override
		public void onMessage(String message) {
			// Hands the raw text to the engine together with the client it came from.
			engine.onWebSocketMessage(webSocketClient, null, message);
		}

		@Override
		public void onError(int code) {
			ELog.e(LOG_TAG, "WebSocketListener: onDisconnect start--------------->");
			if(listener != null) {
				listener.onDisconnect(code);
			}
		}

		@Override
		public void onConnected() {
			ELog.d(LOG_TAG, "pong ok");
			onPongReceived();
			listener.onPingPong(ResultCode.SUCCESS);
            
			handler.sendEmptyMessageDelayed(MSG_PING, 2 * 60 * 1000);
		}

	};


	/**
	 * Parse the public buddy info
	 * 
	 * @param buddyJSON
	 * @return
	 */
	private Buddy parseBuddyBasic(JSONObject buddyJSON) {
		// Reads the name, nick, bid and role fields. A missing role gives 0 through optInt.
		Buddy buddy = new Buddy();
		String buddyName = buddyJSON.optString("name", null);
		String nick = buddyJSON.optString("nick", null);
		String bid = buddyJSON.optString("bid", null);
		int buddyType = buddyJSON.optInt("role");
		// In the client role names are lowercased, so "Cam01" becomes "cam01". Other roles use the
		// name as nick when no nick is present.
		if (roleType == ICVSSRoleType.CLIENT) {
			if (StringUtils.isNotBlank(buddyName)) {
				buddyName = buddyName.toLowerCase();
			}
		} else {
			if (nick == null) {
				nick = buddyName;
			}
		}
		
		buddy.setBid(bid);
		buddy.setName(buddyName);
		buddy.setNickname(nick);
		buddy.setType(buddyType);

		return buddy;
	}

	/**
	 * Parse the online status of a buddy
	 * 
	 * @param obj
	 * @return
	 */
	private Buddy parseOnlineStatus(JSONObject obj, SimpleWebSocket ws) {
		// A missing status field yields -1, which maps to OFFLINE; any other value goes through
		// BuddyStatus.code.
		Buddy buddy = new Buddy();
		String uid = obj.optString("uid", null);
		String bid = obj.optString("bid", null);
		int remoteupg = obj.optInt("remoteupg");
		int status = obj.optInt("status", -1);
		BuddyStatus buddyStatus;
		if(status == -1) {
			buddyStatus = BuddyStatus.OFFLINE;
		} else {
			buddyStatus = BuddyStatus.code(status);
		}
		
		buddy.setBid(bid);
		buddy.setUid(uid);
		buddy.setRemoteupg(remoteupg);
		buddy.setStatus(buddyStatus);
		
		// The server socket is attached only to online buddies, so an offline one carries no
		// socket reference.
		if(buddyStatus.isOnline()) {
			buddy.setWebSocket(ws);
		}
		
		return buddy;
	}

	/**
	 * Create a buddy from a devst JSON object
	 * 
	 * @param obj
	 * @return
	 */
	private Buddy parseBuddyFromDevst(JSONObject obj, SimpleWebSocket ws) {
		// Builds a full Buddy from one devst message, applying the same role rules as
		// parseBuddyBasic.
		Buddy buddy = new Buddy();
		String uid = obj.optString("uid", null);
		String bid = obj.optString("bid", null);
		String buddyName = obj.optString("name", null);
		String buddyNick = obj.optString("nick", null);
		int remoteupg = obj.optInt("remoteupg");
		int dupg = obj.optInt("dupg");
		int role = obj.optInt("role");
		// Stays UNKNOWN only if reading or mapping the status throws.
		BuddyStatus buddyStatus = BuddyStatus.UNKNOWN;
		try {
    		int status = obj.optInt("status", -1);
    		if(status == -1) {
    			buddyStatus = BuddyStatus.OFFLINE;
    		} else {
    			buddyStatus = BuddyStatus.code(status);
    		}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if (roleType == ICVSSRoleType.CLIENT) {
			if (StringUtils.isNotBlank(buddyName)) {
				buddyName = buddyName.toLowerCase();
			}
		} else {
			if (buddyNick == null) {
				buddyNick = buddyName;
			}
		}

		// When bid is absent the uid stands in, so uid "u7" with no bid gives bid "u7".
		if(bid == null) {
			bid = uid;
		}
		buddy.setNickname(buddyNick);
		buddy.setUid(uid);
		buddy.setBid(bid);
		buddy.setName(buddyName);
		buddy.setStatus(buddyStatus);
		buddy.setDupg(dupg);
		buddy.setType(role);
		buddy.setRemoteupg(remoteupg);
		
		if(buddyStatus.isOnline()) {
			buddy.setWebSocket(ws);
		}

		return buddy;
	}
	


	/**
	 * Pairs each basic buddy entry with the online-status entry of the same bid. It updates the
	 * buddies map and returns clones for the caller.
	 */
	private List<Buddy> mergeBuddies(String method, JSONObject json, SimpleWebSocket ws) {
		List<Buddy> basicBuddyList;
		// added_bdy carries a single object; every other method carries an array under the
		// method's own name.
		if ("added_bdy".equals(method)) {
			JSONObject obj = json.optJSONObject(method);
			basicBuddyList = new ArrayList<Buddy>(1);
			basicBuddyList.add(parseBuddyBasic(obj));
		} else {
			// If the array is missing, length() throws a NullPointerException, and dispatch's
			// catch ends the whole message.
			final JSONArray buddyArray = json.optJSONArray(method);
			final int length = buddyArray.length();
			basicBuddyList = new ArrayList<Buddy>(length);
			for (int i = 0; i < length; i++) {
				JSONObject obj = buddyArray.optJSONObject(i);
				basicBuddyList.add(parseBuddyBasic(obj));
			}
		}

		// The onlines array must be present for the same reason.
		JSONArray olArray = json.optJSONArray("onlines");
		final int olLength = olArray.length();
		List<Buddy> onlineStatusList = new ArrayList<>(olLength);
		for (int i = 0; i < olLength; i++) {
			JSONObject obj = olArray.optJSONObject(i);
			onlineStatusList.add(parseOnlineStatus(obj, ws));
		}
		List<Buddy> newList = new ArrayList<>();

		// Compares every basic entry against every status entry. For example, basic [A, B] with
		// onlines [A] merges A, stores it if online and returns both, with B as a plain clone.
		for (int i = 0; i < basicBuddyList.size(); i++) {
			boolean online = false;
			Buddy basicBuddy = basicBuddyList.get(i);
			for (int j = 0; j < onlineStatusList.size(); j++) {
				Buddy onlineStatusBuddy = onlineStatusList.get(j);
				
				// Each basic entry needs a non-null bid, or this comparison throws.
				if (basicBuddy.getBid().equals(onlineStatusBuddy.getBid())) {
					Buddy clone = basicBuddy.clone(roleType);
					Buddy newBuddy = clone.merge(onlineStatusBuddy);
					Buddy oldBuddy = buddies.get(newBuddy.getUid());
					// A buddy not yet in the map is stored only when online, so offline entries
					// from the list are not kept.
					if(oldBuddy == null) {
						ELog.i(LOG_TAG, "[buddies] not found ", newBuddy.toString());
						if (newBuddy.getStatus().isOnline()) {
							buddies.put(newBuddy.getUid(), newBuddy);
						}
					} else {
						// Going offline drops the server socket, and the entry is removed unless a
						// LAN socket still links it.
						if(BuddyStatus.OFFLINE == newBuddy.getStatus()) {
							oldBuddy.setWebSocket(null);
							oldBuddy.setStatus(newBuddy.getStatus());
							if(oldBuddy.getLanSocket() == null) {
								buddies.remove(newBuddy.getUid());
							}
						} else {
							oldBuddy.merge(newBuddy);
						}
					}

					// The caller gets a clone, so the objects in the map cannot be altered through
					// the returned list.
					clone = newBuddy.clone(roleType);
					newList.add(clone);
		
					online = true;
				} else if (basicBuddy.getUid() != null) {
					onlineStatusBuddy.getUid();
				}
			}
			// Buddies with no status entry are returned with their basic data only.
			if (!online) {
				Buddy clone = basicBuddy.clone(roleType);
				newList.add(clone);
			}
		}

		return newList;

	}

	@Override
    public void dispatch(ICVSSMessage message) {
		final JSONObject json = message.json;
		final String method = message.method;

		try {
			// The buddy list is merged into the map before the listener sees the message.
			if (method.equals("bdylist")) {
					List<Buddy> newList = mergeBuddies(method, json, message.webSocket);
					listener.onMeaasgeResponse(json);
			} else if ("getok".equals(method)) {
					ELog.i(LOG_TAG, " METHOD_ALARM_GETOK token start---------->");
	
					// The token is written to preferences, where loadToken reads it when building
					// download URLs.
					final String token = json.optString("token");
					final long life = json.optLong("life");
					
					saveToken(token);
					
			} else if (method.equals("on_addbdy_result")) {
					// getInt throws when code is missing, so the catch skips the listener call for
					// that message.
					int code = json.getInt("code");
					if (code == ResultCode.SUCCESS) {
						List<Buddy> newList = mergeBuddies("added_bdy", json, message.webSocket);
					}
					listener.onMeaasgeResponse(json);
			} else if (method.equals("devst")) {
					Buddy newBuddy = parseBuddyFromDevst(json, message.webSocket);
					if (newBuddy == null) {
						ELog.e(LOG_TAG, "create buddy from json failed");
					} else {
						Buddy oldBuddy = buddies.get(newBuddy.getUid());
						List<Buddy> myList = new ArrayList<>(1);
						if(oldBuddy == null) {
							if(newBuddy.getStatus().isOnline()) {
								buddies.put(newBuddy.getUid(), newBuddy);
							}
							Buddy clone = newBuddy.clone(roleType);
							myList.add(clone);
						} else {
							ELog.i(LOG_TAG, "[devst] old buddy: ", oldBuddy);
							if(newBuddy.getStatus() == BuddyStatus.OFFLINE) {
								oldBuddy.setWebSocket(null);
								oldBuddy.setStatus(newBuddy.getStatus());
								oldBuddy.setRemoteupg(newBuddy.getRemoteupg());
								if(oldBuddy.getLanSocket() == null) {
									buddies.remove(newBuddy.getUid());
								}
							} else {
								oldBuddy.merge(newBuddy);
							}
							Buddy clone = oldBuddy.clone(roleType);
							myList.add(clone);
						}
						listener.onMeaasgeResponse(json);
					}
			} else {
				// Unknown methods pass straight to the listener.
				listener.onMeaasgeResponse(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * ---------------MSG_PING--------------
	 */

	private final int MSG_GET_TOKEN = 0x01;
	/**
	 * The what codes handleMessage switches on: MSG_GET_TOKEN (0x01) asks for a token, MSG_PING
	 * (0x02) starts a ping round.
	 */
	private final int MSG_PING = 0x02;
	
	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs this
	 * UserManager; delayed pings and token requests run there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_TOKEN:
				requestToken();
				break;
			case MSG_PING:
				sendPing();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Cleared before each ping and set again by onPongReceived; a ping round that finds it still
	 * false treats the previous ping as lost.
	 */
	private boolean pongReceived = true;
	/**
	 * Holds the pending 3 s timeout so a pong can cancel it.
	 */
	TimerTask pingTimeoutTask = null;

	/**
	 * One round: if the last pong never came, log out and report TIMEOUT. Otherwise clear the
	 * flag, ping and arm the timeout. A pong 120000 ms later starts the next round through
	 * onConnected.
	 */
	public void sendPing() {

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				if (!pongReceived) {
					ELog.e(LOG_TAG, "isGetPong is false. the last time ping is failed.");
					logout();
					listener.onPingPong(ResultCode.TIMEOUT);
					return;
				}
				if (webSocketClient != null) {
					try {
						// Cleared before the ping so a lost pong is caught by the timeout or the
						// next round.
						pongReceived = false;
						webSocketClient.ping();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The timeout is armed even if ping threw, so a failed send still ends in
					// TIMEOUT.
					startPingTimeout();
				} else {
					ELog.e(LOG_TAG, "ping is failed. null == wsClient.");
				}
			}
			@Override
			public String getName() {
				return "ping";
			}
		});
	}
	
	/**
	 * Waits 3 × 1000 = 3000 ms; if no pong cancels it, the session is logged out and the listener
	 * gets TIMEOUT.
	 */
	private void startPingTimeout() {
		if (engine == null) {
			ELog.e(LOG_TAG, "startPingTimeoutTask, engine is null");
		} else {
			pingTimeoutTask = engine.scheduleTimeout(new NamedTask() {
				@Override
				public void run() {
					logout();
					ELog.e(LOG_TAG, "startPingTimeoutTask, onPingPong is TIMEOUT");
					listener.onPingPong(ResultCode.TIMEOUT);
				}
				@Override
				public String getName() {
					return "Sessoin_openCallTimeoutTask";
				}
			}, 3 * 1000);
		}
	}
	
	/**
	 * Marks the pong and cancels any pending timeout, so a late timeout does not log out a live
	 * session.
	 */
	private void onPongReceived() {
		pongReceived = true;

		if (pingTimeoutTask != null) {
			pingTimeoutTask.cancel();
			pingTimeoutTask = null;
		}
	}
	
	/**
	 * Goes through the transport, not the server socket. targetBid becomes a decimal string (42
	 * gives "42"), and reason is sent as count.
	 */
	public void uploadLog(final int targetBid, final int reason) {
		engine.scheduleTask(new NamedTask() {
			String to = "" + targetBid;
			@Override
			public void run() {
				if (StringUtils.isBlank(to)) {
					return;
				}
				JSONObject req = new JSONObject();
				try {
					req.put("method", "upload_log");
					req.put("from", transport.getUid());
					req.put("to", to);
					req.put("count", reason);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					transport.sendRequest(req.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "upload log";
			}
		});
	}

	/**
	 * Same shape as uploadLog with method upload_log_done; reason is sent as result.
	 */
	public void uploadLogDone(final int targetBid, final int reason) {
		engine.scheduleTask(new NamedTask() {
			String to = "" + targetBid;
			@Override
			public void run() {
				if (StringUtils.isBlank(to)) {
					return;
				}
				JSONObject req = new JSONObject();
				try {
					req.put("method", "upload_log_done");
					req.put("from", transport.getUid());
					req.put("to", to);
					req.put("result", reason);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					transport.sendRequest(req.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "upload log done";
			}
		});
	}
	
	/**
	 * Init the information user define. identify the application field.
	 * 
	 * @param context
	 * @param appKey
	 * @param accountId
	 * @param accessKey
	 */
	public void init(Context context, String appKey, String accountId, String accessKey) {
		
		// Stored before the fetch starts because onEvent reads them when the fetch completes.
		this.accessKey = accessKey;
		this.accountId = accountId;
	
		// Runs before the PreferenceStore is created and sets appContext, which the token helpers
		// use later.
		initDeviceInfo(context);

		if (preferences == null) {
			preferences = new PreferenceStore(context);
		}
		
		String serviceHost = ServerUrls.buildDistributeUrl(accountId, appKey,this.accessKey);
		
		// The network lookup runs on its own thread; its result arrives through fetchServerIp.
		new ServerIpFetchThread(accountId, serviceHost).start();
		
	}
	
	
	/**
	 * Blocking HTTPS request, run from ServerIpFetchThread. On success the address is stored in
	 * both fields and in preferences, and the result is passed on to the listener or to onEvent.
	 */
	public void fetchServerIp(String accountId, String serviceHost) {
		HttpsURLConnection conn = null;

		String result = null;
		JSONObject json = null;
		try {
			conn = HttpsUtils.createConnection(serviceHost);
			// Only an HTTP 200 response is parsed; any other status clears both address fields.
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				StringBuffer sb = new StringBuffer();
				int i;
				// Reads the body one byte at a time until read returns -1.
				while ((i = is.read()) != -1) {
					sb.append((char) i);
				}
				is.close();
				result = sb.toString();
				
				if(!StringUtils.isBlank(result)) {
					json = new JSONObject(result);
					// optString returns "" when the ip key is absent.
					serverIp = json.optString("ip");
					serverIpCache = serverIp;
					preferences.putString(ICVSSConfigInfo.SERVER_IP_KEY, serverIp);
				} else {
					serverIp = null;
					serverIpCache = null;
				}
	        } else {
	        	serverIp = null;
	        	serverIpCache = null;
	        }
			
		} catch (IOException e) {
			serverIp = null;
			serverIpCache = null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// With a blank accountId the parsed JSON goes to the listener, and it is null when the
		// fetch failed. Otherwise onEvent decides whether to log in.
		if(StringUtils.isBlank(accountId)) {
			listener.onMeaasgeResponse(json);
		} else {
			webSocketListener.onEvent(serverIp, serverIpCache);
		}
	}
	
	
	/**
	 * Records the app version and builds clientInfo. Any exception is printed, and appContext
	 * stays unset if getPackageInfo fails.
	 */
	private void initDeviceInfo(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 16384);
			appContext = context;
			appVersionCode = info.versionCode;
			appVersionName = info.versionName;
			
			// Built only once, so later init calls keep the first device description.
			if(clientInfo == null) {
				final String deviceName = android.os.Build.MODEL;
	        	final String os = android.os.Build.VERSION.RELEASE;
	            final String mac = getMacAddress(context);
	            
				clientInfo = new JSONObject();
				clientInfo.put("role", 4);
				clientInfo.put("pt", "android");
				clientInfo.put("ver", appVersionCode);
				clientInfo.put("locale", "zh_CN");
				clientInfo.put("mac", mac);
				clientInfo.put("model", deviceName);
				clientInfo.put("osVer", os);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the MAC from the WifiManager's current connection info; it is included in clientInfo.
	 */
	public String getMacAddress(Context context) {
		WifiManager wifiMng = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMng.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}


	/**
	 * Returns the MD5 digest as lowercase hex: 16 bytes give 32 characters.
	 */
	public static String md5(String data) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// getBytes uses the platform default charset, so the same text can hash differently under
		// another charset.
		md.update(data.getBytes());
		byte[] mds = md.digest();

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mds.length; i++) {
			// Masking makes each byte unsigned, and values under 16 get a leading zero: byte 0x0A
			// becomes "0a" and byte -1 becomes "ff".
			int v = mds[i] & 0xFF;
			if (v < 16)
				sb.append("0");
			sb.append(Integer.toHexString(v));
		}
		return sb.toString();
	}
	
	/**
	 * Combines serverIp, loginUid and the stored token, so it needs both init and a login first.
	 * Returns null when the string is not a valid URL.
	 */
	public URL buildSecureUrl(String alarmID, String index) {

		String url = ServerUrls.buildAlarmPicDownUrl(serverIp, getLoginUid(), loadToken(),
				alarmID,index);

		URL apiUrl = null;
		try {
			apiUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return apiUrl;
	}

	/**
	 * Same construction as buildSecureUrl with the file path and access token.
	 */
	public URL buildUrl(String filePath, String accesstoken) {
		
		String url = ServerUrls.buildFileDownUrl(serverIp, getLoginUid(), loadToken(),
				filePath, accesstoken);
		
		URL apiUrl = null;
		try {
			apiUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return apiUrl;
	}

	/**
	 * Re-reads the package info only when the cached name is blank, using appContext from init.
	 */
	public String getAppVersionName() {
		if(StringUtils.isBlank(appVersionName)) {
			try {
				PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 16384);
				appVersionCode = info.versionCode;
				appVersionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return appVersionName;
	}
	

	/**
	 * Creates the PreferenceStore from appContext on first use, which is null if init has not run.
	 */
	public void saveToken(String token) {
		if (preferences == null) {
			preferences = new PreferenceStore(appContext);
		}
		preferences.putString(ICVSSConfigInfo.TOKEN_KEY, token);
	}

	/**
	 * Returns the token saved by the getok branch of dispatch.
	 */
	public String loadToken() {
		if (preferences == null) {
			preferences = new PreferenceStore(appContext);
		}
		
		return preferences.getString(ICVSSConfigInfo.TOKEN_KEY);
	}


	/**
	 * Created by startDiscovery in the non-client role and stopped in close.
	 */
	private LanServer lanServer;
	/**
	 * Records the accepted socket and logs its events and messages.
	 */
	private class LanServerListener implements SocketListener {
		private boolean authenticated = false;
		
		private String clientId;
		private String clientName;
		private LanServerSocket serverSocket;
		
		@Override
		public void onConnected(SimpleWebSocket conn) {
			this.serverSocket = (LanServerSocket)conn;
		}

		@Override
		public void onDisconnect(int status, String message) {
			ELog.e(LOG_TAG, "ServerTCPListener: onDisconnect start--------------->");
		}

		@Override
		public void onBinary(byte[] bytes) {
		}

		@Override
		public void onMessage(String message) {
			ELog.i(LOG_TAG, "[server] onMessage: ", message);
		}
	}
	
	/**
	 * Drives the client side of a LAN connection. It sends lanlogin on connect, treats the first
	 * reply as the handshake, and forwards later messages to the engine.
	 */
	private class LanClientListener implements SocketListener {
		private LanClientSocket lanSocket;
		private String uid;
		private String username;

		@Override
		public void onConnected(SimpleWebSocket conn) {
			// Sends this manager's username and loginUid; loginUid is null if the server login has
			// not completed.
			this.lanSocket = (LanClientSocket)conn;
			ELog.i(LOG_TAG, "connect success");
			
			try {
				JSONObject msg = new JSONObject();
				msg.put("method", "lanlogin");
				msg.put("username", UserManager.this.username);
				msg.put("uid", loginUid);
				
				conn.sendMessage(msg.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDisconnect(int status, String message) {
			ELog.e(LOG_TAG, "ClientTCPListener: onDisconnect start--------------->");
		}

		@Override
		public void onBinary(byte[] bytes) {
		}

		/**
		 * False until the handshake reply is accepted; after that every message goes to the
		 * engine.
		 */
		boolean connected = false;
		@Override
		public void onMessage(String message) {
			ELog.i(LOG_TAG, "[client] onMessage: ", message);
			if(!connected) {
				try {
					JSONObject json = new JSONObject(message);
					// getString and getInt throw when method, uid or code is missing; the catch
					// then closes the socket.
					if(!json.getString("method").equals("lanlogin")) {
						lanSocket.close();
						return;
					}
					uid = json.getString("uid");
					username = json.optString("username");
					int code = json.getInt("code");
					
					if(code != ResultCode.SUCCESS) {
						lanSocket.close();
						return;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					lanSocket.close();
					return;
				}
				connected = true;
				
				// The map change is deferred to the engine task, not done in the socket callback.
				engine.scheduleTask(new NamedTask() {
					@Override
					public void run() {
						Buddy buddy = new Buddy();
						buddy.setUid(uid);
						buddy.setName(username);
						buddy.setLanSocket(lanSocket);
						buddy.setLanIP(lanSocket.getRemoteAddress().getAddress().getHostAddress());
						buddy.setLanPort(lanSocket.getRemoteAddress().getPort());
						
						Buddy oldBuddy = buddies.get(buddy.getUid());
						
						//new
						if(oldBuddy == null) {
							buddy.setStatus(BuddyStatus.OFFLINE);
							buddies.put(buddy.getUid(), buddy);
                            
							lanBuddyList.add(buddy.clone(roleType));
						}
						//merge
						else {
							// An existing buddy takes on the LAN socket, IP and port through
							// merge.
							oldBuddy.merge(buddy);
							lanBuddyList.add(oldBuddy.clone(roleType));
						}
					}
					
					@Override
					public String getName() {
						return "ClientTCPListener_onMessage1";
					}
				});
			} else {
				// Hands later messages to the engine with the LAN socket as their source.
				engine.onWebSocketMessage(lanSocket, null, message);
			}
		}
	}
	
	/**
	 * -----------------------------------------
	 *        local login start
	 * -----------------------------------------
	 */
	
	private DiscoveryClient.DiscoveryCallback foundDeviceListener = new DiscoveryClient.DiscoveryCallback() {
		
		// Called for each device announcement. The reconnect decision is deferred to an engine
		// task.
		@Override
		public void onDiscovered(final String username, final String lanIp,
				final int lanPort) {
			// Announcements with a blank username are ignored.
			if (StringUtils.isBlank(username)) {
				return;
			}
			ELog.i(LOG_TAG, "found device: " + username + ", " + lanIp + ", " + lanPort);
			engine.scheduleTask(new NamedTask() {
				@Override
				public void run() {
					// Looks up the buddy by the announced username.
					Buddy buddy = buddies.get(username);
					// If the same IP and port already hold a LAN link, nothing is done. If either
					// changed, the old socket is closed first. Every other case falls through to a
					// new connection.
					if (null != buddy && buddy.isWLan()) {
						String buddyIp = buddy.getLanIP(); 
						int buddyPort = buddy.getLanPort();
						if (!StringUtils.isBlank(buddyIp) && buddyPort > 0) {
							if (lanIp.equals(buddyIp) && lanPort == buddyPort) {
								ELog.w(LOG_TAG, "this device is connected now.");
								return;
							} else {
								ELog.w(LOG_TAG,
										"device's ip or port is changed in wlan. close old lan socket and connect device for a new lan socket.");
								buddy.getLanSocket().close();
							}
						}
					} else {
						ELog.w(LOG_TAG, "onFoundDevice, bdy is not connected. ");
						if (buddy != null) {
							ELog.w(LOG_TAG, "bdy.isWLan(): ", buddy.isWLan());
						}
					}
					connectLanSocket(username, lanIp, lanPort);
				}
				@Override
				public String getName() {
					return "onFoundDevice";
				}
			});
		}
	};
	
	/**
	 * -----------------------------------------
	 *        local login end
	 * -----------------------------------------
	 */
	
	class ServerIpFetchThread extends Thread {
		private String url;
		private String accountId;
		public ServerIpFetchThread(String accountId, String url) {
			this.accountId = accountId;
			this.url = url;
		}
		/**
		 * Runs the blocking fetchServerIp off the thread that called init.
		 */
		@Override
		public void run() {
			fetchServerIp(accountId, url);
		}
	}
	
	class ServerIpRetryThread extends Thread {
		private String url;
		private String accountId;
		public ServerIpRetryThread(String accountId, String url) {
			this.accountId = accountId;
			this.url = url;
		}
		/**
		 * Runs the same fetchServerIp as ServerIpFetchThread with its own arguments.
		 */
		@Override
		public void run() {
			fetchServerIp(accountId, url);
		}
	}
}
