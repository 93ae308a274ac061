/*
 * String names for the two roles: client is "user", device is "device".
 */
package com.brivaro.icvss.core.iface;

public class ICVSSRoleName {
    public final static String STR_CLIENT = "user";
    public final static String STR_DEVICE = "device";
}
