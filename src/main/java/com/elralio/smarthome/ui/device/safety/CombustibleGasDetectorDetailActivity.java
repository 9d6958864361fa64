/*
 * Shows the detail screen for one gas detector, looked up in the device cache by the "deviceId"
 * intent extra. If the cache has no such device, the screen closes at once. initView binds the
 * views and draws the cached data through updateView, then getDeviceData asks the server for fresh
 * properties and calls updateView again on success. updateView parses the reported JSON into
 * operationMode and sensorState and redraws the online state, the arming controls and the alarm
 * status from those two fields. Device events arrive on the main thread, reload the device from
 * the cache, and then redraw the screen or close it.
 */
package com.elralio.smarthome.ui.device.safety;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.safety.data.CombustibleGasDetectorData;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 可燃气体探测器
 */
public class CombustibleGasDetectorDetailActivity extends BaseSupportActivity {
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private SafetyMonitorView safetyMonitorView;
    private ImageView iv_status;
    private TextView tv_status;
    private TextView tv_defend;
    private TextView btn_defend;
    /**
     * Device shown here; onEvent replaces it with the cache's current entry, and getDeviceData
     * overwrites its thingData.
     */
    private Device device;
    /**
     * Last reported operation mode; starts at 0 and keeps its old value when a report leaves it
     * out. 0 is drawn as disarmed, any other value as armed.
     */
    private int operationMode;
    /**
     * Last reported sensor state; starts at 0, which is drawn as normal, and keeps its old value
     * when a report leaves it out.
     */
    private int sensorState;
    private View layout_record;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_human_body_monitor;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The title is a placeholder until updateView sets the alias; the right icon reads device
        // at click time to open DeviceMoreActivity.
        titleView.title(getString(R.string.unknown_device))
                .enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CombustibleGasDetectorDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        safetyMonitorView = findViewById(R.id.safetyMonitorView);
        layout_record = findViewById(R.id.layout_record);
        layout_record.setOnClickListener(this);

        iv_status = findViewById(R.id.iv_status);
        tv_defend = findViewById(R.id.tv_defend);
        tv_status = findViewById(R.id.tv_status);
        btn_defend = findViewById(R.id.btn_defend);
        btn_defend.setOnClickListener(this);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Without a cached device nothing can be drawn, so the screen closes before updateView or
        // getDeviceData can run.
        if (device == null) {
            finish();
            return;
        }
        // Draw the cached state first, so the screen is filled while the server request is
        // pending.
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The animation runs only between onResume and onPause; onPause stops it before calling
        // super.
        safetyMonitorView.startAnimation();
    }

    @Override
    protected void onPause() {
        safetyMonitorView.stopAnimation();
        super.onPause();
    }

    @Override
    public void onClickView(View view) {
        if (view == layout_record) {
            startActivity(new Intent(this, DeviceRecordActivity.class).putExtra("deviceId", device.deviceId));
        } else if (view == btn_defend) {
            // A mode of -1 sends nothing. 0 requests 1, and any other value requests 0; for
            // example, mode 2 sends 0. operationMode is not changed here, so the button stays the
            // same until a new report is drawn.
            if (operationMode != -1) {
                PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId, operationMode == 0 ? 1 : 0));
            }
        }
    }

    private void getDeviceData() {
        // On success the device's thingData is replaced and the whole view is redrawn from it.
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                device.thingData = data;
                updateView();
            }

            @Override
            public void onFail(int errCode, String msg) {

            }
        });
    }

    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        // Shared devices hide the right icon, so the DeviceMoreActivity entry is not offered for
        // them.
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }

        //更新状态
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        // A null report keeps both fields as they were. A field missing from the JSON keeps its
        // old value too; for example, a report with only SensorState leaves operationMode
        // unchanged.
        if (reported != null) {
            CombustibleGasDetectorData deviceData = JSON.parseObject(reported, CombustibleGasDetectorData.class);
            if (deviceData.OperationMode != null) {
                operationMode = deviceData.OperationMode.value;
            }
            if (deviceData.SensorState != null) {
                sensorState = deviceData.SensorState.value;
            }
        }
        //更新布防状态View
        if (operationMode == 0) {
            // Mode 0 reads as disarmed and offers arming with the active style; any other mode, -1
            // included, reads as armed and offers disarming.
            tv_defend.setText(R.string.defend_status_off);
            btn_defend.setText(R.string.defend_on);
            btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_active);
        } else {
            tv_defend.setText(R.string.defend_status_on);
            btn_defend.setText(R.string.defend_off);
            btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_ripple_negactive);
        }

        //更新传感器状态View
        if (sensorState == 0) {
            //0:无燃气泄露；其他:检测到燃气泄露
            iv_status.setImageResource(R.mipmap.image_safety_as_usual);
            tv_status.setText(R.string.safety_as_usual);
            // Normal uses opaque green. The else branch covers every non-zero state with opaque
            // orange, so sensorState 3 counts as a leak.
            safetyMonitorView.setColor(0xff52d279);
        } else {
            iv_status.setImageResource(R.mipmap.image_safety_gas_leak);
            tv_status.setText(R.string.safety_gas_leak);
            safetyMonitorView.setColor(0xffff6400);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment takes the back press and is popped; only otherwise does the
        // activity handle it.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final DeviceEvent deviceEvent) {
        // An event may still arrive after initView found no device; nothing is drawn in that case.
        if (device == null) {
            return;
        }
        // Re-read the device from the cache on each event, so a replaced device object is picked
        // up.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            //设备已移除
            finish();
            return;
        }
        // Action 0 redraws for any device. Action 1 redraws only when the event names this device.
        // Other actions only refresh the device reference.
        if (deviceEvent.action == 0) {
            updateView();
        } else if (deviceEvent.action == 1) {
            if (deviceEvent.device != null && TextUtils.equals(device.deviceId, deviceEvent.device.deviceId)) {
                updateView();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        // Returning true marks this screen to be closed on logout.
        return true;
    }


}
