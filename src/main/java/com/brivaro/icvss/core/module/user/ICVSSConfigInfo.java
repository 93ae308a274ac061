/*
 * Holder for a numeric id and two server addresses, readable through public fields or getters and
 * setters. The string constants name storage keys; UID_KEY and TOKEN_KEY have no matching field
 * here.
 */
package com.brivaro.icvss.core.module.user;

public class ICVSSConfigInfo {
    public static final String ID_KEY               = "id";
    public static final String SERVER_IP_KEY        = "server_ip";
    public static final String SERVER_IP_OTHER_KEY  = "server_ip_other";

    public static final String UID_KEY              = "uid";
    public static final String TOKEN_KEY            = "token";

    public int      id;
    public String   serverIp;
    public String   serverIpOther;

    /**
     * Leaves id at 0 and both addresses null.
     */
    public ICVSSConfigInfo(){

    }

    public ICVSSConfigInfo(int id, String serverIp, String serverIpOther){
        this.id          = id;
        this.serverIp    = serverIp;
        this.serverIpOther = serverIpOther;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getServerIpOther() {
        return serverIpOther;
    }

    public void setServerIpOther(String serverIpOther) {
        this.serverIpOther = serverIpOther;
    }

    @Override
    public String toString() {
        // Labels use the snake_case key spellings rather than the Java field names.
        return "ICVSSConfigInfo [id=" + id + ", " +
                "server_ip=" +serverIp + ", " +
                "server_ip_other=" + serverIpOther + "]";
    }
}
