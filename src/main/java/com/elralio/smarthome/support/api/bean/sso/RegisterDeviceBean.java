package com.elralio.smarthome.support.api.bean.sso;

/**
 * Answer to the terminal registration: the id this app install is known by (header W-TID).
 */
public class RegisterDeviceBean {
    public String terminalId;
}
