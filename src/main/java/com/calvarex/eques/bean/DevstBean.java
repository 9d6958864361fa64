package com.calvarex.eques.bean;

/**
 * Message "devst": a doorbell went online (status "1") or offline.
 */
public class DevstBean {
    public String method;
    public String bid;
    public String uid;
    public String status;
}
