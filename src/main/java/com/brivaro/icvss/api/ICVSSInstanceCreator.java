/*
 * Keeps one process-wide client that is created lazily and shared by both create methods, which
 * return the same object under a user or a device interface. The first caller's role type and
 * listener are used to open it. Later calls get the existing client whatever role they pass, until
 * close drops it and the next call builds a new one. A socket selector is opened alongside only
 * when the network type is not the intent-based one.
 */
package com.brivaro.icvss.api;

import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.NetWorkType;
import com.brivaro.icvss.core.impl.IcvssClientImpl;
import com.brivaro.icvss.nio.base.NioSelector;

/**
 *      ICVSSUserInstance instance = ICVSSInstanceCreator.createUserInstance(ICVSSRoleType, ICVSSListener);
 */
public class ICVSSInstanceCreator {
    private static volatile IcvssClientImpl mIcvssClient = null;
    private static NioSelector selector = null;

    public static ICVSSUserInstance createUserInstance(ICVSSRoleType roleType,
            ICVSSListener listener) {
        // Double-checked creation; the field is volatile, so a thread that skips the lock sees a
        // fully set-up object.
        if (mIcvssClient == null) {
            synchronized (ICVSSInstanceCreator.class) {
                if (mIcvssClient == null) {
                    mIcvssClient = new IcvssClientImpl();
                    ServerUrls s = new ServerUrls();
                    // The role type reaches the client only here, when it is first built; a role
                    // passed on later calls is ignored.
                    s.roleType = roleType;
                    mIcvssClient.open(s, listener);
                    if (ServerUrls.NETWORK_TYPE != NetWorkType.INTENT){
                        selector = NioSelector.open();
                    }
                }
            }
        }
        return mIcvssClient;
    }
    
    /**
     * Same steps as createUserInstance and the same field, so a client already built by either
     * method is returned as is.
     */
    public static ICVSSDeviceInstance createDeviceInstance(ICVSSRoleType roleType,
            ICVSSListener listener) {
        if (mIcvssClient == null) {
            synchronized (ICVSSInstanceCreator.class) {
                if (mIcvssClient == null) {
                    mIcvssClient = new IcvssClientImpl();
                    ServerUrls s = new ServerUrls();
                    s.roleType = roleType;
                    mIcvssClient.open(s, listener);
                    if (ServerUrls.NETWORK_TYPE != NetWorkType.INTENT){
                        selector = NioSelector.open();
                    }
                }
            }
        }
        return mIcvssClient;
    }

    /**
     * Holds the same lock as the create methods; after close the next create call builds and opens
     * a fresh client.
     */
    public static synchronized void close() {
        if (mIcvssClient != null){
            mIcvssClient.close();
            mIcvssClient = null;
        }
        // The selector is released independently of the client, so close works even when only one
        // of them was ever created.
        if (selector != null){
            selector.close();
            selector = null;
        }
    }
}
