/*
 * Detail screen for a two-gang switch device, looked up in the application's device cache by the
 * "deviceId" intent extra. Each gang has an index of 0 or 1 in the parallel arrays below, and
 * endpoint number index+1 in commands and API calls. updateView rebuilds that array state from the
 * device's reported JSON and endpoint list, then draws every control. Clicks either publish
 * commands through PublishHelper or call DeviceApiUnit, and each API success re-fetches properties
 * so the screen redraws. DeviceEvent posts re-read the cache and redraw on the main thread.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.app.Activity;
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

public class WLMetalSwitch2DetailActivity extends BaseSupportActivity {
    private TitleView titleView;
    private Device device;
    private View layout_offline;
    private View layout_device;
    private static final int SWITCH_COUNT = 2;
    /**
     * Slot i of each view array holds the widget for gang i+1, filled in initView with ids ending
     * in 1 and 2.
     */
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];
    private View[] btn_mode = new View[SWITCH_COUNT];
    private TextView[] tv_mode = new TextView[SWITCH_COUNT];
    private View[] layout_name = new View[SWITCH_COUNT];
    private View[] iv_name_edit = new View[SWITCH_COUNT];
    private static final int REQUEST_SELECT_SCENE = 1;
    /**
     * Icon shown for gang i when it is in scene mode and a scene is bound.
     */
    private int[] SCENE_IMAGE_RES = new int[] {
            R.mipmap.icon_scene_switch3,
            R.mipmap.icon_scene_switch5
    };

    /**
     * Reported power state per gang: 0 draws the off image, any other value draws the on image,
     * and -1 makes a tap on that switch do nothing.
     */
    private int[] switchOnOff = new int[] {0, 0};
    /**
     * Reported mode per gang: 0 is switch mode and any other value is drawn as scene mode; -1
     * blocks the mode button.
     */
    private int[] switchMode = new int[] {0, 0};
    /**
     * A null scene id means no scene is bound; updateView forces null for gangs in mode 0.
     */
    private String[] sceneId = new String[SWITCH_COUNT];
    private String[] sceneName = new String[SWITCH_COUNT];
    private String[] epName = new String[SWITCH_COUNT];

    @Override
    protected int getContentResId() {
        return R.layout.activity_wlmetalswitch2_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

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
                        Intent intent = new Intent(WLMetalSwitch2DetailActivity.this, DeviceMoreActivity.class);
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
        layout_name[0] = findViewById(R.id.layout_name1);
        layout_name[0].setOnClickListener(this);
        layout_name[1] = findViewById(R.id.layout_name2);
        layout_name[1].setOnClickListener(this);
        iv_name_edit[0] = findViewById(R.id.iv_name_edit1);
        iv_name_edit[1] = findViewById(R.id.iv_name_edit2);
        tv_status[0] = findViewById(R.id.tv_status1);
        tv_status[1] = findViewById(R.id.tv_status2);
        btn_mode[0] = findViewById(R.id.btn_mode1);
        btn_mode[0].setOnClickListener(this);
        btn_mode[1] = findViewById(R.id.btn_mode2);
        btn_mode[1].setOnClickListener(this);
        tv_mode[0] = findViewById(R.id.tv_mode1);
        tv_mode[1] = findViewById(R.id.tv_mode2);

        // The device must already be in the cache; without it the screen closes before updateView,
        // which dereferences device.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }

        // Cached state is drawn at once, then fresh properties are requested and drawn again when
        // they arrive.
        updateView();
        getDeviceData();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Both gangs are checked against the clicked view; at most one matches. In switch mode the
        // opposite state is sent, e.g. switchOnOff[1] == 0 publishes value 1 for endpoint 2. In
        // scene mode the tap opens the scene picker instead.
        for (int i=0; i<SWITCH_COUNT; i++) {
            if (v == btn_switch[i]) {
                if (switchMode[i] == 0) {
                    if (switchOnOff[i] == -1) return;
                    PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, i+1, switchOnOff[i] == 0 ? 1 : 0));
                } else {
                    startBindScene(i);
                }
            } else if (v == btn_mode[i]) {
                if (switchMode[i] == -1) return;
                showModeDialog(i);
            }
        }
    }

    /**
     * Mode change is only requested here; switchMode itself changes only when updateView later
     * reads the reported data.
     */
    private void showModeDialog(final int index) {
        ModeSceneSelectDialog dialog = new ModeSceneSelectDialog(this);
        dialog.setPopupClickListener(new ModeSceneSelectDialog.OnPopupClickListener() {
            @Override
            public void selectMode(int which) {
                // A command is published only when the chosen mode differs from the current one.
                if (switchMode[index] != which) {
                    PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchBindModeCmd(device.deviceId, device.type, index+1, which));
                }
            }
        });
        dialog.show();
    }

    /**
     * The gang index travels through the picker and comes back in the result, so onActivityResult
     * knows which endpoint to bind. The current scene id is passed along as well.
     */
    private void startBindScene(int index) {
        Intent intent = new Intent(this, SelectSceneActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("sceneId", sceneId[index]);
        startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    @Override
    public void onClickView(View v) {
        // Opens a rename dialog prefilled with the endpoint's alias, which may be null if no
        // endpoint data has been read for that gang yet.
        for (int i=0; i<SWITCH_COUNT; i++) {
            if (v == layout_name[i]) {
                final int index = i;
                DialogUtil.getEditDialog(this,
                        getString(R.string.rename),
                        epName[i],
                        "",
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
     * An empty name stops here with a toast. Otherwise the endpoint is sent as a 1-based string,
     * so index 0 becomes "1", and a successful rename re-fetches properties to show the new alias.
     */
    private void changeEndpointName(int index, String name) {
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show("名称不能为空");
            return;
        }
        DeviceApiUnit.getInstance().modifyEpName(device.deviceId, String.valueOf(index + 1), name,
                new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        getDeviceData();
                    }

                    @Override
                    public void onFail(int code, String message) {
                        ToastUtil.show(message);
                    }
                });
    }

    /**
     * Replaces the device's thing data with the server copy and redraws. Failures are ignored, so
     * the screen keeps its last drawn state.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId,
                new CommonApiListener<ThingData>() {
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

    /**
     * Rebuilds the per-gang arrays from the device's thing data, then draws every control from
     * them.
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
        // The more button is hidden for shared devices and shown otherwise.
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }

        // Fields missing from the reported JSON leave the previous array values untouched. When
        // reported is null, both arrays keep their earlier contents.
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (reported != null) {
            SwtichData data = JSON.parseObject(reported, SwtichData.class);
            IntegerValueBean[] powerSwitch = new IntegerValueBean[] {data.PowerSwitch_1, data.PowerSwitch_2};
            // Despite its name, this array carries the EpMode values that feed switchMode.
            IntegerValueBean[] onOff = new IntegerValueBean[] {data.EpMode_1, data.EpMode_2};
            for (int i=0; i<powerSwitch.length; i++) {
                if (powerSwitch[i] != null) {
                    switchOnOff[i] = powerSwitch[i].value;
                }
                if (onOff[i] != null) {
                    switchMode[i] = onOff[i].value;
                }
            }
        }

        // Must run after the reported data is read, because clearing bindings depends on the
        // freshly read switchMode.
        List<Endpoint> endpoints = device.getThingData().getEndpointData().endpoints;
        if (endpoints != null) {
            for (Endpoint endpoint : endpoints) {
                try {
                    // epNum "2" maps to index 1. Numbers outside 1..2 are skipped, and non-numeric
                    // ones are caught and logged.
                    int index = Integer.parseInt(endpoint.epNum) - 1;
                    if (index >= 0 && index < SWITCH_COUNT) {
                        // in switch mode (0) an endpoint has no scene binding
                        if (switchMode[index] == 0) {
                            // Clears the binding on the cached endpoint object itself, not only on
                            // this screen's copy.
                            endpoint.bindId = null;
                            endpoint.bindName = null;
                        }
                        sceneId[index] = endpoint.bindId;
                        sceneName[index] = endpoint.bindName;
                        epName[index] = endpoint.alias;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // Switch mode shows the on/off image and the endpoint alias, or a numbered default label
        // when the alias is null. Scene mode hides the rename icon and shows either the blank
        // scene icon or the bound scene's icon and name.
        for (int i=0; i<SWITCH_COUNT; i++) {
            if (switchMode[i] == 0) {
                tv_mode[i].setText("开关模式");
                iv_name_edit[i].setVisibility(View.VISIBLE);
                if (switchOnOff[i] == 0) {
                    btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
                } else {
                    btn_switch[i].setImageResource(R.mipmap.image_switch_button);
                }
                if (epName[i] != null) {
                    tv_status[i].setText(epName[i]);
                } else {
                    tv_status[i].setText(String.format("开关%s", String.valueOf(i+1)));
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
     * Binds the chosen scene to endpoint index+1, passing the constant 1 along with the scene id.
     * Success re-fetches properties so the new binding is drawn.
     */
    private void bindScene(final int index, final String sceneId, final String sceneName) {
        DeviceApiUnit.getInstance().modifyEpBind(
                device.deviceId,
                String.valueOf(index + 1),
                1, sceneId,
                new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object o) {
                        getDeviceData();
                    }

                    @Override
                    public void onFail(int code, String message) {
                        ToastUtil.show(message);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only successful picker results that carry data are handled. A missing "index" extra
        // defaults to gang 0.
        if (requestCode == REQUEST_SELECT_SCENE && resultCode == Activity.RESULT_OK && data != null) {
            int index = data.getIntExtra("index", 0);
            String sceneId = data.getStringExtra("sceneId");
            String sceneName = data.getStringExtra("name");
            bindScene(index, sceneId, sceneName);
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first. Only when there is none does the default back
        // handling run.
        BaseSupportFragment topFragment = (BaseSupportFragment)getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // A null device means initView already closed the screen, so the event is ignored.
        if (device == null) return;
        // The cache may hold a newer object for this id, so it is re-read. If the device was
        // removed from the cache, the screen closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 always redraws. Action 1 redraws only when the event's device has this screen's
        // id. Any other action is ignored.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device == null) return;
            if (TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
