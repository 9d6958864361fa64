/*
 * Shows a device's settings page: name, area, an info entry, a delete button and extra views
 * chosen by device type. The device is looked up in the application's device cache by the deviceId
 * intent extra, and if it is missing the activity finishes before building anything. Renaming and
 * deleting call DeviceApiUnit behind a loading dialog, while the area and info pages open as
 * fragments in layout_container. DeviceEvent posts keep the shown name and area in step with the
 * cache, and the activity finishes if the device leaves the cache.
 */
package com.elralio.smarthome.ui.device;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;
import com.elralio.smarthome.ui.area.DeviceAreaConfigFragment;
import com.elralio.smarthome.ui.device.wozailock.WozailockDeviceInfoFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceMoreActivity extends BaseSupportActivity {
    private TitleView titleView;
    private LinearLayout layout_custom;
    private View item_device_name;
    private View item_device_area;
    private TextView tv_device_name;
    private TextView tv_device_area;
    private TextView btn_delete_device;

    private View item_device_info;

    /**
     * Taken from the device cache, and replaced with the cache's current entry on every
     * DeviceEvent.
     */
    protected Device device;
    /**
     * Key shared by every show and dismiss of the loading dialog in this activity.
     */
    private static final String GET_DATA = "get_data";

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_more;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.more)).enableBack(this);
        layout_custom = findViewById(R.id.layout_custom);
        item_device_name = findViewById(R.id.item_device_name);
        item_device_name.setOnClickListener(this);
        item_device_info = findViewById(R.id.item_device_info);
        item_device_info.setOnClickListener(this);
        tv_device_name = findViewById(R.id.tv_device_name);
        item_device_area = findViewById(R.id.item_device_area);
        item_device_area.setOnClickListener(this);
        tv_device_area = findViewById(R.id.tv_device_area);

        btn_delete_device = findViewById(R.id.btn_delete_device);
        btn_delete_device.setOnClickListener(this);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Returning here skips addCoustomView and updateInfo, which both read device.
        if (device == null) {
            finish();
            return;
        }
        addCoustomView();
        updateInfo();
    }

    // 根据设备类型设置添加特殊的view进来
    private void addCoustomView() {
        // Each extra view is added after a 0.8 divider line, in array order, and is given the
        // deviceId before it is attached. A null array adds nothing.
        AbstractDeviceMoreView[] views = DeviceMoreInfoMap.getDeviceMoreView(this, device.type);
        if (views != null) {
            for (AbstractDeviceMoreView view : views) {
                View lineView = new View(this);
                lineView.setBackgroundResource(R.color.line_undertext);
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2Pix(this, 0.8f));
                layout_custom.addView(lineView, lineParams);
                view.setDeviceId(device.deviceId);
                layout_custom.addView(view);
            }
        }
    }

    private void updateInfo() {
        tv_device_name.setText(device.getAlias());
        String areaName = device.getAreaName();
        // A null or empty area name shows the no_area text.
        if (TextUtils.isEmpty(areaName)) {
            tv_device_area.setText(R.string.no_area);
        } else {
            tv_device_area.setText(areaName);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // Back first pops the area or info fragment when one is visible on top. It closes the
        // activity only when none is.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Override
    public void onClickView(View view) {
        if (view == item_device_name) {
            // The dialog is prefilled with the current alias. An empty result is dropped in
            // changeDeviceName.
            DialogUtil.getEditDialog(this, getString(R.string.rename), device.getAlias(), "", new EditDialog.OkCallback() {
                @Override
                public void ok(String data) {
                    changeDeviceName(data);
                }
            }).show();
        } else if (view == item_device_area) {
            // An existing fragment instance is reused if found, but its arguments are replaced
            // each time with the current device values.
            DeviceAreaConfigFragment fragment = findFragment(DeviceAreaConfigFragment.class);
            if (fragment == null) {
                fragment = new DeviceAreaConfigFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", device.deviceId);
            bundle.putString("type", device.type);
            bundle.putString("areaCode", device.areaCode);
            bundle.putString("areaName", device.areaName);
            fragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, fragment, true, true);
        } else if (view == item_device_info) {
            BaseSupportFragment fragment = findFragment(DeviceInfoFragment.class);
            if (fragment == null) {
                // 卧在智能锁用自己的设备信息页
                fragment = "LC_AY".equals(device.type) || "LC_AH".equals(device.type) ? new WozailockDeviceInfoFragment() : new DeviceInfoFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", device.deviceId);
            bundle.putString("type", device.type);
            fragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, fragment, true, true);
        } else if (view == btn_delete_device) {
            CommonDialog dialog = DialogUtil.getCommonDialog(this);
            // Both buttons dismiss the dialog, and only the OK button goes on to unbind the
            // device.
            dialog.title(R.string.confirm_delete_device).content(R.string.confirm_delete_device_tip)
                    .negativeButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    }).activeButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    deleteDevice();
                }
            }).show();
        }
    }

    /**
     * On success, the home and simple alarm records and the device cache are refreshed. The
     * activity does not finish here; onEvent finishes it once a DeviceEvent arrives and the device
     * is gone from the cache. On failure, the server message is shown.
     */
    public void deleteDevice() {
        DialogUtil.showLoadingDialog(this, GET_DATA);
        DeviceApiUnit.getInstance().unbindDevice(device.deviceId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object data) {
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                DialogUtil.dismissDialog(DeviceMoreActivity.this, GET_DATA);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                DialogUtil.dismissDialog(DeviceMoreActivity.this, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Sends the new name to the server. Only after success is the local Device object's alias
     * changed and a DeviceEvent with action 1 posted, so subscribers can redraw.
     */
    private void changeDeviceName(String data) {
        // An empty or null name makes no request and shows no message.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        DialogUtil.showLoadingDialog(this, GET_DATA);
        DeviceApiUnit.getInstance().modifyDeviceInfo(device.deviceId, data, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object result) {
                DialogUtil.dismissDialog(DeviceMoreActivity.this, GET_DATA);
                ToastUtil.show(R.string.change_success);
                device.setAlias(data);
                EventBus.getDefault().post(new DeviceEvent(1, device));
            }

            @Override
            public void onFail(int errorCode, String msg) {
                DialogUtil.dismissDialog(DeviceMoreActivity.this, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent deviceEvent) {
        if (device != null) {
            device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        }
        if (device == null) {
            finish();
            return;
        }
        if (deviceEvent.action == 0) {
            updateInfo();
        } else if (deviceEvent.action == 1) {
            if (deviceEvent.device != null && TextUtils.equals(device.deviceId, deviceEvent.device.deviceId)) {
                updateInfo();
            }
        }
    }
}
