/*
 * Shows a two-button scene switch and lets each button be bound to a scene. initView looks up the
 * device by the "deviceId" extra in the application's device cache and closes the screen if it is
 * absent. Otherwise it draws from cached data, then requests properties; a successful response
 * replaces device.thingData and redraws. A button tap opens SelectSceneActivity, and its result
 * leads to bindScene, which writes endpoint index+1 and fetches again. Bus events re-read the
 * device from the cache before redrawing.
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

/**
 * 罗格朗智能场景控制器详情界面
 *
 */
public class LegrandSceneSw1DetailActivity extends BaseSupportActivity {
    /**
     * Set from the device cache in initView and re-read on each device event; every other method
     * expects it to be non-null.
     */
    private Device device;
    //头部view
    private TitleView titleView;
    //设备离线情况下的View
    private View layout_offline;
    //设备在线情况下的View
    private View layout_device;
    //设置最大的开关数目
    private final static int SWITCH_COUNT = 2;
    //存储两个开关的图片
    private ImageView[] btn_switch = new ImageView[SWITCH_COUNT];
    //存储两个开关的状态文字
    private TextView[] tv_status = new TextView[SWITCH_COUNT];
    //存储两个开关场景图片
    private int[] SCENE_IMAGE_RES = new int[]{
            R.mipmap.icon_scene_sw_lg1_1,
            R.mipmap.icon_scene_sw_lg1_2,
    };
    //存储两个开关绑定的场景ID
    private String[] sceneId = new String[SWITCH_COUNT];
    //存储两个开关绑定的场景名字
    private String[] sceneName = new String[SWITCH_COUNT];

    @Override
    protected int getContentResId() {
        return R.layout.activity_legrand_sw1_detail;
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
                        Intent intent = new Intent(LegrandSceneSw1DetailActivity.this, DeviceMoreActivity.class);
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

        tv_status[0] = findViewById(R.id.tv_status1);
        tv_status[1] = findViewById(R.id.tv_status2);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // Closing here keeps updateView and the click handlers from dereferencing a null device.
        if (device == null) {
            finish();
            return;
        }
        //更新UI界面
        updateView();
        //获取当前设备的属性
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
        // Views are matched by reference against the two buttons, and any other view does nothing.
        for (int i = 0; i < SWITCH_COUNT; i++) {
            if (v == btn_switch[i]) {
                startBindScene(i);
            }
        }
    }

    private void startBindScene(int index) {
        Intent intent = new Intent(LegrandSceneSw1DetailActivity.this, SelectSceneActivity.class);
        intent.putExtra("index", index);
        // The current scene id, which may be null, is handed to the picker; the index should come
        // back in the result so the binding targets the same button.
        intent.putExtra("sceneId", sceneId[index]);
        startActivityForResult(intent, REQUEST_SELECT_SCENE);
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                // The new thing data is stored on the device first, because updateView reads
                // endpoints through device.getThingData().
                device.thingData = data;
                updateView();
            }

            // A failed fetch changes nothing, and the previous state stays on screen.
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

        // The More button is hidden for shared devices, so the more screen is only reachable for
        // devices that are not shared.
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }

        List<Endpoint> endpointList = device.getThingData().getEndpointData().endpoints;
        if (endpointList != null) {
            for (Endpoint endpoint : endpointList) {
                try {
                    // 1-based endpoint strings map to array slots: "1" gives 0 and "2" gives 1,
                    // while "3" gives 2 and is skipped because only two slots exist; a non-numeric
                    // value is caught and skipped.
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

        // A null scene id shows the blank icon and the not-bound label; any other id shows the
        // button's scene icon and the stored name.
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
        // Button index 1 is written as endpoint "2", matching the minus-one parsing in updateView.
        String epNum = String.valueOf(index + 1);
        DeviceApiUnit.getInstance().modifyEpBind(device.deviceId, epNum, 1, sceneId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object data) {
                // The new binding appears only after this re-fetch returns, because the arrays are
                // filled from device data alone.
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
        // A result without RESULT_OK or data is ignored, and a missing index extra falls back to
        // 0.
        if (requestCode == REQUEST_SELECT_SCENE && resultCode == Activity.RESULT_OK && data != null) {
            bindScene(data.getIntExtra("index", 0), data.getStringExtra("sceneId"), data.getStringExtra("name"));
        }
    }

    @Override
    public void onBackPressedSupport() {
        // A visible top fragment takes the back press first; otherwise the default back handling
        // runs.
        BaseSupportFragment frag = (BaseSupportFragment) getTopFragment();
        if (frag != null && frag.isSupportVisible()) {
            frag.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // A null device means initView finished early, so the event is dropped.
        if (device == null) {
            return;
        }
        // The cached Device object may have been replaced, so it is looked up again; if the device
        // is gone, the screen closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 always redraws, and action 1 redraws only for an event about this same device.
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
