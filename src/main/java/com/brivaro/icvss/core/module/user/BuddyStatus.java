/*
 * Status enum whose codes run from -1 to 6 in declaration order, so each ordinal is its code plus
 * one, and code() relies on that offset.
 */
package com.brivaro.icvss.core.module.user;

/**
 * 联系成员状态
 */

public enum BuddyStatus {
    /**
     *状态缺省负数
     */
    BEGIN(-1),
    /**
     * 离线
     */
    OFFLINE(0),
    /**
     * 在线
     */
    ONLINE(1),
    /**
     * 通话
     */
    CALLING(2),
    /**
     * 下载
     */
    DOWNLOADING(3),
    /**
     * 升级
     */
    UPGRADING(4),
    /**
     * 未知缺省正数
     */
    UNKNOWN(5),
    END(6);
    
    public int code;
    
    BuddyStatus(int code){
        this.code = code;
    }

    public boolean isOnline() {
        return code >= ONLINE.code && code < UNKNOWN.code;
    }

    /**
     * Codes 0 to 5 index values() at code+1, so 2 gives CALLING; anything else, including -1 and
     * 6, gives UNKNOWN.
     */
    public static BuddyStatus code(int code) {
        if (code > BEGIN.code && code < END.code) {
            return BuddyStatus.values()[code+1];
        }
        else {
            return UNKNOWN;
        }
    }
}
