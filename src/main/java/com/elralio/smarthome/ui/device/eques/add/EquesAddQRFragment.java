/*
 * Shows a QR code for the device camera to scan, then moves on to EquesAddWaitingFragment. The
 * code holds the Wi-Fi SSID and password from the fragment arguments plus the stored user ID. It
 * is made by the ICVSSUserInstance held by EquesService; if the service has no instance yet, the
 * service is started and one delayed attempt is made. While visible, the fragment also listens for
 * EquesBindEvent, can bind the reported device through DeviceApiUnit, and opens
 * WozaWifiAddResultFragment with an isSuccess flag. isBinding is shared between the event handler
 * and the bind callbacks so that only one request is in flight.
 */
package com.elralio.smarthome.ui.device.eques.add;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eques.icvss.api.ICVSSUserInstance;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.event.eques.EquesBindEvent;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.adddevice.wifiwozai.WozaWifiAddResultFragment;
import com.elralio.smarthome.ui.device.eques.EquesService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EquesAddQRFragment extends BaseSupportFragment {
    private TitleView titleView;
    private TextView tv_step;
    private ImageView iv_tip;
    private TextView btn_next;

    /**
     * Device type taken from the launching intent's extras and sent with the bind request.
     */
    private String type;

    /**
     * True while a bind request is outstanding; it is cleared in both the success and the failure
     * callback.
     */
    private boolean isBinding = false;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_tip1;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title("设备扫描").left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
        tv_step = rootView.findViewById(R.id.tv_step);
        iv_tip = rootView.findViewById(R.id.iv_tip);
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle bundle) {
        // Reads the activity's intent rather than this fragment's arguments, so it sees the same
        // extras that the other steps read.
        boolean isNetworkConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        if (isNetworkConfig) {
            titleView.title(getString(R.string.wifi_setting));
        }

        type = _mActivity.getIntent().getStringExtra("type");
        tv_step.setText("1、在室内主机，选择“系统设置-扫描二维码”\n2、用猫眼镜头扫描下方屏幕上的二维码\n3、听到“滴”声后点击下一步");

        // With no library instance available, EquesService is started and the image is cleared.
        // After 1000 ms the instance is read again, and if it is still null no QR is shown.
        ICVSSUserInstance icvss = EquesService.getIcvss();
        if (icvss != null) {
            showQRImage(icvss);
        } else {
            Application app = MainApplication.getApplication();
            app.startService(new Intent(app, EquesService.class));
            iv_tip.setImageResource(R.color.transparent);
            iv_tip.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // fetch the instance again once the service has had time to start
                    ICVSSUserInstance startedIcvss = EquesService.getIcvss();
                    if (startedIcvss != null) {
                        showQRImage(startedIcvss);
                    }
                }
            }, 1000);
        }

    }

    private void showQRImage(ICVSSUserInstance icvss) {
        // Without arguments no QR is generated and the image keeps whatever it showed before; a
        // missing key falls back to an empty string.
        Bundle arguments = getArguments();
        if(null != arguments) {
            String ssid = arguments.getString("ssid", "");
            String bssid = arguments.getString("bssid", "");
            String password = arguments.getString("password", "");
            // The code encodes the SSID, the password and the stored user ID, and the bitmap
            // returned by the library is shown as it is.
            Bitmap qrBitmap = icvss.equesCreateQrcode(ssid, password, "YOUR_EQUES_APP_KEY",
                    Preference.getPreferences().getUserID(), 5, 500);
            iv_tip.setImageBitmap(qrBitmap);
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            EquesAddWaitingFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(EquesAddWaitingFragment.class);
            if (fragment == null) {
                fragment = new EquesAddWaitingFragment();
            }
            start(fragment, BaseSupportFragment.SINGLETASK);
        }
    }

    private void bindDevice(String deviceId) {
        // A second bind event that arrives while a request is still pending is dropped, so each
        // device report leads to one bind call.
        if (isBinding) {
            return;
        }
        isBinding = true;
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, new CommonApiListener() {
            @Override
            public void onSuccess(Object data) {
                // The success result opens first; then the device cache and the alarm records are
                // reloaded so the new device appears in them.
                toSuccessFragment();
                isBinding = false;

                // 更新缓存
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
            }

            @Override
            public void onFail(int errCode, String message) {
                // Failures are not retried here, unlike in the waiting step: the server message is
                // shown as a toast and the failure result opens.
                isBinding = false;
                ToastUtil.show(message);
                toFailedFragment();
            }
        });
    }

    private void toSuccessFragment() {
        WozaWifiAddResultFragment successFragment = ((BaseSupportActivity)_mActivity).findFragment(WozaWifiAddResultFragment.class);
        if (successFragment == null) {
            successFragment = new WozaWifiAddResultFragment();
        }
        // isSuccess is true on this path and false in toFailedFragment; both paths reuse an
        // existing result fragment if one is found.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", true);
        successFragment.setArguments(bundle);
        start(successFragment, BaseSupportFragment.SINGLETASK);
    }

    private void toFailedFragment() {
        WozaWifiAddResultFragment wozaWifiAddResultFragment = ((BaseSupportActivity)_mActivity).findFragment(WozaWifiAddResultFragment.class);
        if (wozaWifiAddResultFragment == null) {
            wozaWifiAddResultFragment = new WozaWifiAddResultFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isSuccess", false);
        wozaWifiAddResultFragment.setArguments(bundle);
        start(wozaWifiAddResultFragment, BaseSupportFragment.SINGLETASK);
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final EquesBindEvent event) {
        // Events are ignored unless this fragment is the visible one, so after Next the handling
        // passes to the waiting step, which subscribes too.
        if (isSupportVisible()) {
            // For action 0 the user chooses: continue acknowledges reqId with 1 through the
            // library, and cancel goes back. Action 1 binds the reported device, 3 opens success
            // and 2 opens failure; any other value does nothing.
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
    }

}
