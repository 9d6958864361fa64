/*
 * Detail screen for one curtain device. It looks up the device by the deviceId extra, shows the
 * online or offline layout, and mirrors the reported position on the animation view, seek bar and
 * percentage text. Button taps publish OperationMode commands and releasing the seek bar publishes
 * a Position command, both through PublishHelper. State comes in through getDeviceProperties at
 * start-up and through DeviceEvent updates, each of which leads to updateView.
 */
package com.elralio.smarthome.ui.device.curtain;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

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
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.DeviceMoreActivity;
import com.elralio.smarthome.ui.device.curtain.data.CurtainData;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @类名: CurtainDetailActivity
 */

public class CurtainDetailActivity extends BaseSupportActivity {

    protected Device device;
    protected AppCompatSeekBar seekBar;
    private View btn_open;
    private View btn_close;
    private View btn_pause;

    private TextView tv_progress;
    private CurtainAnimationView curtainAnimationView;

    private View layout_offline;
    private View layout_device;

    private TitleView titleView;

    /**
     * Last position parsed from the reported properties, in the 0–100 range used by the seek bar
     * and the animation view.
     */
    private int progress;
    /**
     * Last reported OperationMode; starts at 0 and changes only when a report carries that field.
     */
    private int operationMode;

    /**
     * Makes the first reported position jump without animation; later reports animate toward the
     * new value.
     */
    private boolean isFirstSetData = true;

    @Override
    protected void initView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.unknown_device)).enableBack(this).right(R.mipmap.icon_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CurtainDetailActivity.this, DeviceMoreActivity.class);
                intent.putExtra("deviceId", device.deviceId);
                startActivity(intent);
            }
        });

        layout_offline = findViewById(R.id.layout_offline);
        layout_device = findViewById(R.id.layout_device);

        curtainAnimationView = (CurtainAnimationView) findViewById(R.id.curtainAnimationView);
        tv_progress = (TextView) findViewById(R.id.tv_progress);

        btn_open = findViewById(R.id.btn_open);
        btn_close = findViewById(R.id.btn_close);
        btn_pause = findViewById(R.id.btn_pause);

        btn_open.setOnClickListener(this);
        btn_close.setOnClickListener(this);
        btn_pause.setOnClickListener(this);

        seekBar = (AppCompatSeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent only when the user lets go, so dragging does not publish a command for
                // every step.
                PublishHelper.publishRequest(CurtainCmdHelper.createCurtainProgress(device.deviceId, seekBar.getProgress()));
            }
        });


        String deviceId = getIntent().getStringExtra("deviceId");
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        // An unknown id closes the screen before getDeviceData, which needs a device.
        if (device == null) {
            finish();
            return;
        } else {
            updateView();
        }

        getDeviceData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_device_detail_curtain;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes animating from the current progress toward the last target given to
        // moveToProgress.
        curtainAnimationView.startAnimation();
    }

    @Override
    protected void onPause() {
        // Removes the frame callback so the view stops redrawing while the screen is paused.
        curtainAnimationView.stopAnimation();
        super.onPause();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_open) {
            // Open sends mode 1, close sends 0 and pause sends 2; each is skipped while
            // operationMode is -1.
            if (operationMode != -1) {
                PublishHelper.publishRequest(CurtainCmdHelper.createCurtainOperationMode(device.deviceId, 1));
            }
        } else if (v == btn_close) {
            if (operationMode != -1) {
                PublishHelper.publishRequest(CurtainCmdHelper.createCurtainOperationMode(device.deviceId, 0));
            }
        } else if (v == btn_pause) {
            if (operationMode != -1) {
                PublishHelper.publishRequest(CurtainCmdHelper.createCurtainOperationMode(device.deviceId, 2));
            }
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getDeviceProperties(device.deviceId, new CommonApiListener<ThingData>() {
            @Override
            public void onSuccess(ThingData data) {
                // The fetched properties replace the device's cached thing data before the view
                // refreshes.
                device.thingData = data;
                updateView();
            }

            // On failure the screen keeps whatever the cached data already showed.
            @Override
            public void onFail(int errorCode, String message) {

            }
        });
    }

    private void updateView() {
        titleView.title(device.getAlias());
        // Safe to run again on every update: the online and offline layouts swap visibility
        // according to isOnLine.
        if (device.isOnLine()) {
            layout_offline.setVisibility(View.GONE);
            layout_device.setVisibility(View.VISIBLE);
        } else {
            layout_offline.setVisibility(View.VISIBLE);
            layout_device.setVisibility(View.GONE);
        }

        // Shared devices hide the more icon in the title bar.
        if (device.isShared()) {
            titleView.getRightImage().setVisibility(View.GONE);
        } else {
            titleView.getRightImage().setVisibility(View.VISIBLE);
        }


        String reported = device.getThingData().getProperties().getMetadata().getReported();
        // Without reported JSON, position, mode and the progress widgets stay as they were.
        if (reported != null) {

            CurtainData curtainData = JSON.parseObject(reported, CurtainData.class);

            if (curtainData.OperationMode != null) {
                operationMode = curtainData.OperationMode.value;
            }

            // Without a Position field the mode decides: mode 1 gives 0, mode 0 gives 100, and any
            // other mode keeps the previous value.
            if (curtainData.Position != null) {
                progress = curtainData.Position.value;
            } else {
                if (operationMode == 1) { //开
                    progress = 0;
                } else if (operationMode == 0) { //关
                    progress = 100;
                }
            }

            if (isFirstSetData) {
                isFirstSetData = false;
                curtainAnimationView.setProgress(progress);
            } else {
                curtainAnimationView.moveToProgress(progress);
            }
            // Setting the seek bar from code does not publish anything, because publishing only
            // happens in onStopTrackingTouch.
            seekBar.setProgress(progress);
            tv_progress.setText(String.format(Locale.getDefault(), "%d%%", progress));
        }
    }

    @Override
    public void onBackPressedSupport() {
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        // A visible fragment on top is popped first; otherwise the activity handles back as usual.
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        if (device == null) {
            return;
        }
        // Re-reads the device from the cache on every event so the screen works with the latest
        // object; if the device is gone, the screen closes.
        device = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
        if (device == null) {
            finish();
            return;
        }
        // Action 0 refreshes whatever device changed; action 1 refreshes only when the event names
        // this device.
        if (event.action == 0) {
            updateView();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)) {
                updateView();
            }
        }
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
