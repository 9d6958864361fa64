package com.calvarex.eques.bean;

/**
 * Message "call": the state of a call to a doorbell (from = its uid): "open" when paired,
 * "close" when rejected or ended, "offline" when the doorbell cannot be reached.
 */
public class EquesCallStatusBean {
    public String method;
    public String from;
    public String sid;
    public String state;
}
