/*
 * Shows each push message with non-empty alert text as a local notification on the push channel.
 * Empty or missing alerts, and parse failures, show nothing.
 */
package com.elralio.smarthome.support.mqtt.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.mqtt.bean.MqttPushBean;
import com.elralio.smarthome.support.notification.NotificationUtil;

public class PushMessageParser implements IMQTTMessageParser {

    @Override
    public void parseMessage(String topic, String message) {
        try {
            MqttPushBean mqttPushBean = JSON.parseObject(message, MqttPushBean.class);
            if (!TextUtils.isEmpty(mqttPushBean.alert)) {
                WLog.i("MQTTUnit:Push:", message);
                // The alert's hashCode serves as the notification id, so identical alert texts
                // always get the same id.
                NotificationUtil.show(mqttPushBean.alert.hashCode(), mqttPushBean.alert, "wozaismarthome_channel_push");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
