/*
 * Shows a smoke detector's detail screen. The device is looked up in the application's device
 * cache by the "deviceId" intent extra, drawn at once from cached data, then refreshed through
 * DeviceApiUnit and drawn again. Each render parses the reported JSON into
 * CombustibleGasDetectorData and keeps OperationMode and SensorState in fields. The arm button
 * reads OperationMode to publish the opposite mode over PublishHelper. DeviceEvent posts re-read
 * the device from the cache and redraw, so the screen follows what the device reports back rather
 * than the click. The monitor animation runs only between onResume and onPause.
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

public class WLSmokeDetectorDetailActivity extends BaseSupportActivity {
    private Device device;
    private TitleView titleView;
    private ImageView iv_status;
    private TextView tv_status, tv_defend;
    private View layout_device, layout_offline, layout_record;
    private TextView btn_defend;
    private SafetyMonitorView safetyMonitorView;
    /**
     * Last reported OperationMode. It starts at 0, which updateView draws as disarmed, and keeps
     * its previous value when a report lacks the field.
     */
    private int operationMode;
    /**
     * Last reported SensorState. 0 draws the normal state; any other value draws the smoke state.
     */
    private int sensorState;
    @Override
    protected int getContentResId() {
        // Uses the human body monitor layout, so that layout must hold every id looked up in
        // initView.
        return R.layout.activity_device_detail_human_body_monitor;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The more button reads device when it is clicked, so it uses whatever instance onEvent
        // last stored.
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WLSmokeDetectorDetailActivity.this, DeviceMoreActivity.class);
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
        // The device must already be in the application cache. An unknown or missing id closes the
        // screen before updateView or getDeviceData can dereference device.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if(device == null) {
            this.finish();
            return;
        }
        // Drawing cached data first fills the screen at once; the property request then replaces
        // it when it returns.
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
                // Toggles the mode: 0 sends 1, and any other value sends 0 (for example, 2 sends
                // 0). No view changes here; the new state appears only after a DeviceEvent or a
                // refresh reports it.
                String cmd = SafetyCmdHelper.createSafetyOperationMode(device.deviceId, operationMode == 0 ? 1 : 0);
                PublishHelper.publishRequest(cmd);
            }
        }
    }

    private void getDeviceData() {
        // Asynchronous request. On success the result replaces device.thingData and the screen is
        // redrawn. On failure nothing happens, so the cached rendering stays.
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
        // Called from initView, the fetch callback and onEvent, so it sets every view state on
        // each call from device and the two mode fields.
        titleView.title(device.getAlias());
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        // Shared devices hide the more button, so DeviceMoreActivity cannot be opened from this
        // screen for them.
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }

        // The reported value is a JSON string. When it is null, both fields keep their previous
        // values and the screen redraws from those.
        String properties = device.getThingData().getProperties().getMetadata().getReported();
        if(properties != null) {
            CombustibleGasDetectorData combustibleGasDetectorData = JSON.parseObject(properties, CombustibleGasDetectorData.class);
            // A field missing from the JSON leaves its stored value untouched. For example, a
            // report with only SensorState keeps the last OperationMode.
            if(combustibleGasDetectorData.OperationMode != null) {
                operationMode = combustibleGasDetectorData.OperationMode.value;
            }
            if(combustibleGasDetectorData.SensorState != null) {
                sensorState = combustibleGasDetectorData.SensorState.value;
            }
        }

        if(operationMode == 0) {
            // 当前处于撤防模式
            tv_defend.setText(R.string.defend_status_off);
            btn_defend.setText(R.string.defend_on);
            btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_active);
        } else {
            tv_defend.setText(R.string.defend_status_on);
            btn_defend.setText(R.string.defend_off);
            btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_ripple_negactive);
        }

        // The colours are ARGB with full alpha: the first for the normal state, the second for the
        // smoke state.
        if(sensorState == 0) {
            iv_status.setImageResource(R.mipmap.image_safety_as_usual);
            tv_status.setText(R.string.safety_as_usual);
            safetyMonitorView.setColor(0xFF52D279);
        } else {
            iv_status.setImageResource(R.mipmap.image_safety_smoke);
            tv_status.setText(R.string.safety_smoke);
            safetyMonitorView.setColor(0xFFFF6400);
        }

    }

    @Override
    public void onBackPressedSupport() {
        // Back first pops a visible top fragment; the activity handles back itself only when there
        // is none.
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
