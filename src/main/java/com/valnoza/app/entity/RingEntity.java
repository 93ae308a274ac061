/*
 * Holds one visitor record of the ringlist reply as plain bean properties: a bid, a ring time and
 * a single fid string.
 */
package com.valnoza.app.entity;

/**
 * 访客记录: an item of the ringlist reply.
 */
public class RingEntity {
    private String bid;
    private long ringtime;
    private String fid;

    public String getBid() {
        return bid;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    public long getRingtime() {
        return ringtime;
    }

    public void setRingtime(long ringtime) {
        this.ringtime = ringtime;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }
}
