package com.brivaro.icvss.core.module.discovery;

import com.brivaro.icvss.nio.udp.UdpClient;
import com.brivaro.icvss.nio.base.DatagramMessageListener;
import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device auto-discovery class for client, using UdpClient to do send/receive.
 * Sends discovery requests and reports the address of the master device that answers.
 */

public class DiscoveryClient {
	
	private static final String TAG = "dClient";
	
	public interface DiscoveryCallback {

		/**
		 * Called once for each "disres" reply; host is the sender's IP and port is the "ctrlport"
		 * value it advertised.
		 */
		void onDiscovered(String did, String host, int port);
	}
	
	private String host;
	private int port;
	private UdpClient socket;
	
	private int seq = 0; //discovery sequence
	
	private DiscoveryCallback callback = null;
	
	private String masterId = null;
	
	private static volatile DiscoveryClient instance = null;
	
	/**
	 * internal receiver for discovery 
	 */
	private DatagramMessageListener receiver = new DatagramMessageListener() {
		
		@Override
		public void onMessage(String msg, SocketAddress from) {
			ELog.d(TAG, "SlaveDiscovery on Message: " + msg +", from " + from.toString());
			
			JSONObject json = null;
			try {
				json = new JSONObject(msg);
				ELog.d(TAG, "json: ", json.toString());
				
				String method = json.optString("method");
				// Only a "disres" reply is reported; any other method, including a missing one
				// which optString turns into an empty string, is just logged.
				if (method.equals("disres")) {
					ELog.d(TAG, "found master : " + ((InetSocketAddress) from).toString());
					
					//get the remote master ip and port, use to connect to it.
					
					callback.onDiscovered(json.optString("from"),
							((InetSocketAddress) from).getAddress().getHostAddress(),
							json.optInt("ctrlport"));
					
				} else {
					ELog.d(TAG, "not found method : " + method);
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
				
		}

		@Override
		public void onData(byte[] data, SocketAddress from) {
			
		}

		@Override
		public void onError(Exception e) {
			
			
		}
	};
	
	private DiscoveryClient() {
		
	}
	
	/**
	 * init the discovery client
	 */
	public boolean start(String host, int port, DiscoveryCallback callback) {
		
		this.host = host;
		this.port = port;
		this.callback = callback;
		try {
			// The socket is opened here, so sendDiscovery before a successful start fails on a
			// null socket.
			socket = new UdpClient(receiver);
		} catch(IOException e) {
			 e.printStackTrace();
			 return false;
		} 
		
		return true;
	}
	
	public static DiscoveryClient getInstance() {
		
		// The null check is repeated inside the lock, so two threads arriving together build one
		// instance.
		if (instance == null) {
			synchronized (DiscoveryClient.class) {
				if (instance == null) {
					instance = new DiscoveryClient();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * send master device discovery
	 */
	public void sendDiscovery() {
		
		JSONObject json = new JSONObject();
		try {
			json.put("method", "disreq");
			// The sequence number rises by one for each request sent, starting at 0.
			json.put("seq", seq++);
			
			// The address is resolved again on every send, from the host and port given to start.
			InetSocketAddress addr = new InetSocketAddress(host, port);
			socket.send(json.toString(), addr);
			
		} catch(IOException e) {
			
			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * stop the discovery client
	 */
	public void stop() {
		if (socket != null) {
			ELog.d(TAG, "[DiscoveryService] begin to close socket");
			socket.close();
			// Clearing the field lets stop be called twice without closing the socket again.
			socket = null;
		}
	}
}
