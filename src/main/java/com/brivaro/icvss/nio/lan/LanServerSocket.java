package com.brivaro.icvss.nio.lan;

/**
 * The server's end of a LAN connection, accepted by LanServer; it frames messages as
 * LanClientSocket does.
 */
public class LanServerSocket extends LanClientSocket {
}
