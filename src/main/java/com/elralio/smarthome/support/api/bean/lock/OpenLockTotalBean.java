package com.elralio.smarthome.support.api.bean.lock;

/**
 * How many times the lock has been opened.
 */
public class OpenLockTotalBean {
    public int openLockTotal;
}
