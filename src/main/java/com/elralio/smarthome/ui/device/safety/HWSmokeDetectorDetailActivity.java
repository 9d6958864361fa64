/*
 * Shows the detail screen for one smoke alarm, looked up in the device cache by the "deviceId"
 * intent extra, and closes at once if the cache has no such device. It reuses the shared layout
 * with the arming section and button hidden, and it parses reports with the gas detector data
 * class, reading the same OperationMode and SensorState fields. initView draws the cached data,
 * then getDeviceData fetches properties from the server and redraws on success. Main-thread device
 * events reload the device from the cache and redraw the screen or close it.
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
 * 红外烟雾报警器
 */
public class HWSmokeDetectorDetailActivity extends BaseSupportActivity {
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private SafetyMonitorView safetyMonitorView;
    private ImageView iv_status;
    private TextView tv_status;
    private View layout_safety;
    private TextView btn_defend;
    /**
     * Device shown here; onEvent replaces it with the cache's current entry, and getDeviceData
     * overwrites its thingData.
     */
    private Device device;
    /**
     * Parsed from reports and read by the click handler, but no visible view is drawn from it.
     */
    private int operationMode;
    /**
     * Last reported sensor state; starts at 0 (normal) and keeps its old value when a report
     * leaves it out.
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
        // The title is a placeholder until updateView sets the alias; the right icon opens
        // DeviceMoreActivity for the device current at click time.
        titleView.title(getString(R.string.unknown_device))
                .enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(HWSmokeDetectorDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        safetyMonitorView = findViewById(R.id.safetyMonitorView);
        layout_safety = findViewById(R.id.layout_safety);
        layout_record = findViewById(R.id.layout_record);
        layout_record.setOnClickListener(this);

        iv_status = findViewById(R.id.iv_status);
        tv_status = findViewById(R.id.tv_status);
        btn_defend = findViewById(R.id.btn_defend);
        btn_defend.setOnClickListener(this);

        // Hiding these leaves the smoke status as the only device state on screen.
        layout_safety.setVisibility(View.GONE);
        btn_defend.setVisibility(View.GONE);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // With no cached device the screen closes before updateView or getDeviceData can run.
        if (device == null) {
            finish();
            return;
        }
        // Draw cached data first so the screen is filled while the server request is pending.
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
        // The animation runs only while in the foreground; onPause stops it before calling super.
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
            // -1 sends nothing; 0 requests mode 1 and any other value requests 0.
            if (operationMode != -1) {
                PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId, operationMode == 0 ? 1 : 0));
            }
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                // Replace the properties and redraw everything from them.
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
        // A null report keeps the previous values, and a field missing from the JSON keeps its old
        // value too.
        if (reported != null) {
            CombustibleGasDetectorData deviceData = JSON.parseObject(reported, CombustibleGasDetectorData.class);
            if (deviceData.OperationMode != null) {
                operationMode = deviceData.OperationMode.value;
            }
            if (deviceData.SensorState != null) {
                sensorState = deviceData.SensorState.value;
            }
        }

        //更新传感器状态View
        if (sensorState == 0) {
            //0:正常；其他:检测到烟雾
            iv_status.setImageResource(R.mipmap.image_safety_as_usual);
            tv_status.setText(R.string.safety_as_usual);
            // Opaque green for normal. Every non-zero state takes the orange smoke branch; for
            // example, sensorState 1 shows smoke.
            safetyMonitorView.setColor(0xff52d279);
        } else {
            iv_status.setImageResource(R.mipmap.image_safety_smoke);
            tv_status.setText(R.string.safety_smoke);
            safetyMonitorView.setColor(0xffff6400);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; the activity handles back only when there is
        // none.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final DeviceEvent deviceEvent) {
        // An event may still arrive after initView closed the screen for a missing device; nothing
        // is drawn then.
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
        // Other actions only refresh the reference.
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
