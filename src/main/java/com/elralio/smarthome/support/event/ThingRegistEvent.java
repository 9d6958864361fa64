package com.elralio.smarthome.support.event;

/**
 * A device joined the network and registered with the cloud.
 */
public class ThingRegistEvent {
    public String thingId;
    public String productCode;

    public ThingRegistEvent(String thingId, String productCode) {
        this.thingId = thingId;
        this.productCode = productCode;
    }
}
