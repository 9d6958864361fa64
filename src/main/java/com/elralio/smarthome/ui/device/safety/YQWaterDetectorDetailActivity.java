/*
 * Shows a water detector's detail screen on the shared safety layout, adding a battery icon. The
 * device comes from the application cache by the "deviceId" extra, is drawn at once, then
 * refreshed through DeviceApiUnit. DeviceEvent posts re-read it from the cache and redraw.
 * updateView parses the reported JSON for OperationMode, SensorState and BatteryPercentage, keeps
 * each in a field, then picks the status display from SensorState and one of five battery icons
 * from the percentage. The button starts hidden, and updateView never changes its visibility.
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

public class YQWaterDetectorDetailActivity extends BaseSupportActivity {
    private Device device;
    private TitleView titleView;
    private ImageView iv_battery, iv_status;
    private TextView tv_status;
    private View layout_device, layout_offline, layout_record, layout_battery;
    private TextView btn_defend;
    private SafetyMonitorView safetyMonitorView;
    /**
     * Last reported OperationMode. The click handler uses it to choose the mode to send; rendering
     * does not read it.
     */
    private int operationMode;
    /**
     * Last reported SensorState: 0 draws the normal state, anything else the water state.
     */
    private int sensorState;
    /**
     * Battery percentage shown until a report includes BatteryPercentage. The default 80 falls in
     * the 60 to 94 range and shows the high icon.
     */
    private int battery = 80;
    @Override
    protected int getContentResId() {
        // Shares the safety layout with the gas detector screen, including the battery row, which
        // stays visible here.
        return R.layout.activity_device_detail_safety_yq;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(YQWaterDetectorDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        safetyMonitorView = findViewById(R.id.safetyMonitorView);
        layout_battery = findViewById(R.id.layout_battery);
        layout_record = findViewById(R.id.layout_record);
        layout_record.setOnClickListener(this);
        iv_battery = findViewById(R.id.iv_battery);
        iv_status = findViewById(R.id.iv_status);
        tv_status = findViewById(R.id.tv_status);
        btn_defend = findViewById(R.id.btn_defend);
        btn_defend.setOnClickListener(this);
        // Hidden at start, and no code in this class makes it visible again.
        btn_defend.setVisibility(View.GONE);
        String deviceId = getIntent().getStringExtra("deviceId");
        // An unknown id closes the screen before updateView or getDeviceData can dereference
        // device.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if(device == null) {
            this.finish();
            return;
        }
        // Cached data is drawn first, then redrawn when the property request answers.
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
        safetyMonitorView.startAnimation();
    }

    @Override
    protected void onPause() {
        safetyMonitorView.stopAnimation();
        super.onPause();
    }

    @Override
    public void onClickView(View v) {
        if(v == layout_record) {
            startActivity(new Intent(this, DeviceRecordActivity.class).putExtra("deviceId", device.deviceId));
        } else if(v == btn_defend) {
            if(operationMode == -1) {
                // 无法设置布防模式，因为当前模式未知
            } else {
                // Toggle: mode 0 sends 1, and any other value sends 0. The screen is not changed
                // until a report arrives.
                String cmd = SafetyCmdHelper.createSafetyOperationMode(device.deviceId, operationMode == 0 ? 1 : 0);
                PublishHelper.publishRequest(cmd);
            }
        }
    }

    private void getDeviceData() {
        // On success the result becomes device.thingData and the screen redraws. A failure is
        // ignored, and the cached rendering stays.
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                device.thingData = data;
                updateView();
            }

            @Override
            public void onFail(int code, String message) {

            }
        });
    }

    private void updateView() {
        // Called repeatedly from initView, the fetch callback and onEvent, so every view state is
        // set on each call from device and the three fields.
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        // Hides the more button for shared devices.
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }

        // When reported is null, all three fields keep their previous values, so the battery icon
        // can still show the default 80.
        String properties = device.getThingData().getProperties().getMetadata().getReported();
        if(properties != null) {
            CombustibleGasDetectorData combustibleGasDetectorData = JSON.parseObject(properties, CombustibleGasDetectorData.class);
            if(combustibleGasDetectorData.OperationMode != null) {
                operationMode = combustibleGasDetectorData.OperationMode.value;
            }
            if(combustibleGasDetectorData.SensorState != null) {
                sensorState = combustibleGasDetectorData.SensorState.value;
            }
            // Each field is updated only when present in the JSON. A report carrying only
            // SensorState keeps the previous battery value.
            if(combustibleGasDetectorData.BatteryPercentage != null) {
                battery = combustibleGasDetectorData.BatteryPercentage.value;
            }
        }

        // 0 draws green and the normal text; any non-zero value draws orange and the water text.
        if(sensorState == 0) {
            iv_status.setImageResource(R.mipmap.image_safety_as_usual);
            tv_status.setText(R.string.safety_as_usual);
            safetyMonitorView.setColor(0xFF52D279);
        } else {
            iv_status.setImageResource(R.mipmap.image_safety_water_inundate);
            tv_status.setText(R.string.water_inundate);
            safetyMonitorView.setColor(0xFFFF6400);
        }

        // Bounds are checked in order, each exclusive: below 20 empty, 20 to 39 low, 40 to 59
        // normal, 60 to 94 high, 95 and up full. For example, 35 fails the first test and passes
        // the second, giving low; 95 reaches full.
        if(battery < 20) {
            iv_battery.setImageResource(R.mipmap.icon_battery_empty);
        } else if(battery < 40) {
            iv_battery.setImageResource(R.mipmap.icon_battery_low);
        } else if(battery < 60) {
            iv_battery.setImageResource(R.mipmap.icon_battery_normal);
        } else if(battery < 95) {
            iv_battery.setImageResource(R.mipmap.icon_battery_high);
        } else {
            iv_battery.setImageResource(R.mipmap.icon_battery_full);
        }

    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; without one, the base class handles back.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if(fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        Device cached = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (cached == null) {
            finish();
            return;
        }
        device = cached;
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null) {
                if (TextUtils.equals(device.deviceId, event.device.deviceId)) {
                    updateView();
                }
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
