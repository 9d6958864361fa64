/*
 * Shows and controls a single-key switch that works in one of two modes. In mode 0 a tap toggles
 * the output; in any other mode a tap opens scene selection for binding. initView finds the device
 * by the "deviceId" extra, draws from the cache and then fetches fresh properties, and DeviceEvent
 * posts redraw the screen. updateView fills switchOnOff, switchMode, sceneId and sceneName from
 * the reported JSON and the endpoint list. onClick reads these to choose between publishing a
 * toggle, opening the mode dialog or starting SelectSceneActivity. The chosen scene comes back
 * through onActivityResult to bindScene, which stores the binding on the server and fetches again.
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
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.smartswitch.data.SwtichData;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WLMetalSwitch1DetailActivity extends BaseSupportActivity {
    /**
     * Sizes the per-key arrays and bounds the loops. The literal arrays below and SCENE_IMAGE_RES
     * each hold one entry and must grow with it.
     */
    private static final int SWITCH_COUNT = 1;
    /**
     * Request code that onActivityResult matches to recognise results from scene selection.
     */
    private static final int REQUEST_SELECT_SCENE = 1;

    private View layout_offline;
    private View layout_device;
    private TitleView titleView;
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];
    private View[] btn_mode = new View[SWITCH_COUNT];
    private TextView[] tv_mode = new TextView[SWITCH_COUNT];
    /**
     * Icon shown for a key while it has a bound scene, indexed like the other per-key arrays.
     */
    private int[] SCENE_IMAGE_RES = new int[]{
            R.mipmap.icon_scene_switch3,
    };

    /**
     * Per-key state, where index i is endpoint i + 1. In switchOnOff, 0 means off. In switchMode,
     * 0 is switch mode and other values are scene mode. A value of -1 in either array blocks the
     * matching tap in onClick. sceneId and sceneName stay null while no scene is bound.
     */
    private int[] switchOnOff = new int[]{0};
    private int[] switchMode = new int[]{0};
    private String[] sceneId = new String[]{null};
    private String[] sceneName = new String[]{null};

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
                        Intent intent = new Intent(WLMetalSwitch1DetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        btn_switch[0] = (ImageView) findViewById(R.id.btn_switch1);
        btn_switch[0].setOnClickListener(this);
        tv_status[0] = (TextView) findViewById(R.id.tv_status1);
        btn_mode[0] = findViewById(R.id.btn_mode1);
        btn_mode[0].setOnClickListener(this);
        tv_mode[0] = (TextView) findViewById(R.id.tv_mode1);

        // An unknown id closes the screen before drawing, so later code assumes device is set.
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
    protected int getContentResId() {
        return R.layout.activity_wlmetalswitch1_detail;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        for (int i = 0; i < SWITCH_COUNT; i++) {
            // A key tap depends on its mode. Mode 0 publishes the opposite of the last reported
            // state to endpoint i + 1, so 0 sends 1 and other values send 0. Any other mode opens
            // scene selection instead of switching.
            if (view == btn_switch[i]) {
                if (switchMode[i] == 0) {
                    if (switchOnOff[i] != -1) {
                        PublishHelper.publishRequest(
                                SmartSwitchCmdHelper.createSwitchCmd(device.deviceId, device.type, i + 1,
                                        switchOnOff[i] == 0 ? 1 : 0));
                    }
                } else {
                    startBindScene(i);
                }
                break;
            } else if (view == btn_mode[i]) {
                if (switchMode[i] != -1) {
                    showModeDialog(i);
                }
                break;
            }
        }
    }

    /**
     * Publishes a mode change only when the picked mode differs from the last reported one.
     * switchMode is not changed here, so the screen updates only after the device reports the new
     * mode.
     */
    private void showModeDialog(final int index) {
        ModeSceneSelectDialog dialog = new ModeSceneSelectDialog(this);
        dialog.setPopupClickListener(new ModeSceneSelectDialog.OnPopupClickListener() {
            @Override
            public void selectMode(int mode) {
                if (switchMode[index] != mode) {
                    PublishHelper.publishRequest(SmartSwitchCmdHelper.createSwitchBindModeCmd(device.deviceId, device.type, index + 1, mode));
                }
            }
        });
        dialog.show();
    }

    /**
     * Passes the key index and the currently bound scene id. onActivityResult reads "index" from
     * the returned data to know which endpoint to bind.
     */
    private void startBindScene(final int index) {
        Intent intent = new Intent(this, SelectSceneActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("sceneId", sceneId[index]);
        startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    /**
     * Stores the server copy on device and redraws. A failed fetch is ignored, so the old view
     * stays.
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

        // When the report is null, all previous values stay. A field missing from the report keeps
        // that key's previous state or mode.
        String reportedString = device.getThingData().getProperties().getMetadata().getReported();
        if (reportedString != null) {
            SwtichData switchData = JSON.parseObject(reportedString, SwtichData.class);
            IntegerValueBean[] onOffStatus = new IntegerValueBean[]{
                    switchData.PowerSwitch_1,
            };
            IntegerValueBean[] mode = new IntegerValueBean[]{
                    switchData.EpMode_1,
            };

            for (int i = 0; i < onOffStatus.length; i++) {
                IntegerValueBean onOff = onOffStatus[i];
                if (onOff != null) {
                    switchOnOff[i] = onOff.value;
                }
                IntegerValueBean modeValue = mode[i];
                if (modeValue != null) {
                    switchMode[i] = modeValue.value;
                }
            }
        }

        // The endpoint loop relies on switchMode already being updated from the report above, so
        // the report must be parsed first.
        List<Endpoint> endpointList = device.getThingData().getEndpointData().endpoints;
        if (endpointList != null) {
            for (Endpoint endpoint : endpointList) {
                try {
                    // epNum "1" fills index 0. Any other number is skipped, and a non-numeric one
                    // is logged and skipped.
                    int epNum = Integer.parseInt(endpoint.epNum);
                    if (epNum - 1 >= 0 && epNum - 1 < SWITCH_COUNT) {
                        // In switch mode the binding is cleared on the cached endpoint object
                        // itself, so a switch-mode key never shows a scene, and the cached
                        // thingData stays cleared.
                        if (switchMode[epNum - 1] == 0) {
                            endpoint.bindId = null;
                            endpoint.bindName = null;
                        }
                        sceneId[epNum - 1] = endpoint.bindId;
                        sceneName[epNum - 1] = endpoint.bindName;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        // Switch mode shows the on or off icon and status text, with only 0 counting as off. Scene
        // mode shows the blank scene icon and a fixed text while sceneId is null; otherwise it
        // shows the key's scene icon and the bound scene name.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (switchMode[i] == 0) {
                tv_mode[i].setText("开关模式");
                if (switchOnOff[i] == 0) {
                    btn_switch[i].setImageResource(R.mipmap.image_switch_button_off);
                    tv_status[i].setText(R.string.status_off);
                } else {
                    btn_switch[i].setImageResource(R.mipmap.image_switch_button);
                    tv_status[i].setText(R.string.status_open);
                }
            } else {
                tv_mode[i].setText("场景模式");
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
     * The displayed scene name comes from the endpoint data fetched after success, not from the
     * selection result.
     */
    private void bindScene(final int index, final String sceneId, String sceneName) {
        String epNum = String.valueOf(index + 1);
        // The endpoint number is 1-based, so index 0 binds endpoint "1". On success the properties
        // are fetched again so the scene name and icon show. A failure shows the message.
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, epNum, 1, sceneId, new CommonApiListener<Object>() {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a confirmed result with data binds anything; cancelling leaves the binding
        // unchanged. A missing "index" extra falls back to key 0.
        if (requestCode == REQUEST_SELECT_SCENE && resultCode == Activity.RESULT_OK && data != null) {
            bindScene(data.getIntExtra("index", 0), data.getStringExtra("sceneId"), data.getStringExtra("name"));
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

    @Override
    public void onClickView(View v) {

    }
}
