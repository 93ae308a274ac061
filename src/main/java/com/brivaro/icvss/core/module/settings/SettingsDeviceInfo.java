/*
 * Carries one device's status snapshot: battery, storage, Wi-Fi, alarm and doorbell-light values,
 * the doorbell ringtone, and hardware, software, serial and model strings. The public constants
 * are string keys, while the private fields hold the values under their own names. Nothing in this
 * class links a key to a field, so code that fills or reads an instance must do that mapping
 * itself, and renaming one side does not update the other.
 */
package com.brivaro.icvss.core.module.settings;

public class SettingsDeviceInfo {
	public final static String BATTERY_STATUS    = "battery_status"; //电池状态
	public final static String BATTERY_LEVEL     = "battery_level";  //电池电量
	public final static String STORAGE_TOTAL_SIZE = "storage_total_size";
	public final static String STORAGE_FREE_SIZE =  "storage_free_size";
	public final static String WIFI_CONFIG       =  "wifi_config";
	public final static String WIFI_LEVEL        =  "wifi_level";
	public final static String ALARM_ENABLE      = "alarm_enable";
	public final static String DB_LIGHT_ENABLE   = "db_light_enable";
	public final static String HW_VERSION      = "hw_version";
	public final static String SW_VERSION      = "sw_version";
	
	public final static String DOORBELL_RING      = "doorbell_ring"; //返回门铃音乐 ringtone
	public final static String DOORBELL_RING_NAME = "doorbell_ring_name"; //返回门铃音乐 ringtone name
	
	
	/**
	 * Every field starts at 0 or null until a setter runs, so an unset value cannot be told apart
	 * from a reported 0.
	 */
	private int battery_status;
	private int battery;
	/**
	 * Declared as long, so sizes above the int limit of about 2.1 billion fit without overflow;
	 * the unit is not fixed here.
	 */
	private long storage_total;
	private long storage_free;
	private String wifi_config;
	private int wifi_level;
	/**
	 * Plain ints rather than booleans, so values other than 0 and 1 are kept as given; no setter
	 * checks ranges.
	 */
	private int alarm;
	private int db_light;
	
	/**
	 * The number and the name are independent fields, so setting one does not update the other.
	 */
	private int doorbell_ring;
	private String doorbell_ring_name;
	
	private String version_hw;
	private String version_sw;
	
	/**
	 * Unlike the other values, these two have no key constant declared in this class.
	 */
	private String version_sn;
	private String version_model;
	
	public int getBattery_status() {
		return battery_status;
	}
	public void setBattery_status(int battery_status) {
		this.battery_status = battery_status;
	}
	
	
	public int getBattery() {
		return battery;
	}
	public void setBattery(int battery) {
		this.battery = battery;
	}
	public int getAlarm() {
		return alarm;
	}
	public void setAlarm(int alarm) {
		this.alarm = alarm;
	}
	public int getDb_light() {
		return db_light;
	}
	public void setDb_light(int db_light) {
		this.db_light = db_light;
	}
	
	public String getVersion_hw() {
		return version_hw;
	}
	public void setVersion_hw(String version_hw) {
		this.version_hw = version_hw;
	}
	public String getVersion_sw() {
		return version_sw;
	}
	public void setVersion_sw(String version_sw) {
		this.version_sw = version_sw;
	}
	public String getVersion_sn() {
		return version_sn;
	}
	public void setVersion_sn(String version_sn) {
		this.version_sn = version_sn;
	}
	public String getVersion_model() {
		return version_model;
	}
	public void setVersion_model(String version_model) {
		this.version_model = version_model;
	}
	public long getStorage_total() {
		return storage_total;
	}
	public void setStorage_total(long storage_total) {
		this.storage_total = storage_total;
	}
	public long getStorage_free() {
		return storage_free;
	}
	public void setStorage_free(long storage_free) {
		this.storage_free = storage_free;
	}
	public String getWifi_config() {
		return wifi_config;
	}
	public void setWifi_config(String wifi_config) {
		this.wifi_config = wifi_config;
	}
	public int getWifi_level() {
		return wifi_level;
	}
	public void setWifi_level(int wifi_level) {
		this.wifi_level = wifi_level;
	}
	
	
	public int getDoorbell_ring() {
		return doorbell_ring;
	}
	public void setDoorbell_ring(int doorbell_ring) {
		this.doorbell_ring = doorbell_ring;
	}
	public String getDoorbell_ring_name() {
		return doorbell_ring_name;
	}
	public void setDoorbell_ring_name(String doorbell_ring_name) {
		this.doorbell_ring_name = doorbell_ring_name;
	}
	/**
	 * Includes every field, even the two with no key constant, in a fixed order that starts with
	 * battery before battery_status.
	 */
	@Override
	public String toString() {
		return "SettingsDeviceInfo [battery=" + battery + ", battery_status="
				+ battery_status + ", storage_total=" + storage_total
				+ ", storage_free=" + storage_free + ", wifi_config="
				+ wifi_config + ", wifi_level=" + wifi_level + ", alarm="
				+ alarm + ", db_light=" + db_light + ", version_hw="
				+ version_hw + ", version_sw=" + version_sw + ", version_sn="
				+ version_sn + ", version_model=" + version_model
				+ ", doorbell_ring=" + doorbell_ring + ", doorbell_ring_name="
				+ doorbell_ring_name + "]";
	}
	
	
	
}
