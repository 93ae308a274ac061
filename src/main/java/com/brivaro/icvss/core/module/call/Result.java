/*
 * Carries the outcome of a call as a short list of numeric status codes, along with the shared
 * table of code constants grouped by number range. Up to four codes are kept in the order they
 * arrive. Only the first one decides what getCode and isSuccess report, while toString packs all
 * of them into one hex string. The code array is created on first use, so an empty Result reports
 * UNKNOWN and is not a success.
 */
package com.brivaro.icvss.core.module.call;

import java.io.Serializable;

/**
 * 调用的返回值
 *
 */
public class Result implements Serializable  {

	private static final long serialVersionUID = 8271489357608820770L;
	
	public final static int UNKNOWN = 4001;
	public final static int TIMEOUT = 4002;
	public final static int NETWORK_ERROR =4003;
	public final static int SUCCESS = 4000;
	@SuppressWarnings("unused")
	public final static int BEGIN = -1;
	
	// 410-限制
	public final static int UNAUTHORIZED = 4100;
	public final static int WRONG_PASSWD = 4101;
	public final static int NOTFOUND_LOGINNAME = 4102;
	public final static int MISS_LOGINNAME = 4103;
	public final static int WRONG_NC = 4104;
	public final static int MISS_NC = 4105;
	public final static int WRONG_URI = 4106;
	public final static int MISS_URI = 4107;
	public final static int MISS_RESP = 4108;
	public final static int WRONG_CNONCE = 4109;
	public final static int MISS_CNONCE = 4110;
	public final static int USER_LOCKED = 4111;
	
	// 420-校验
	public final static int TOOSHORT_USERNAME = 4200;
	public final static int TOOLONG_USERNAME = 4201;
	public final static int ALLDIGITAL_USERNAME = 4202;
	public final static int TOOSHORT_PASSWD = 4203;
	public final static int TOOLONG_PASSWD = 4204;
	public final static int TOOSIMPLE_PASSWD = 4205;
	public final static int MALF_EMAIL = 4206;
	public final static int MALF_MOBILE = 4207;
	// 440-资源
	public final static int EXIST_USER = 4404;
	public final static int EXIST_EMAIL= 4405;
	public final static int EXIST_MOBILE = 4406;
	public final static int DUPLICATE_OPERA = 4407;
	public final static int NOTFOUND_USR = 4401;
	public final static int NOTFOUND_DEVICE = 4402;
	public final static int NOTFOUND_PIC = 4403;
	
	public final static int PEER_OFFLINE = 4400;//对端不在线
	
	// 430-缺
	public final static int MISS_USRNAME = 4300;
	public final static int MISS_PASSWD = 4301;
	public final static int MISS_EMAIL = 4302;
	public final static int MISS_MOBILE = 4303;
	public final static int MISS_AUTHCODE = 4304;
	public final static int MISS_METHOD = 4305;
	public final static int MISS_TO = 4306;
	public final static int MISS_FROM = 4307;
	public final static int MISS_CHECKCODE = 4308;
	public final static int MISS_UID = 4309;

	public final static int MISS_TOKEN = 4310;
	public final static int MISS_TYPE = 4311;
	public final static int MISS_FID = 4312;
	
	
	// 460-认证
	public final static int UNLOGIN = 4601;
	public final static int UNDEFINED_METHOD = 4600;
	public final static int UNAUTHORIZED_METHOD = 4602;
	public final static int WRONG_AUTHCODE = 4603;
	public final static int WRONG_CHECKCODE = 4604;
	public final static int WRONG_TOKEN = 4605;
	public final static int EXPIRED_AUTHCODE = 4606;
	public final static int EXPIRED_TOKEN = 4607;
	public final static int UNSUPPORTED = 4608;
	
	// 450-服务
	public final static int INTERNAL_ERROR = 4500;
	public final static int SENDEMAIL_FAILED = 4501;
	public final static int DB_INSERT_FAILED = 4502;
	public final static int DB_SELECT_FAILED = 4503;
	public final static int DB_UPDATE_FAILED = 4504;
	public final static int LOGIN_EMAIL_FAILED = 4505;
	
	

	// Java jni
	public final static int JERR_UNKNOWN = 2000;
	public final static int JERR_UNREADY = 2001;
	
	public final static int SID_CONFLICT = 5001;
	public final static int TOOMANY_CALLS = 5002;
	
	/**
	 * Holds at most four codes and stays null until the first code arrives; every reader checks
	 * count before touching it.
	 */
	private Integer[] codes = null;
	/**
	 * Number of filled slots in codes, from 0 to 4; every check and loop reads only that prefix.
	 */
	private int count = 0;
	
	public Result() {
	}

	/**
	 * Stores the code as the first entry, so getCode returns it and isSuccess tests it.
	 */
	public Result(int code) {
		if(codes == null) codes = new Integer[4];
		codes[count++] = code;
	}

	/**
	 * Appends after any earlier codes; once four are held, further codes are dropped without
	 * notice, which keeps the four 16-bit fields packed by toString within one long.
	 */
	public void add(int code) {
		if(codes == null) codes = new Integer[4];
		if(count >= 4) return ;
		codes[count++] = code;
	}
	
	/**
	 * Widens the first stored code to long; with no code stored it falls back to UNKNOWN (4001).
	 */
	public long getCode() { 
		if(count > 0 && codes[0] != null)
			return codes[0];
		else
			return UNKNOWN;
	}

	public String getReason() {
		return "TODO" ;
	}

	/**
	 * Both SUCCESS (4000) and a plain 0 count as success, and an empty Result is a failure; codes
	 * after the first are ignored.
	 */
	public boolean isSuccess() {
		if(count > 0 && codes[0] != null) {
			return (codes[0] == SUCCESS || codes[0] == 0);
		} else {
			return false;  
		}
	}
	
	@Override
	public String toString() {
		// Each code takes 16 bits, with the first code in the highest field; for codes 4000 then
		// 4101, v becomes 0xFA0 and then 0xFA01005, printed as fa01005 with no leading zeros.
		long v = 0;
		for(int i = 0; i<count; i++){
			v = v << 16;
			// Masked to 16 bits, so a negative code such as BEGIN leaves the earlier codes intact.
			v |= codes[i] & 0xFFFF;
		}
		return Long.toHexString(v);
	}

}
