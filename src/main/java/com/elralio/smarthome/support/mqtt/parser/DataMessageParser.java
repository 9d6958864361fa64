/*
 * Decrypts data-topic messages and applies them to the device cache and the event bus.
 * parseMessage unwraps msgContent with the cloud AES key, reads the inner MqttDataBean and
 * dispatches four system identifiers to private handlers. It then offers the same bean to each
 * IDataMessageHandler in turn until one claims it. Each decoded message also restarts a 6 second
 * timer on the main looper, and that timer's task refreshes alarm records once a burst of messages
 * has stopped.
 */
package com.elralio.smarthome.support.mqtt.parser;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.cipher.CipherUtil;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.ThingRegistEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.mqtt.bean.MqttDataBean;
import com.elralio.smarthome.support.mqtt.bean.MqttResponseBean;
import com.elralio.smarthome.support.mqtt.handler.LockMessageHandler;
import com.elralio.smarthome.support.preference.Preference;

import org.greenrobot.eventbus.EventBus;

public class DataMessageParser implements IMQTTMessageParser {
    /**
     * Handlers are tried in array order and the first to return true ends the loop, so a handler
     * placed earlier can claim an identifier first.
     */
    private IDataMessageHandler[] dataMessageHandlers = new IDataMessageHandler[]{
            new LockMessageHandler()
    };
    /**
     * Bound to the main looper, so updateRecordsForHomeTask runs on the UI thread whichever thread
     * delivers MQTT messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void parseMessage(String topic, String message) {
        try {
            MqttResponseBean responseBean = JSON.parseObject(message, MqttResponseBean.class);
            if (responseBean.msgContent != null) {
                String data = CipherUtil.decode(responseBean.msgContent, Preference.getPreferences().getCloudAESKey());
                WLog.i("MQTTUnit:Data:", data);
                MqttDataBean mqttDataBean = JSON.parseObject(data, MqttDataBean.class);
                // The identifiers matched here do not end the processing: a bean that matched one
                // is still passed to the handler loop below.
                if (mqttDataBean.identifier != null) {
                    if ("Property".equals(mqttDataBean.identifier)) {
                        onPropertyEvent(mqttDataBean);
                    } else if ("ThingRegist".equals(mqttDataBean.identifier)) {
                        onThingRegist(mqttDataBean);
                    } else if ("ThingRetireNet".equals(mqttDataBean.identifier)) {
                        onThingRetire(mqttDataBean);
                    } else if ("SystemInit".equals(mqttDataBean.identifier)) {
                        onThingRestore(mqttDataBean);
                    }
                }
                for (IDataMessageHandler dataMessageHandler : dataMessageHandlers) {
                    if (dataMessageHandler.parseMessage(mqttDataBean)) {
                        break;
                    }
                }

                // Mqtt更新触发任务，并消除抖动
                handler.removeCallbacks(updateRecordsForHomeTask);
                // Removing before re-posting leaves at most one pending run. With messages at 0 s,
                // 2 s and 5 s, the refresh fires once, at 11 s. No run is scheduled when
                // msgContent is null, or when decoding or a handler throws, because those paths
                // leave the try block first.
                handler.postDelayed(updateRecordsForHomeTask, 6000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Although declared after parseMessage, it is initialised with the other fields at
     * construction, so it exists before any message arrives. It must remain the same instance for
     * removeCallbacks to cancel the pending run.
     */
    private Runnable updateRecordsForHomeTask = new Runnable() {
        @Override
        public void run() {
            RecordApiUnit.getInstance().getAlarmRecordsForHome();
            RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
        }
    };

    /**
     * 属性变化
     * */
    private void onPropertyEvent(MqttDataBean dataBean) {
        // Failures are caught here, so a bad property payload still lets the handler loop and the
        // debounce run.
        try {
            Device device = MainApplication.getApplication().getDeviceCache().get(dataBean.thingId);
            if (device != null) {
                JSONObject reported;
                String reportedStr = device.getThingData().getProperties().getMetadata().getReported();
                if (reportedStr == null) {
                    reported = new JSONObject();
                } else {
                    reported = JSON.parseObject(reportedStr);
                }

                // Each key in args becomes an entry {value, timestamp} in reported, replacing that
                // key's earlier entry and leaving the others alone. Example: reported {"A":{...}}
                // with args {"B":5} at timeStamp 100 gives
                // {"A":{...},"B":{"value":5,"timestamp":100}}. This is the same shape
                // LockMessageHandler writes for BackLockState.
                JSONObject properties = JSON.parseObject(dataBean.args);
                for (String key : properties.keySet()) {
                    JSONObject stateData = new JSONObject();
                    stateData.put("value", properties.get(key));
                    stateData.put("timestamp", dataBean.timeStamp);
                    reported.put(key, stateData);
                }
                device.thingData.getProperties().getMetadata().reported = reported.toJSONString();

                EventBus.getDefault().post(new DeviceEvent(1, device));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设备注册成功
     * */
    private void onThingRegist(MqttDataBean dataBean) {
        // The cache reload is requested with a null callback, and the ThingRegistEvent carries the
        // id and product code taken straight from the message.
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
        EventBus.getDefault().post(new ThingRegistEvent(dataBean.thingId, dataBean.productCode));
    }

    /**
     * 设备退网，置为离线
     * */
    private void onThingRetire(MqttDataBean dataBean) {
        Device device = MainApplication.getApplication().getDeviceCache().get(dataBean.thingId);
        if (device != null) {
            // 离线
            device.status = 0;
            // Only the cached copy changes; thing ids missing from the cache are ignored.
            EventBus.getDefault().post(new DeviceEvent(1, device));
        }
    }

    /**
     * 需要移除设备信息
     * */
    private void onThingRestore(MqttDataBean dataBean) {
        Device device = MainApplication.getApplication().getDeviceCache().get(dataBean.thingId);
        if (device != null) {
            // SystemInit is handled like an unbind in NoticeMessageParser: the device leaves the
            // cache, and a DeviceEvent with code 3 carries the removed device to listeners.
            MainApplication.getApplication().getDeviceCache().remove(device);
            EventBus.getDefault().post(new DeviceEvent(3, device));
        }
    }
}
