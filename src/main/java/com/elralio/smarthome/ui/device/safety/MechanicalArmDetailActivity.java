/*
 * Shows the detail screen for one mechanical arm. It finds the device in the device cache by the
 * "deviceId" intent extra, draws it from cached state, then fetches properties and redraws.
 * updateView parses the reported JSON, and operationMode alone selects one of four displays:
 * closed, open, paused, or unknown. Each display sets the image, status text, and the label and
 * style of the single action button. Tapping the button publishes a mode command and leaves the
 * screen unchanged until a DeviceEvent or fetch calls updateView again.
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
import com.elralio.smarthome.ui.device.safety.data.MechanicalArmData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MechanicalArmDetailActivity extends BaseSupportActivity {
    private Device device;
    private TitleView titleView;

    private View layout_offline;
    private View layout_device;

    private ImageView iv_status;
    private TextView tv_status;
    private TextView btn_open;
    /**
     * Last reported mode, kept between redraws when a report omits it. It starts at 0, so the
     * closed display shows until data arrives.
     */
    private int operationMode;
    private int armPosition;

    @Override
    protected int getContentResId() {
        // This layout has no ring view or record entry, so this screen has no animation lifecycle
        // and only one clickable control besides the title bar.
        return R.layout.activity_device_detail_mechanical_arm;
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
                        Intent intent = new Intent(MechanicalArmDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        MechanicalArmDetailActivity.this.startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        iv_status = findViewById(R.id.iv_status);
        tv_status = findViewById(R.id.tv_status);
        btn_open = findViewById(R.id.btn_open);
        btn_open.setOnClickListener(this);


        // If the id is missing or not cached, the activity closes without drawing or fetching.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // The screen is drawn from cache first and redrawn when getDeviceData's reply arrives.
        updateView();
        getDeviceData();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_open){
            if (operationMode != -1) {
                // Mode 0 sends 1; modes 1, 2 and any other value send 0. This matches the button,
                // which reads "close" in every nonzero display. Nothing is sent while
                // operationMode is -1.
                PublishHelper.publishRequest(SafetyCmdHelper.createSafetyOperationMode(device.deviceId, operationMode == 0 ? 1 : 0));
            }
        }
    }

    private void getDeviceData(){
        // A successful fetch replaces thingData and redraws the screen. A failure is ignored and
        // the last display stays.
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

        // Shared devices lose the "more" button in the title bar.
        if(device.isShared()){
            titleView.getRightImage().setVisibility(View.GONE);
        }else{
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }

        // A null reported string keeps the previous values. Parsed fields overwrite only what is
        // present.
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (reported != null) {
            MechanicalArmData data = JSON.parseObject(reported, MechanicalArmData.class);
            if (data.OperationMode != null) {
                operationMode = data.OperationMode.value;
            }
            if (data.Position != null) {
                armPosition = data.Position.value;
            }
        }

        // For example, mode 2 shows the open image with the pause text and a close button. A value
        // outside 0 to 2 shows the unknown image and tip but still offers close.
        switch (operationMode){
            case 0:
                iv_status.setImageResource(R.mipmap.image_safety_arm_close);
                tv_status.setText(R.string.status_off);
                btn_open.setText(R.string.open);
                btn_open.setBackgroundResource(R.drawable.shape_btn_bg_active);
                break;
            case 1:
                iv_status.setImageResource(R.mipmap.image_safety_arm_open);
                tv_status.setText(R.string.status_open);
                btn_open.setText(R.string.close);
                btn_open.setBackgroundResource(R.drawable.shape_btn_bg_ripple_negactive);
                break;
            case 2:
                iv_status.setImageResource(R.mipmap.image_safety_arm_open);
                tv_status.setText(R.string.status_pause);
                btn_open.setText(R.string.close);
                btn_open.setBackgroundResource(R.drawable.shape_btn_bg_ripple_negactive);
                break;
            default:
                iv_status.setImageResource(R.mipmap.image_safety_arm_unknown);
                tv_status.setText(R.string.status_unknown_tip);
                btn_open.setText(R.string.close);
                btn_open.setBackgroundResource(R.drawable.shape_btn_bg_ripple_negactive);
                break;
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped instead of leaving the activity.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Runs on the main thread. It reloads the device from the cache and finishes the activity if
     * the device is no longer there.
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

        // Action 0 redraws regardless of device. Action 1 redraws only when the event's device id
        // equals this device's id.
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
