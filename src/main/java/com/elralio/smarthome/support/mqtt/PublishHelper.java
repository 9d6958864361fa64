/*
 * Publishes a request through the application's shared MQTTManager to the current user's req topic
 * after wrapping it with CipherUtil.createCloudMessage. For user id 42 the topic is
 * biz/user/al_app/42/req. The return value is publish's result.
 */
package com.elralio.smarthome.support.mqtt;

import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.cipher.CipherUtil;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.preference.Preference;

public class PublishHelper {

    public static boolean publishRequest(String content) {
        MQTTManager manager = MainApplication.getApplication().getMqttManager();
        WLog.i("发送mqtt req消息：" + content);
        return manager.publish("biz/user/al_app/" + Preference.getPreferences().getUserID() + "/req",
                CipherUtil.createCloudMessage(content));
    }

}
