package com.calvarex.eques.bean;

/**
 * Message "rmbdy_result": a doorbell (bid) was removed from the user.
 */
public class EquesDeleteBean {
    public String method;
    public String bid;
    public String code;
}
