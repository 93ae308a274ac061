/*
 * Turns a numeric result code into a short English reason by splitting it into a hundreds row and
 * a position within that row. The rows cover 4000 through 4699 and follow the numbering of the
 * ResultCode constants.
 */
package com.brivaro.icvss.utils;

public class ResultReason {
    private static final String UNKNOWN = "unknown";
    private static final String[] err40xx = {
        "success",
        UNKNOWN,
        "timeout",
        "network error",
        "failed",
        "error"
    };
    private static final String[] err41xx = {
        "unauthorized", //4100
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
        "user locked",
        "invalid role",
        "invalid name",
        "invalid password"
    };
    private static final String[] err42xx = {
        "username too short",
        "username too long",
        "username can't be all nubmer",
        "password too short",
        "password too long",
        "password too simple",
        "malformed email",
        "malformed cell phone numb",
        "malformed username"
    };
    private static final String[] err43xx = {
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
        "miss fid",
        "miss role",
        "miss bid"
    };
    private static final String[] err44xx = {
        "peer offline",
        "not found the user",
        "not found the device",
        "not found the pic", //4403
        "username already exist",
        "email already exist",
        "mobile numb already exist",
        "duplicate opera",
        "not found the email",
        "not found the authimg",
        "not found the task id",
        "other login",
        "not found the name",
        "invalid buddy"
    };
    
    private static final String[] err45xx = {
        "server internal error",
        "semd email failed",
        "database insert failed",
        "database select failed",
        "database update failed",
        "login email server failed",
        "databases delete failed"
    };
    
    private static final String[] err46xx = {
        "undefined method", // 4600
        "unlogined",
        "unauthorized method", // 4602
        "wrong auth code", // 4603
        "wrong check code", // 4604
        "expired check code", // 4605
        "expired authcode", // 4606
        "expired token",
        "unsupported",
        "invalid token",
        "expired session",
        "bind rejeck"
    };

    /**
     * The row index is (code - 4000) / 100, so each array must stay in its place and each string
     * at its code's offset. Inserting a string shifts the text of every later code in that row.
     */
    private static final String[][] errs = {
        err40xx,
        err41xx,
        err42xx,
        err43xx,
        err44xx,
        err45xx,
        err46xx 
    };
    
    /**
     * Example: 4603 gives c = 603, i = 6, j = 3, which is "wrong check code". 3999 makes c
     * negative, 4015 has j = 15 past the 6 entries of its row, and 5001 has i = 10 past the 7
     * rows, so each of these returns "unknown".
     */
    public static String getReason(long code) {
        int c = (int) (code - 4000);
        if(c < 0)
            return UNKNOWN;
        int i = c/100;
        int j = c%100;
        if(i >= errs.length)
            return UNKNOWN;
        if(j >= errs[i].length)
            return UNKNOWN;
        return errs[i][j];
    }
    

}
