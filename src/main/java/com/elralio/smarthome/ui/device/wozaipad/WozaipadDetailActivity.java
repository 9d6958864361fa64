/*
 * Shows the detail screen for one lock device taken from the application's in-memory device cache,
 * keyed by the "deviceId" intent extra. The screen is drawn first from cached data and then
 * redrawn when fresh properties arrive from the server. The title, the more button, the bottom
 * action bar, the Wi-Fi signal and the battery views are all filled from the shared `device`
 * field. Bottom buttons either load the keypad fragment into this activity or start record, share
 * and key-management screens, each given deviceId and type. A main-thread DeviceEvent subscriber
 * re-reads the cache and redraws, closing the screen if the device is gone.
 */
package com.elralio.smarthome.ui.device.wozaipad;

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
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.wozailock.WozailockKeypadFragment;
import com.elralio.smarthome.ui.device.wozailock.data.LockData;
import com.elralio.smarthome.ui.device.wozailock.manage.WozailockKeysActivity;
import com.elralio.smarthome.ui.device.wozailock.record.UnlockRecordActivity;
import com.elralio.smarthome.ui.share.ShareUsersActivity;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WozaipadDetailActivity extends BaseSupportActivity {

    /**
     * Also returned as the fullscreen padding layout, so the title bar takes the top inset.
     */
    private TitleView titleView;

    private View layout_bottom;
    private View btn_unlock;
    private View btn_unlock_record;
    private View btn_lock_share;
    private View btn_unlock_manage;
    private View layout_saving_mode;
    private ImageView iv_battery;
    private ImageView iv_signal;
    private TextView tv_battery;
    private TextView tv_signal;
    private ImageView iv_mode;
    private TextView tv_mode;

    /**
     * Resolved from the cache in initView and replaced on every DeviceEvent; every click handler,
     * the request callback and updateView read it without a null check, so they rely on initView
     * having finished early when it was null.
     */
    private Device device;

    @Override
    protected int getContentResId() {
        return R.layout.activity_wozailock_detail;
    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        // The title is only a placeholder until updateView sets the alias; the right button opens
        // the more screen for this device.
        titleView.title(getString(com.elralio.smarthome.R.string.unknown_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedSupport();
            }
        }).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WozaipadDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });
        layout_bottom = findViewById(R.id.layout_bottom);
        btn_unlock = findViewById(R.id.btn_unlock);
        btn_unlock_record = findViewById(R.id.btn_unlock_record);
        btn_lock_share = findViewById(R.id.btn_lock_share);
        btn_unlock_manage = findViewById(R.id.btn_unlock_manage);
        // The activity itself is the listener for all four buttons, and onClickView tells them
        // apart by view identity.
        btn_unlock.setOnClickListener(this);
        btn_unlock_record.setOnClickListener(this);
        btn_lock_share.setOnClickListener(this);
        btn_unlock_manage.setOnClickListener(this);

        layout_saving_mode = findViewById(R.id.layout_saving_mode);

        iv_battery = findViewById(R.id.iv_battery);
        iv_signal = findViewById(R.id.iv_signal);
        iv_mode = findViewById(R.id.iv_mode);
        tv_battery = findViewById(R.id.tv_battery);
        tv_signal = findViewById(R.id.tv_signal);
        tv_mode = findViewById(R.id.tv_mode);

        // 获取intent传递的设备id
        String deviceId = getIntent().getStringExtra("deviceId");
        // 根据设备id从内存缓存加载设备数据
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);

        // 判断缓存的设备是否存在
        if (device == null) {
            // Returning here keeps updateView and the request below from running on a null device.
            finish();
            return;
        }
        // Draws cached data at once, so the screen is filled before the network reply.
        updateView();
        // 请求设备属性数据
        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_unlock) {
            // An existing keypad fragment is reused, but its arguments are always reset to the
            // current deviceId and type.
            WozailockKeypadFragment fragment = findFragment(WozailockKeypadFragment.class);
            if (fragment == null) {
                fragment = new WozailockKeypadFragment();
            }
            Bundle args = new Bundle();
            args.putString("deviceId", device.deviceId);
            args.putString("type", device.type);
            fragment.setArguments(args);
            loadRootFragment(R.id.layout_container, fragment, true, true);
        } else if (v == btn_unlock_record) {
            Intent intent = new Intent(WozaipadDetailActivity.this, UnlockRecordActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        } else if (v == btn_lock_share) {
            Intent intent = new Intent(WozaipadDetailActivity.this, ShareUsersActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        } else if (v == btn_unlock_manage) {
            Intent intent = new Intent(WozaipadDetailActivity.this, WozailockKeysActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        }
    }


    /**
     * On success the fetched ThingData replaces the device's cached copy and the screen is
     * redrawn; on failure nothing happens and the cached view stays.
     */
    private void getDeviceData() {
        // 刷新设备数据
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData thingData) {
                device.thingData = thingData;
                updateView();
            }

            @Override
            public void onFail(int code, String msg) {
            }
        });
    }


    private void updateView() {
        titleView.title(device.getAlias());
        // Shared devices hide both the more button and the bottom action bar, so non-owners cannot
        // reach the manage or share screens from here.
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
            layout_bottom.setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
            layout_bottom.setVisibility(View.VISIBLE);
        }

        // When there is no reported JSON, the signal and battery views keep whatever they showed
        // before.
        String reported = device.getThingData().getProperties().getMetadata().getReported();
        if (reported != null) {
            LockData lockData = JSON.parseObject(reported, LockData.class);
            IntegerValueBean LockState = lockData.LockState;
            // Three bands: below -70 is low, -70 to -56 is middle, and -55 or higher is high; for
            // example, -80 gives low, -60 gives middle and -50 gives high.
            if (lockData.WiFI_RSSI != null) {
                int WiFI_RSSI = lockData.WiFI_RSSI.value;
                if (WiFI_RSSI < -70) {
                    iv_signal.setImageResource(R.mipmap.icon_wifi_signal_low);
                    tv_signal.setText(R.string.signal_strength_low);
                } else if (WiFI_RSSI < -55) {
                    iv_signal.setImageResource(R.mipmap.icon_wifi_signal_normal);
                    tv_signal.setText(R.string.signal_strength_middle);
                } else {
                    iv_signal.setImageResource(R.mipmap.icon_wifi_signal_high);
                    tv_signal.setText(R.string.signal_strength_high);
                }
            }

            if (lockData.Electricit != null) {
                int bat = lockData.Electricit.value;
                // "%%" prints a literal percent sign, so 57 is shown as "57%".
                tv_battery.setText(String.format(Locale.CHINA, "%d%%", bat));
                // Battery bands: below 20 empty, 20–39 low, 40–59 normal, 60–94 high, and 95 or
                // more full; for example, 37 falls through to the low icon.
                if (bat < 20) {
                    //无电,没电了
                    iv_battery.setImageResource(R.mipmap.icon_battery_empty);
                } else {
                    if (bat < 40) {
                        //低电量
                        iv_battery.setImageResource(R.mipmap.icon_battery_low);
                    } else {
                        if (bat < 60) {
                            //正常
                            iv_battery.setImageResource(R.mipmap.icon_battery_normal);
                        } else {
                            if (bat < 95) {
                                //高
                                iv_battery.setImageResource(R.mipmap.icon_battery_high);
                            } else {
                                //满
                                iv_battery.setImageResource(R.mipmap.icon_battery_full);
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onBackPressedSupport() {
        // Back first closes a visible top fragment, such as the keypad, and only leaves the
        // activity when none is shown.
        BaseSupportFragment fragment = (BaseSupportFragment) getTopFragment();
        if (fragment != null && fragment.isSupportVisible()) {
            fragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }


    /**
     * Runs on the main thread because it updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Ignores events that arrive before a device was resolved.
        if (device == null) {
            return;
        }
        // Always re-reads from the cache so later redraws use the newest Device object; a missing
        // entry means the device was removed, so the screen closes.
        this.device = MainApplication.getApplication().getDeviceCache().get(device.deviceId); //更新device
        if (device == null) {
            finish();
            return;
        }
        // Action 0 redraws every time; action 1 redraws only when the event names this device; any
        // other action only refreshes the field.
        if (event.action == 0) {
            updateView();
        } else {
            if (event.action == 1) {
                if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                    updateView();
                }
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
