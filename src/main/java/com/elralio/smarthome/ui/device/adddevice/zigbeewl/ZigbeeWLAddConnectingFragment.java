/*
 * Waiting screen shown after the gateway has been asked to open its network. It starts a 60-second
 * countdown showing the seconds left, and on expiry switches to the failed screen. While waiting
 * it receives ThingRegistEvent on the main thread; an event whose productCode equals the "type"
 * intent extra stops the timer and calls bindDevice, whose success opens the success screen and
 * refreshes the device cache and alarm records, and whose failure opens the failed screen. Both
 * outcomes replace this fragment through startWithPop.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewl;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.event.ThingRegistEvent;
import com.elralio.smarthome.support.view.TitleView;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZigbeeWLAddConnectingFragment extends BaseSupportFragment {
    /**
     * Read from the activity intent's "type" extra and compared with each event's productCode.
     */
    private String type;
    private TitleView titleView;
    private TextView tv_step;
    private TextView tv_time;
    private ImageView iv_tip;
    private TextView btn_cancel;
    /**
     * Created and started in initView, and cancelled in goSuccess, onEvent and onDestroy.
     */
    private CountDownTimer timeCount;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
        tv_step = rootView.findViewById(R.id.tv_step);
        tv_time = rootView.findViewById(R.id.tv_time);
        iv_tip = rootView.findViewById(R.id.iv_tip);
        btn_cancel = rootView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        // Total of 60 000 ms with a tick every 1000 ms; for example 42 500 ms left shows "42s"
        // because the division truncates.
        timeCount = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv_time.setText(String.format(Locale.getDefault(), "%ds", millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Reached only when no matching registration arrived in time, since every other
                // path cancels the timer first.
                goFailed();
            }
        };
        timeCount.start();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle bundle) {
        getArguments();
        type = _mActivity.getIntent().getStringExtra("type");
        // Step text and image are chosen by the device type through ZigbeeWlAddDataManager.
        tv_step.setText(ZigbeeWlAddDataManager.getStep2Text(type));
        iv_tip.setImageResource(ZigbeeWlAddDataManager.getStep2Image(type));
    }

    @Override
    public boolean isEventBusEnable() {
        // Returning true makes the base class register this fragment so onEvent receives events.
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops onFinish from calling goFailed after the fragment is gone.
        if (timeCount != null) {
            timeCount.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_cancel) {
            // Cancel closes the whole activity, leaving the add flow.
            _mActivity.finish();
        }
    }

    private void goSuccess() {
        if (timeCount != null) {
            timeCount.cancel();
        }
        ZigbeeWLAddSuccessFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(ZigbeeWLAddSuccessFragment.class);
        if (fragment == null) {
            fragment = new ZigbeeWLAddSuccessFragment();
        }
        // startWithPop opens the result screen and pops this one, so back does not return to the
        // countdown.
        startWithPop(fragment);
    }

    /**
     * Does not cancel the timer itself: from onFinish the timer has already ended, and on a bind
     * failure onEvent has already cancelled it.
     */
    private void goFailed() {
        ZigbeeWLAddFailedFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(ZigbeeWLAddFailedFragment.class);
        if (fragment == null) {
            fragment = new ZigbeeWLAddFailedFragment();
        }
        startWithPop(fragment);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_connecting;
    }

    // ---------------------------------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ThingRegistEvent event) {
        // Events for other product codes are ignored and the countdown keeps running.
        if (TextUtils.equals(event.productCode, type)) {
            if (timeCount != null) {
                timeCount.cancel();
            }
            // 调用绑定接口，创建新设备
            DeviceApiUnit.getInstance().bindDevice(event.thingId, type, new CommonApiListener() {
                @Override
                public void onSuccess(Object data) {
                    // 跳转到成功页
                    goSuccess();
                    // Refreshed with no listener after navigating, so the new device reaches the
                    // cache in the background.
                    DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                    RecordApiUnit.getInstance().getAlarmRecordsForHome();
                    RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    goFailed();
                }
            });
        }
    }
}
