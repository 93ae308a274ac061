package com.brivaro.icvss.core.iface;

/**
 * How the SDK reaches its peers; INTENT goes through the cloud server.
 */
public enum NetWorkType {
    /**
     * The only value, so no other route can be picked.
     */
    INTENT
}
