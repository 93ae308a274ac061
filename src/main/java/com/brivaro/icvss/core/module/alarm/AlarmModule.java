/*
 * Builds JSON requests that list alarms or rings or delete them, and hands each one to the engine
 * as a named task that sends it on the client connection. Every request is built on the caller's
 * thread but sent later from the scheduled task. Replies come back through dispatch, which passes
 * the raw JSON to the listener. The two parse helpers turn an alarm entry or a ring entry into an
 * AlarmInfo, and return null when a required field is missing.
 */
package com.brivaro.icvss.core.module.alarm;

import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.MessageHandler;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.impl.ICVSSMessage;
import com.brivaro.icvss.core.impl.IcvssClientImpl;
import com.brivaro.icvss.core.impl.NamedTask;
import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle the alarm operations
 *
 */
public class AlarmModule implements MessageHandler{

	private static final String TAG = "alarm";

	private ICVSSEngineImpl engine;

	/**
	 * Starts as null, and dispatch calls it with no check, so setListener must run before the
	 * first message is dispatched.
	 */
	private ICVSSListener listener = null;

	private IcvssClientImpl connection = null;


	/**
	 * alarm module construct method
	 *
	 */
	public AlarmModule(IcvssClientImpl connection, ICVSSEngineImpl engine) {

		this.connection = connection;
		this.engine = engine;
	}

	public void setListener(ICVSSListener listener) {

		this.listener = listener;
	}

	/**
	 * query alarms
	 *
	 * @param offset
	 * @param limit
	 * @param type: 1 queries the ring list, any other value the alarm list
	 */
	public void queryAlarms(final String deviceId, final long start, final long end, final int offset, final int limit, final int type) {

		JSONObject json = new JSONObject();
		try {
			// Only 1 picks "ringlist"; 0, 2 or any other value picks "almlist".
			json.put("method", type == 1 ? "ringlist" : "almlist");//轮询获取的信息为alarm或者ring
			json.put("start", start);
			json.put("end", end);
			json.put("offset", offset);
			json.put("limit", limit);
			// The query sends the device under "devid", while the delete requests below send it
			// under "bid".
			json.put("devid", deviceId);
		} catch (JSONException e) {

			// If a put fails, the request is still scheduled and sends whatever keys were added
			// before the failure.
			e.printStackTrace();
		}

		// The json object is captured by the anonymous task, so it has to be effectively final.
		engine.scheduleTask(new NamedTask() {

			@Override
			public void run() {

				try {
					connection.sendRequest(json.toString());
				} catch (IOException e) {

					// A send failure is only printed, so the caller never hears of it and the
					// request is not retried.
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {

				// This name is used for both the ring list and the alarm list queries.
				return "getAlarmList";
			}

		});
	}

	/**
	 * delete rings
	 *
	 * @param ringIds
	 * @param deviceId
	 */
	public void deleteRings(final int delAll, final String[] ringIds, final String deviceId) {

		JSONObject json = new JSONObject();
		try {
			json.put("method", "delring");
			json.put("delall", delAll);

			// A null deviceId or a null id array leaves its key out of the request entirely,
			// rather than sending a JSON null.
			if (deviceId != null) {

				json.put("bid", deviceId);
			}

			if (ringIds != null) {

				JSONArray array = new JSONArray();
				// An empty array still adds an empty "fid" list, which differs from passing null,
				// where the key is left out.
				for (int i = 0, len = ringIds.length; i < len; ++i) {

					array.put(ringIds[i]);
				}

				json.put("fid", array);
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {

			@Override
			public void run() {

				try {
					connection.sendRequest(json.toString());
				} catch (IOException e) {

					e.printStackTrace();
				}
			}

			@Override
			public String getName() {

				return "delring";
			}

		});
	}

	/**
	 * delete alarms
	 *
	 * @param alarmIds
	 * @param deviceId
	 */
	public void deleteAlarms(final int delAll, final String[] alarmIds, final String deviceId) {

		JSONObject json = new JSONObject();
		try {
			// Same layout as deleteRings, except the method is "delalm" and the ids go under "aid"
			// instead of "fid".
			json.put("method", "delalm");
			json.put("delall", delAll);

			if (deviceId != null) {

				json.put("bid", deviceId);
			}

			if (alarmIds != null) {

				JSONArray array = new JSONArray();
				for (int i = 0, len = alarmIds.length; i < len; ++i) {

					array.put(alarmIds[i]);
				}

				json.put("aid", array);
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {

			@Override
			public void run() {

				try {
					connection.sendRequest(json.toString());
				} catch (IOException e) {

					e.printStackTrace();
				}
			}

			@Override
			public String getName() {

				return "delalm";
			}

		});
	}

	@Override
	public void dispatch(ICVSSMessage message) {

		JSONObject json = message.json;

		// The whole message JSON is forwarded unchanged, whatever its method, for both list and
		// delete replies.
		listener.onMeaasgeResponse(json);

	}


	/**
	 * The fields "aid", "bid" and a nonzero "time" are required, and any one missing gives null. A
	 * time of 0 counts as missing, because 0 is also the optLong default.
	 */
	private AlarmInfo parseAlarm(JSONObject json) {

		AlarmInfo alarm = new AlarmInfo();

		alarm.setAlarmId(json.optString("aid", null));
		if (alarm.getAlarmId() == null) {

			ELog.e(TAG, "get alarm info error, not found aid");
			return null;
		}

		alarm.setDeviceId(json.optString("bid", null));
		if (alarm.getDeviceId() == null) {

			ELog.e(TAG, "get alarm info error, not found deviceId");
			return null;
		}

		alarm.setTime(json.optLong("time", 0));
		if (alarm.getTime() == 0) {

			ELog.e(TAG, "get alarm info error, not found time");
			return null;
		}

		// A missing create falls back to the time: with time 500 and no "create", create becomes
		// 500.
		alarm.setCreate(json.optLong("create", 0));
		if (alarm.getCreate() == 0) {

			alarm.setCreate(alarm.getTime());
			ELog.e(TAG, "get alarm info error, not found create");
		}

		// -1 stands for absent, so an explicit -1 in the JSON is also treated as absent and mute
		// becomes 1.
		int temp = json.optInt("mute", -1);
		if (temp == -1) {

			ELog.v(TAG, "get alarm info error, not found mute");
			alarm.setMute(1);
		} else {

			alarm.setMute(temp);
		}

		// A missing "type" maps to AlarmType.UNKNOWN through its own code.
		alarm.setType( AlarmType.code(json.optInt("type", AlarmType.UNKNOWN.code)) );


		//get file ids
		List<String> fileIds = null;
		// fileIds stays null when "fid" is absent, is not an array, or is empty. An element whose
		// getString fails is skipped, and the rest are still read.
		JSONArray farray = json.optJSONArray("fid");
		if (farray != null) {

			int len = farray.length();
			if (len > 0) {

				fileIds = new ArrayList<String>();
				for (int i = 0; i < len; ++i) {

					try {
						alarm.getFileIds().add(farray.getString(i));
						fileIds.add(farray.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

		}
		alarm.setFileIds(fileIds);

		//get pvid ids
		List<String> pvidIds = null;
		// Same pattern as "fid": pvidIds stays null unless "pvid" is a non-empty array.
		JSONArray parray = json.optJSONArray("pvid");
		if (parray != null) {

			int len = parray.length();
			if (len > 0) {

				pvidIds = new ArrayList<String>();
				for (int i = 0; i < len; ++i) {

					try {
						alarm.getFileIds().add(parray.getString(i));
						pvidIds.add(parray.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

		}

		alarm.setPvidIds(pvidIds);

		return alarm;
	}

	/**
	 * A ring entry has no "aid"; it needs "bid" and a nonzero "ringtime", and "fid" here is a
	 * single string rather than an array.
	 */
	private AlarmInfo parseRingAlarm(JSONObject json) {

		AlarmInfo alarm = new AlarmInfo();

		alarm.setDeviceId(json.optString("bid", null));
		if (alarm.getDeviceId() == null) {

			ELog.e(TAG, "get alarm info error, not found deviceId");
			return null;
		}

		alarm.setTime(json.optLong("ringtime", 0));
		if (alarm.getTime() == 0) {

			ELog.e(TAG, "get alarm info error, not found time");
			return null;
		}

		//get file ids
		List<String> fileIds = null;
		String file = json.optString("fid");
		// optString returns an empty string for an absent key, so a missing or blank "fid" leaves
		// the list null.
		if (StringUtils.isNotBlank(file)) {
			fileIds = new ArrayList<String>();
			fileIds.add(file);
		}
		alarm.setFileIds(fileIds);

		return alarm;

	}



	public void handleAlarm(AlarmType type, String... alarmIds) {

	}

	@Override
	public void close() {

	}

	@Override
	public void setRole(ICVSSRoleType role) {

	}

}
