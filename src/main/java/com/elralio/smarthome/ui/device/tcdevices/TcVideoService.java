/*
 * Keeps the cloud call connection alive in the background and supplies the call screen and door
 * that TcService asks for. onCreate starts a repeating 30-second TcTimer. Each tick reads the
 * saved account JSON from Preference and connects CloudCall with the talk password when it is not
 * connected. onDestroy stops the timer. getVideoActivityClass names TcVideoActivity.
 * getEquipmentDoor returns the first door of the stored account.
 */
package com.elralio.smarthome.ui.device.tcdevices;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.brirolor.call.CloudCall;
import com.brirolor.call.entity.EquipmentDoor;
import com.brirolor.call.main.TcService;
import com.brirolor.call.utils.TcTimer;
import com.elralio.smarthome.support.api.bean.TcAccountBean;
import com.elralio.smarthome.support.preference.Preference;

import java.util.List;

public class TcVideoService extends TcService {
    /**
     * The timer is created and started in onCreate and stopped in onDestroy, so it lives only as
     * long as the service.
     */
    private TcTimer alarmTimer;

    @Override
    public void onCreate() {
        super.onCreate();

        // Reconnect the cloud call every 30 seconds if the connection dropped
        alarmTimer = new TcTimer(getApplicationContext(), "HomeTimeDateTimerAction", 30000L, true,
                new TcTimer.AlarmTimerCallback() {
                    @Override
                    public void onScheduleExcute() {
                        // The account is read again on every tick, so a later login or logout
                        // changes what the next tick does without restarting the service.
                        String tcAccountInfo = Preference.getPreferences().getTcAccountInfo();
                        if (TextUtils.isEmpty(tcAccountInfo)) {
                            return;
                        }
                        TcAccountBean accountBean = JSON.parseObject(tcAccountInfo, TcAccountBean.class);
                        String talkPwd = accountBean.getTalkPassword();
                        // Without a talk password there is nothing to connect with, so the tick
                        // does nothing.
                        if (TextUtils.isEmpty(talkPwd)) {
                            return;
                        }

                        // The connection state is checked first, so a live connection is not
                        // opened again.
                        if (!CloudCall.isConnected()) {
                            CloudCall.connect(talkPwd);
                        }
                    }
                });
        alarmTimer.start();
    }

    @Override
    public void onDestroy() {
        // The timer is stopped before super.onDestroy, so no tick fires while the service is being
        // torn down.
        alarmTimer.stop();
        super.onDestroy();
    }

    @Override
    public Class getVideoActivityClass() {
        return TcVideoActivity.class;
    }

    @Override
    public EquipmentDoor getEquipmentDoor(String talkName) {
        // Returns the first door of the stored account, and null when no account is saved or its
        // door list is null or empty.
        String tcAccountInfo = Preference.getPreferences().getTcAccountInfo();
        if (!TextUtils.isEmpty(tcAccountInfo)) {
            TcAccountBean accountBean = JSON.parseObject(tcAccountInfo, TcAccountBean.class);
            List<EquipmentDoor> rkeEquipmentList = accountBean.getRkeEquipmentList();
            if (rkeEquipmentList != null && rkeEquipmentList.size() > 0) {
                return rkeEquipmentList.get(0);
            }
        }
        return null;
    }
}
