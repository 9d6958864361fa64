package com.elralio.smarthome.support.mqtt.parser;

/**
 * Handles the messages of one subscribed topic. MQTTManager looks the parser up by the exact topic
 * string and hands it the payload decoded as UTF-8.
 */
public interface IMQTTMessageParser {
    void parseMessage(String topic, String message);
}
