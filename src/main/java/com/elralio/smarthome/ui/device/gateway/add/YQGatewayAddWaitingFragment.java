/*
 * Runs the scan-and-bind step of adding a device. As soon as data is initialised it opens the QR
 * scanner, turns the scanned text into a device ID, asks the server whether that ID is already
 * bound, binds it and opens the result fragment with isSuccess set to the outcome. Control passes
 * through initData, startScanDeviceId, onActivityResult, parseCode, checkDeviceBindStatus and
 * bindDevice in that order, sharing deviceId, the intent's type, isBinding and the retry counter.
 * A cancelled scan, an unreadable code, a failed status check or a refusal in a dialog ends the
 * screen through the activity's back handling.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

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

/**
 * 添加设备，等待 Fragment
 * 扫描二维码获取设备ID，检查绑定状态后执行绑定，最后跳转到结果界面
 */

public class YQGatewayAddWaitingFragment extends BaseSupportFragment {

    /**
     * Posts on the main looper, so delayed bind retries run on the UI thread, where the result
     * fragment can be started; onDestroy clears its queue.
     */
    private Handler  handler = new Handler(Looper.getMainLooper());

    private static final String GET_DATA = "get_data";

    private TitleView titleView;

    private boolean isWifiConfig;
    private String deviceId;
    private String type;
    /**
     * Only decremented and never reset, so this fragment instance makes at most eight delayed
     * retries in total.
     */
    private int bindRetryCount = 8; // bind发生错误50115时,等待5秒再次请求的次数
    private static final int REQUEST_QR = 2;
    /**
     * Set while a bind request is outstanding, so a second bindDevice call from a retry or a
     * dialog tap is dropped rather than sent twice.
     */
    private boolean isBinding = false;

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
        type =_mActivity.getIntent().getStringExtra("type");

        startScanDeviceId();
    }

    private void startScanDeviceId() {
        Intent intent = new Intent(_mActivity, QRCodeActivity.class);
        // The scanner's answer comes back in onActivityResult under REQUEST_QR.
        startActivityForResult(intent, REQUEST_QR);
    }

    /**
     * 检查设备绑定状态
     * 已被当前用户绑定，提示后返回
     * 已被其他用户绑定，弹窗询问是否继续添加
     * 未绑定，直接绑定设备
     */
    private void checkDeviceBindStatus(String deviceId) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean data) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The device counts as bound only when the server returns a non-empty uid together
                // with flag 1; anything else, including a uid with another flag, goes straight to
                // binding.
                if(!TextUtils.isEmpty(data.uid) && data.flag == 1) { // 设备已经绑定了
                    if(Preference.getPreferences().getUserID().equals(data.uid)) { // 如果绑定的是当前用户
                        DialogUtil.showNoticeDialog(_mActivity, null, getString(R.string.you_have_bind_the_device), getString(R.string.i_know),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                                    }
                                });
                    } else {
                        // Bound to someone else: the dialog fills device_have_bean_bound with the
                        // value of getAnonymousPhone. continue_add binds anyway, and cancel leaves
                        // the screen.
                        final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                        dialog.content(String.format(getString(R.string.device_have_bean_bound), data.getAnonymousPhone())).
                                negativeButton(R.string.continue_add, new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        bindDevice(deviceId);	//进行设备绑定
                                    }
                                }).activeButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                            }
                        }).show();
                    }
                } else {
                    bindDevice(deviceId);	//进行设备绑定
                }
            }

            @Override
            public void onFail(int code, String error) {
                // A failed status check shows the server's message and leaves the screen, so no
                // bind is attempted.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(error);
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
    }

    private void bindDevice(String deviceId) {
        if(isBinding)
            return;
        isBinding = true;

        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener(){
            @Override
            public void onSuccess(Object data) {
                // On success the result fragment is shown first, and then the device cache and
                // both alarm record lists are requested again.
                toSuccessFragment();
                isBinding = false;
                //绑定成功, 更新设备缓存列表;
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int errorCode, String error) {
                // Cleared before any retry is scheduled; otherwise the delayed bindDevice call
                // would hit the isBinding guard and return without sending.
                isBinding = false;
                //错误50115时, 延时5秒后重新绑定
                if(errorCode == 50115 && bindRetryCount > 0) {
                    // Example: on the first 50115 the counter goes from 8 to 7 and bindDevice runs
                    // again 5000 ms later. Once it reaches 0, the next 50115 is handled like any
                    // other error: a toast, then the failed result.
                    bindRetryCount --;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(deviceId);
                        }
                    }, 5000);
                }else {
                    ToastUtil.show(error);
                    toFailedFragment();
                }
            }
        });
    }

    /**
     * Both result helpers reuse an NBIOTAddResultFragment the activity already holds, give it
     * fresh arguments carrying the outcome in isSuccess, and start it in SINGLETASK mode.
     */
    private void toSuccessFragment() {
        NBIOTAddResultFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(NBIOTAddResultFragment.class);
        if(fragment == null) {
            fragment = new NBIOTAddResultFragment();
        }
        Bundle args = new Bundle();
        args.putBoolean("isSuccess", true);
        fragment.setArguments(args);
        start(fragment, SINGLETASK);
    }

    private void toFailedFragment() {
        NBIOTAddResultFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(NBIOTAddResultFragment.class);
        if(fragment == null) {
            fragment = new NBIOTAddResultFragment();
        }
        Bundle args = new Bundle();
        args.putBoolean("isSuccess", false);
        fragment.setArguments(args);
        start(fragment, SINGLETASK);
    }

    /**
     * A cancelled scan, a different request code or a missing result Intent each end the add flow
     * instead of continuing to parse.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        //发现不是从RESULT_OK界面返回, 说明此时是从直接退回页面;
        if(resultCode != Activity.RESULT_OK || requestCode != REQUEST_QR || data == null) {
            ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            return  ;
        }
        final String sn = data.getStringExtra("content");
        parseCode(sn);
    }

    private void parseCode(String sn) {
        if(sn != null) {
            // IDs are normalised to start with BC34: a scanned 123456 becomes BC34123456, while
            // BC34123456 is used as is.
            if(sn.startsWith("BC34")) {
                deviceId = sn;
            } else {
                deviceId = "BC34" + sn;
            }
            checkDeviceBindStatus(deviceId);
        } else {
            ToastUtil.show("二维码无法识别");
            ((BaseSupportActivity)_mActivity).onBackPressedSupport();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending retry callbacks so that bindDevice does not run after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_waiting;
    }

    @Override
    public void onClickView(View v) {

    }
}
