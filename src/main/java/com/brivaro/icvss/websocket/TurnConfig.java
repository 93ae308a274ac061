package com.brivaro.icvss.websocket;

/**
 * The transport servers that a successful login hands out (srvFlx is the turn realm).
 */
public class TurnConfig {
    /**
     * Filled from a login reply; relayIp and relayPort come from its relayip and relayport.
     */
    public String turnIp;
    public int turnPort;
    public String turnPass;
    public String turnUsr;
    public String srvFlx;
    public String stunIp;
    public int stunPort;
    public String relayIp;
    public int relayPort;
    public String uid;
    public String bid;
    public long curTime;
}
