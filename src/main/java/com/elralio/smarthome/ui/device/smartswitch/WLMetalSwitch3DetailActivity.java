/*
 * Shows and controls a three-gang wall switch in which each gang works either as a plain on/off
 * switch (mode 0) or as a scene trigger (any other mode). initView looks the device up in the
 * application's device cache, draws it once from cached data, then fetches fresh properties. Each
 * successful fetch and each DeviceEvent ends in updateView, which parses the reported JSON into
 * switchOnOff and switchMode and the endpoint list into sceneId, sceneName and epName before
 * repainting all three gangs. Taps publish power or mode commands through PublishHelper, rename an
 * endpoint, or open SelectSceneActivity, whose result is sent as an endpoint binding and followed
 * by a refetch. Gang index i maps to endpoint number i + 1 throughout.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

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

public class WLMetalSwitch3DetailActivity extends BaseSupportActivity {

    /**
     * Request code that onActivityResult matches to recognise the scene picker's result.
     */
    private static final int REQUEST_SELECT_SCENE = 1;
    /**
     * Number of gangs; it sizes every per-gang array and bounds the endpoint numbers accepted in
     * updateView.
     */
    private static final int SWITCH_COUNT = 3;

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];
    private View[] btn_mode = new View[SWITCH_COUNT];
    private TextView[] tv_mode = new TextView[SWITCH_COUNT];
    private View[] layout_name = new View[SWITCH_COUNT];
    private View[] iv_name_edit = new View[SWITCH_COUNT];
    /**
     * Icon for gang i when it is in scene mode with a bound scene, chosen by gang position rather
     * than by which scene is bound.
     */
    private int[] SCENE_IMAGE_RES = new int[]{
            R.mipmap.icon_scene_switch6,
            R.mipmap.icon_scene_switch3,
            R.mipmap.icon_scene_switch5,
    };

    /**
     * Last reported power state per gang, where 0 draws as off; onClick sends no toggle while a
     * value is -1. Starting at 0 makes an unreported gang draw as off.
     */
    private int[] switchOnOff = new int[]{0, 0, 0};
    /**
     * Last reported mode per gang: 0 is switch mode and any other value is scene mode; onClick
     * ignores mode taps while a value is -1.
     */
    private int[] switchMode = new int[]{0, 0, 0};
    /**
     * Bound scene per gang, copied from endpoint data and forced to null for gangs in switch mode;
     * null means unbound.
     */
    private String[] sceneId = new String[]{null, null, null};
    private String[] sceneName = new String[]{null, null, null};
    /**
     * Endpoint alias per gang, used as the switch-mode label and as the rename dialog's starting
     * text; null falls back to a numbered label.
     */
    private String[] epName = new String[SWITCH_COUNT];

    /**
     * Cached device record; onEvent replaces it with the cache's current instance.
     */
    private Device device;

    @Override
    protected int getContentResId() {
        return R.layout.activity_wlmetalswitch3_detail;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The placeholder title stays until updateView sets the device alias.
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
                        // Opens the device's more-options screen; updateView hides this button for
                        // shared devices.
                        Intent intent = new Intent(WLMetalSwitch3DetailActivity.this, DeviceMoreActivity.class);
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
        btn_switch[2] = (ImageView) findViewById(R.id.btn_switch3);
        btn_switch[2].setOnClickListener(this);
        layout_name[0] = findViewById(R.id.layout_name1);
        layout_name[0].setOnClickListener(this);
        layout_name[1] = findViewById(R.id.layout_name2);
        layout_name[1].setOnClickListener(this);
        layout_name[2] = findViewById(R.id.layout_name3);
        layout_name[2].setOnClickListener(this);
        iv_name_edit[0] = findViewById(R.id.iv_name_edit1);
        iv_name_edit[1] = findViewById(R.id.iv_name_edit2);
        iv_name_edit[2] = findViewById(R.id.iv_name_edit3);
        tv_status[0] = (TextView) findViewById(R.id.tv_status1);
        tv_status[1] = (TextView) findViewById(R.id.tv_status2);
        tv_status[2] = (TextView) findViewById(R.id.tv_status3);
        btn_mode[0] = findViewById(R.id.btn_mode1);
        btn_mode[0].setOnClickListener(this);
        btn_mode[1] = findViewById(R.id.btn_mode2);
        btn_mode[1].setOnClickListener(this);
        btn_mode[2] = findViewById(R.id.btn_mode3);
        btn_mode[2].setOnClickListener(this);
        tv_mode[0] = (TextView) findViewById(R.id.tv_mode1);
        tv_mode[1] = (TextView) findViewById(R.id.tv_mode2);
        tv_mode[2] = (TextView) findViewById(R.id.tv_mode3);

        // If the cache has no device for the given id the screen closes before anything is drawn,
        // so the calls below never see a null device.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Draws from cached thing data first; the property request then repaints again when it
        // succeeds.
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
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == btn_switch[i]) {
                if (switchMode[i] == 0) {
                    if (switchOnOff[i] != -1) {
                        String cmd = SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type,
                                i + 1, switchOnOff[i] == 0 ? 1 : 0);
                        PublishHelper.publishRequest(cmd);
                    }
                } else {
                    startBindScene(i);
                }
            } else if (v == btn_mode[i]) {
                if (switchMode[i] != -1) {
                    showModeDialog(i);
                }
            }
        }
    }

    /**
     * Publishes a bind-mode command for endpoint index + 1 only when the chosen mode differs from
     * the reported one, so picking the current mode sends nothing.
     */
    private void showModeDialog(final int index) {
        ModeSceneSelectDialog dialog = new ModeSceneSelectDialog(WLMetalSwitch3DetailActivity.this);
        dialog.setPopupClickListener(new ModeSceneSelectDialog.OnPopupClickListener() {
            @Override
            public void selectMode(int mode) {
                if (switchMode[index] != mode) {
                    String cmd = SmartSwitchCmdHelper.createSwitchBindModeCmd(device.deviceId,
                            device.type, index + 1, mode);
                    PublishHelper.publishRequest(cmd);
                }
            }
        });
        dialog.show();
    }

    /**
     * Passes the gang index and its current scene id; the picker hands the index back so
     * onActivityResult knows which endpoint to bind.
     */
    private void startBindScene(int i) {
        Intent intent = new Intent(this, SelectSceneActivity.class);
        intent.putExtra("index", i);
        intent.putExtra("sceneId", sceneId[i]);
        startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    @Override
    public void onClickView(View v) {
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == layout_name[i]) {
                final int index = i;
                DialogUtil.getEditDialog(this, getString(R.string.rename),
                        epName[i], "", new EditDialog.OkCallback() {
                            @Override
                            public void ok(String name) {
                                changeEndpointName(index, name);
                            }
                        }).show();
                return;
            }
        }
    }

    /**
     * An empty or null name shows a toast and never reaches the server. Otherwise endpoint index +
     * 1 is renamed and, on success, properties are refetched so the new alias appears; on failure
     * nothing changes on screen.
     */
    private void changeEndpointName(final int index, String name) {
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show("名称不能为空");
        } else {
            DeviceApiUnit.getInstance().modifyEpName(device.deviceId, String.valueOf(index + 1),
                    name, new CommonApiListener<Object>() {
                        @Override
                        public void onSuccess(Object object) {
                            getDeviceData();
                        }

                        @Override
                        public void onFail(int errorCode, String msg) {

                        }
                    });
        }
    }

    /**
     * Stores the server's thing data on the shared device record and repaints; on failure the
     * screen keeps what it already shows.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData thingData) {
                device.thingData = thingData;
                updateView();
            }

            @Override
            public void onFail(int errorCode, String msg) {

            }
        });
    }

    /**
     * Rebuilds the title, the online and offline panels and all three gangs from the device's
     * thing data. Per-gang arrays keep their previous values when a report omits a field, so a
     * report without PowerSwitch_2 leaves gang 2 at its last known state.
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
        if (device.isShared()){
            titleView.getRightImage().setVisibility(View.GONE);
        }else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }

        // Reported properties arrive as a JSON string and are mapped onto SwtichData, whose
        // PowerSwitch_n and EpMode_n fields line up with gangs 0 to 2.
        String prop = device.getThingData().getProperties().getMetadata().getReported();
        if (prop != null) {
            SwtichData reported = JSON.parseObject(prop, SwtichData.class);
            IntegerValueBean[] switchOnOffs = new IntegerValueBean[]{reported.PowerSwitch_1,
                    reported.PowerSwitch_2, reported.PowerSwitch_3};
            IntegerValueBean[] modes = new IntegerValueBean[]{reported.EpMode_1,
                    reported.EpMode_2, reported.EpMode_3};
            // Null fields are skipped, so a partial report overwrites only the gangs it mentions.
            for (int i = 0; i < switchOnOffs.length; i++) {
                if (switchOnOffs[i] != null) {
                    switchOnOff[i] = switchOnOffs[i].value;
                }
                if (modes[i] != null) {
                    switchMode[i] = modes[i].value;
                }
            }
        }

        // This loop must run after the mode loop, because it clears bindings according to the
        // modes just read.
        List<Endpoint> endpoints = device.getThingData().getEndpointData().endpoints;
        if (endpoints != null) {
            for (Endpoint ep : endpoints) {
                try {
                    // Endpoint numbers are 1-based strings: "1" becomes index 0. Values outside 1
                    // to 3 are ignored, and non-numeric values are logged and skipped.
                    int epNum = Integer.parseInt(ep.epNum) - 1;
                    if (epNum >= 0 && epNum < SWITCH_COUNT) {
                        if (switchMode[epNum] == 0) {
                            // 若模式为开关模式则绑定的场景无效
                            ep.bindId = null;
                            ep.bindName = null;
                        }
                        // ep belongs to the device's thing data, so the cleared binding is also
                        // cleared on the cached record before being copied here.
                        sceneId[epNum] = ep.bindId;
                        sceneName[epNum] = ep.bindName;
                        epName[epNum] = ep.alias;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // Switch-mode gangs show the power icon, the edit icon and the alias, or a numbered label
        // built from i + 1 (gang index 0 gets 1). Scene-mode gangs hide the edit icon and show
        // either the gang's scene icon and name or a blank icon with unbound text.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (switchMode[i] == 0) {
                tv_mode[i].setText("开关模式");
                iv_name_edit[i].setVisibility(View.VISIBLE);
                // Any nonzero state, including -1, draws the on icon.
                if (switchOnOff[i] == 0) {
                    btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
                } else {
                    btn_switch[i].setImageResource(R.mipmap.image_switch_button);
                }
                if (epName[i] != null) {
                    tv_status[i].setText(epName[i]);
                } else {
                    tv_status[i].setText(String.format("开关%s", String.valueOf(i + 1)));
                }
            } else {
                tv_mode[i].setText("场景模式");
                iv_name_edit[i].setVisibility(View.GONE);
                if (sceneId[i] == null) {
                    tv_status[i].setText("未绑定场景");
                    btn_switch[i].setImageResource(R.mipmap.icon_scene_blank);
                } else {
                    btn_switch[i].setImageResource(SCENE_IMAGE_RES[i]);
                    tv_status[i].setText(sceneName[i]);
                }
            }
        }
    }

    /**
     * Binds endpoint index + 1 to the chosen scene id with a fixed bind type of 1, then refetches
     * properties on success so the binding shows; failures leave the screen unchanged.
     */
    private void bindScene(final int index, String sceneId, String sceneName) {
        String epNum = String.valueOf(index + 1);
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, epNum,
                1, sceneId, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        getDeviceData();
                    }

                    @Override
                    public void onFail(int errorCode, String msg) {

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Binds only after a successful result that carries data; a missing index extra defaults
        // to 0, which is gang 1.
        if (requestCode == REQUEST_SELECT_SCENE && resultCode == RESULT_OK) {
            if (data != null) {
                int switchIndex = data.getIntExtra("index", 0);
                String sceneId = data.getStringExtra("sceneId");
                String sceneName = data.getStringExtra("name");
                bindScene(switchIndex, sceneId, sceneName);
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onBackPressedSupport() {
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) {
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
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }
}
