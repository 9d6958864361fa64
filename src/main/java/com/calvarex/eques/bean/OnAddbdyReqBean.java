package com.calvarex.eques.bean;

/**
 * Message "on_addbdy_req": a doorbell asks to be added. extra is set when it is bound already
 * (the user is asked before answering with equesAckAddResponse(reqId, 1)).
 */
public class OnAddbdyReqBean {
    public String method;
    public String reqId;
    public String extra;
}
