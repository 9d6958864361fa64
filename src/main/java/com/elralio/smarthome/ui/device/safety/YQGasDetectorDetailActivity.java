/*
 * Shows a gas detector's detail screen on the shared safety layout. The battery row is always
 * hidden, and the action button appears only while OperationMode is non-zero. The device comes
 * from the application cache by the "deviceId" extra, is drawn at once, then refreshed through
 * DeviceApiUnit, and each DeviceEvent re-reads it from the cache and redraws. While the mode is
 * non-zero, the button publishes a request that sets the mode to 0, and the status area shows
 * fixed text. In mode 0, SensorState chooses between the normal and gas-leak display.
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

public class YQGasDetectorDetailActivity extends BaseSupportActivity {
    private Device device;
    private TitleView titleView;
    private ImageView iv_battery, iv_status;
    private TextView tv_status, tv_status_tip;
    private View layout_device, layout_offline, layout_record, layout_battery;
    private TextView btn_defend;
    private SafetyMonitorView safetyMonitorView;
    /**
     * Last reported OperationMode, starting at 0. A non-zero value overrides SensorState and shows
     * the button and the tip.
     */
    private int operationMode;
    /**
     * Last reported SensorState. It is read only when operationMode is 0: 0 means normal, anything
     * else means gas leak.
     */
    private int sensorState;

    @Override
    protected int getContentResId() {
        // The same layout serves the water detector screen. Views this screen does not use are
        // hidden in initView.
        return R.layout.activity_device_detail_safety_yq;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(YQGasDetectorDetailActivity.this, DeviceMoreActivity.class);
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
        tv_status_tip = findViewById(R.id.tv_status_tip);
        btn_defend = findViewById(R.id.btn_defend);
        btn_defend.setOnClickListener(this);
        // The battery row never appears on this screen. The button starts hidden, and only
        // updateView makes it visible, when operationMode is non-zero.
        layout_battery.setVisibility(View.GONE);
        btn_defend.setVisibility(View.GONE);
        String deviceId = getIntent().getStringExtra("deviceId");
        // The device must already be cached. Otherwise the screen closes before any code
        // dereferences device.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if(device == null) {
            this.finish();
            return;
        }
        // Draws cached data first, then the asynchronous property request redraws with fresh data.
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
            // Always sends mode 0. The button is visible only while the mode is non-zero, so a
            // click asks the device to go back to 0. The screen changes only after the new mode is
            // reported.
            String cmd = SafetyCmdHelper.createSafetyOperationMode(device.deviceId, 0);
            PublishHelper.publishRequest(cmd);
        }
    }

    private void getDeviceData() {
        // On success the fetched data replaces device.thingData and the screen is redrawn. A
        // failure leaves the cached rendering in place.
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
        // Runs from initView, the fetch callback and onEvent. It sets both visibility states of
        // each view so that repeated calls stay consistent.
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        // Shared devices lose the more button, so their settings screen cannot be opened from
        // here.
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }

        // Null reported data leaves both fields at their previous values. Fields missing from the
        // JSON are likewise not reset.
        String properties = device.getThingData().getProperties().getMetadata().getReported();
        if(properties != null) {
            CombustibleGasDetectorData combustibleGasDetectorData = JSON.parseObject(properties, CombustibleGasDetectorData.class);
            if(combustibleGasDetectorData.OperationMode != null) {
                operationMode = combustibleGasDetectorData.OperationMode.value;
            }
            if(combustibleGasDetectorData.SensorState != null) {
                sensorState = combustibleGasDetectorData.SensorState.value;
            }
        }

        // The mode takes priority over SensorState. For example, operationMode 1 with sensorState
        // 0 still shows the gas-leak image in orange, with the tip and button visible.
        if(operationMode != 0) {
            btn_defend.setVisibility(View.VISIBLE);
            btn_defend.setText(R.string.cancel_alarm);
            btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_active);
            tv_status_tip.setVisibility(View.VISIBLE);
            // These two texts are string literals, while the other branch uses string resources.
            tv_status_tip.setText("设备响铃正常，点击消音关闭响铃");
            iv_status.setImageResource(R.mipmap.image_safety_gas_leak);
            tv_status.setText("正在自检");
            safetyMonitorView.setColor(0xFFFF6400);
        } else {
            // In mode 0 the button and tip are hidden again, undoing the other branch after a mode
            // change.
            btn_defend.setVisibility(View.GONE);
            tv_status_tip.setVisibility(View.GONE);
            // A sensorState of 0 draws green and the normal text; any other value draws orange and
            // the gas-leak text.
            if (sensorState == 0) {
                iv_status.setImageResource(R.mipmap.image_safety_as_usual);
                tv_status.setText(R.string.safety_as_usual);
                safetyMonitorView.setColor(0xFF52D279);
            } else {
                iv_status.setImageResource(R.mipmap.image_safety_gas_leak);
                tv_status.setText(R.string.safety_gas_leak);
                safetyMonitorView.setColor(0xFFFF6400);
            }
        }

    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment takes the back press first; otherwise the activity handles it.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if(fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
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
