/*
 * Receiver for messages the engine routes to it through dispatch.
 */
package com.brivaro.icvss.core.iface;

import com.brivaro.icvss.core.impl.ICVSSMessage;

public interface MessageHandler {
    void setRole(ICVSSRoleType role);
    void dispatch(ICVSSMessage msg);
    void close();
}
