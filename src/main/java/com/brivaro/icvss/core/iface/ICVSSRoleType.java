package com.brivaro.icvss.core.iface;

/**
 * Which side this SDK instance plays: a client that places calls, or a device that answers them.
 */
public enum ICVSSRoleType {
    /**
     * ZigbeeModule ignores the role it is given.
     */
    CLIENT, DEVICE
}
