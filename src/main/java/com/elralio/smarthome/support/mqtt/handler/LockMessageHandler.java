/*
 * Turns decrypted lock notifications into EventBus events. DataMessageParser hands each
 * MqttDataBean to parseMessage, which matches the identifier against seven fixed names and calls
 * one builder. A true result tells the caller to stop offering the bean to further handlers. Most
 * builders parse the JSON in args, copy its fields onto a lock event tagged with the thingId and
 * post it. The two back-lock builders take their state from which identifier arrived instead, and
 * also write that state into the cached device's reported properties before posting.
 */
package com.elralio.smarthome.support.mqtt.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.lock.BackLockEvent;
import com.elralio.smarthome.support.event.lock.KeyAddedEvent;
import com.elralio.smarthome.support.event.lock.KeyDeletedEvent;
import com.elralio.smarthome.support.event.lock.KeyModifiedEvent;
import com.elralio.smarthome.support.event.lock.LockOpenEvent;
import com.elralio.smarthome.support.event.lock.PasswordCheckEvent;
import com.elralio.smarthome.support.mqtt.bean.MqttDataBean;
import com.elralio.smarthome.support.mqtt.parser.IDataMessageHandler;

import org.greenrobot.eventbus.EventBus;

public class LockMessageHandler implements IDataMessageHandler {
    @Override
    public boolean parseMessage(MqttDataBean dataBean) {
        // A null identifier, or any name not listed below, yields false so the caller can offer
        // the bean to the next handler in its array.
        if (dataBean.identifier != null) {
            if ("LockOpenNotification".equals(dataBean.identifier)) {
                onLockOpenEvent(dataBean);
                return true;
            } else if ("BackLockNotification".equals(dataBean.identifier)) {
                onBackLockEvent(dataBean);
                return true;
            } else if ("BackLockRemoveNotification".equals(dataBean.identifier)) {
                onBackLockRemoveEvent(dataBean);
                return true;
            } else if ("PasswordCheckNotification".equals(dataBean.identifier)) {
                onPasswordCheckEvent(dataBean);
                return true;
            } else if ("KeyAddedNotification".equals(dataBean.identifier)) {
                onKeyAddedEvent(dataBean);
                return true;
            } else if ("KeyModifydNotification".equals(dataBean.identifier)) {
                onKeyModifiedEvent(dataBean);
                return true;
            } else if ("KeyDeletedNotification".equals(dataBean.identifier)) {
                onKeyDeletedEvent(dataBean);
                return true;
            }
        }
        return false;
    }

    /**
     * 门锁开门通知
     * */
    private void onLockOpenEvent(MqttDataBean dataBean) {
        LockOpenEvent event = new LockOpenEvent();
        event.thingId = dataBean.thingId;
        // Exceptions from parsing args are not caught in this class; they reach the calling
        // parser's catch block, and no event is posted for that message. Keys missing from args
        // read as 0 through getIntValue.
        JSONObject args = JSON.parseObject(dataBean.args);
        // Keys here are capitalised (State, KeyID, KeyType), while the password and key events
        // below read a lowercase state.
        event.state = args.getIntValue("State");
        event.keyID = args.getIntValue("KeyID");
        event.keyType = args.getIntValue("KeyType");
        EventBus.getDefault().post(event);
    }

    /**
     * 后锁舌弹出，或置位
     * */
    private void onBackLockEvent(MqttDataBean dataBean) {
        BackLockEvent event = new BackLockEvent();
        event.thingId = dataBean.thingId;
        // The payload supplies no value for this event: the identifier alone fixes the status at
        // 1, and onBackLockRemoveEvent mirrors it with 0.
        event.status = 1;
        // The cache is updated and its DeviceEvent posted before the BackLockEvent, so listeners
        // to the lock event already see the new BackLockState on the device.
        updateBackLockProperty(dataBean, event.status);
        EventBus.getDefault().post(event);
    }

    /**
     * 后锁舌收回，或未置位
     * */
    private void onBackLockRemoveEvent(MqttDataBean dataBean) {
        BackLockEvent event = new BackLockEvent();
        event.thingId = dataBean.thingId;
        event.status = 0;
        updateBackLockProperty(dataBean, event.status);
        EventBus.getDefault().post(event);
    }

    /**
     * Merges a BackLockState entry shaped {value, timestamp} into the cached device's reported
     * JSON string and keeps every other key. Example: status 0 at timeStamp 1700 replaces any
     * earlier entry with {"value":0,"timestamp":1700}. Unknown devices are skipped, and failures
     * are printed and swallowed, so the caller still posts its BackLockEvent.
     */
    private void updateBackLockProperty(MqttDataBean dataBean, int status) {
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

                JSONObject stateData = new JSONObject();
                stateData.put("value", status);
                stateData.put("timestamp", dataBean.timeStamp);
                reported.put("BackLockState", stateData);
                // reported is held as a string, so the merged object has to be serialised back for
                // the change to reach the cached device.
                device.thingData.getProperties().getMetadata().reported = reported.toJSONString();

                EventBus.getDefault().post(new DeviceEvent(1, device));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 密码验证结果
     * */
    private void onPasswordCheckEvent(MqttDataBean dataBean) {
        PasswordCheckEvent event = new PasswordCheckEvent();
        event.thingId = dataBean.thingId;
        JSONObject args = JSON.parseObject(dataBean.args);
        // The key is lowercase here, and token stays null when absent.
        event.state = args.getIntValue("state");
        event.token = args.getString("token");
        EventBus.getDefault().post(event);
    }

    /**
     * 密码增加后的通知
     * */
    private void onKeyAddedEvent(MqttDataBean dataBean) {
        KeyAddedEvent event = new KeyAddedEvent();
        event.thingId = dataBean.thingId;
        JSONObject args = JSON.parseObject(dataBean.args);
        event.state = args.getIntValue("state");
        event.reason = args.getString("reason");

        // Key details come from the same args object as the result fields, with capitalised
        // KeyType, KeyID and KeyRole but lowercase name, startTime and endTime. KeyID is read as a
        // string here, whereas onLockOpenEvent reads it as an int.
        LockKeyBean keyBean = new LockKeyBean();
        keyBean.keyType = args.getIntValue("KeyType");
        keyBean.keyId = args.getString("KeyID");
        keyBean.keyRole = args.getIntValue("KeyRole");
        keyBean.name = args.getString("name");
        keyBean.startTime = args.getLongValue("startTime");
        keyBean.endTime = args.getLongValue("endTime");
        event.lockKeyBean = keyBean;

        EventBus.getDefault().post(event);
    }

    /**
     * 密码修改后的通知
     * */
    private void onKeyModifiedEvent(MqttDataBean dataBean) {
        KeyModifiedEvent event = new KeyModifiedEvent();
        event.thingId = dataBean.thingId;
        JSONObject args = JSON.parseObject(dataBean.args);
        event.state = args.getIntValue("state");
        event.reason = args.getString("reason");

        // This field mapping duplicates onKeyAddedEvent's, so both need the same edit when the
        // payload layout changes.
        LockKeyBean keyBean = new LockKeyBean();
        keyBean.keyType = args.getIntValue("KeyType");
        keyBean.keyId = args.getString("KeyID");
        keyBean.keyRole = args.getIntValue("KeyRole");
        keyBean.name = args.getString("name");
        keyBean.startTime = args.getLongValue("startTime");
        keyBean.endTime = args.getLongValue("endTime");
        event.lockKeyBean = keyBean;

        EventBus.getDefault().post(event);
    }

    /**
     * 密码删除后的通知
     */
    private void onKeyDeletedEvent(MqttDataBean dataBean) {
        KeyDeletedEvent event = new KeyDeletedEvent();
        event.thingId = dataBean.thingId;
        JSONObject args = JSON.parseObject(dataBean.args);
        event.state = args.getIntValue("state");
        event.reason = args.getString("reason");

        // Only type and id are filled for a deletion; the other LockKeyBean fields keep their
        // defaults.
        LockKeyBean keyBean = new LockKeyBean();
        keyBean.keyType = args.getIntValue("KeyType");
        keyBean.keyId = args.getString("KeyID");
        event.lockKeyBean = keyBean;

        EventBus.getDefault().post(event);
    }
}
