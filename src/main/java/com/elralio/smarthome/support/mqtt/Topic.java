/*
 * One subscription entry for MQTTManager.subscribeAll: the topic filter, its QoS, and the parser
 * that receives messages arriving on it. The two-argument constructor sets QoS to 0.
 */
package com.elralio.smarthome.support.mqtt;

import com.elralio.smarthome.support.mqtt.parser.IMQTTMessageParser;

public class Topic {
    public String topic;
    public int qos = 0;
    public IMQTTMessageParser parser;

    public Topic(String topic, int qos, IMQTTMessageParser parser) {
        this.topic = topic;
        this.qos = qos;
        this.parser = parser;
    }

    public Topic(String topic, IMQTTMessageParser parser) {
        this(topic, 0, parser);
    }
}
