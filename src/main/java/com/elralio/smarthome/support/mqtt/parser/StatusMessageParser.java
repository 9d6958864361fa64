/*
 * Decrypts status-topic messages and applies status changes to the device cache. parseMessage
 * unwraps msgContent with the cloud AES key and passes only ThingStatus beans on to
 * onThingStatusEvent. That method updates the cached status, notifies device listeners and posts a
 * ThingStatusEvent last.
 */
package com.elralio.smarthome.support.mqtt.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.cipher.CipherUtil;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.ThingStatusEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.mqtt.bean.MqttDataBean;
import com.elralio.smarthome.support.mqtt.bean.MqttResponseBean;
import com.elralio.smarthome.support.preference.Preference;

import org.greenrobot.eventbus.EventBus;

public class StatusMessageParser implements IMQTTMessageParser {

    @Override
    public void parseMessage(String topic, String message) {
        try {
            MqttResponseBean responseBean = JSON.parseObject(message, MqttResponseBean.class);
            if (responseBean.msgContent != null) {
                // 解密
                String response = CipherUtil.decode(responseBean.msgContent, Preference.getPreferences().getCloudAESKey());
                WLog.i("MQTTUnit:Status:", response);
                MqttDataBean mqttDataBean = JSON.parseObject(response, MqttDataBean.class);

                if (mqttDataBean.identifier != null) {
                    if ("ThingStatus".equals(mqttDataBean.identifier)) {
                        onThingStatusEvent(mqttDataBean);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onThingStatusEvent(MqttDataBean dataBean) {
        ThingStatusEvent event = new ThingStatusEvent();
        JSONObject args = JSON.parseObject(dataBean.args);
        event.thingId = dataBean.thingId;
        // A missing Status key reads as 0 and takes the status-0 branch below.
        event.status = args.getIntValue("Status");
        Device device = MainApplication.getApplication().getDeviceCache().get(dataBean.thingId);
        if (device != null) {
            device.status = event.status;
        }
        // On status 0, each cached device whose parentThing equals this thingId is also set to 0.
        // One DeviceEvent with code 0 and no device is then posted for the whole batch, even when
        // the thing itself is not cached. Any other status posts a DeviceEvent for the single
        // device, and only if that device is cached.
        if (event.status == 0) {
            // 对于网关断网的情况，先刷新网关下的子设备
            for (Device tempDevice : MainApplication.getApplication().getDeviceCache().getDevices()) {
                if (TextUtils.equals(dataBean.thingId, tempDevice.parentThing)) {
                    tempDevice.status = 0;
                }
            }

            EventBus.getDefault().post(new DeviceEvent(0, null));
        } else {
            if (device != null) {
                EventBus.getDefault().post(new DeviceEvent(1, device));
            }
        }
        // The ThingStatusEvent is posted in every case, after the cache changes and the
        // DeviceEvent.
        EventBus.getDefault().post(event);
    }
}
