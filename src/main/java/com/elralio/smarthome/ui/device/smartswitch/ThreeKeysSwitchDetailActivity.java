/*
 * Shows a three-key switch, toggles each key and renames it. State is loaded and drawn as on the
 * single-key screen. Each key also has a name row: tapping it opens an EditDialog,
 * changeEndpointName sends the new alias, and a refetch through getDeviceData makes updateView
 * show it from the endpoint data. Switch taps go through onClick, and name-row taps are matched in
 * onClickView.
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
import com.elralio.smarthome.support.device.bean.Endpoint;
import com.elralio.smarthome.support.device.bean.IntegerValueBean;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.view.dialog.EditDialog;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.smartswitch.data.SwtichData;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ThreeKeysSwitchDetailActivity extends BaseSupportActivity {

    /**
     * Sizes the per-key arrays. The loops in updateView use a literal 3, which must match this
     * value.
     */
    private static final int SWITCH_COUNT = 3;
    private View layout_offline;
    private View layout_device;
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];

    private Device device;
    private TitleView titleView;
    /**
     * Name rows, one per key; taps on them are matched in onClickView.
     */
    private View[] layout_name = new View[SWITCH_COUNT];

    // 0 = off, -1 = unknown state
    private int[] switchOnOff = {0, 0, 0};
    /**
     * Alias per key, indexed 0..2 while the server's epNum runs 1..3. An entry stays null until
     * endpoint data provides one, and then the label falls back to "开关N".
     */
    private String[] epName = new String[SWITCH_COUNT];

    @Override
    protected int getContentResId() {
        return R.layout.activity_threekesswitch_detail;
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
                Intent intent = new Intent(ThreeKeysSwitchDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        btn_switch[0] = findViewById(R.id.btn_switch1);
        btn_switch[0].setOnClickListener(this);
        btn_switch[1] = findViewById(R.id.btn_switch2);
        btn_switch[1].setOnClickListener(this);
        btn_switch[2] = findViewById(R.id.btn_switch3);
        btn_switch[2].setOnClickListener(this);

        layout_name[0] = findViewById(R.id.layout_name1);
        layout_name[0].setOnClickListener(this);
        layout_name[1] = findViewById(R.id.layout_name2);
        layout_name[1].setOnClickListener(this);
        layout_name[2] = findViewById(R.id.layout_name3);
        layout_name[2].setOnClickListener(this);

        tv_status[0] = findViewById(R.id.tv_status1);
        tv_status[1] = findViewById(R.id.tv_status2);
        tv_status[2] = findViewById(R.id.tv_status3);

        // 初始化数据
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if(device == null) {
            finish();
            return;
        }
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    /**
     * Key i is sent as endpoint i + 1. For example, tapping the second key while it is 0 publishes
     * PowerSwitch_2 = 1; a stored -1 sends nothing.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        for(int i=0; i<SWITCH_COUNT; i++) {
            if(v == btn_switch[i]) {
                if(switchOnOff[i] != -1) {
                    PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, i + 1,
                            switchOnOff[i] == 0? 1 : 0));
                }
                break;
            }
        }
    }

    /**
     * Opens a rename dialog prefilled with the key's current alias. index is copied into a final
     * variable so the callback can use it.
     */
    @Override
    public void onClickView(View v) {
        for(int i=0; i<SWITCH_COUNT; i++) {
            if(v == layout_name[i]) {
                final int index = i;
                DialogUtil.getEditDialog(this, getString(R.string.rename), epName[i], "",
                        new EditDialog.OkCallback() {
                            @Override
                            public void ok(String name) {
                                changeEndpointName(index, name);
                            }
                        }
                ).show();
                break;
            }
        }
    }

    /**
     * Empty names are rejected with a toast before any request is sent. The server takes the
     * 1-based endpoint as a string, so the third row (index 2) sends "3". Failures are ignored.
     */
    private void changeEndpointName(final int epIndex, final String name) {
        if(TextUtils.isEmpty(name)) {
            ToastUtil.show("名称不能为空");
            return;
        }

        DeviceApiUnit.getInstance().modifyEpName(device.deviceId, String.valueOf(epIndex + 1), name, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object networkBaseDataBean) {
                // Fetches the properties again so the new alias reaches epName through updateView.
                getDeviceData();
            }

            @Override
            public void onFail(int code, String message) {

            }
        });
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData deviceShadow) {
                device.thingData = deviceShadow;
                updateView();
            }

            @Override
            public void onFail(int code, String message) {

            }
        });
    }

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
        if(reported != null){
            SwtichData switchData = JSON.parseObject(reported, SwtichData.class);
            IntegerValueBean[] switchBeans = {switchData.PowerSwitch_1, switchData.PowerSwitch_2, switchData.PowerSwitch_3};
            // The switch states are read for all three keys from the same reported JSON as on the
            // single-key screen.
            for(int i=0; i<3; i++) {
                if(switchBeans[i] != null) {
                    switchOnOff[i] = switchBeans[i].value;
                }
            }
        }
        // For example, epNum "2" fills epName[1]. Numbers outside 1..3 are skipped, and
        // non-numeric ones are logged and skipped. An alias stays until another endpoint entry
        // overwrites it.
        List<Endpoint> endpoints = device.getThingData().getEndpointData().endpoints;
        if(endpoints != null) {
            for(Endpoint endpoint : endpoints) {
                int epIndex;
                try {
                    epIndex = Integer.parseInt(endpoint.epNum) - 1;
                    if(epIndex >= 0 && epIndex < epName.length) {
                        epName[epIndex] = endpoint.alias;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        for(int i=0; i<3; i++) {
            if(switchOnOff[i] == 0) {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
            } else {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button);
            }
            // On this screen the label shows the key's name, not its on/off status.
            if(epName[i] != null) {
                tv_status[i].setText(epName[i]);
            } else {
                tv_status[i].setText(String.format("开关%s", String.valueOf(i + 1)));
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        BaseSupportFragment topFragment = (BaseSupportFragment)getTopFragment();
        if(topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // A cache miss means the device is gone, so the screen closes before anything redraws with
        // a null device.
        Device latestDevice = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        device = latestDevice;
        if(device == null) {
            finish();
            return;
        }
        // Action 0 redraws for any device; action 1 redraws only when the event's device matches
        // this one.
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
