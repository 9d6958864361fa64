/*
 * Plain data holder of seven public string fields describing one device, read and written directly
 * with no logic.
 */
package com.elralio.smarthome.support.api.bean;

public class DeviceStaticInfoBean {
    public String url;
    public String model;
    public String productCode;
    public String thingId;
    public String protocolType;
    public String protocolVersion;
    public String version;
}
