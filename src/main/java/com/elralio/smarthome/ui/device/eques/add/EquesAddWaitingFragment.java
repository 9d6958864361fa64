/*
 * Waiting screen that reacts to EquesBindEvent: depending on the action it asks the user about a
 * request, binds the reported device, or jumps to the success or failure result. Binding goes
 * through DeviceApiUnit with the type taken from the activity intent. A failure with code 50115 is
 * retried on a main-thread Handler every 5 seconds while bindRetryCount lasts. Pending retries are
 * dropped in onDestroy, and isBinding keeps one bind request in flight at a time.
 */
package com.elralio.smarthome.ui.device.eques.add;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.event.eques.EquesBindEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.WozaWifiAddResultFragment;
import com.elralio.smarthome.ui.device.eques.EquesService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EquesAddWaitingFragment extends BaseSupportFragment {
    private TitleView titleView;

    private String type;

    /**
     * Main-looper Handler for the delayed retries, so bindDevice re-runs on the main thread just
     * as the event handler does.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Retry budget for code 50115 failures: 8 retries after the first attempt, so up to 9 requests
     * spaced 5 s apart, about 40 s before the failure result is shown.
     */
    private int bindRetryCount = 8;

    private boolean isBinding = false;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_waiting;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.connect_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back here pops only this step and returns to the previous screen instead of
                // going through the activity.
                pop();
            }
        });
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }


    @Override
    public void initData(Bundle bundle) {
        boolean isNetworkConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        this.isWifiConfig = isNetworkConfig;
        type = _mActivity.getIntent().getStringExtra("type");
    }

    private void bindDevice(final String deviceId) {
        if (isBinding) {
            return;
        }
        // Set before the request so that repeated action-1 events arriving during the call return
        // early.
        isBinding = true;
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
            @Override
            public void onSuccess(Object data) {
                toSuccessFragment();
                isBinding = false;

                // 更新缓存
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int errCode, String message) {
                // Cleared before a retry is scheduled so that the delayed bindDevice call gets
                // past the isBinding guard.
                isBinding = false;
                // Example: with the count at 1, a 50115 failure drops it to 0 and retries once
                // more; the next 50115 failure, or any other code, shows the message as a toast
                // and opens the failure result.
                if (errCode == 50115 && bindRetryCount > 0) {
                    bindRetryCount--;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(deviceId);
                        }
                    }, 5000);
                } else {
                    ToastUtil.show(message);
                    toFailedFragment();
                }
            }
        });
    }

    private void toSuccessFragment() {
        WozaWifiAddResultFragment successFragment = ((BaseSupportActivity)_mActivity).findFragment(WozaWifiAddResultFragment.class);
        if (successFragment == null) {
            successFragment = new WozaWifiAddResultFragment();
        }
        // The two result paths reuse an existing result fragment and differ only in the isSuccess
        // value.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", true);
        successFragment.setArguments(bundle);
        start(successFragment, SINGLETASK);
    }

    private void toFailedFragment() {
        WozaWifiAddResultFragment wozaWifiAddResultFragment = ((BaseSupportActivity)_mActivity).findFragment(WozaWifiAddResultFragment.class);
        if (wozaWifiAddResultFragment == null) {
            wozaWifiAddResultFragment = new WozaWifiAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        wozaWifiAddResultFragment.setArguments(bundle);
        start(wozaWifiAddResultFragment, SINGLETASK);
    }


    private boolean isWifiConfig = false;
    @Override
    public void onDestroy() {
        // Removes pending retries so that no bind call fires after this fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final EquesBindEvent event) {
        // Unlike the QR step there is no visibility check, so events are handled whenever this
        // fragment is subscribed. Action 0 offers continue, which acknowledges reqId with 1, or
        // cancel, which goes back.
        if (event.action == 0) {
            final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
            dialog.content(String.format(getString(R.string.device_have_bean_bound), ""))
                    .negativeButton(R.string.continue_add, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            EquesService.getIcvss().equesAckAddResponse(event.reqId, 1);
                        }
                    }).activeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                }
            }).show();
        } else if (event.action == 1) {
            bindDevice(event.deviceId);
        } else if (event.action == 3) {
            toSuccessFragment();
        } else if (event.action == 2) {
            toFailedFragment();
        }
    }

    @Override
    public void onClickView(View v) {
    }

}
