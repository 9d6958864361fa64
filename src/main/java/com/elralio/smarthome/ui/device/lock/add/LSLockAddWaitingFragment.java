/*
 * Binds a scanned lock to the account and then shows a result screen. initData opens the QR
 * scanner, onActivityResult passes the scanned text to parseCode, and parseCode passes the device
 * id to checkDeviceBindStatus, which may ask the user before calling bindDevice. bindDevice
 * retries on error code 50115 every five seconds through a main-thread handler, with isBinding
 * blocking overlapping requests. Success or final failure pushes NBIOTAddResultFragment with an
 * isSuccess flag. A cancelled scan, an unreadable code or a failed check leaves through the back
 * action.
 */
package com.elralio.smarthome.ui.device.lock.add;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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

public class LSLockAddWaitingFragment extends BaseSupportFragment{
    /**
     * Tag for the loading dialog, so both bind-check callbacks dismiss the same dialog they
     * opened.
     */
    private final static String GET_DATA = "get_data";
    private final static int REQUEST_QR = 2;

    private TitleView titleView;

    private String deviceId;
    private String type;
    /**
     * The handler runs on the main looper, so delayed retries run on the UI thread; onDestroy
     * clears its pending callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Retries left for error 50115. It is never reset, so one fragment instance makes at most nine
     * bind attempts in total.
     */
    private int bindRetryCount = 8;
    /**
     * True while a bind request is outstanding; any bindDevice call made meanwhile returns at
     * once.
     */
    private boolean isBinding = false;

    private boolean isWifiConfig;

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
        type = _mActivity.getIntent().getStringExtra("type");
        // The scanner opens as soon as data is initialised, so this screen only sits behind the
        // scanner and the requests that follow.
        startScanDeviceId();
    }

    private void startScanDeviceId(){
        Intent intent = new Intent(_mActivity, QRCodeActivity.class);
        startActivityForResult(intent, REQUEST_QR);
    }

    private void checkDeviceBindStatus(final String deviceId){
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean checkBindBean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // A non-empty uid together with flag 1 is treated as an existing binding; any
                // other answer goes straight to binding.
                if(!TextUtils.isEmpty(checkBindBean.uid) && checkBindBean.flag == 1){
                    // The same user gets a notice and leaves the flow. Any other user gets a
                    // dialog showing the masked phone, with the choice to bind anyway or cancel.
                    if(Preference.getPreferences().getUserID().equals(checkBindBean.uid)){
                        DialogUtil.showNoticeDialog(_mActivity, null, getString(R.string.you_have_bind_the_device), getString(R.string.i_know), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                            }
                        });
                    }else{
                        final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                        dialog.content(String.format(getString(R.string.device_have_bean_bound),checkBindBean.getAnonymousPhone()))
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
                                        ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                                    }
                                })
                                .show();
                    }
                }else{
                    bindDevice(deviceId);
                }
            }

            @Override
            public void onFail(int errcode, String errmsg) {
                // A failed check dismisses the loading dialog, shows the server message and exits
                // the flow.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errmsg);
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
    }

    private void bindDevice(final String deviceId){
        if(isBinding){
            return;
        }
        isBinding = true;
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
            @Override
            public void onSuccess(Object o) {
                // After the result screen is pushed, the device cache and alarm records are
                // refreshed so other screens see the new lock.
                toSuccessFragment();

                isBinding = false;

                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int errcode, String errmsg) {
                // The flag is cleared before any retry is scheduled; otherwise the delayed
                // bindDevice call would be rejected by its own guard.
                isBinding = false;
                // Example: a first failure with 50115 drops the count from 8 to 7 and retries
                // after 5000 ms. After eight such failures the count is 0, so a ninth 50115 shows
                // the message and the failure screen.
                if(errcode == 50115 && bindRetryCount > 0){
                    bindRetryCount--;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(deviceId);
                        }
                    }, 5000);
                }else{
                    ToastUtil.show(errmsg);
                    toFailedFragment();
                }
            }
        });
    }

    private void toSuccessFragment(){
        // Reuses a result fragment already held by the activity or creates one, then passes
        // isSuccess true in its arguments.
        NBIOTAddResultFragment fragment= ((BaseSupportActivity) _mActivity).findFragment(NBIOTAddResultFragment.class);
        if(fragment == null) {
            fragment = new NBIOTAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", true);
        fragment.setArguments(bundle);
        start(fragment, 2);
    }

    private void toFailedFragment(){
        // Same as toSuccessFragment except that isSuccess is false.
        NBIOTAddResultFragment fragment= ((BaseSupportActivity) _mActivity).findFragment(NBIOTAddResultFragment.class);
        if(fragment == null) {
            fragment = new NBIOTAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        fragment.setArguments(bundle);
        start(fragment, 2);
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled scan, a different request code or missing data all count as an abort and
        // back out of the flow.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_QR && data != null){
            String result = data.getStringExtra("content");
            parseCode(result);
        }else{
            ((BaseSupportActivity)_mActivity).onBackPressedSupport();
        }
    }

    // The scanned QR code is a URI carrying the device id in its "imei" query parameter
    private void parseCode(String result){
        try {
            Uri uri = Uri.parse(result);
            // For example, a URI ending in "?imei=123" yields "123". If the parameter is absent,
            // the result is null and the method falls through to the unrecognised-code toast.
            deviceId = uri.getQueryParameter("imei");
            if (deviceId != null) {
                checkDeviceBindStatus(deviceId);
                return;
            }
        } catch (Exception e) {
            // A null scan result or a non-hierarchical string makes parsing throw; the exception
            // is caught here and the method continues to the toast and back action below.
            e.printStackTrace();
        }
        ToastUtil.show("二维码无法识别");
        ((BaseSupportActivity)_mActivity).onBackPressedSupport();
    }


    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_waiting;
    }

    @Override
    public void onDestroy() {
        // Drops any pending bind retry so that none runs after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
