package com.elralio.smarthome.support.mqtt.parser;

import com.elralio.smarthome.support.mqtt.bean.MqttDataBean;

/**
 * Handler that DataMessageParser offers every decrypted data message to, in order. Returning true
 * means the message was consumed and later handlers are skipped.
 */
public interface IDataMessageHandler {
    boolean parseMessage(MqttDataBean dataBean);
}
