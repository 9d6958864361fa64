package com.calvarex.eques.bean;

/**
 * One bound doorbell, joined by EquesBaseService from the "bdylist" message: bid, name, nick and
 * role from its list entry, uid, nid, status and remoteupg from its "onlines" entry.
 */
public class EquesBean {
    /** 设备key */
    public String bid;
    public String name;
    public String nick;
    public String role;
    public String localupg;
    /** 设备uid(在线时才有) */
    public String uid;
    public String nid;
    /** "1" 在线, 其他离线 */
    public String status;
    public String remoteupg;
}
