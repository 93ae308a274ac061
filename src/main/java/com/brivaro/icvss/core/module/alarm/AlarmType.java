/*
 * Turns a numeric alarm code into a type. Every code maps to UNKNOWN, because UNKNOWN(0) is the
 * only constant.
 */
package com.brivaro.icvss.core.module.alarm;

public enum AlarmType {
    UNKNOWN(0);

    public final int code;

    AlarmType(int code) {
        this.code = code;
    }

    public static AlarmType code(int code) {
        for (AlarmType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
