package com.orvibo.searchgateway.bo;

/**
 * Stand-in for the gateway-search SDK's result (LAN search for gateways; the SDK is not available
 * here): one gateway that answered the search.
 */
public class GatewayInfo {
    /** 网关ID */
    public String uid;
    /** 网关型号 */
    public String model;

    @Override
    public String toString() {
        return "GatewayInfo{uid='" + uid + "', model='" + model + "'}";
    }
}
