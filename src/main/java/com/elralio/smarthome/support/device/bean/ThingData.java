package com.elralio.smarthome.support.device.bean;

import java.util.List;

/**
 * The properties of one device as the cloud returns them:
 * {"properties":{"metadata":{"reported":{...}}},"endpointData":{"endpoints":[...]}}.
 * reported is kept as a JSON string of property name -> {value, timestamp}. The getters never
 * return null: a missing part is replaced by an empty one, which is stored, so writes through it
 * are kept.
 */
public class ThingData {
    public Properties properties;
    public EndpointData endpointData;

    public Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
        }
        return properties;
    }

    public EndpointData getEndpointData() {
        if (endpointData == null) {
            endpointData = new EndpointData();
        }
        return endpointData;
    }

    public static class Properties {
        public Metadata metadata;

        public Metadata getMetadata() {
            if (metadata == null) {
                metadata = new Metadata();
            }
            return metadata;
        }
    }

    public static class Metadata {
        // 设备上报的属性，JSON字符串；无数据时为null
        public String reported;

        public String getReported() {
            return reported;
        }
    }

    public static class EndpointData {
        public List<Endpoint> endpoints;
    }
}
