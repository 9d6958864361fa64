/*
 * Runs NB-IoT device adding: it opens the QR scanner, takes the scanned text as the device id,
 * checks whether that device is already bound, then binds it. The check can end the flow, ask
 * before taking over a device held by another account, or bind straight away. Bind failures with
 * one specific code are retried on a main-thread handler. Other failures push the failure screen,
 * and success pushes a screen chosen by device category. onDestroy clears the handler so no retry
 * outlives the fragment.
 */
package com.elralio.smarthome.ui.device.adddevice.nb_iot;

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
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.zxing.QRCodeActivity;
import com.elralio.smarthome.ui.device.adddevice.gatewaywl.GatewayWLAddSuccessFragment;

public class NBIOTAddWaitingFragment extends BaseSupportFragment {
    private TitleView titleView;
    /**
     * Uses the main looper so delayed bind retries run on the UI thread, where they can show
     * toasts and start fragments.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private static final int REQUEST_QR = 2;
    /**
     * Retries left for error code 50115. Starting from 8 with a 5000 ms delay, binding keeps
     * retrying for about 40 seconds after the first such failure before the failure screen
     * appears.
     */
    private int bindRetryCount = 8;
    /**
     * Set while a bind request is in flight, so overlapping calls are dropped instead of sending a
     * second request.
     */
    private boolean isBinding = false;
    
    private boolean isWifiConfig;
    
    private static final String GET_DATA = "get_data";
    
    /**
     * Set from the scan result. toSuccessFragment reads this field, so it must be set before a
     * bind can succeed.
     */
    private String deviceId;
    private String type;
    
    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_waiting;
    }
    
    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.connect_device)).enableBack(_mActivity);
    }
    
    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }
    
    @Override
    public void initData(Bundle savedInstanceState) {
        isWifiConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        // The type from the intent is sent with the bind request and also picks which success
        // screen follows.
        type = _mActivity.getIntent().getStringExtra("type");
        startScanDeviceId();
    }
    
    private void startScanDeviceId(){
        Intent intent = new Intent(_mActivity, QRCodeActivity.class);
        startActivityForResult(intent, REQUEST_QR);
    }
    
    
    /**
     * The loading dialog is tagged with GET_DATA so both callbacks dismiss that same dialog before
     * acting on the outcome.
     */
    private void checkDeviceBindStatus(String deviceId){
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean checkBindBean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // A device counts as bound only when uid is non-empty and flag equals 1; any other
                // answer goes straight to binding.
                if(!TextUtils.isEmpty(checkBindBean.uid) && checkBindBean.flag == 1){
                    // If the device is bound to the same user, a notice is shown and confirming it
                    // leaves the flow. If it belongs to another user, the dialog shows
                    // getAnonymousPhone() and lets the user continue binding or cancel and leave.
                    if(Preference.getPreferences().getUserID().equals(checkBindBean.uid)){
                        DialogUtil.showNoticeDialog(_mActivity, null, getString(R.string.you_have_bind_the_device), getString(R.string.i_know), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                            }
                        });
                    }else{
                        CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                        dialog.content(String.format(getString(R.string.device_have_bean_bound), checkBindBean.getAnonymousPhone()))
                            .negativeButton(R.string.continue_add, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    bindDevice(deviceId);
                                }
                            }).activeButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                            }
                        }).show();
                    }
                }else{
                    bindDevice(deviceId);
                }
            }
            
            @Override
            public void onFail(int code, String reason) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(reason);
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
    }
    
    
    private void bindDevice(final String deviceId){
        // Both callbacks clear isBinding before a retry is posted, so the delayed call is not
        // blocked by its own guard.
        if(isBinding)    return;
        isBinding = true;
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
            @Override
            public void onSuccess(Object o) {
                toSuccessFragment();
                isBinding = false;
                // Refreshes the device cache and alarm records from the network without waiting
                // for their results.
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }
            
            @Override
            public void onFail(int code, String reason) {
                isBinding = false;
                if(code == 50115 && bindRetryCount > 0){
                    // retry the bind after a delay, a limited number of times
                    bindRetryCount--;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(deviceId);
                        }
                    }, 5000);
                }else{
                    // Any other code, or 50115 once bindRetryCount has reached 0, shows the reason
                    // and pushes the failure screen.
                    ToastUtil.show(reason);
                    toFailedFragment();
                }
            }
        });
    }
    
    @Override
    public void onClickView(View v) {
    }
    
    private void toSuccessFragment(){
        
        // Category 0 devices go to the gateway success screen, which is passed the scanned device
        // id. All other devices go to the shared result screen marked as a success.
        if(DeviceInfoMap.getCategoryByType(type) == 0){
            GatewayWLAddSuccessFragment gatewayWLAddSuccessFragment = ((BaseSupportActivity)_mActivity).findFragment(GatewayWLAddSuccessFragment.class);
            if(gatewayWLAddSuccessFragment == null)
                gatewayWLAddSuccessFragment = new GatewayWLAddSuccessFragment();
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            gatewayWLAddSuccessFragment.setArguments(bundle);
            start(gatewayWLAddSuccessFragment, 2);
        }else{
            NBIOTAddResultFragment nbAddResultFragment = ((BaseSupportActivity)_mActivity).findFragment(NBIOTAddResultFragment.class);
            if(nbAddResultFragment == null){
                nbAddResultFragment = new NBIOTAddResultFragment();
            }
            
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSuccess", true);
            nbAddResultFragment.setArguments(bundle);
            start(nbAddResultFragment, 2);
        }
    }
    
    /**
     * Pushes the shared result screen with isSuccess false, reusing an instance the activity
     * already holds if there is one.
     */
    private void toFailedFragment(){
        NBIOTAddResultFragment nbAddResultFragment = ((BaseSupportActivity)_mActivity).findFragment(NBIOTAddResultFragment.class);
        if(nbAddResultFragment == null){
            nbAddResultFragment = new NBIOTAddResultFragment();
        }
        
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        nbAddResultFragment.setArguments(bundle);
        start(nbAddResultFragment, 2);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any result other than a successful scan with data, including a cancelled scan, backs out
        // of the flow, because this screen cannot continue without a device id.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_QR && data != null){
            deviceId = data.getStringExtra("content");
            checkDeviceBindStatus(deviceId);
        }else{
            ((BaseSupportActivity)_mActivity).onBackPressedSupport();
        }
    }
    
    @Override
    public void onDestroy() {
        // Removes every pending callback so a scheduled bind retry cannot run after the fragment
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
