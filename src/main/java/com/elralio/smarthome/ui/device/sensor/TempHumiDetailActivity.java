/*
 * Shows one temperature and humidity sensor. initView looks the device up in the application's
 * device cache by the "deviceId" intent extra and finishes at once if it is absent. Otherwise it
 * renders the cached data and asks DeviceApiUnit for fresh properties. updateView parses the
 * reported JSON into TempHumiData, fills both readings and picks one of eleven label and advice
 * pairs, which cold, comfortable or hot write into tv_content together with a matching background.
 * The device field is shared by the property callback and the EventBus handler, and both end by
 * calling updateView.
 */
package com.elralio.smarthome.ui.device.sensor;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.sensor.data.TempHumiData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TempHumiDetailActivity extends BaseSupportActivity {

    /**
     * Cache entry for the shown device. onEvent replaces it with the current cache entry so later
     * renders use fresh data. It is null only when a cache lookup failed.
     */
    private Device device;

    private TitleView titleView;
    private View layout_root;
    private TextView tv_temperature;
    private TextView tv_humidity;
    private TextView tv_content;

    /**
     * Condition labels, one per branch in updateView. Labels 01 to 05 are drawn on the cold
     * background, 06 on the comfortable one and 07 to 11 on the hot one.
     */
    private static final String lang_title_01 = "湿冷";
    private static final String lang_title_02 = "偏冷";
    private static final String lang_title_03 = "寒冷";
    private static final String lang_title_04 = "干冷";
    private static final String lang_title_05 = "潮湿";
    private static final String lang_title_06 = "舒适";
    private static final String lang_title_07 = "干燥";
    private static final String lang_title_08 = "湿热";
    private static final String lang_title_09 = "偏热";
    private static final String lang_title_10 = "炎热";
    private static final String lang_title_11 = "干热";

    /**
     * Advice texts paired with the labels in updateView. The numbers do not line up: lang_txt_11
     * goes with lang_title_06, and lang_txt_06 to lang_txt_10 go with lang_title_07 to
     * lang_title_11.
     */
    private static final String lang_txt_01 = "注意保暖，建议除湿";
    private static final String lang_txt_02 = "注意保暖";
    private static final String lang_txt_03 = "防寒保暖，刻不容缓";
    private static final String lang_txt_04 = "注意保暖，补充水分";
    private static final String lang_txt_05 = "影响身体健康，建议除湿";
    private static final String lang_txt_06 = "注意补充水分";
    private static final String lang_txt_07 = "注意防暑降温，建议除湿";
    private static final String lang_txt_08 = "注意防暑降温";
    private static final String lang_txt_09 = "防暑降温，刻不容缓";
    private static final String lang_txt_10 = "注意防暑降温，补充水分";
    private static final String lang_txt_11 = "温湿度适宜";

    @Override
    protected int getContentResId() {
        return R.layout.activity_temphumi_detail;
    }

    @Override
    protected void initView() {
        layout_root = findViewById(R.id.layout_root);
        titleView = findViewById(R.id.title_view);
        // Placeholder title, shown until updateView sets the device alias.
        titleView.title(getString(R.string.unknown_device))
                .setDarkMode(true)
                .left(R.mipmap.icon_back_white, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressedSupport();
                    }
                })
                .right(R.mipmap.icon_more_white, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the more-options screen, keyed by the same "deviceId" extra this
                        // activity reads. updateView hides this button for shared devices.
                        Intent intent = new Intent(TempHumiDetailActivity.this, DeviceMoreActivity.class);
                        intent.putExtra("deviceId", device.deviceId);
                        startActivity(intent);
                    }
                });
        tv_content = findViewById(R.id.tv_content);
        tv_temperature = findViewById(R.id.tv_temperature);
        tv_humidity = findViewById(R.id.tv_humidity);

        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // A missing cache entry ends the screen before either call below, since updateView and
        // getDeviceData both dereference device.
        if (device == null) {
            finish();
            return;
        }
        // Renders the cached data first so the screen is filled before the network reply arrives.
        updateView();
        getDeviceData();
    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    /**
     * On success the returned properties are stored on the device and the screen is re-rendered.
     * On failure the cached view stays as it is.
     */
    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId,
                new CommonApiListener<ThingData>() {
                    @Override
                    public void onFail(int code, String msg) {

                    }

                    @Override
                    public void onSuccess(ThingData data) {
                        if (device == null) {
                            return;
                        }
                        device.thingData = data;
                        updateView();
                    }
                });
    }

    private void updateView() {
        titleView.title(device.getAlias());
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }
        // Reported property JSON. When it is null, the readings, label and background keep
        // whatever they showed before.
        String json = device.getThingData().getProperties().getMetadata().getReported();
        if (json != null) {
            TempHumiData data = JSON.parseObject(json, TempHumiData.class);
            // Fallbacks used when a reading is absent or not a number. 20 degrees and 50% fall in
            // the comfortable branch (humidity 30 to below 80, temperature above 18 up to 27), so
            // a report missing both values is shown as comfortable.
            float currentTemperature = 20;
            float currentHumidity = 50;
            if (data.CurrentTemperature != null) {
                // The raw string is displayed even when parsing below fails; classification then
                // uses the fallback value.
                tv_temperature.setText(data.CurrentTemperature.value);
                try {
                    currentTemperature = Float.parseFloat(data.CurrentTemperature.value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                tv_temperature.setText("--");
            }

            if (data.CurrentHumidity != null) {
                tv_humidity.setText(data.CurrentHumidity.value);
                try {
                    currentHumidity = Float.parseFloat(data.CurrentHumidity.value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                tv_humidity.setText("--");
            }

            // Branches are tried in order, so this one also takes every temperature below 0 at
            // humidity 80 to 100. Example: 25 degrees at 85% passes the first four branches and
            // lands in the fifth, which uses the cold background. No branch matches humidity
            // outside 0 to 100, temperature above 60 with humidity of 30 or more, or NaN; in those
            // cases label and background stay unchanged.
            if (currentHumidity >= 80 && currentHumidity <= 100 && currentTemperature <= 18) { // 湿冷
                cold(lang_title_01, lang_txt_01);
            } else if (currentHumidity >= 30 && currentHumidity < 80 && currentTemperature >= 0 && currentTemperature <= 18) { // 偏冷
                cold(lang_title_02, lang_txt_02);
            } else if (currentHumidity >= 30 && currentHumidity < 80 && currentTemperature < 0) { // 寒冷
                cold(lang_title_03, lang_txt_03);
            } else if (currentHumidity >= 0 && currentHumidity < 30 && currentTemperature <= 18) { // 干冷
                cold(lang_title_04, lang_txt_04);
            } else if (currentHumidity >= 80 && currentHumidity <= 100 && currentTemperature > 18 && currentTemperature <= 27) { // 潮湿
                cold(lang_title_05, lang_txt_05);
            } else if (currentHumidity >= 30 && currentHumidity < 80 && currentTemperature > 18 && currentTemperature <= 27) { // 舒适
                comfortable(lang_title_06, lang_txt_11);
            } else if (currentHumidity >= 0 && currentHumidity < 30 && currentTemperature > 18 && currentTemperature <= 27) { // 干燥
                // This mild but dry case is drawn with the hot background, not the comfortable
                // one.
                hot(lang_title_07, lang_txt_06);
            } else if (currentHumidity >= 80 && currentHumidity <= 100 && currentTemperature > 27 && currentTemperature <= 60) { // 湿热
                hot(lang_title_08, lang_txt_07);
            } else if (currentHumidity >= 30 && currentHumidity < 80 && currentTemperature > 27 && currentTemperature <= 40) { // 偏热
                hot(lang_title_09, lang_txt_08);
            } else if (currentHumidity >= 30 && currentHumidity < 80 && currentTemperature > 40 && currentTemperature <= 60) { // 炎热
                hot(lang_title_10, lang_txt_09);
            } else if (currentHumidity >= 0 && currentHumidity < 30 && currentTemperature > 27) { // 干热
                hot(lang_title_11, lang_txt_10);
            }
        }
    }

    /**
     * cold, comfortable and hot differ only in the background image. Each joins label and advice
     * with a single space.
     */
    private void comfortable(String title, String content) {
        tv_content.setText(String.format("%s %s", title, content));
        layout_root.setBackgroundResource(R.mipmap.bg_temphumi_comfortable);
    }

    private void cold(String title, String content) {
        tv_content.setText(String.format("%s %s", title, content));
        layout_root.setBackgroundResource(R.mipmap.bg_temphumi_cold);
    }

    private void hot(String title, String content) {
        tv_content.setText(String.format("%s %s", title, content));
        layout_root.setBackgroundResource(R.mipmap.bg_temphumi_hot);
    }


    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onBackPressedSupport() {
        // A visible fragment stacked on top is popped first. Only when there is none does back
        // leave the activity.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    /**
     * Delivered on the main thread because it updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // Re-reads the cache so that a removed device closes the screen and an updated entry is
        // the one rendered.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 re-renders whichever device changed. Action 1 re-renders only when the event
        // names this device. Other actions only refresh the held reference.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }
}
