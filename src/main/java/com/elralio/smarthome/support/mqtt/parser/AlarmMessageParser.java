/*
 * Parses plain-JSON alarm messages into MqttAlarmBean and passes only those whose alarmCode is
 * ThingStatus to onAlarmEvent. Other codes and a null code take no further action. Parse failures
 * print a stack trace and take none either.
 */
package com.elralio.smarthome.support.mqtt.parser;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.support.mqtt.bean.MqttAlarmBean;

public class AlarmMessageParser implements IMQTTMessageParser {

    @Override
    public void parseMessage(String topic, String message) {
        try {
            MqttAlarmBean mqttAlarmBean = JSON.parseObject(message, MqttAlarmBean.class);
            if (mqttAlarmBean.alarmCode != null) {
                if ("ThingStatus".equals(mqttAlarmBean.alarmCode)) {
                    onAlarmEvent(mqttAlarmBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAlarmEvent(MqttAlarmBean alarmBean) {
    }
}
