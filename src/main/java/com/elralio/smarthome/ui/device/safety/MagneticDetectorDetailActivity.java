/*
 * Shows the detail screen for one magnetic detector, using the same layout as the human body
 * monitor screen. It finds the device in the device cache by the "deviceId" intent extra. It draws
 * from cached state, then redraws after fetching fresh properties. updateView parses the reported
 * JSON into operationMode and sensorState. operationMode sets the arming label and button;
 * sensorState picks a closed-door or open-door image, text and ring color. The arm button
 * publishes a toggle command without changing the screen; the change appears when a DeviceEvent or
 * fetch triggers updateView. The ring animates between onResume and onPause.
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
import com.elralio.smarthome.ui.device.safety.data.MagneticDetectorData;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MagneticDetectorDetailActivity extends BaseSupportActivity {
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
     * Last reported mode. It keeps its value when a report lacks OperationMode, and it starts at
     * 0, which shows as disarmed until data arrives.
     */
    private int operationMode;
    /**
     * Last reported detector value, kept across redraws. 0 shows the closed state; any other value
     * shows the open state.
     */
    private int sensorState;

    @Override
    protected int getContentResId() {
        // This screen reuses the human body monitor layout, so both screens need the same view
        // ids.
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
                        Intent intent = new Intent(MagneticDetectorDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        MagneticDetectorDetailActivity.this.startActivity(intent);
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


        // If there is no extra or no cached device for the id, the activity finishes before
        // drawing or fetching.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // The cached state fills the screen immediately; getDeviceData redraws once the network
        // reply arrives.
        updateView();
        getDeviceData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        safetyMonitorView.startAnimation();
    }

    @Override
    protected void onPause() {
        // The frame callbacks stop before the activity pauses, so the view is not invalidated
        // every frame while hidden.
        safetyMonitorView.stopAnimation();
        super.onPause();
    }

    @Override
    public void onClickView(View v) {
        if (v == layout_record){
            startActivity(new Intent(this, DeviceRecordActivity.class).putExtra("deviceId", device.deviceId));
        }
        else if (v == btn_defend){
            // Toggles between the two modes: 0 sends 1, and any other value sends 0. Nothing is
            // sent while operationMode is -1.
            if(operationMode != -1) {
                PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId, operationMode == 0 ? 1 : 0));
            }
        }
    }

    private void getDeviceData(){
        // On success the device's thingData is replaced and the screen redrawn. On failure the
        // screen stays as it is.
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

        // The "more" button is hidden for shared devices, so their settings screen cannot be
        // opened from here.
        if(device.isShared()){
            titleView.getRightImage().setVisibility(View.GONE);
        }else{
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }

        // With no reported string, the previous operationMode and sensorState are kept. Otherwise
        // only the fields present in the parsed object are overwritten.
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (reported != null) {
            MagneticDetectorData data = JSON.parseObject(reported, MagneticDetectorData.class);
            if (data.OperationMode != null) {
                operationMode = data.OperationMode.value;
            }
            if (data.SensorState != null) {
                sensorState = data.SensorState.value;
            }
        }

        // Mode 0 shows as disarmed with an arm button; any other mode shows as armed with a disarm
        // button.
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

        // 0 gives the closed image and text with the first ring color. Any nonzero value gives the
        // open image and text with the second ring color.
        if (sensorState == 0){
            iv_status.setImageResource(R.mipmap.image_safety_door_close);
            tv_status.setText(R.string.status_off);
            safetyMonitorView.setColor(0xFF52D279);
        }
        else{
            iv_status.setImageResource(R.mipmap.image_safety_door_open);
            tv_status.setText(R.string.status_open);
            safetyMonitorView.setColor(0xFFFFAA00);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first; only when there is none does the activity handle
        // back itself.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Delivered on the main thread. The device is reloaded from the cache so the screen tracks the
     * current object, and the activity finishes if the device was removed.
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

        // Action 0 always redraws; action 1 redraws only for an event about this device; other
        // actions only refresh the device reference.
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
