/*
 * Builds JSON requests about a device's locks (list, open, message and alarm queries, deletions)
 * and sends them asynchronously. Each request becomes a NamedTask named after its method and
 * scheduled on the engine. When the task runs, it serializes the JSON and hands it to
 * connection.sendRequest. JSON build errors and send IOExceptions are only printed, so a caller
 * never learns that a request failed. Any message dispatched to the module goes whole to
 * listener.onMeaasgeResponse. close and setRole do nothing.
 */
package com.brivaro.icvss.core.module.zigbee;

import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.MessageHandler;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.impl.ICVSSMessage;
import com.brivaro.icvss.core.impl.IcvssClientImpl;
import com.brivaro.icvss.core.impl.NamedTask;
import com.brivaro.icvss.utils.ELog;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle the smart lock operations of a device
 *
 */
public class ZigbeeModule implements MessageHandler {

	private static final String TAG = "zigbee";

	private ICVSSEngineImpl engine;

	private ICVSSListener listener;

	private IcvssClientImpl connection;

	public ZigbeeModule(IcvssClientImpl connection, ICVSSEngineImpl engine, ICVSSListener listener) {

		this.connection = connection;
		this.engine = engine;
		this.listener = listener;
	}

	/**
	 * ask the server for the locks bound to a device
	 */
	public void requestLockList(String deviceId) {

		JSONObject json = new JSONObject();
		try {
			json.put("method", "locklist");
			json.put("devid", deviceId);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		send(json, "locklist");
	}

	/**
	 * ask the device to open one of its locks
	 */
	public void openLock(String uid, String lockId, String password) {

		// A null, empty or whitespace-only uid logs an error and sends nothing. The lock id and
		// password are not checked.
		if (StringUtils.isBlank(uid)) {

			ELog.e(TAG, "open lock failed, uid is blank");
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("method", "zigbee_open_lock");
			// The sender is the connection's own uid, read when the request is built.
			json.put("from", connection.getUid());
			json.put("to", uid);
			json.put("lockid", lockId);
			json.put("password", password);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		send(json, "zigbee_open_lock");
	}

	public void queryLockMessages(String deviceId, String lockId, long start, long end, int offset, int limit) {

		// Offset and limit go to the server unchanged as the paging window.
		send(buildQuery("lockmsglist", deviceId, lockId, start, end, offset, limit), "lockmsglist");
	}

	public void queryLockAlarms(String deviceId, String lockId, long start, long end, int offset, int limit) {

		send(buildQuery("lockalarmlist", deviceId, lockId, start, end, offset, limit), "lockalarmlist");
	}

	public void deleteLockMessages(String deviceId, String lockId, int delAll, String[] ids) {

		// delAll is sent as the "delall" field; the module never interprets it.
		send(buildDelete("dellockmsg", deviceId, lockId, delAll, ids), "dellockmsg");
	}

	public void deleteLockAlarms(String deviceId, String lockId, int delAll, String[] ids) {

		send(buildDelete("dellockalarm", deviceId, lockId, delAll, ids), "dellockalarm");
	}

	private JSONObject buildQuery(String method, String deviceId, String lockId, long start, long end, int offset, int limit) {

		JSONObject json = new JSONObject();
		try {
			json.put("method", method);
			json.put("devid", deviceId);
			json.put("lockid", lockId);
			json.put("start", start);
			json.put("end", end);
			json.put("offset", offset);
			json.put("limit", limit);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return json;
	}

	private JSONObject buildDelete(String method, String deviceId, String lockId, int delAll, String[] ids) {

		JSONObject json = new JSONObject();
		try {
			json.put("method", method);
			json.put("delall", delAll);
			// Delete requests name the device under "bid", while queries and the lock list use
			// "devid".
			json.put("bid", deviceId);
			json.put("lockid", lockId);
			// Null ids leave out the "id" key entirely, while an empty array sends "id": [].
			if (ids != null) {

				JSONArray array = new JSONArray();
				for (String id : ids) {

					array.put(id);
				}
				json.put("id", array);
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The JSON is serialized inside run, on the engine thread, not at scheduling time.
	 */
	private void send(final JSONObject json, final String name) {

		engine.scheduleTask(new NamedTask() {

			@Override
			public void run() {

				try {
					// An IOException is printed and the request is dropped; nothing is retried.
					connection.sendRequest(json.toString());
				} catch (IOException e) {

					e.printStackTrace();
				}
			}

			@Override
			public String getName() {

				return name;
			}
		});
	}

	@Override
	public void dispatch(ICVSSMessage message) {

		// Passes on the full reply without checking its method or contents.
		listener.onMeaasgeResponse(message.json);
	}

	@Override
	public void close() {

	}

	@Override
	public void setRole(ICVSSRoleType role) {

	}
}
