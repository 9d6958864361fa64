/*
 * Shows a six-button scene switch where each button can be bound to a scene. initView reads the
 * device from the application's device cache, draws it, and fetches fresh properties; updateView
 * copies each endpoint's binding into sceneId and sceneName and paints every button. Tapping a
 * button opens SelectSceneActivity, whose result is sent as an endpoint binding and followed by a
 * property refetch so the new binding appears. DeviceEvent updates reload the device from the
 * cache and repaint. Button index i corresponds to endpoint number i + 1.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.Endpoint;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WLSceneSwitchDetailActivity extends BaseSupportActivity {

    /**
     * Request code that onActivityResult matches to recognise the scene picker's result.
     */
    private static final int REQUEST_SELECT_SCENE = 1;
    /**
     * Number of buttons; it sizes the view and scene arrays and limits the paint loop.
     */
    private static final int SWITCH_COUNT = 6;

    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];
    /**
     * Icon for button i when a scene is bound, chosen by button position rather than by scene.
     */
    private int[] SCENE_IMAGE_RES = new int[]{
            R.mipmap.icon_scene_switch1,
            R.mipmap.icon_scene_switch2,
            R.mipmap.icon_scene_switch3,
            R.mipmap.icon_scene_switch4,
            R.mipmap.icon_scene_switch5,
            R.mipmap.icon_scene_switch6,
    };

    /**
     * Bound scene per button, with null meaning unbound; an entry keeps its value until an
     * endpoint report for that button overwrites it.
     */
    private String[] sceneId = new String[]{null, null, null, null, null, null};
    private String[] sceneName = new String[]{null, null, null, null, null, null};

    private Device device;

    @Override
    protected int getContentResId() {
        return R.layout.activity_wlsceneswitch_detail;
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
                        Intent intent = new Intent(WLSceneSwitchDetailActivity.this, DeviceMoreActivity.class);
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
        btn_switch[3] = (ImageView) findViewById(R.id.btn_switch4);
        btn_switch[3].setOnClickListener(this);
        btn_switch[4] = (ImageView) findViewById(R.id.btn_switch5);
        btn_switch[4].setOnClickListener(this);
        btn_switch[5] = (ImageView) findViewById(R.id.btn_switch6);
        btn_switch[5].setOnClickListener(this);
        tv_status[0] = (TextView) findViewById(R.id.tv_status1);
        tv_status[1] = (TextView) findViewById(R.id.tv_status2);
        tv_status[2] = (TextView) findViewById(R.id.tv_status3);
        tv_status[3] = (TextView) findViewById(R.id.tv_status4);
        tv_status[4] = (TextView) findViewById(R.id.tv_status5);
        tv_status[5] = (TextView) findViewById(R.id.tv_status6);

        // If the cache has no device for the given id the screen closes before anything is drawn.
        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Draws from cached data first, then repaints when fresh properties arrive.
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
                startBindScene(i);
            }
        }
    }

    private void startBindScene(int i) {
        Intent intent = new Intent(this, SelectSceneActivity.class);
        intent.putExtra("index", i);
        intent.putExtra("sceneId", sceneId[i]);
        startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    @Override
    public void onClickView(View v) {
        
    }

    /**
     * Stores the server's thing data on the shared device record and repaints; on failure the
     * screen keeps its current content.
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
     * Rebuilds the title, the online and offline panels and every button. This device has no
     * modes, so bindings are copied exactly as reported, and a binding reported as null clears
     * that button.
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

        List<Endpoint> endpoints = device.getThingData().getEndpointData().endpoints;
        if (endpoints != null) {
            for (Endpoint ep : endpoints) {
                try {
                    // Endpoint numbers are 1-based strings: "6" becomes index 5. Values outside 1
                    // to 6 are ignored, and non-numeric values are logged and skipped.
                    int epNum = Integer.parseInt(ep.epNum) - 1;
                    if (epNum >= 0 && epNum < sceneName.length) {
                        sceneId[epNum] = ep.bindId;
                        sceneName[epNum] = ep.bindName;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // Unbound buttons get the blank icon and unbound text; bound buttons get their positional
        // icon and the scene name.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (sceneId[i] == null) {
                tv_status[i].setText("未绑定场景");
                btn_switch[i].setImageResource(R.mipmap.icon_scene_blank);
            } else {
                btn_switch[i].setImageResource(SCENE_IMAGE_RES[i]);
                tv_status[i].setText(sceneName[i]);
            }
        }
    }

    /**
     * Binds endpoint index + 1 to the chosen scene id with a fixed bind type of 1, then refetches
     * properties on success; failures leave the screen unchanged.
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
        // to 0, the first button.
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
        if (device == null) {
            return;
        }
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }

        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }
}
