/*
 * Models one alarm device record (serial, nickname, enable flag, bid and owning username), with
 * string key constants declared alongside. get433DeviceForJson builds a fresh record from a JSON
 * object plus a caller-supplied bid and username, and fills a blank nickname or a missing enable
 * flag with fallbacks. Otherwise the class only exposes its fields through getters and setters.
 */
package com.brivaro.icvss.core.module.settings;

import com.brivaro.icvss.utils.ELog;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AlarmDeviceFor433 {
	public static final String ID       		= "_id";
	
	public static final String SN       		= "sn";
	public static final String NICKNAME  		= "nickname";
	public static final String ENABLEMD 		= "enablemd";
	public static final String NID      		= "nid";
	public static final String BID      		= "bid";
	public static final String USERNAME 		= "username";
	
	/**
	 * Stays 0 unless the first constructor or set_id supplies a value.
	 */
	private int _id;
	private String sn;
	private String nickName;
	private int enablemd;
	private String bid;
	private String username;
	
	
	
	public AlarmDeviceFor433() {
		super();
		
	}

	public AlarmDeviceFor433(int id, String sn, String nickName, int enablemd,
			String nid, String bid, String username) {
		super();
		_id = id;
		this.sn = sn;
		this.nickName = nickName;
		this.enablemd = enablemd;
		this.bid = bid;
		this.username = username;
	}

	/**
	 * Leaves _id at its default of 0.
	 */
	public AlarmDeviceFor433(String sn, String nickName, int enablemd,
			String nid, String bid, String username) {
		super();
		this.nickName = nickName;
		this.enablemd = enablemd;
		this.sn = sn;
		this.bid = bid;
		this.username = username;
	}

	/**
	 * @return the _id
	 */
	public int get_id() {
		return _id;
	}

	/**
	 * @param _id the _id to set
	 */
	public void set_id(int _id) {
		this._id = _id;
	}

	/**
	 * @return the nickName
	 */
	public String getNickName() {
		return nickName;
	}

	/**
	 * @param nickName the nickName to set
	 */
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * @return the enablemd
	 */
	public int getEnablemd() {
		return enablemd;
	}

	/**
	 * @param enablemd the enablemd to set
	 */
	public void setEnablemd(int enablemd) {
		this.enablemd = enablemd;
	}



	/**
	 * @return the sn
	 */
	public String getSn() {
		return sn;
	}

	/**
	 * @param sn the sn to set
	 */
	public void setSn(String sn) {
		this.sn = sn;
	}

	

	/**
	 * @return the bid
	 */
	public String getBid() {
		return bid;
	}

	/**
	 * @param bid the bid to set
	 */
	public void setBid(String bid) {
		this.bid = bid;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Reads nothing from this instance and always returns a new object, so its _id is 0. Missing
	 * keys come back as the empty string for sn and nick and as -1 for enable, per org.json opt
	 * defaults.
	 */
	public AlarmDeviceFor433 get433DeviceForJson(JSONObject jsonObj,String bid,String username) {
		String deviceMac =jsonObj.optString("sn");
		int enable = jsonObj.optInt("enable",-1);
		String nickname =jsonObj.optString("nick");
		
		AlarmDeviceFor433 adf = new AlarmDeviceFor433();
		
		// Example: {"sn":"A1","nick":" "} has a blank nick, so the stored nickname becomes "A1";
		// if sn is also missing, both end up as the empty string.
		String alarmNickname = nickname;
		if(StringUtils.isBlank(nickname)){
			alarmNickname = deviceMac;
		}
		
		adf.setBid(bid);
		adf.setSn(deviceMac);
		adf.setNickName(alarmNickname);
		adf.setUsername(username);
		// A missing enable (read as -1), or an explicit -1, is logged and stored as 0. Any other
		// value, including ones other than 0 and 1, is copied unchanged.
		int enablemd = 0;
		if(enable == -1){
			ELog.e("", " get433DeviceForJson enable == -1 !! ");
		}else{
			enablemd = enable;
		}
		adf.setEnablemd(enablemd);
		return adf;
	}

	
	
	@Override
	public String toString() {
		return "AlarmDeviceFor433 [_id=" + _id + ", sn=" + sn + ", nickName="
				+ nickName + ", enablemd=" + enablemd + ", bid=" + bid
				+ ", username=" + username + "]";
	}
	
	
}
