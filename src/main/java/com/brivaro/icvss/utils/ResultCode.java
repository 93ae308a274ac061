package com.brivaro.icvss.utils;

/**
 * 返回码变量
 */
public class ResultCode {
	
    /**
     * Codes below 4000 have no text in ResultReason, so getReason gives "unknown" for them.
     */
    public static final int BEGIN = -1;
    public static final int JERR_UNKNOWN = 2000;
    public static final int JERR_UNREADY = 2001;
    
    /**
     * The hundreds digit above 4000 selects a row in ResultReason.errs, and the last two digits
     * index into that row. Codes in each group must therefore run contiguously from xx00 in the
     * same order as those strings.
     */
    public static final int SUCCESS = 4000;
    public static final int UNKNOWN = 4001;
    public static final int TIMEOUT = 4002;
    public static final int NETWORK_ERROR = 4003;
    public static final int FAILED = 4004;
    public static final int ERROR = 4005;
    
    //登录失败返回码类型
    public static final int UNAUTHORIZED        = 4100; //认证失败
    public static final int WRONG_PASSWD        = 4101; //密码错误
    public static final int NOTFOUND_LOGINNAME  = 4102; //登录用户名不存在
    public static final int MISS_LOGINNAME      = 4103; //缺少username参数
    public static final int WRONG_NC            = 4104; //wrong nc
    public static final int MISS_NC             = 4105; //缺少nc参数
    public static final int WRONG_URI           = 4106; //wrong uri
    public static final int MISS_URI            = 4107; //miss uri
    public static final int MISS_RESP           = 4108; //miss response
    public static final int WRONG_CNONCE        = 4109; //wrong cnonce
    public static final int MISS_CNONCE         = 4110; //miss cnonce
    public static final int USER_LOCKED         = 4111; //user locked
    public static final int INVALID_ROLE        = 4112; //invalid role
    public static final int INVALID_NAME        = 4113; //invalid name
    public static final int INVALID_PASSWD      = 4114; //invalid password

    public static final int TOOSHORT_USERNAME   = 4200; // username too short
    public static final int TOOLONG_USERNAME    = 4201; // username too long
    public static final int ALLDIGITAL_USERNAME = 4202; // username can't be all nubmer
    public static final int TOOSHORT_PASSWD     = 4203; // password too short
    public static final int TOOLONG_PASSWD      = 4204; // password too long
    public static final int TOOSIMPLE_PASSWD    = 4205; // password too simple
    public static final int MALF_EMAIL          = 4206; // malformed email
    public static final int MALF_MOBILE         = 4207; // malformed cell phone number
    public static final int MALF_USERNAME       = 4208; // malformed username

    public static final int MISS_USRNAME        = 4300; // missing username
    public static final int MISS_PASSWD         = 4301; // missing password
    public static final int MISS_EMAIL          = 4302; // miss eamil
    public static final int MISS_MOBILE         = 4303; // miss phone number
    public static final int MISS_AUTHCODE       = 4304; // miss auth code
    public static final int MISS_METHOD         = 4305; // miss method
    public static final int MISS_TO             = 4306; // miss to
    public static final int MISS_FROM           = 4307; // miss from
    public static final int MISS_CHECKCODE      = 4308; // miss checkcode
    public static final int MISS_UID            = 4309; // miss uid
    public static final int MISS_TOKEN          = 4310; // miss token
    public static final int MISS_TYPE           = 4311; // miss type
    public static final int MISS_FID            = 4312; // miss fid
    public static final int MISS_ROLE           = 4313; // miss role
    public static final int MISS_BID            = 4314; // miss bid


    public static final int PEER_OFFLINE        = 4400; // peer offline
    public static final int NOTFOUND_USR        = 4401; // not found the user
    public static final int NOTFOUND_DEVICE     = 4402; // not found the device
    public static final int NOTFOUND_PIC        = 4403; // not found the pic
    public static final int EXIST_USER          = 4404; // username already exist
    public static final int EXIST_EMAIL         = 4405; // email already exist
    public static final int EXIST_MOBILE        = 4406; // mobile numb already exist
    public static final int DUPLICATE_OPERA     = 4407; // duplicate opera
    public static final int NOTFOUND_EMAIL      = 4408; // not found the email
    public static final int NOTFOUND_AUTHIMG    = 4409; // not found the authimg
    public static final int NOTFOUND_TASKID     = 4410; // not found the task id
    public static final int OTHER_LOGIN         = 4411; // other login
    public static final int NOTFOUND_NAME       = 4412; // not found the name
    public static final int INVALID_BUDDY       = 4413; // invalid buddy

    public static final int INTERNAL_ERROR      = 4500; // server internal error
    public static final int SENDEMAIL_FAILED    = 4501; // semd email failed
    public static final int DB_INSERT_FAILED    = 4502; // database insert failed
    public static final int DB_SELECT_FAILED    = 4503; // database select failed
    public static final int DB_UPDATE_FAILED    = 4504; // database update failed
    public static final int LOGIN_EMAIL_FAILED  = 4505; // login email server failed
    public static final int DB_DELETE_FAILED    = 4506; // databases delete failed



    public static final int UNDEFINED_METHOD    = 4600; // undefined method
    public static final int UNLOGIN             = 4601; // unlogined
    public static final int UNAUTHORIZED_METHOD = 4602; // unauthorized method
    public static final int WRONG_AUTHCODE      = 4603; // wrong auth code
    public static final int WRONG_CHECKCODE     = 4604; // wrong check code
    public static final int EXPIRED_CHECKCODE   = 4605; // expired check code
    public static final int EXPIRED_AUTHCODE    = 4606; // expired authcode
    public static final int EXPIRED_TOKEN       = 4607; // expired token
    public static final int UNSUPPORTED         = 4608; // unsupported
    public static final int INVALID_TOKEN       = 4609; // invalid token
    public static final int EXPIRED_SESSION     = 4610; // expired session
    public static final int BIND_REJECK        = 4611; // bind rejeck
    
    
    /**
     * These codes fall outside ResultReason's rows, so their reason is "unknown".
     */
    public static final int SID_CONFLICT = 5001; // SID Conflict
    public static final int TOOMANY_CALLS = 5002; // Too many call
    /**
     * getMaxCode returns this value. ResultReason also maps it to "unknown".
     */
    public final static int CODE_UNKNOWN = 4999;
    
    /*
     * 内部使用的返回码值
     */
    private Integer[] codes = null;
    private int count = 0;
    
    public ResultCode() {
    }
    
    /**
     * Behaves like add(v), since codes starts out null.
     */
    public ResultCode(int v){
    	if(codes == null) {
    		codes = new Integer[4];
    	}
    	// Holds up to 4 codes. Any further ones are ignored without notice.
    	if(count >= codes.length)
    		return;
    	codes[count] = v;
    	count ++;
    }
    
    public void add(int v) {
    	if(codes == null) {
    		codes = new Integer[4];
    	}
    	if(count >= codes.length)
    		return ;
    	codes[count] = v;
    	count ++;
    }
    
    /**
     * The first code added is the primary one. With no codes, the result is UNKNOWN, 4001.
     */
    public int getCode() {
    	if(count == 0 || codes[0] == null)
    		return UNKNOWN;
    	return codes[0];
    }
    
    /**
     * 如果为非法返回码，则认为非成功(返回false)
     * @return
     */
    public boolean isSuccess() {
    	if(count == 0 || codes[0] == null)
    		return false;
    	// Both SUCCESS and a raw 0 count as success.
    	return (codes[0] == SUCCESS || codes[0] == 0);
    }
    
    public String getReason() {
    	return "TODO";
    }
    
    @Override
	public String toString() {
		// Packs each code into 16 bits, with the first code highest. For example, 4000 followed by
		// 4101 gives 0xFA0 and 0x1005, which is "fa01005". A code must lie between 0 and 65535 to
		// stay within its own 16 bits.
		long v = 0;
		for (int i = 0; i < count; i++) {
			v = v << 16;
			v = v | codes[i];
		}
		return Long.toHexString(v);
	}

	public static int getMaxCode() {
		return CODE_UNKNOWN;
	}
    
}
