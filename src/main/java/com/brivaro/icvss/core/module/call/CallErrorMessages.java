/*
 * Turns a numeric call error code into a short English message. The code minus 4000 is split into
 * two parts: the hundreds part picks one of the grouped arrays in allMessages, and the remainder
 * picks the entry inside that group. A code that lands outside every group, or past the end of its
 * group, gets the shared unknown text.
 */
package com.brivaro.icvss.core.module.call;

public class CallErrorMessages {
	/**
	 * Shared so that code 4001 and every rejected code return the same string.
	 */
	private final static String unknownMessage = "unknown";
	private final static String[] commonMessages = {
		"success",
		unknownMessage,
		"timeout",
		"network error"
	};
	
	private final static String[] authMessages = {
		"unauthorized",
		"wrong passwd",
		"not found user",
		"miss usename",
		"wrong nc",
		"miss nc",
		"wrong uri",
		"miss uri",
		"miss response",
		"wrong cnonce",
		"miss cnonce",
		"user locked"
	};
	
	private final static String[] registerMessages = {
		"username too short",
		"username too long",
		"username can't be all nubmer",
		"password too short",
		"password too long",
		"password too simple",
		"malformed email",
		"malformed cell phone numb"
	};
	
	private final static String[] missingParamMessages = {
		"miss username",
		"miss passwd",
		"miss eamil",
		"miss phone number",
		"miss auth code",
		"miss method",
		"miss to",
		"miss from",
		"miss checkcode",
		"miss uid",
		"miss token",
		"miss type",
		"miss fid"
	};
	
	private final static String[] lookupMessages = {
		"peer offline",
		"not found the user",
		"not found the device",
		"not found the pic",
		"username already exist",
		"email already exist",
		"mobile numb already exist"
	};
	
	private final static String[] serverMessages = {
		"server internal error",
		"semd email failed",
		"database insert failed",
		"database select failed",
		"database update failed",
		"login email server failed"
	};
	
	private final static String[] sessionMessages = {
		"undefined method",
		"unlogined",
		"unauthorized method",
		"wrong auth code",
		"wrong check code",
		"wrong token"
	};
	
	/**
	 * Position in this array is the lookup key: position 0 serves 40xx, position 1 serves 41xx,
	 * and so on up to 46xx, so inserting a group shifts every later code.
	 */
	private static final String[][] allMessages = {
		commonMessages,
		authMessages,
		registerMessages,
		missingParamMessages,
		lookupMessages,
		serverMessages,
		sessionMessages
	};
	
	public static String getMessage(long errorCode) {
		// Worked example: 4203 gives ec 203, then index 2 (registerMessages) and msgIndex 3, so
		// the result is "password too short".
		int ec = (int) (errorCode - 4000);
		int index = ec / 100;  // get array index
		int msgIndex = ec % 100;
		
		// out of range
		if(index < 0 || msgIndex < 0 || index >= allMessages.length) {
			return unknownMessage;
		}
		
		// Groups differ in length, so 4012 passes the first check (index 0) yet fails here because
		// commonMessages has only 4 entries.
		if(msgIndex >= allMessages[index].length) {
			return unknownMessage;
		}
		return allMessages[index][msgIndex];
	}
}
