/*
 * Shows one single-key switch from the app's device cache and toggles it. initView looks the
 * device up by the "deviceId" extra, draws it from cached data, then fetches fresh properties.
 * updateView parses the reported JSON into switchOnOff and redraws. A tap publishes a command
 * asking for the opposite of the stored state. The screen does not change on the tap itself, only
 * when new data arrives through getDeviceData or a DeviceEvent.
 */
package com.elralio.smarthome.ui.device.smartswitch;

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
import com.elralio.smarthome.support.device.bean.IntegerValueBean;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.smartswitch.data.SwtichData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SmartSwitchDetailActivity extends BaseSupportActivity {

    /**
     * Sets the size of the button, label and state arrays, and the bound of every per-key loop
     * here.
     */
    private static final int SWITCH_COUNT = 1;
    private View layout_offline;
    private View layout_device;
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];

    private Device device;
    private TitleView titleView;

    // 0 = off, -1 = unknown state
    private int[] switchOnOff = {0};

    @Override
    protected int getContentResId() {
        return R.layout.activity_smartswitch_detail;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedSupport();
            }
        }).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SmartSwitchDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        btn_switch[0] = findViewById(R.id.btn_switch);
        btn_switch[0].setOnClickListener(this);

        tv_status[0] = findViewById(R.id.tv_status);

        // 初始化数据
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // An unknown id closes the screen. The return skips updateView and getDeviceData, which
        // would dereference the null device.
        if(device == null) {
            finish();
            return;
        }
        updateView();
        getDeviceData();
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }
    /**
     * super.onClick runs first so the base handling still happens. Key i is sent as endpoint i +
     * 1. For example, key 0 stored as 0 publishes PowerSwitch_1 = 1; any nonzero value other than
     * -1 publishes 0, and -1 sends nothing.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        for(int i=0; i<SWITCH_COUNT; i++) {
            if(v == btn_switch[i]) {
                if(switchOnOff[i] != -1) {
                    PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type,
                            i + 1, switchOnOff[i] == 0 ? 1: 0));
                }
                break;
            }
        }
    }

    private void getDeviceData() {
        // A failed request is ignored, so the screen keeps showing the cached properties.
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData deviceShadow) {
                // Stores the fetched properties on the Device object taken from the cache, then
                // redraws from it.
                device.thingData = deviceShadow;
                updateView();
            }

            @Override
            public void onFail(int code, String message) {

            }
        });
    }

    /**
     * Refreshes the title, the online/offline layouts and the "more" button, which is hidden for
     * shared devices. It then updates switchOnOff from the reported JSON and draws each key.
     */
    private void updateView() {
        titleView.title(device.getAlias());
        if(device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        if(device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        // With no reported JSON, switchOnOff keeps its last values.
        if(reported != null){
            SwtichData switchData = JSON.parseObject(reported, SwtichData.class);
            // SwtichData carries three keys, but only the first SWITCH_COUNT are read. A key
            // missing from the JSON keeps its previous value.
            IntegerValueBean[] switchBeans = {switchData.PowerSwitch_1, switchData.PowerSwitch_2, switchData.PowerSwitch_3};
            for(int i=0; i<SWITCH_COUNT; i++) {
                if(switchBeans[i] != null) {
                    switchOnOff[i] = switchBeans[i].value;
                }
            }
        }
        // Only 0 draws as off; any other value, including -1, draws the on image and label.
        for(int i = 0; i< SWITCH_COUNT; i++) {
            if(switchOnOff[i] == 0) {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
                tv_status[i].setText(R.string.status_off);
            } else {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button);
                tv_status[i].setText(R.string.status_open);
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        // Back first closes a visible top fragment, and leaves the activity only when none is
        // shown.
        BaseSupportFragment topFragment = (BaseSupportFragment)getTopFragment();
        if(topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Each event re-reads the device from the cache, and the screen closes if the device is gone.
     * Action 0 redraws for any device; action 1 redraws only when the event names this device.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        Device latestDevice = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        device = latestDevice;
        if(device == null) {
            finish();
            return;
        }
        if(event.action == 0) {
            updateView();
        } else if(event.action == 1) {
            if(event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
