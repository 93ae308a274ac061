/*
 * Contact record holding identity strings, a BuddyStatus, several integer version and upgrade
 * values, a LAN address and two SimpleWebSocket channels. Whether a contact is reachable over the
 * backend or the LAN is read from which channel is set, not from a stored flag. clone makes a
 * role-dependent copy, and merge folds another record's non-empty fields into this one, so
 * repeated updates about the same contact build up on one instance. equals(Buddy) compares only
 * nid, uid, nickname and status.
 */
package com.brivaro.icvss.core.module.user;

import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.utils.ELog;

import java.util.Objects;

/**
 * 联系人
 *
 */
public class Buddy {
    /**
     * Log tag used when merge refuses a record whose bid differs.
     */
    private static final String TAG = "Buddy";
    /** 网络id */
    private String nid;
    /**
     * When both records carry a bid, a differing value makes merge reject the whole update.
     */
    private String bid;
    /** 名字 */
    private String name;
    /** 昵称 */
    private String nickname;
    /** uuid */
    private String uid;
    private int type;
    /** 在线状态 */
    private BuddyStatus status;
    private int remoteupg;
    /** 下载状态 */
    private int dupg;
    private int ver;
    private int fup;
    /** 版本号*/
    private int version;
    /** 传输类型 */
    private String pt;


    /** 局域网ip */
    private String lanIP = null;
    /** 局域网端口 */
    private int lanPort;

    /** 后台连接通道 */
    private SimpleWebSocket webSocket;

    /** 局域网连接通道 */
    private SimpleWebSocket lanSocket;

    /**
     * Copies fields one by one into a new instance. For the CLIENT role a null nid is replaced by
     * name (nid null, name "x" gives nid "x"); other roles copy nid as is, even when null. The
     * copy and the original hold the same SimpleWebSocket objects.
     */
    protected Buddy clone(ICVSSRoleType roleType) {
        Buddy buddy = new Buddy();
        if (roleType == ICVSSRoleType.CLIENT) {
            if (this.getNid() != null) {
                buddy.nid = this.getNid();
            } else {
                buddy.nid = this.name;
            }
        } else {
            buddy.nid = this.nid;
        }

        buddy.bid = this.bid;
        buddy.name = this.name;
        buddy.nickname = this.nickname;
        buddy.uid = this.uid;
        buddy.type = this.type;
        buddy.status = this.status;
        buddy.remoteupg = this.remoteupg;

        buddy.ver = this.ver;
        buddy.fup = this.fup;
        buddy.version = this.version;
        buddy.pt = this.pt;
        buddy.lanIP = this.lanIP;
        buddy.lanPort = this.lanPort;

        buddy.webSocket = this.webSocket;
        buddy.lanSocket = this.lanSocket;
        return buddy;
    }

    /**
     * Only checks that a backend channel object is set; status is not consulted.
     */
    public boolean isInternet() {
        return webSocket != null;
    }

    public boolean isWLan() {
        return lanSocket != null;
    }

    /** 是否在线*/
    public boolean isWebOnLine() {
        return BuddyStatus.ONLINE == status;
    }

    public SimpleWebSocket getWebSocket() {
        return webSocket;
    }

    public void setWebSocket(SimpleWebSocket webSocket) {
        this.webSocket = webSocket;
    }

    public SimpleWebSocket getLanSocket() {
        return lanSocket;
    }

    public void setLanSocket(SimpleWebSocket lanSocket) {
        this.lanSocket = lanSocket;
    }

    /**
     * 合并联系人信息
     *
     * @param buddy 待合并联系人信息
     * @return 合并后联系人信息
     */
    protected Buddy merge(Buddy buddy) {
        if (this.bid != null && buddy.bid != null) {
            if (!this.bid.equals(buddy.bid)) {
                ELog.e(TAG, "can not merge, bid different");
                return this;
            }
        }

        if (buddy.getNid() != null && buddy.getNid().length() > 0) {
            this.nid = buddy.getNid();
        }

        if (buddy.uid != null && buddy.uid.length() > 0) {
            this.uid = buddy.uid;
        }

        if (buddy.bid != null && buddy.bid.length() > 0) {
            this.bid = buddy.bid;
        }

        if (buddy.nickname != null && buddy.nickname.length() > 0) {
            this.nickname = buddy.nickname;
        }

        if (buddy.name != null && buddy.name.length() > 0) {
            this.name = buddy.name;
        }

        if (buddy.status != null && this.status != buddy.status) {
            this.status = buddy.status;
        }

        this.remoteupg = buddy.remoteupg;

        if (buddy.webSocket != null) {
            this.webSocket = buddy.webSocket;
        }

        if (buddy.lanSocket != null) {
            this.lanSocket = buddy.lanSocket;
        }
        return this;
    }

    /**
     * 联系人是否相同
     */
    protected boolean equals(Buddy buddy) {
        if (buddy == null) {
            return false;
        }

        if (!Objects.equals(nid, buddy.nid)) {
            return false;
        }

        if (!Objects.equals(uid, buddy.uid)) {
            return false;
        }

        if (!Objects.equals(nickname, buddy.nickname)) {
            return false;
        }

        if (status != buddy.status) {
            return false;
        }

        return true;
    }

    public String getNid() {
        return nid;
    }

    protected void setNid(String nid) {
        this.nid = nid;
    }

    public String getNickname() {
        return nickname;
    }

    protected void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public BuddyStatus getStatus() {
        return status;
    }

    protected void setStatus(BuddyStatus status) {
        this.status = status;
    }

    public String getLanIP() {
        return lanIP;
    }

    protected void setLanIP(String lanIP) {
        this.lanIP = lanIP;
    }

    public int getLanPort() {
        return lanPort;
    }

    protected void setLanPort(int lanPort) {
        this.lanPort = lanPort;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    protected void setType(int type) {
        this.type = type;
    }

    public int getFup() {
        return fup;
    }

    protected void setFup(int fup) {
        this.fup = fup;
    }

    public int getVer() {
        return ver;
    }

    protected void setVer(int ver) {
        this.ver = ver;
    }

    public int getVersion() {
        return version;
    }

    protected void setVersion(int version) {
        this.version = version;
    }

    public String getPt() {
        return pt;
    }

    protected void setPt(String pt) {
        this.pt = pt;
    }

    public int getRemoteupg() {
        return remoteupg;
    }

    protected void setRemoteupg(int remoteupg) {
        this.remoteupg = remoteupg;
    }

    public int getDupg() {
        return dupg;
    }

    protected void setDupg(int dupg) {
        this.dupg = dupg;
    }

    public String getBid() {
        return bid;
    }

    protected void setBid(String bid) {
        this.bid = bid;
    }

    @Override
    public String toString() {
        return "Buddy [nid=" + nid + ", bid=" + bid + ", name=" + name + ", nickname=" + nickname + ", uid=" + uid + ", type=" + type + ", status=" + status + ", remoteupg=" + remoteupg + ", dupg=" + dupg + ", ver=" + ver + ", fup=" + fup + ", version=" + version + ", pt=" + pt + ", lanIP=" + lanIP + ", lanPort=" + lanPort + ", webSocket=" + webSocket
                + ", lanSocket=" + lanSocket + "]";
    }

}
