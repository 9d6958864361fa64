/*
 * Acts on account and sharing notices that arrive as plain JSON, without the decryption the data
 * and status parsers apply. The cmd field picks the action. A login with the current user's id
 * logs this app out on the main thread; withdrew or unbind drops that device from the cache; share
 * reloads the device list from the network. Unknown commands are ignored, and parse errors are
 * printed.
 */
package com.elralio.smarthome.support.mqtt.parser;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;

import org.greenrobot.eventbus.EventBus;

public class NoticeMessageParser implements IMQTTMessageParser {
    @Override
    public void parseMessage(String topic, String message) {
        try {
            WLog.i("MQTTUnit:Notice:", message);
            JSONObject jsonObject = JSON.parseObject(message);
            String cmd = jsonObject.getString("cmd");
            if ("login".equals(cmd)) {
                String uid = jsonObject.getString("uId");
                // Logout is forced only by a login notice carrying the stored user id; notices for
                // other ids are ignored.
                if (TextUtils.equals(Preference.getPreferences().getUserID(), uid)) {
                    onAccountLoginOtherPhone();
                }
            } else if ("withdrew".equals(cmd) || "unbind".equals(cmd)) {
                onDeviceUnbind(jsonObject.getString("thingId"));
            } else if ("share".equals(cmd)) {
                refreshDeviceList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshDeviceList() {
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
    }

    private void onAccountLoginOtherPhone() {
        // logout is posted to the main looper rather than called on the thread that delivered the
        // MQTT message.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MainApplication.getApplication().logout(true, 1);
            }
        });
    }

    private void onDeviceUnbind(String deviceID) {
        Device device = MainApplication.getApplication().getDeviceCache().get(deviceID);
        if (device != null) {
            MainApplication.getApplication().getDeviceCache().remove(device);
            EventBus.getDefault().post(new DeviceEvent(3, device));
        }
    }
}
