/*
 * Builds JSON command and result messages for device settings (alarm, doorbell light and ringtone,
 * battery, Wi-Fi, storage, restart, upgrade, logs and 433 devices), each addressed from the local
 * client's uid to a peer uid. Each message is handed to the engine as a named task, so the actual
 * send through the client happens later, not on the caller's thread. Most methods fill the JSON
 * before scheduling, while a few build it inside the task and so read client state at run time.
 * The device-info request and result look up the peer's Buddy and MessageSender to take their from
 * and to addresses. Incoming settings messages arrive through dispatch and are passed whole to the
 * listener, and JSON and IO exceptions are caught and printed, so callers get no failure signal.
 */
package com.brivaro.icvss.core.module.settings;

import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.MessageHandler;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.impl.ICVSSMessage;
import com.brivaro.icvss.core.impl.IcvssClientImpl;
import com.brivaro.icvss.core.impl.NamedTask;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.core.module.user.UserManager;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.MessageSender;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager implements MessageHandler {
	/**
	 * Log tag used by every ELog call in this class.
	 */
	protected static final String SETTING_TAG = "setting";
	/**
	 * Receives every message handed to dispatch; it is set once in the constructor and is not
	 * null-checked before use.
	 */
	private ICVSSListener listener = null;
	/**
	 * Shared client that supplies the local uid for "from", resolves buddies and their
	 * MessageSenders, and performs sendRequest for every outgoing message.
	 */
	private IcvssClientImpl sender = null;
	/**
	 * Runs the NamedTask instances scheduled by each sending method.
	 */
	private ICVSSEngineImpl engine;

	/**
	 * Keeps references to the shared client, engine and listener; later calls read the client's
	 * uid at the time each message is built.
	 */
	public SettingsManager(IcvssClientImpl sender,ICVSSEngineImpl engine,UserManager manager,ICVSSListener listener){
		this.sender = sender;
		this.engine = engine;
		this.listener = listener;
	}

	/**
	 * 设置报警使能的方法
	 * @param uid   联系人uid。
	 * @param enable  报警使能。
	 */
	public void setAlarmEnable(final String uid, int enable) {
		// A null, empty or whitespace-only uid returns at once, so no JSON is built and no task is
		// scheduled.
		if(StringUtils.isBlank(uid)) return;
		// The JSON is built on the calling thread, so "from" holds the client's uid as it is at
		// call time, not when the task runs.
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "alarm_enable");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("enable", enable);
		} catch (JSONException e) {
			// A JSON failure is only printed, and the method still goes on to schedule the send.
			e.printStackTrace();
		}

		// Scheduling makes the send asynchronous: the method returns before delivery, and an
		// IOException inside the task is printed and never reported back.
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					// The task captures the final json object; it is not changed after scheduling,
					// so the sent text matches what was built above.
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "setAlarmEnable";
			}
		});
	}

	/**
	 * 通知该联系人，设置报警使能是否成功
	 * @param uid 联系人uid
	 * @param result   设置结果。
	 */
	public void setAlarmEnableResult(final String uid, int result) {
		// Same guard as setAlarmEnable, so no reply goes out for a blank uid.
		if(StringUtils.isBlank(uid)) return;
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "alarm_enable_result");
			json.put("from", sender.getUid());
			json.put("to", uid);
			// Only the numeric result is carried; what each value means is left to the receiver.
			json.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "setAlarmEnableResult";
			}
		});
	}

	/**
	 * 获取联系人报警设置信息
	 * @param uid 接收方uid
	 */
	public void getAlarmSettings(final String uid) {
		// Sends a request that carries nothing besides method, from and to, so only the method
		// name tells the receiver what is wanted.
		if(StringUtils.isBlank(uid)) return;
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "alarm_get");
			json.put("from", sender.getUid());
			json.put("to", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "getAlarmSettings";
			}
		});
	}
	/**
	 *  向联系人发送报警设置信息
	 * @param uid   发送对象uid
	 * @param settings 报警设置信息。 AlarmSettingInfo对象
	 */
	public void sendAlarmSettingsResult(final String uid, AlarmSettingInfo settings) {
		// settings must not be null, because the getter calls below throw a NullPointerException,
		// which is not caught and ends the method before any task is scheduled.
		if(StringUtils.isBlank(uid)) return;
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "alarm_get_result");
			json.put("from", sender.getUid());
			json.put("to", uid);
			// These six keys are also written by setAlarmSettings, sendSetAlarmSettingsResult and
			// syncAlarmSettings, so a key renamed here must be renamed in all four.
			json.put("sense_time", settings.getSenseTime());
			json.put("sense_sensitivity", settings.getSense_sensitivity());
			json.put("ringtone", settings.getRingtone());
			json.put("volume", settings.getVolume());
			json.put("capture_num", settings.getCapture_num());
			json.put("format", settings.getFormat());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				// The task name differs from the method name, so logs that show task names will
				// show this label.
				return "getAlarmSettingsResult";
			}
		});
	}
	/**
	 * 	设置联系人报警设置信息
	 * @param uid 接收方uid
	 * @param settings 设置信息 AlarmSettingInfo对象。
	 */
	public void setAlarmSettings(final String uid, AlarmSettingInfo settings) {
		// Blank uids stop here, but settings is still dereferenced below without a null check.
		if(StringUtils.isBlank(uid)) return;

		final JSONObject json = new JSONObject();
		try {
			json.put("method", "alarm_set");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("sense_time", settings.getSenseTime());
			json.put("sense_sensitivity", settings.getSense_sensitivity());
			json.put("ringtone", settings.getRingtone());
			json.put("volume", settings.getVolume());
			json.put("capture_num", settings.getCapture_num());
			json.put("format", settings.getFormat());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "setAlarmSettings";
			}
		});
	}

	/**
	 *  通知联系人报警设置结果
	 * @param uid 通知对方uid。
	 * @param settings alarm settings信息 见AlarmSettingInfo。
	 */
	public void sendSetAlarmSettingsResult(final String uid, AlarmSettingInfo settings) {
		// Echoes the full settings back in the result rather than a single status code.
		if(StringUtils.isBlank(uid)) return;

		final JSONObject json = new JSONObject();
		try {
			json.put("method", "alarm_set_result");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("sense_time", settings.getSenseTime());
			json.put("sense_sensitivity", settings.getSense_sensitivity());
			json.put("ringtone", settings.getRingtone());
			json.put("volume", settings.getVolume());
			json.put("capture_num", settings.getCapture_num());
			json.put("format", settings.getFormat());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "setAlarmSettingsResult";
			}
		});

	}

	/**
	 * 设置门铃夜灯使能
	 * @param uid   联系人uid。
	 * @param enable  门铃夜灯使能。
	 */
	public void setDoorbellLightEnable(final String uid, int enable) {
		// Follows the same pattern as setAlarmEnable but uses the "db_light_enable" method name.
		if(StringUtils.isBlank(uid)) return;

		final JSONObject json = new JSONObject();
		try {
			json.put("method", "db_light_enable");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("enable", enable);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "setDoorbellLightEnable";
			}
		});
	}

	/**
	 * 通知该联系人，设置门铃夜灯使能是否成功
	 * @param uid 联系人uid
	 * @param result   设置结果。
	 */

	public void setDoorbellLightEnableResult(final String uid,int result) {
		// Mirrors setAlarmEnableResult with the "db_light_enable_result" method name.
		if(StringUtils.isBlank(uid)) return;
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "db_light_enable_result");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "setDoorbellLightEnableResult";
			}
		});
	}

	/**
	 * 同步门铃设置
	 */
	public void syncDoorbellSettings(final String uid,int ringtone,int dbLightEnable){
		// Unlike the setters above, there is no blank-uid check, so a task is scheduled whatever
		// uid is passed.
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "sync_doorbell_settings");
			json.put("from", sender.getUid());
			json.put("to", uid);
			// Sends the ringtone and light flag together in one message instead of two separate
			// set calls.
			json.put("ringtone", ringtone);
			json.put("db_light_enable", dbLightEnable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "syncDoorbellSettings";
			}
		});
	}
	/**
	 *   通知电量低；
	 * @param notices   显示内容
	 */
	public void alarmBatteryLow(String notices, int type,final String uid,int param) {
		// There is no uid check here either; the message is scheduled even when uid is blank.
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "battery_low");
			// The key is "_type" with a leading underscore, so the receiver has to read that exact
			// name.
			json.put("_type", type);
			json.put("notices", notices);
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("param", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "alarmBatteryLow";
			}
		});
	}
	/**
	 * 	发送猫眼电量;
	 * @param uid 发送对象uid。
	 * @param status 电池状态；
	 * @param level 电量；
	 */
	public void sendBatteryStatus(final String uid, int status, int level) {
		// Status and level go out as raw ints without any range check.
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "battery_status");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("status", status);
			json.put("level", level);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "sendBatteryStatus";
			}
		});

	}

	/**
	 * 	发送猫眼wifi状态;
	 * @param uid  发送对象uid。
	 * @param level wifi信号等级；
	 */
	public void sendWifiStatus(final String uid,int level) {
		// No uid check; only the Wi-Fi signal level is sent.
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "wifi_status");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("level", level);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				// The task name matches the one used by sendBatteryStatus, so the two cannot be
				// told apart by name.
				return "sendBatteryStatus";
			}
		});

	}

	/**
	 * 	报警存储空间不足；
	 * @param uid   对方uid
	 * @param param   剩余空间
	 */
	public void alarmStorageLow(final String uid, long param) {
		// param is a long, so large remaining-space values are sent without being truncated to an
		// int.
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "storage_low");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("param", param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "alarmStorageLow";
			}
		});

	}

	/**
	 * 	设置警告使能
	 * @param uid 接收端uid
	 * @param enable   报警使能
	 */
	public void pirEnableAlarm(final String uid,int enable) {
		// No blank-uid check, unlike setAlarmEnable, which sends a different method name.
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "pir_enable_alarm");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("enable", enable);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "pirEnableAlarm";
			}
		});

	}

	/**
	 * 	同步报警配置信息
	 * @param uid 接收方uid
	 * @param settings 报警内容settings
	 */
	public void syncAlarmSettings(final String uid,AlarmSettingInfo settings) {

		// settings is dereferenced without a null check, and uid is not checked.
		final JSONObject json = new JSONObject();
		try {
			json.put("method", "sync_alarm_settings");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("sense_time", settings.getSenseTime());
			json.put("sense_sensitivity", settings.getSense_sensitivity());
			json.put("ringtone", settings.getRingtone());
			json.put("volume", settings.getVolume());
			json.put("capture_num", settings.getCapture_num());
			json.put("format", settings.getFormat());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "syncAlarmSettings";
			}
		});
	}

	/**
	 * 	请求猫眼配置信息
	 * @param uid 接收端uid
	 */
	public void requestDeviceInfo(final String uid) {

		// All of the work runs inside the task, so the buddy map and MessageSender are read when
		// the task runs, not at call time.
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				Map<String, Buddy> buddies = sender.getBuddyMap();
				// A null buddy map logs an error and drops the request without sending anything.
				if (buddies == null) {
					ELog.e(SETTING_TAG, "get device info, buddies is null.");
					return;
				}
				Buddy buddy = buddies.get(uid);
				JSONObject content = new JSONObject();
				// An unknown uid only logs; nothing is sent and the caller is not told.
				if(buddy == null){
					ELog.e(SETTING_TAG, "get device info. buddy is null. buddy.uid: ", uid);
				}else {
					// The addresses come from the buddy's MessageSender instead of sender.getUid()
					// and uid, so they follow whatever that sender holds.
					MessageSender msender = sender.getSender(buddy);
					if (msender == null) {
						ELog.e(SETTING_TAG, "sender is error. get device info is failed");
						return;
					}
					try {
						content.put("method", "deviceinfo");
						content.put("from", msender.from);
						content.put("to", msender.to);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// The request is written directly to the buddy's connection, bypassing
						// sendRequest, which every other method in this class uses.
						msender.connection.sendMessage(content.toString());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public String getName() {
				return "getDeviceInfo";
			}
		});
	}

	/**
	 * 	设备发送设备信息
	 * @param uid 接收端uid
	 * @param deviceInfo  设备信息内容
	 */
	public void sendDeviceInfoResult(String uid, SettingsDeviceInfo deviceInfo) {
		// The buddy lookup runs on the calling thread, and a missing buddy or MessageSender
		// returns early, which also rejects a blank uid.
		Buddy bdy = sender.getBuddyByUid(uid);
		if(bdy == null){
			ELog.w(SETTING_TAG,"get bdy is null.");
			return;
		}
		MessageSender msender = sender.getSender(bdy);
		if (msender == null) {
			ELog.e(SETTING_TAG, "sender is error. send device info is failed");
			return;
		}
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("method", "deviceinfo_result");
			// Like requestDeviceInfo, the from and to addresses come from the MessageSender rather
			// than the local uid and the argument.
			jsonObject.put("from",msender.from);
			jsonObject.put("to",msender.to);
			// Wire keys differ from the getter names (for example getAlarm goes to "alarm_enable"
			// and getVersion_sw to "sw_version"), so check both sides when adding a field.
			jsonObject.put("alarm_enable", deviceInfo.getAlarm());
			jsonObject.put("battery_level", deviceInfo.getBattery());
			jsonObject.put("battery_status", deviceInfo.getBattery_status());
			jsonObject.put("storage_total_size", deviceInfo.getStorage_total());
			jsonObject.put("storage_free_size", deviceInfo.getStorage_free());
			jsonObject.put("db_light_enable", deviceInfo.getDb_light());
			jsonObject.put("wifi_config", deviceInfo.getWifi_config());
			jsonObject.put("wifi_level", deviceInfo.getWifi_level());
			jsonObject.put("sw_version", deviceInfo.getVersion_sw());
			jsonObject.put("hw_version", deviceInfo.getVersion_hw());
			jsonObject.put("doorbell_ring",deviceInfo.getDoorbell_ring());
			jsonObject.put("doorbell_ring_name",deviceInfo.getDoorbell_ring_name());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Unlike the request, the result is sent through sendRequest inside a scheduled task.
		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(jsonObject.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "getDeviceInfoResult";
			}
		});
	}

	/**
	 * 	更改hotspot和password
	 * @param uid  需要配置的设备uid
	 * @param ssid  hotspot名称
	 * @param pwd 通信密码
	 */
	public void changeWifi(final String uid,String ssid,String pwd) {
		// Blank uids stop here, but ssid and pwd are not checked.
		if(StringUtils.isBlank(uid)) return;

		final JSONObject json = new JSONObject();
		try {
			json.put("method", "change_wifi");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("ssid", ssid);
			// The password travels as a plain field of the JSON request.
			json.put("pwd",pwd);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "changeWifi";
			}
		});
	}

	/**
	 * 	设置Wifi结果
	 * @param uid  发送消息uid
	 * @param result 设置Wifi结果
	 * @param ssid hotspot名称
	 */

	public void sendChangeWifiResult(String uid,int result,String ssid) {
		if(StringUtils.isBlank(uid)) return;

		final JSONObject json = new JSONObject();
		try {
			json.put("method", "change_wifi_result");
			// this.sender is the same field that the task uses below.
			json.put("from", this.sender.getUid());
			json.put("to", uid);
			json.put("result",result);
			// The ssid is echoed back so the receiver can match the result to the network it asked
			// for.
			json.put("ssid",ssid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "changeWifiResult";
			}
		});

	}
	/**
	 * 重启猫眼
	 * @param uid  对方的uid。
	 */
	public void restartDevice(String uid) {
		// The restart request carries only method, from and to.
		if(StringUtils.isBlank(uid)) return;

		final JSONObject json = new JSONObject();
		try {
			json.put("method", "restart_device");
			json.put("from", sender.getUid());
			json.put("to", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "restartDevice";
			}
		});
	}

	public void sendRestartDeviceResult(String uid,int result) {
		// Blank uids stop here, so no restart result is sent for them.
		if(StringUtils.isBlank(uid)) return;

		final JSONObject json = new JSONObject();
		try {
			json.put("method", "restart_device_result");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "restartDeviceResult";
			}
		});
	}

	public void setDoorbellRing(String uid,int ringtone) {
		// Sends only the ringtone number; syncDoorbellSettings sends it together with the light
		// flag.
		if(StringUtils.isBlank(uid)) return;

		final JSONObject json = new JSONObject();
		try {
			json.put("method", "set_doorbell_ring");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("ringtone", ringtone);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				// The task name uses "DoorBell" with a capital B, unlike the method name.
				return "setDoorBellRing";
			}
		});

	}

	public void sendSetDoorbellRingResult(String uid,int result) {
		// Reports a single numeric result for set_doorbell_ring.
		if(StringUtils.isBlank(uid)) return;

		final JSONObject json = new JSONObject();
		try {
			json.put("method", "set_doorbell_ring_result");
			json.put("from", sender.getUid());
			json.put("to", uid);
			json.put("result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "setDoorBellRingResult";
			}
		});

	}

	@Override
	public void dispatch(ICVSSMessage message) {
		// The message's JSON is used directly, without being copied.
		JSONObject from = message.json;
		String bdy = from.optString("from");
		// A blank "from" only logs a warning; the message is still passed to the listener.
		if(StringUtils.isBlank(bdy)){
			ELog.w(SETTING_TAG, "settings message from addr is error");
		}
		// Every message reaches the listener whatever its method is, so the listener has to tell
		// requests from results itself.
		this.listener.onMeaasgeResponse(from);
	}

	/**
	 * Does nothing; this class keeps no resources of its own to release.
	 */
	@Override
	public void close() {

	}

	/**
	 * The role is ignored, so messages are built the same way for every role.
	 */
	@Override
	public void setRole(ICVSSRoleType remote) {

	}

	/**
	 * 设备升级发送命令
	 */
	public void notifyDeviceUpgrade(final String uid) {
		// Blank uids stop here, before any task is scheduled.
		if(StringUtils.isBlank(uid)) return;

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				// The JSON is built inside the task, so "from" takes the client's uid at run time.
				JSONObject json = new JSONObject();
				try {
					json.put("method", "devupg");
					json.put("from", sender.getUid());
					json.put("to", uid);

					// The send is nested inside the JSON try, so a JSONException skips the send
					// entirely.
					try {
						sender.sendRequest(json.toString());
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "notifyUpgrade";
			}
		});
	}
	/**
	 * 发送设备升级结果，值为0的电量与存储字段不发送
	 */
	public void notifyUpgradeResult(final String uid,final int result,final int cur_battery,final int enough_battery,final int cur_storage,final int enough_storage) {
		// Blank uids stop here, and the other arguments are captured as final values for the task.
		if(StringUtils.isBlank(uid)) return;

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("method", "upgrade_result");
					json.put("from", sender.getUid());
					json.put("to", uid);

					// Zero fields are left out of the message; for example, with cur_battery=35
					// and the other three at 0, the message carries only cur_battery=35 and
					// result.
					if(cur_battery != 0){
						json.put("cur_battery", cur_battery);
					}
					if(enough_battery != 0){
						json.put("enough_battery", enough_battery);
					}
					if(cur_storage != 0){
						json.put("cur_storage", cur_storage);
					}
					if(enough_storage != 0){
						json.put("enough_storage", enough_storage);
					}
					// result is always put, even when it is 0, unlike the four fields above.
					json.put("result", result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The send sits outside the JSON try, so it still runs after a put failure, unlike
				// notifyDeviceUpgrade.
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				// The same task name is used by notifyDeviceUpgrade.
				return "notifyUpgrade";
			}
		});
	}

	/**
	 * 设备上传日志文件
	 */
	public void uploadLog(final String uid,final int count) {
		// Blank uids stop here, and count is passed on without a range check.
		if(StringUtils.isBlank(uid)) return;

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				// The JSON is built at run time inside the task, as in notifyUpgradeResult.
				JSONObject json = new JSONObject();
				try {
					json.put("method", "upload_log");
					json.put("from", sender.getUid());
					json.put("to", uid);
					json.put("count",count);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					sender.sendRequest(json.toString());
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
	 * 获取猫眼已有的433设备
	 * @param uid 猫眼的uid。
	 */
	public void get433Devices(String uid) {
		// Like getAlarmSettings, this is a bare request made only of method, from and to.
		if(StringUtils.isBlank(uid)) return;

		final JSONObject json = new JSONObject();
		try {
			json.put("method", "get_433_devices");
			json.put("from", sender.getUid());
			json.put("to", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "get_433_devices";
			}
		});
	}

	/**
	 * 添加433设备
	 * @param uid 猫眼的uid。
	 */
	public void add433Device(String uid) {
		// A blank uid is logged at verbose level before returning, while del and update log at
		// error level.
		if(StringUtils.isBlank(uid)) {
			ELog.v(SETTING_TAG, " add433Device uid is Null !! ");
			return;
		}

		final JSONObject json = new JSONObject();
		try {
			// The add request carries no device details, only method and addresses.
			json.put("method", "add_433_device");
			json.put("from", sender.getUid());
			json.put("to", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "add_433_device";
			}
		});
	}

	/**
	 * 删除433设备
	 * @param uid 猫眼的uid。
	 * @param sn 433设备的sn号。
	 */
	public void del433Device(String uid,String sn) {
		// A blank uid logs an error and returns, but sn is not checked.
		if(StringUtils.isBlank(uid)) {
			ELog.e(SETTING_TAG," del433Device uid is NUll !!");
			return;
		}

		final JSONObject json = new JSONObject();
		try {
			json.put("method", "del_433_device");
			// sn is the only key that tells the receiver which 433 device to remove.
			json.put("sn", sn);
			json.put("from", sender.getUid());
			json.put("to", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "del_433_device";
			}
		});
	}

	/**
	 * 更新433设备。
	 * @param uid  猫眼的uid。
	 * @param sn 433设备的sn号。
	 * @param type 433设备的type值。
	 * @param value 更新type的值
	 */
	public void update433Device(String uid,String sn,int type,String value) {
		// The same uid guard as del433Device is used.
		if(StringUtils.isBlank(uid)) {
			ELog.e(SETTING_TAG," update433Device uid is NUll !!");
			return;
		}

		final JSONObject json = new JSONObject();
		try {
			json.put("method", "update_433_device");
			json.put("from", sender.getUid());
			json.put("to", uid);
			// type selects which attribute is changed and value is sent as a string, so the
			// receiver has to interpret it by type.
			json.put("type",type);
			json.put("sn", sn);
			json.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		engine.scheduleTask(new NamedTask() {
			@Override
			public void run() {
				try {
					sender.sendRequest(json.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public String getName() {
				return "update_433_device";
			}
		});
	}

}
