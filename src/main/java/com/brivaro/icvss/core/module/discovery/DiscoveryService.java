package com.brivaro.icvss.core.module.discovery;

import com.brivaro.icvss.nio.udp.MulticastClient;
import com.brivaro.icvss.nio.base.DatagramMessageListener;
import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.net.SocketAddress;

import org.json.JSONObject;

/**
 * The Discovery Service for client device
 */
public class DiscoveryService {

	private static final String TAG = "dService";
	
	private String host;
	
	private int port;
	
	private MulticastClient socket;
	
	/**
	 *  device name(UDID) 
	 */
	private String deviceId = null;

	/**
	 *  sequence number
	 */
	private int seq = 0;
	
	/**
	 * control port 
	 */
	private int ctrlPort;
	
	
	/**
	 * internal receiver for discovery 
	 */
	private DatagramMessageListener receiver = new DatagramMessageListener() {
		
		@Override
		public void onMessage(String msg, SocketAddress from) {
			ELog.d(TAG, "on Message: " + msg +", from " + from.toString());
			
			try {
				String method = new JSONObject(msg).optString("method");
				// Each "disreq" gets a unicast reply sent back to the sender's address, carrying
				// this device's id and control port.
				if (method.equals("disreq")) {
					//unique discovery, send id and control port to reply.
					
					JSONObject json = new JSONObject();
					json.put("method", "disres");
					// If deviceId is still null, this put removes the "from" key, so the reply
					// carries no id.
					json.put("from", deviceId);
					json.put("ctrlport", ctrlPort);
					// This counter is separate from the client's and rises by one for each reply
					// sent.
					json.put("seq", seq++);
				
					ELog.d(TAG, "reply: " + json.toString());
					
					socket.send(json.toString(), from);
				} else {
					ELog.d(TAG, "not found method : " + method); 
				}
			} catch (Exception e) {
			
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
	
	private static volatile DiscoveryService instance = null;
	
	private DiscoveryService() {
	}
	
	/**
	 * init the discovery service
	 * @param host
	 * @param port
	 * @param deviceId
	 * @param ctrlPort
	 * @return true or false
	 */
	public boolean start(String host, int port, String deviceId, int ctrlPort) {
		
		this.host = host;
		this.port = port;
		this.deviceId = deviceId;
		this.ctrlPort = ctrlPort;
		
		try {
			ELog.d(TAG, "open multicast socket");
			// The multicast socket joins the group at host:port, and the receiver answers requests
			// that arrive there.
			socket = new MulticastClient(this.host, this.port, receiver);
		} catch (IOException e) {
			
			e.printStackTrace();
			return false;
		} 
		
		return true;
	}
	
	public static DiscoveryService getInstance() {
		
		if (instance == null) {
			synchronized (DiscoveryService.class) {
				// As in the client, instance is checked again inside the lock.
				if (instance == null) {
					instance = new DiscoveryService();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * stop discovery service
	 */
	public void stop() {
		
		if (socket != null) {
			ELog.d(TAG, "[DiscoveryService] begin to close socket");
			socket.close();
			socket = null;
		}
	}
	
	/**
	 * set device UDID
	 * @param deviceId : device UDID
	 */
	public void setDeviceId(String deviceId) {
		
		// Replies read this field when they are built, so a change takes effect from the next
		// request on.
		this.deviceId = deviceId;
	}
}
