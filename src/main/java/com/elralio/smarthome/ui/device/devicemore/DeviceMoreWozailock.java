/*
 * A switch row that shows and toggles push notifications for one device through PushApiUnit. The
 * switch starts disabled, and setting the device id fetches the current setting; a successful
 * fetch enables the switch and loads the flag from the first pushInfos entry. Each click sends the
 * opposite of isPush while a loading dialog is shown. On success isPush flips to match the switch;
 * on failure the switch is reset to isPush and the error message is shown.
 */
package com.elralio.smarthome.ui.device.devicemore;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.PushApiUnit;
import com.elralio.smarthome.support.api.bean.UserPushInfo;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;

public class DeviceMoreWozailock extends AbstractDeviceMoreView {
    private SwitchCompat switch_notification;
    /**
     * Last push state accepted by the server; it stays false until a fetch returns data.
     */
    private boolean isPush;
    /**
     * Tag that pairs the loading dialog shown on click with its dismissal in either callback.
     */
    private static final String GET_DATA = "get_push_data";

    public DeviceMoreWozailock(Context context) {
        super(context);
        initView(context);
    }

    public DeviceMoreWozailock(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DeviceMoreWozailock(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void onClickView(View v) {
        if (v == switch_notification) {
            // The switch has already toggled itself when the click arrives, so sending !isPush
            // requests the state the user just chose.
            DialogUtil.showLoadingDialog((Activity) getContext(), GET_DATA);
            PushApiUnit.getInstance().setDevicePushInfo(deviceId,!isPush, new CommonApiListener() {
                @Override
                public void onSuccess(Object data) {
                    isPush = !isPush;
                    DialogUtil.dismissDialog((Activity) getContext(), GET_DATA);
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {
                    switch_notification.setChecked(isPush);
                    DialogUtil.dismissDialog((Activity) getContext(), GET_DATA);
                    ToastUtil.show(errorMessage);
                }
            });
        }
    }


    private void initView(Context context) {

        LayoutInflater.from(context).inflate(R.layout.view_device_more_switch, this, true);

        switch_notification = (SwitchCompat) findViewById(R.id.switch_notification);
        switch_notification.setOnClickListener(this);
        // Kept disabled until getPushInfo succeeds, so no toggle can be sent before the current
        // state is known.
        switch_notification.setEnabled(false);

    }

    @Override
    public void setDeviceId(String deviceId) {
        super.setDeviceId(deviceId);
        // The fetch runs each time an id is set, after the base class has stored it, so the
        // request uses the new id.
        getPushInfo();
    }

    private void getPushInfo() {
        PushApiUnit.getInstance().getDevicePushInfo(deviceId, new CommonApiListener<UserPushInfo>() {
            @Override
            public void onSuccess(UserPushInfo data) {
                switch_notification.setEnabled(true);
                // With an empty or null pushInfos list, the switch is enabled but stays unchecked
                // and isPush keeps its value. Otherwise only the first entry is read, and any
                // non-zero pushFlag means on.
                if (data.pushInfos != null && data.pushInfos.size() > 0) {
                    UserPushInfo.UserPushInfoBean infoBean = data.pushInfos.get(0);
                    isPush = infoBean.pushFlag != 0;
                    switch_notification.setChecked(isPush);
                }
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {

            }
        });
    }


}
