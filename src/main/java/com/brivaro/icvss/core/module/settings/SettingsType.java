/*
 * Holds integer codes for settings: on/off flags, PIR capture formats and intervals, default alarm
 * values, doorbell light modes and alarm-support levels. getSupportType maps a device type code
 * from BuddyType to one of the support levels.
 */
package com.brivaro.icvss.core.module.settings;

import com.brivaro.icvss.core.module.user.BuddyType;

public class SettingsType {

	public static final int ENABLE = 1;
	public static final int DISABLE = 0;
	
	public static final int PIR_FORMAT_CAPTURE = 0;
	public static final int PIR_FORMAT_VIDEO = 1;
	
	/**
	 * Paired with the format constants above: 30 goes with capture (0) and 60 with video (1).
	 */
	public static final int PIR_INTERVAL_CAPTURE = 30;
	public static final int PIR_INTERVAL_VIDEO = 60;
	
	public static final int DEFAULT_SENSE_TIME = 3;
	public static final int DEFAULT_SENSE_SENSITIVITY = 1;
	public static final int DEFAULT_RINGTONE = 5;
	public static final int DEFAULT_VOLUME = 5;
	public static final int DEFAULT_CAPTURE_ENABLE = 0;
	public static final int DEFAULT_CAPTURE_NUM = 1;
	
	public static final int DOORBELL_LIGHT_DISABLE = 0;
	public static final int DOORBELL_LIGHT_ENABLE = 1;
	public static final int DOORBELL_LIGHT_AUTO = 2;
	
	/**
	 * These values are not ranked by capability, so compare them for equality only, never with <
	 * or >.
	 */
	public static final int SUPPORT_BASIC = 0;
	public static final int SUPPORT_UNKNOWN = -1;
	public static final int SUPPORT_PIR = 1;
	public static final int SUPPORT_ZIGBEE = 3;
	public static final int SUPPORT_PIR_ZIGBEE = 4;
	public static final int SUPPORT_PIR_433 = 5;   //支持433 pir
	public static final int SUPPORT_433 = 2;       //只支持433
	public static final int SUPPORT_ZIGBEE_433 = 6;    //对ipc来说支持433-zigbee 
	
	// maps a device type code to the alarm features it supports
	public static int getSupportType(int device) {
		// Any device type not listed in the switch keeps SUPPORT_UNKNOWN (-1).
		int supportType = SUPPORT_UNKNOWN;
		// Case labels must be compile-time constants, so each BuddyType code used here has to be a
		// distinct constant. Only SUPPORT_PIR, SUPPORT_PIR_ZIGBEE and SUPPORT_BASIC can come out
		// of this switch, never a 433 level.
		switch(device) {
		case BuddyType.TYPE_WIFI_DOOR_R20:
		case BuddyType.TYPE_WIFI_DOOR_R22:
		case BuddyType.TYPE_WIFI_DOOR_A21:
		case BuddyType.TYPE_WIFI_DOOR_R231:
			supportType = SUPPORT_PIR;
			break;
		case BuddyType.TYPE_WIFI_DOOR_R22E:
		case BuddyType.TYPE_WIFI_DOOR_R23E:
		case BuddyType.TYPE_WIFI_DOOR_A23:
		case BuddyType.TYPE_WIFI_DOOR_R233:
			supportType = SUPPORT_PIR_ZIGBEE;
			break;
		case BuddyType.TYPE_WIFI_DOOR_A19:
		case BuddyType.TYPE_WIFI_DOOR_R230:
			supportType = SUPPORT_BASIC;
			break;
		}
		return supportType;
	}
	
}
