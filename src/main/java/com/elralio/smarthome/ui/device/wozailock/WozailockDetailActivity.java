/*
 * Shows one lock device, found by the "deviceId" intent extra in the app's device cache, and
 * closes at once if it is not there. updateView reads the reported JSON metadata and sets the
 * title, the visibility of the owner-only controls, the Wi-Fi signal and the battery level. It
 * draws first from cached data, then again after getDeviceData fetches fresh properties. The
 * bottom buttons open the keypad fragment or the record, share and key activities, each given the
 * device's id and type. Device events reload the device from the cache and redraw, and back closes
 * a visible fragment before leaving.
 */
package com.elralio.smarthome.ui.device.wozailock;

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
import com.elralio.smarthome.ui.device.wozailock.data.LockData;
import com.elralio.smarthome.ui.device.wozailock.manage.WozailockKeysActivity;
import com.elralio.smarthome.ui.device.wozailock.record.UnlockRecordActivity;
import com.elralio.smarthome.ui.share.ShareUsersActivity;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WozailockDetailActivity extends BaseSupportActivity {
    /**
     * The device is replaced by the cached copy on every event, and every handler reads it through
     * this field.
     */
    private Device device;

    private TitleView titleView;

    private View btn_unlock, btn_unlock_record, btn_lock_share, btn_unlock_manage;
    private ImageView iv_battery, iv_signal, iv_mode;
    private TextView tv_battery, tv_signal, tv_mode;
    private View layout_bottom;
    private View layout_saving_mode;

    @Override
    protected View getFullscreenPaddingLayout() {
        // titleView is only assigned in initView, so this returns null before then.
        return titleView;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_wozailock_detail;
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
                        // device is assigned later in initView; the click reads it when the button
                        // is pressed, by which point it is set.
                        Intent intent = new Intent(WozailockDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });

        layout_bottom = findViewById(R.id.layout_bottom);
        btn_unlock = findViewById(R.id.btn_unlock);
        btn_unlock_record = findViewById(R.id.btn_unlock_record);
        btn_lock_share = findViewById(R.id.btn_lock_share);
        btn_unlock_manage = findViewById(R.id.btn_unlock_manage);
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

        Intent intent = getIntent();
        String deviceId = intent.getStringExtra("deviceId");
        // If the id is not in the cache, the activity finishes and returns, so nothing below runs
        // with a null device.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        // The first draw uses false, so cached data never overwrites device.status; the server
        // fetch then redraws.
        updateView(false);
        getDeviceData();
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_unlock) {
            // An existing keypad fragment is reused, and it gets fresh arguments with the current
            // id and type each time.
            WozailockKeypadFragment fragment = findFragment(WozailockKeypadFragment.class);
            if (fragment == null) {
                fragment = new WozailockKeypadFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", device.deviceId);
            bundle.putString("type", device.type);
            fragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, fragment, true, true);
        } else if (view == btn_unlock_record) {
            Intent intent = new Intent(this, UnlockRecordActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        } else if (view == btn_lock_share) {
            Intent intent = new Intent(this, ShareUsersActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        } else if (view == btn_unlock_manage) {
            Intent intent = new Intent(this, WozailockKeysActivity.class);
            intent.putExtra("deviceId", device.deviceId);
            intent.putExtra("type", device.type);
            startActivity(intent);
        }
    }

    private void getDeviceData() {
        // On success the fetched data replaces device.thingData and the view is redrawn as server
        // data. On failure nothing happens, so the cached view stays.
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                device.thingData = data;
                updateView(true);
            }

            @Override
            public void onFail(int errCode, String message) {
            }
        });
    }

    private void updateView(boolean fromServer) {
        titleView.title(device.getAlias());
        // Shared devices hide the more button and the bottom bar, so only the owner gets unlock,
        // records, sharing and key management.
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
            layout_bottom.setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
            layout_bottom.setVisibility(View.VISIBLE);
        }

        // The getter chain assumes that thingData, properties and metadata are present. A null
        // reported string skips all sensor drawing and leaves the previous icons.
        String deviceData = device.getThingData().getProperties().getMetadata().getReported();
        if (deviceData != null) {
            LockData allData = JSON.parseObject(deviceData, LockData.class);

            // Only data from a server fetch copies Status into device.status; redraws from the
            // cache or from events leave it unchanged.
            if (fromServer) {
                if (allData.Status != null) {
                    device.status = allData.Status.value;
                }
            }

            IntegerValueBean lockStateBean = allData.LockState;

            if (allData.WiFI_RSSI != null) {
                int signal = allData.WiFI_RSSI.value;
                // RSSI bands: below -70 is low, -70 to -56 is middle, and -55 or above is high.
                // For example, -60 fails the first test and passes the second, so it is middle.
                if (signal < -70) {
                    iv_signal.setImageResource(R.mipmap.icon_wifi_signal_low);
                    tv_signal.setText(R.string.signal_strength_low);
                } else if (signal < -55) {
                    iv_signal.setImageResource(R.mipmap.icon_wifi_signal_normal);
                    tv_signal.setText(R.string.signal_strength_middle);
                } else {
                    iv_signal.setImageResource(R.mipmap.icon_wifi_signal_high);
                    tv_signal.setText(R.string.signal_strength_high);
                }
            }

            if (allData.Electricit != null) {
                int battery = allData.Electricit.value;
                // Formats the number with a literal percent sign, so 85 becomes "85%".
                tv_battery.setText(String.format(Locale.CHINA, "%d%%", battery));
                // Battery bands: under 20 is empty, 20–39 low, 40–59 normal, 60–94 high, and 95 or
                // more full. For example, 95 fails every test and shows the full icon.
                if (battery < 20) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_empty);
                } else if (battery < 40) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_low);
                } else if (battery < 60) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_normal);
                } else if (battery < 95) {
                    iv_battery.setImageResource(R.mipmap.icon_battery_high);
                } else {
                    iv_battery.setImageResource(R.mipmap.icon_battery_full);
                }
            }
        }
    }

    @Override
    public void onBackPressedSupport() {
        // If the top fragment, such as the keypad, is visible, back closes only that fragment.
        // Otherwise the normal back handling runs.
        BaseSupportFragment topfragment = (BaseSupportFragment) getTopFragment();
        if (topfragment != null && topfragment.isSupportVisible()) {
            topfragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * ------------------------------- 事件处理 -------------------------------*
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // The cached device is looked up again on each event. If it has left the cache, for
        // example because it was removed, the screen closes.
        Device cached = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (cached == null) {
            finish();
            return;
        }
        device = cached;

        // Action 0 always redraws. Action 1 redraws only when the event is for this device. Any
        // other action only refreshes the device reference.
        if (event.action == 0) {
            updateView(false);
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(this.device.deviceId, event.device.deviceId)) {
                updateView(false);
            }
        }
    }
}
