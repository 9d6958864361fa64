/*
 * Shows the detail screen for one human body monitor. It finds the device in the application's
 * device cache by the "deviceId" intent extra. It draws the screen from that cached state, then
 * fetches fresh properties and draws it again. updateView is the only redraw path: it parses the
 * reported JSON into operationMode and sensorState, and those two fields set the arming label and
 * button and the status image, text and ring color. Tapping the arm button only publishes a
 * command; the screen changes when a later DeviceEvent or property fetch calls updateView.
 * onResume and onPause start and stop the ring animation.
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
import com.elralio.smarthome.ui.device.safety.data.HumanBodyMonitorData;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HumanBodyMonitorDetailActivity extends BaseSupportActivity {
    private Device device;
    private TitleView titleView;

    private View layout_offline;
    private View layout_device;

    private SafetyMonitorView safetyMonitorView;

    private View layout_record;

    private ImageView iv_status;
    private TextView tv_defend;
    private TextView tv_status;
    private TextView btn_defend;
    /**
     * Last reported mode, kept between redraws. A redraw whose JSON lacks OperationMode leaves it
     * unchanged. It starts at 0, so before any data arrives the screen shows the disarmed state.
     */
    private int operationMode;
    /**
     * Last reported sensor value, kept between redraws in the same way. 0 selects the normal
     * status; any other value selects the alert status.
     */
    private int sensorState;

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_human_body_monitor;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).enableBack(this)
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(HumanBodyMonitorDetailActivity.this, DeviceMoreActivity.class);
                        // device is assigned later in initView; this listener reads it only when
                        // the button is tapped.
                        intent.putExtra("deviceId", device.deviceId);
                        HumanBodyMonitorDetailActivity.this.startActivity(intent);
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


        // If there is no extra or no cached device for the id, the screen closes at once and
        // neither draws nor fetches anything.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // The screen is drawn first from cached state so it is filled before the network reply
        // arrives; getDeviceData redraws when the reply comes back.
        updateView();
        getDeviceData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ring animates only while the screen is in the foreground; onPause removes the frame
        // callbacks.
        safetyMonitorView.startAnimation();
    }

    @Override
    protected void onPause() {
        safetyMonitorView.stopAnimation();
        super.onPause();
    }

    @Override
    public void onClickView(View v) {
        if (v == layout_record){
            startActivity(new Intent(this, DeviceRecordActivity.class).putExtra("deviceId", device.deviceId));
        }
        else if (v == btn_defend){
            // The sent mode is the opposite of the current one: 0 sends 1, and any other value
            // sends 0. Nothing is sent while operationMode is -1.
            if(operationMode != -1) {
                PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId, operationMode == 0 ? 1 : 0));
            }
        }
    }

    private void getDeviceData(){
        // On success the fetched data replaces the device's thingData and the screen is redrawn.
        // On failure nothing happens and the screen keeps what it shows.
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData thingData) {
                device.thingData = thingData;
                updateView();
            }

            @Override
            public void onFail(int code, String message) {
            }
        });
    }

    private void updateView(){
        titleView.title(device.getAlias());

        if (device.isOnLine()){
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        }
        else{
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }

        // Shared devices hide the "more" button, so DeviceMoreActivity opens only for devices that
        // are not shared.
        if(device.isShared()){
            titleView.getRightImage().setVisibility(View.GONE);
        }else{
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }

        // A null reported string leaves both fields as they were. Parsed JSON overwrites only the
        // fields it carries; for example, a report holding only SensorState with value 1 changes
        // sensorState to 1 and keeps operationMode.
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (reported != null) {
            HumanBodyMonitorData data = JSON.parseObject(reported, HumanBodyMonitorData.class);
            if (data.OperationMode != null) {
                operationMode = data.OperationMode.value;
            }
            if (data.SensorState != null) {
                sensorState = data.SensorState.value;
            }
        }

        // Mode 0 shows as disarmed and the button offers arming. Every other mode shows as armed
        // and the button offers disarming.
        if (operationMode == 0){
            tv_defend.setText(R.string.defend_status_off);
            btn_defend.setText(R.string.defend_on);
            btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_active);
        }
        else{
            tv_defend.setText(R.string.defend_status_on);
            btn_defend.setText(R.string.defend_off);
            btn_defend.setBackgroundResource(R.drawable.shape_btn_bg_ripple_negactive);
        }

        // The status picks the ring's ARGB color as well as the image and text, so the ring
        // changes color with the sensor state.
        if (sensorState == 0){
            iv_status.setImageResource(R.mipmap.image_safety_as_usual);
            tv_status.setText(R.string.safety_as_usual);
            safetyMonitorView.setColor(0xFF52D279);
        }
        else{
            iv_status.setImageResource(R.mipmap.image_safety_someone_pass);
            tv_status.setText(R.string.safety_someone_pass);
            safetyMonitorView.setColor(0xFFFFAA00);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible fragment on top takes the back press and is popped; otherwise the activity's
        // default back handling runs.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Runs on the main thread. The device is looked up again in the cache so later redraws use the
     * current object, and the screen closes if the device is gone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event){
        if (device == null){
            return;
        }
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null){
            finish();
            return;
        }

        // Action 0 redraws for any device; action 1 redraws only when the event names this device.
        // Other actions do nothing beyond the fresh lookup.
        if(event.action == 0){
            updateView();
        }
        else if (event.action == 1){
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)){
                updateView();
            }
        }
    }

}
