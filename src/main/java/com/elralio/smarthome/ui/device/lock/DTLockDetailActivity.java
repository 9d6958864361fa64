/*
 * Shows one lock device taken from the app's device cache by the deviceId extra: its alias, an
 * online or offline panel, the battery level and the back-lock state, with the more icon and
 * bottom bar hidden for shared devices. initView renders the cached data at once, then requests
 * fresh properties from the server, which replace the device's thingData and trigger another
 * render. EventBus events keep the screen in step with the cache. The unlock button shows a keypad
 * fragment over the page, and back presses pop it first. The device field is the state all these
 * paths share.
 */
package com.elralio.smarthome.ui.device.lock;

import android.content.Intent;
import android.os.Bundle;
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
import com.elralio.smarthome.support.event.lock.BackLockEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.lock.data.DTLockData;
import com.elralio.smarthome.ui.record.all.DeviceRecordActivity;
import com.elralio.smarthome.ui.share.ShareUsersActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DTLockDetailActivity extends BaseSupportActivity {


    private TitleView titleView;

    private View layout_device;
    private View layout_offline;
    private View layout_bottom;

    private View btn_unlock;
    private View btn_unlock_record;
    private View btn_lock_share;

    private ImageView iv_battery;
    private ImageView iv_back_lock;
    private TextView tv_battery;
    private TextView tv_back_lock;

    /**
     * Re-read from the cache on each DeviceEvent, so it may point to a newer object than the one
     * found in initView.
     */
    private Device device;


    @Override
    protected int getContentResId() {
        return R.layout.activity_dtlock_detail;
    }

    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        // The placeholder title is replaced by the device alias as soon as updateView runs.
        titleView.title(getString(R.string.unknown_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DTLockDetailActivity.this.onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DTLockDetailActivity.this, DeviceMoreActivity.class);
                        // The more screen receives only the device ID.
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);
        layout_bottom = findViewById(R.id.layout_bottom);

        btn_unlock = findViewById(R.id.btn_unlock);
        btn_unlock_record = findViewById(R.id.btn_unlock_record);
        btn_lock_share = findViewById(R.id.btn_lock_share);

        btn_unlock.setOnClickListener(this);
        btn_unlock_record.setOnClickListener(this);
        btn_lock_share.setOnClickListener(this);

        iv_battery = findViewById(R.id.iv_battery);
        iv_back_lock = findViewById(R.id.iv_back_lock);
        tv_battery = findViewById(R.id.tv_battery);
        tv_back_lock = findViewById(R.id.tv_back_lock);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // An ID missing from the cache closes the screen before updateView or the server request
        // can run.
        if(device == null) {
            finish();
            return;
        }
        // Cached data is shown first so the page is filled while getDeviceData waits for the
        // server.
        updateView();
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        if(v == btn_unlock) {
            DTLockKeypadFragment fragment = findFragment(DTLockKeypadFragment.class);
            if(fragment == null) {
                fragment = new DTLockKeypadFragment();
            }
            Bundle args = new Bundle();
            args.putString("deviceId", device.deviceId);
            args.putString("type", device.type);
            fragment.setArguments(args);
            // The keypad receives the device ID and type and is loaded into layout_container;
            // onBackPressedSupport pops it again while it is visible.
            loadRootFragment(R.id.layout_container, fragment, true, true);
        } else if(v == btn_unlock_record) {
            Intent intent = new Intent(this, DeviceRecordActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        } else if(v == btn_lock_share) {
            Intent intent = new Intent(this, ShareUsersActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                device.thingData = data;
                updateView();
            }

            // On failure nothing changes, so the page keeps showing the cached properties.
            @Override
            public void onFail(int errorCode, String error) {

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

        // Shared devices get neither the more icon nor the bottom bar.
        if(device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
            layout_bottom.setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
            layout_bottom.setVisibility(View.VISIBLE);
        }

        String reported = device.getThingData().getProperties().getMetadata().getReported();
        // With no reported JSON, the battery and back-lock views keep whatever they showed before.
        if(reported != null) {
            DTLockData parse = JSON.parseObject(reported, DTLockData.class);
            IntegerValueBean lockState = parse.LockState; //门锁状态

            if(parse.ElectricitLevel != null) {
                int batteryLevel = parse.ElectricitLevel.value; //电池状态
                // Levels map as follows: 0 to the empty icon with 低, 1 to the low icon with 中, 2
                // to the high icon with 中, and any other value, for example 3, to the full icon
                // with 高.
                if(batteryLevel == 0) { //低电
                    iv_battery.setImageResource(R.mipmap.icon_battery_empty);
                    tv_battery.setText("低");
                } else if(batteryLevel == 1) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_low);
                    tv_battery.setText("中");
                } else if(batteryLevel == 2) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_high);
                    tv_battery.setText("中");
                } else {
                    iv_battery.setImageResource(R.mipmap.icon_battery_full);
                    tv_battery.setText("高");
                }
            }

            if(parse.BackLockState != null) {
                // A back-lock value of 0 shows the off icon and text; any other value shows the on
                // ones.
                if(parse.BackLockState.value == 0) { //反锁状态
                    iv_back_lock.setImageResource(R.mipmap.icon_lock_backlock_n);
                    tv_back_lock.setText(R.string.back_lock_off);
                } else {
                    iv_back_lock.setImageResource(R.mipmap.icon_lock_backlock_s);
                    tv_back_lock.setText(R.string.back_lock_on);
                }
            }
        }
    }


    @Override
    public void onBackPressedSupport() {
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        // A visible top fragment, such as the keypad, is popped instead of leaving the activity.
        if(topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent data) {

        // device is null only after one of the finish calls, so events arriving after that are
        // ignored.
        if(device == null) {
            return ;
        }
        // Looked up again so the view reflects the cache's current object; if the device has been
        // removed from the cache, the screen closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if(device == null) {
            finish();
            return ;
        }

        // Action 0 refreshes the view for any device, and action 1 only when the event's device
        // matches this one; other actions only update the device reference.
        if(data.action == 0) {
            updateView();
        } else if(data.action == 1 && data.device != null) {
            if(TextUtils.equals(device.deviceId, data.device.deviceId)) {
                updateView();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BackLockEvent data) {
        // Re-renders from the current thingData without asking the server; the event's contents
        // are not read.
        updateView();
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

}
