/*
 * Controls a four-gang switch. The device is resolved from the application cache by the "deviceId"
 * extra, rendered from cached data, then refreshed through DeviceApiUnit. Tapping a switch button
 * publishes a toggle command via PublishHelper, based on switchOnOff. Tapping a name row opens a
 * rename dialog whose result goes to modifyEpName, followed by a property re-fetch. updateView is
 * the single renderer: it fills switchOnOff and epName from the reported JSON and the endpoint
 * list, then draws every button and label from those arrays, and EventBus device events swap in
 * the current cache entry before re-rendering.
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

public class FourKeysSwitchDetailActivity extends BaseSupportActivity {

    private Device device;

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    /**
     * Number of gangs. The per-switch arrays, the loops and endpoint numbers 1 to 4 all rely on
     * it, though epName is sized with a literal 4.
     */
    private static final int SWITCH_COUNT = 4;
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];
    private View[] layout_name = new View[SWITCH_COUNT];
    /**
     * Values persist across renders: a switch missing from a report keeps its last known state.
     */
    private int[] switchOnOff = new int[]{0, 0, 0, 0}; // 开关状态：0表示断开，-1时不发送命令
    /**
     * Endpoint aliases by zero-based index. A null entry means the default label is drawn.
     */
    private String[] epName = new String[4];

    @Override
    protected int getContentResId() {
        return R.layout.activity_fourkesswitch_detail;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(FourKeysSwitchDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        btn_switch[0] = findViewById(R.id.btn_switch1);
        // The buttons and name rows share this activity as their listener. Buttons are matched in
        // onClick and name rows in onClickView.
        btn_switch[0].setOnClickListener(this);
        btn_switch[1] = findViewById(R.id.btn_switch2);
        btn_switch[1].setOnClickListener(this);
        btn_switch[2] = findViewById(R.id.btn_switch3);
        btn_switch[2].setOnClickListener(this);
        btn_switch[3] = findViewById(R.id.btn_switch4);
        btn_switch[3].setOnClickListener(this);
        layout_name[0] = findViewById(R.id.layout_name1);
        layout_name[0].setOnClickListener(this);
        layout_name[1] = findViewById(R.id.layout_name2);
        layout_name[1].setOnClickListener(this);
        layout_name[2] = findViewById(R.id.layout_name3);
        layout_name[2].setOnClickListener(this);
        layout_name[3] = findViewById(R.id.layout_name4);
        layout_name[3].setOnClickListener(this);
        tv_status[0] = findViewById(R.id.tv_status1);
        tv_status[1] = findViewById(R.id.tv_status2);
        tv_status[2] = findViewById(R.id.tv_status3);
        tv_status[3] = findViewById(R.id.tv_status4);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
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


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Toggles from the last reported state: switch 2 at state 1 sends value 0 for endpoint 2
        // (i + 1). switchOnOff is not changed here, so the image changes only when a later render
        // picks up the new state.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == btn_switch[i]) {
                if (switchOnOff[i] != -1) {
                    PublishHelper.publishRequest(SmartSwitchCmdHelper
                            .createSwitchCmd(device.deviceId, device.type, i + 1, switchOnOff[i] == 0 ? 1 : 0));
                }
                break;
            }
        }
    }

    @Override
    public void onClickView(View view) {
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (view == layout_name[i]) {
                // Captured in a final local so the anonymous dialog callback can use it.
                final int index = i;
                // The dialog is prefilled with the current alias, which is still null if no
                // endpoint data has arrived yet.
                DialogUtil.getEditDialog(this, getString(R.string.rename), epName[i], "",
                        new EditDialog.OkCallback() {
                            @Override
                            public void ok(String name) {
                                changeEndpointName(index, name);
                            }
                        }).show();
                break;
            }
        }
    }


    /**
     * Blank names are rejected with a toast before any request is made. Endpoint numbers are sent
     * 1-based as strings, so index 0 becomes "1". On success the properties are re-fetched so the
     * new alias reaches epName through updateView.
     */
    private void changeEndpointName(int index, String name) {
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show("名称不能为空");
            return;
        }
        DeviceApiUnit.getInstance().modifyEpName(device.deviceId, String.valueOf(index + 1), name, new CommonApiListener<Object>() {
            @Override
            public void onFail(int code, String msg) {

            }

            @Override
            public void onSuccess(Object data) {
                getDeviceData();
            }
        });
    }


    /**
     * Called from initView once the device is found, and again after a successful rename.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId,
                new CommonApiListener<ThingData>() {
                    @Override
                    public void onFail(int code, String msg) {

                    }

                    @Override
                    public void onSuccess(ThingData data) {
                        device.thingData = data;
                        updateView();
                    }
                });
    }

    private void updateView() {
        titleView.title(device.getAlias());
        // Offline devices hide the controls entirely and show the offline layout instead.
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }
        String json = device.getThingData().getProperties().getMetadata().getReported();
        if (json != null) {
            SwtichData data = JSON.parseObject(json, SwtichData.class);
            // Array order maps PowerSwitch_1 to PowerSwitch_4 onto indexes 0 to 3.
            IntegerValueBean[] switchDatas = new IntegerValueBean[]{
                    data.PowerSwitch_1, data.PowerSwitch_2, data.PowerSwitch_3, data.PowerSwitch_4};
            for (int i = 0; i < switchDatas.length; i++) {
                IntegerValueBean switchData = switchDatas[i];
                if (switchData != null) {
                    switchOnOff[i] = switchData.value;
                }
            }
        }
        // 解析端点名称
        List<Endpoint> endpoints = device.getThingData().getEndpointData().endpoints;
        if (endpoints != null) {
            for (Endpoint endpoint : endpoints) {
                try {
                    // epNum is 1-based, so "3" maps to index 2. Numbers outside 1 to 4 are
                    // ignored, and non-numeric ones are logged and skipped. Aliases of endpoints
                    // no longer listed stay in epName from earlier renders.
                    int index = Integer.parseInt(endpoint.epNum) - 1;
                    if (index >= 0 && index < epName.length) {
                        epName[index] = endpoint.alias;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        for (int i = 0; i < SWITCH_COUNT; i++) {
            // Only 0 shows the off image. Any other value, including the -1 marker, shows the on
            // image.
            if (switchOnOff[i] == 0) {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
            } else {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button);
            }
            if (epName[i] != null) {
                tv_status[i].setText(epName[i]);
            } else {
                // The default label numbers the switch from 1, so index 0 reads 开关1.
                tv_status[i].setText(String.format("开关%s", String.valueOf(i + 1)));
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onBackPressedSupport() {
        // A visible fragment on top is popped first; otherwise back leaves the activity.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Looks up by the held device's id. A device no longer in the cache closes the screen.
        Device cached = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (cached == null) {
            finish();
            return;
        }
        device = cached;
        // Action 0 always re-renders. Action 1 re-renders only when the event carries this
        // device's id.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }
}
