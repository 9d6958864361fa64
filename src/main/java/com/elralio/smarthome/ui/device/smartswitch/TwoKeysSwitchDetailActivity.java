/*
 * Shows and controls a two-key smart switch that is found in the application's device cache by the
 * "deviceId" intent extra. initView wires the views, draws from the cached device, and then asks
 * the server for current properties. The success callback stores those properties on the device
 * and draws the screen again. Tapping a key publishes a toggle command through PublishHelper.
 * Tapping a name row opens a rename dialog; the new name goes to the server and triggers another
 * fetch. updateView fills switchOnOff and epName from the reported JSON and the endpoint list, and
 * onClick and the rename dialog read them later. DeviceEvent posts arrive on the main thread,
 * re-read the device from the cache and redraw.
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

public class TwoKeysSwitchDetailActivity extends BaseSupportActivity {
    /**
     * Sizes the per-key arrays and bounds every loop. initView still assigns the views one by one,
     * and switchOnOff below is a literal of length 2, so both must change with it.
     */
    private static final int SWITCH_COUNT = 2;

    private View layout_offline;
    private View layout_device;
    private TitleView titleView;
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private View[] layout_name = new View[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];

    /**
     * Last reported state per key, where index i is endpoint i + 1 and 0 means off. It starts at
     * 0, so keys draw as off until a report arrives. A value of -1 makes onClick send nothing.
     */
    private int[] switchOnOff = new int[]{0, 0};
    /**
     * Endpoint alias per key. It stays null until the server supplies one, and updateView then
     * falls back to a numbered default label.
     */
    private String[] epName = new String[SWITCH_COUNT];

    private Device device;

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(TwoKeysSwitchDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        btn_switch[0] = (ImageView) findViewById(R.id.btn_switch1);
        btn_switch[0].setOnClickListener(this);
        btn_switch[1] = (ImageView) findViewById(R.id.btn_switch2);
        btn_switch[1].setOnClickListener(this);

        layout_name[0] = findViewById(R.id.layout_name1);
        layout_name[0].setOnClickListener(this);
        layout_name[1] = findViewById(R.id.layout_name2);
        layout_name[1].setOnClickListener(this);

        tv_status[0] = (TextView) findViewById(R.id.tv_status1);
        tv_status[1] = (TextView) findViewById(R.id.tv_status2);

        // An unknown id closes the screen before anything is drawn, so later methods use device
        // without a null check until onEvent replaces it.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }

        // Drawing from the cache first fills the screen at once. The server fetch then redraws
        // when its answer arrives.
        updateView();
        getDeviceData();
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_twokeysswitch_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Keys map to 1-based endpoints, so index 0 commands endpoint 1. The command asks for the
        // opposite of the last reported value: 0 sends 1 and any other value sends 0. Nothing here
        // changes switchOnOff, so the icon changes only when a new report reaches updateView.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (view == btn_switch[i]) {
                if (switchOnOff[i] != -1) {
                    PublishHelper.publishRequest(
                            SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, i + 1,
                                    switchOnOff[i] == 0 ? 1 : 0));
                }
                break;
            }
        }
    }

    @Override
    public void onClickView(View view) {
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (view == layout_name[i]) {
                // The index is copied to a final local because the dialog callback runs later. The
                // dialog is prefilled with the current alias, which may be null.
                final int index = i;
                DialogUtil.getEditDialog(this, getString(R.string.rename), epName[index], "",
                        new EditDialog.OkCallback() {
                            @Override
                            public void ok(final String text) {
                                changeEndpointName(index, text);
                            }
                        }).show();
                break;
            }
        }
    }

    /**
     * Empty names are rejected locally. The endpoint goes to the server as the 1-based number
     * string, so index 1 becomes "2". On success the properties are fetched again so the new alias
     * shows. A failure shows the message.
     */
    private void changeEndpointName(final int index, final String name) {
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show("名称不能为空");
            return;
        }
        DeviceApiUnit.getInstance().modifyEpName(device.deviceId, String.valueOf(index + 1), name, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object o) {
                getDeviceData();
            }

            @Override
            public void onFail(int errCode, String msg) {
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Stores the server copy on device and redraws. A failure is ignored, so the view drawn from
     * the cache stays.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData thingData) {
                device.thingData = thingData;
                updateView();
            }

            @Override
            public void onFail(int errCode, String msg) {
            }
        });
    }

    /**
     * Redraws everything from device in this order: title, online or offline panel, the more
     * button (hidden for shared devices), then key states and labels.
     */
    private void updateView() {
        titleView.title(device.getAlias());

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

        // When the report is null, the previous switchOnOff values stay. A key whose field is
        // missing from the report also keeps its previous value.
        String reportedString = device.getThingData().getProperties().getMetadata().getReported();
        if (reportedString != null) {
            SwtichData switchData = JSON.parseObject(reportedString, SwtichData.class);
            IntegerValueBean[] onOffStatus = new IntegerValueBean[]{
                    switchData.PowerSwitch_1,
                    switchData.PowerSwitch_2,
                    switchData.PowerSwitch_3
            };

            // Only the first SWITCH_COUNT entries are read, so index 0 takes PowerSwitch_1 and
            // index 1 takes PowerSwitch_2.
            for (int i = 0; i < SWITCH_COUNT; i++) {
                IntegerValueBean onOff = onOffStatus[i];
                if (onOff != null) {
                    switchOnOff[i] = onOff.value;
                }
            }
        }

        List<Endpoint> endpointList = device.getThingData().getEndpointData().endpoints;
        if (endpointList != null) {
            for (Endpoint endpoint : endpointList) {
                try {
                    // epNum is 1-based, so "2" fills epName[1]. Numbers outside 1..2 are skipped.
                    // Non-numeric ones are logged and skipped, so one bad endpoint does not stop
                    // the rest.
                    int epNum = Integer.parseInt(endpoint.epNum);
                    if (epNum - 1 >= 0 && epNum - 1 < epName.length) {
                        epName[epNum - 1] = endpoint.alias;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

        }
        for (int i = 0; i < SWITCH_COUNT; i++) {
            // Only 0 draws the off icon; any other value, including -1, draws the on icon.
            if (switchOnOff[i] == 0) {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
            } else {
                btn_switch[i].setImageResource(R.mipmap.image_switch_button);
            }

            // Without an alias, the label is the format string with the 1-based number, so index 1
            // shows "开关2".
            if (epName[i] != null) {
                tv_status[i].setText(epName[i]);
            } else {
                tv_status[i].setText(String.format("开关%s", String.valueOf(i + 1)));
            }
        }

    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first, so back closes it before leaving the screen.
        final BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // device is null only when initView found no cached device. The screen is already
        // finishing then, so the event is ignored.
        if (device == null) {
            return;
        }
        // The device is looked up in the cache again on every event, and the screen closes if it
        // is no longer there.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws for any device. Action 1 redraws only when the event names this device.
        // Other actions only re-read the cache.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1
                && event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
            updateView();
        }
    }
}
