/*
 * Plain holder for alarm settings: sense time and sensitivity, ringtone number and name, volume,
 * capture count and format. It carries no logic beyond accessors and toString, so any validation
 * or defaults must come from the caller.
 */
package com.brivaro.icvss.core.module.settings;

public class AlarmSettingInfo {

	/**
	 * A new instance holds 0 in every int field and null in ringtone_name. Nothing here applies
	 * the DEFAULT_ values from SettingsType, so the caller has to set them.
	 */
	private int senseTime;
	private int sense_sensitivity;
	private int ringtone;
	private int volume;
	/**
	 * Still printed by toString, so removing it changes that output too.
	 */
	@Deprecated
	private int capture_enable;
	/**
	 * Stored as given; the setters check no range for this or any other field.
	 */
	private int capture_num;
	private int format;
	private String ringtone_name;
	
	public int getSenseTime() {
		return senseTime;
	}
	public void setSenseTime(int senseTime) {
		this.senseTime = senseTime;
	}
	public int getSense_sensitivity() {
		return sense_sensitivity;
	}
	public void setSense_sensitivity(int sense_sensitivity) {
		this.sense_sensitivity = sense_sensitivity;
	}
	public int getRingtone() {
		return ringtone;
	}
	public void setRingtone(int ringtone) {
		this.ringtone = ringtone;
	}
	public int getVolume() {
		return volume;
	}
	public void setVolume(int volume) {
		this.volume = volume;
	}
	@Deprecated
	public int getCapture_enable() {
		return capture_enable;
	}
	@Deprecated
	public void setCapture_enable(int capture_enable) {
		this.capture_enable = capture_enable;
	}
	public int getCapture_num() {
		return capture_num;
	}
	public void setCapture_num(int capture_num) {
		this.capture_num = capture_num;
	}
	public int getFormat() {
		return format;
	}
	public void setFormat(int format) {
		this.format = format;
	}
	public String getRingtone_name() {
		return ringtone_name;
	}
	public void setRingtone_name(String ringtone_name) {
		this.ringtone_name = ringtone_name;
	}

	
	@Override
	public String toString() {
		return "AlarmSettingInfo [senseTime=" + senseTime
				+ ", sense_sensitivity=" + sense_sensitivity + ", ringtone="
				+ ringtone + ", volume=" + volume + ", capture_enable="
				+ capture_enable + ", capture_num=" + capture_num + ", format="
				+ format + ", ringtone_name=" + ringtone_name + "]";
	}
	
	
}
