/*
 * Shows a five-button remote control device and lets the user bind a scene to each button.
 * initView looks up the device in the application's device cache by the "deviceId" extra and
 * closes the screen if it is absent. Otherwise it draws from cached data, then requests fresh
 * properties; each successful fetch replaces device.thingData and redraws. A button tap opens
 * SelectSceneActivity, whose result goes through onActivityResult to bindScene, which writes the
 * binding for endpoint index+1 and then fetches again. Device events from the bus also redraw,
 * after the device is re-read from the cache.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.app.Activity;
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

public class LegrandRemoteControlDetailActivity extends BaseSupportActivity {
    private Device device;
    private TitleView titleView;
    private View layout_offline;
    private View layout_device;
    private static final int SWITCH_COUNT = 5;
    /**
     * Buttons and status labels are parallel arrays indexed 0 to 4, and index i stands for device
     * endpoint i+1.
     */
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    private TextView[] tv_status = new TextView[SWITCH_COUNT];
    /**
     * Icon shown on button i when sceneId[i] is set; the array must keep SWITCH_COUNT entries or
     * updateView would index past its end.
     */
    private int[] SCENE_IMAGE_RES = new int[]{
            R.mipmap.icon_scene_switch_rc_lg4,
            R.mipmap.icon_scene_switch_rc_lg3,
            R.mipmap.icon_scene_switch_rc_lg2,
            R.mipmap.icon_scene_switch_rc_lg1,
            R.mipmap.icon_scene_switch_rc_lg5,
    };
    /**
     * Last known binding for each button, filled from endpoint data in updateView; a null id means
     * the button is drawn as unbound.
     */
    private String[] sceneId = new String[SWITCH_COUNT];
    private String[] sceneName = new String[SWITCH_COUNT];

    @Override
    protected int getContentResId() {
        return R.layout.activity_legrand_rc_detail;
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
                        Intent intent = new Intent(LegrandRemoteControlDetailActivity.this, DeviceMoreActivity.class);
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
        btn_switch[3] = findViewById(R.id.btn_switch4);
        btn_switch[3].setOnClickListener(this);
        btn_switch[4] = findViewById(R.id.btn_switch5);
        btn_switch[4].setOnClickListener(this);

        tv_status[0] = findViewById(R.id.tv_status1);
        tv_status[1] = findViewById(R.id.tv_status2);
        tv_status[2] = findViewById(R.id.tv_status3);
        tv_status[3] = findViewById(R.id.tv_status4);
        tv_status[4] = findViewById(R.id.tv_status5);

        // The layout holds a sixth button slot, which is made invisible while keeping its space,
        // since only five buttons are wired here.
        findViewById(R.id.layout_btn6).setVisibility(View.INVISIBLE);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // An unknown id closes the screen before updateView runs, because updateView and the click
        // handlers dereference device.
        if (device == null) {
            finish();
            return;
        }
        // Drawing from cached data first fills the screen while the property request is still
        // pending.
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Buttons are matched by reference, so a view that is not one of the five does nothing
        // here.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == btn_switch[i]) {
                startBindScene(i);
            }
        }
    }

    private void startBindScene(int index) {
        Intent intent = new Intent(LegrandRemoteControlDetailActivity.this, SelectSceneActivity.class);
        intent.putExtra("index", index);
        // The current scene id, which may be null, goes to the picker; the index is expected back
        // in the result so the binding lands on the same button.
        intent.putExtra("sceneId", sceneId[index]);
        startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                // The fetched data replaces the device's thing data before the redraw, so
                // updateView reads the new endpoint list.
                device.thingData = data;
                updateView();
            }

            // A failed fetch leaves the last drawn state on screen.
            @Override
            public void onFail(int status, String msg) {
            }
        });
    }

    private void updateView() {
        titleView.title(device.getAlias());

        boolean online = device.isOnLine();
        if (online) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }

        // Shared devices hide the More button, so DeviceMoreActivity can only be opened for a
        // device that is not shared.
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }

        List<Endpoint> endpointList = device.getThingData().getEndpointData().endpoints;
        if (endpointList != null) {
            for (Endpoint endpoint : endpointList) {
                try {
                    // Endpoint numbers are 1-based strings: "1" maps to index 0 and "5" to index
                    // 4, while "6" gives 5 and is skipped as out of range; a non-numeric value is
                    // caught below and skipped.
                    int epNum = Integer.parseInt(endpoint.epNum) - 1;
                    if (epNum >= 0 && epNum < sceneName.length) {
                        sceneId[epNum] = endpoint.bindId;
                        sceneName[epNum] = endpoint.bindName;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only a non-null id counts as bound: a bound button gets its icon from SCENE_IMAGE_RES
        // and the bound name, and an unbound one gets the blank icon and the not-bound label.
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
     * 绑定场景
     *
     * @param index
     */
    private void bindScene(int index, String sceneId, String name) {
        // The endpoint is index+1 as a string, the inverse of the parsing in updateView; for
        // example, index 2 becomes "3".
        String epNum = String.valueOf(index + 1);
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, epNum, 1, sceneId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object data) {
                // Re-fetching instead of writing the arrays locally means the buttons show the
                // binding as the device data reports it after the change.
                getDeviceData();
            }

            @Override
            public void onFail(int status, String msg) {
            }
        });
    }

    private static final int REQUEST_SELECT_SCENE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only results for this request code with RESULT_OK and data are handled; a missing index
        // extra defaults to 0, the first button.
        if (requestCode == REQUEST_SELECT_SCENE && resultCode == Activity.RESULT_OK && data != null) {
            bindScene(data.getIntExtra("index", 0), data.getStringExtra("sceneId"), data.getStringExtra("name"));
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment is popped first, and back leaves the activity only when no such
        // fragment is showing.
        BaseSupportFragment frag = (BaseSupportFragment) getTopFragment();
        if (frag != null && frag.isSupportVisible()) {
            frag.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // device is null only when initView returned early, and events are then ignored.
        if (device == null) {
            return;
        }
        // The cache may hold a newer Device object after an update, so the reference is refreshed;
        // if the device has left the cache, the screen closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws for any device, while action 1 redraws only when the event names this
        // device.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1 && event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
            updateView();
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
