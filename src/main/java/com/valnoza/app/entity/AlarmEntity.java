/*
 * Holds one alarm record of the almlist reply as plain bean properties: a bid, a time, and two
 * string lists called pvid and fid, each read and written through its getter and setter.
 */
package com.valnoza.app.entity;

import java.util.List;

/**
 * 报警消息: an item of the almlist reply.
 */
public class AlarmEntity {
    private String bid;
    private long time;
    /**
     * The lists are kept just as they are set, so a change made to a returned list also shows in
     * the entity.
     */
    private List<String> pvid;
    private List<String> fid;

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<String> getPvid() {
        return pvid;
    }

    public void setPvid(List<String> pvid) {
        this.pvid = pvid;
    }

    public List<String> getFid() {
        return fid;
    }

    public void setFid(List<String> fid) {
        this.fid = fid;
    }
}
