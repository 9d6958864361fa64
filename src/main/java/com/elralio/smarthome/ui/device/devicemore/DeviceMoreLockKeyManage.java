/*
 * A settings row that opens key management for a lock, choosing the path by the cached device
 * type. For LC_DT locks an admin token is needed first: without one, a dialog asks for the admin
 * password (at most 6 characters) and publishes a verify command. The reply arrives later as a
 * PasswordCheckEvent on the EventBus, and on success onEvent stores the token and opens
 * DTLockKeysActivity. LC_LS locks open LSLockKeysActivity directly, and other types do nothing.
 * The view registers with the EventBus in initView and unregisters when it is detached from its
 * window.
 */
package com.elralio.smarthome.ui.device.devicemore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.lock.PasswordCheckEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;
import com.elralio.smarthome.ui.device.AbstractDeviceMoreView;
import com.elralio.smarthome.ui.device.lock.LockCmdHelper;
import com.elralio.smarthome.ui.device.lock.manage.DTLockKeysActivity;
import com.elralio.smarthome.ui.device.lock.manage.LSLockKeysActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceMoreLockKeyManage extends AbstractDeviceMoreView {

    private View item_wifi_config;
    /**
     * Refreshed from the cache on each click. onEvent needs it, so events that arrive before any
     * click are ignored.
     */
    private Device device;
    /**
     * Admin token from the last successful password check. Nothing in this class clears it, so
     * later clicks skip the password dialog.
     */
    private String token;

    public DeviceMoreLockKeyManage(Context context) {
        super(context);
        initView(context);
    }

    public DeviceMoreLockKeyManage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DeviceMoreLockKeyManage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void onClickView(View v) {
        if (v == item_wifi_config) {
            device = MainApplication.getApplication().getDeviceCache().get(deviceId);
            if (device != null) {
                if (TextUtils.equals("LC_DT", device.type)) {
                    if (TextUtils.isEmpty(token)) {
                        // The context is cast to Activity, so this view must sit in an Activity
                        // for the dialog to open.
                        DialogUtil.getEditDialog((Activity) getContext(), "请验证管理员密码", null, null, new EditDialog.OkCallback() {
                            @Override
                            public void ok(String s) {
                                // An empty entry sends nothing. The verification result comes back
                                // asynchronously through onEvent, not through this callback.
                                if (!TextUtils.isEmpty(s)) {
                                    PublishHelper.publishRequest(LockCmdHelper.createVerifyAdminPasswordCmd(deviceId, s));
                                }
                            }
                        }).lengthLimit(6).show();
                    } else {
                        toKeysManage(token);
                    }

                } else if (TextUtils.equals("LC_LS", device.type)) {
                    getContext().startActivity(new Intent(getContext(), LSLockKeysActivity.class).putExtra("deviceId", deviceId));
                }

            }
        }
    }

    private void initView(Context context) {

        LayoutInflater.from(context).inflate(R.layout.view_device_more_wifi_config, this, true);

        item_wifi_config = findViewById(R.id.item_wifi_config);
        item_wifi_config.setOnClickListener(this);

        ((TextView) findViewById(R.id.tv_name)).setText(R.string.unlock_manage);

        // Without this registration onEvent never receives PasswordCheckEvent; it is undone in
        // onDetachedFromWindow.
        EventBus.getDefault().register(this);
    }

    private void toKeysManage(String token) {
        getContext().startActivity(new Intent(getContext(), DTLockKeysActivity.class).putExtra("token", token).putExtra("deviceId", deviceId));
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Runs on the main thread, so it can start an activity and show a toast directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PasswordCheckEvent event) {
        // Accepts only events for this lock: a device from an earlier click, a matching thingId
        // and the LC_DT type. A state of 1 counts as success, and any other value shows the
        // failure toast.
        if (device != null && TextUtils.equals(event.thingId, deviceId) && TextUtils.equals("LC_DT", device.type)) {
            if (event.state == 1) {
                token = event.token;
                toKeysManage(token);
            } else {
                ToastUtil.show("管理员密码校验失败");
            }
        }
    }
}
