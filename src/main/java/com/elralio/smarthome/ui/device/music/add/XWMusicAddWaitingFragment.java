/*
 * Drives the pairing itself: once data loads it opens the QR scanner, reads the device serial from
 * the scanned JSON, asks the server who has bound that device, then binds it or explains why not.
 * The stages run through onActivityResult, parseCode, checkDeviceBindStatus and bindDevice in that
 * order, each ending in the next stage or in a back press that leaves this screen. Failures with
 * one error code are retried on a main-thread handler, and the outcome is shown by a shared result
 * fragment flagged success or failure.
 */
package com.elralio.smarthome.ui.device.music.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.api.bean.CheckBindBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.zxing.QRCodeActivity;
import com.elralio.smarthome.ui.device.adddevice.nb_iot.NBIOTAddResultFragment;

public class XWMusicAddWaitingFragment extends BaseSupportFragment {
    private final static int REQUEST_QR = 2;
    private final static String GET_DATA = "get_data";
    private TitleView titleView;
    /**
     * Main-looper handler, so delayed bind retries run on the UI thread; its callbacks are cleared
     * in onDestroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Retries left for error 50115, counted down over this fragment's life and never refilled; at
     * most eight retries follow the first attempt, five seconds apart.
     */
    private int bindRetryCount = 8;
    private boolean isWifiConfig;
    private String deviceId;
    private String type;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_waiting;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.connect_device))
                .enableBack(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        // Passed on unchanged to the bind request.
        type = _mActivity.getIntent().getStringExtra("type");
        // The scanner opens as soon as data loads, with no user action on this screen.
        startScanDeviceId();
    }

    private void startScanDeviceId() {
        Intent intent = new Intent(_mActivity, QRCodeActivity.class);
        startActivityForResult(intent, REQUEST_QR);
    }

    /**
     * 检查设备绑定信息，未被他人绑定时直接绑定
     *
     * @param deviceId
     */
    private void checkDeviceBindStatus(final String deviceId) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean result) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // Binding goes ahead directly when the server reports no owner uid or a flag other
                // than 1; for example flag 0 with any uid goes straight to bindDevice.
                if (TextUtils.isEmpty(result.uid) || result.flag != 1) { // 设备未被任何人绑定
                    bindDevice(deviceId);
                } else if (Preference.getPreferences().getUserID().equals(result.uid)) { // 设备已被当前用户绑定
                    DialogUtil.showNoticeDialog(_mActivity, null, getString(R.string.you_have_bind_the_device), getString(R.string.i_know), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                        }
                    });

                } else if (result.flag == 1) { // 设备已被其他用户绑定
                    final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                    // The owner's masked phone number is put into the message; continue binds
                    // anyway, cancel leaves the screen.
                    dialog.content(String.format(getString(R.string.device_have_bean_bound), result.getAnonymousPhone()))
                            .negativeButton(R.string.continue_add, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    bindDevice(deviceId);
                                }
                            })
                            .activeButton(R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onFail(int errcode, String errmsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errmsg);
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });
    }

    /**
     * Set while a bind request is in flight, so calls made meanwhile return at once instead of
     * sending a duplicate request.
     */
    private boolean isBinding = false;

    private void bindDevice(final String deviceId) {
        if (isBinding) {
            return;
        }
        isBinding = true;
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
            @Override
            public void onSuccess(Object result) {
                // Navigation happens first; the device cache and alarm records are then refreshed
                // from the server.
                toSuccessFragment();
                isBinding = false;
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int errcode, String errmsg) {
                // Cleared before scheduling so the delayed call is not turned away by the guard.
                isBinding = false;
                // Only code 50115 is retried, every five seconds while bindRetryCount is above 0;
                // any other code, or a ninth 50115 failure, shows the message and the failure
                // screen.
                if (errcode == 50115 && bindRetryCount > 0) {
                    bindRetryCount = bindRetryCount - 1;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(deviceId);
                        }
                    }, 5 * 1000);
                } else {
                    ToastUtil.show(errmsg);
                    toFailedFragment();
                }
            }
        });
    }

    /**
     * Reuses an existing result fragment if present and marks it successful through the isSuccess
     * argument; toFailedFragment does the same with the flag false.
     */
    private void toSuccessFragment() {
        NBIOTAddResultFragment fragment = ((BaseSupportActivity) _mActivity)
                .findFragment(NBIOTAddResultFragment.class);
        if (fragment == null) {
            fragment = new NBIOTAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", true);
        fragment.setArguments(bundle);
        start(fragment, SINGLETASK);
    }

    private void toFailedFragment() {
        NBIOTAddResultFragment fragment = ((BaseSupportActivity) _mActivity)
                .findFragment(NBIOTAddResultFragment.class);
        if (fragment == null) {
            fragment = new NBIOTAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        fragment.setArguments(bundle);
        start(fragment, SINGLETASK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled scan, another request code or missing data all leave the screen, since there
        // is nothing to pair.
        if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_QR || data == null) {
            ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            return;
        }
        String content = data.getStringExtra("content");
        parseCode(content);
    }

    /**
     * Expects JSON carrying the serial under deviceSN; the value is kept in deviceId and passed to
     * the bind check.
     */
    private void parseCode(String content) {
        try {
            JSONObject jsonObject = JSON.parseObject(content);
            deviceId = jsonObject.getString("deviceSN");
            if (deviceId != null) {
                checkDeviceBindStatus(deviceId);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when parsing throws or deviceSN is absent: the user is told the QR code cannot
        // be recognised and the screen closes.
        ToastUtil.show("二维码无法识别");
        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onDestroy() {
        // Drops any pending bind retry so it cannot fire after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
