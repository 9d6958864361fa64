/*
 * Tracks the phone's current Wi-Fi connection through a broadcast receiver and caches the latest
 * WifiInfo for the Next button, while showing the SSID. On Android 9 and later the receiver is
 * registered only once location permission is held, either at startup or from the permission
 * result. Without that permission wifiInfo stays null, and Next explains and asks again. The Next
 * button's active look follows the password field and the no-password checkbox, and is recomputed
 * on every change to either.
 */
package com.elralio.smarthome.ui.device.adddevice.wifiwozai;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.espressif.iot.esptouch.util.ByteUtil;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

/**
 * Collects the connected Wi-Fi's SSID, BSSID and password, refuses 5 GHz networks, and hands them
 * to ElralioWifiAddWaitingFragment.
 */
public class ElralioWifiAddWifiFragment extends BaseSupportFragment {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION = 1;

    private TitleView titleView;
    private TextView tv_wifi_ssid, btn_switch_wifi, btn_next,tv_wifi_support_tip;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye, checkbox_no_password;
    /**
     * Gives btn_next its active or inactive appearance through updateBtnNext; onClickView does not
     * check that state itself.
     */
    private ButtonSkinWrapper buttonSkinWrapper;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_wifi_set;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.wifi_setting)).enableBack(this);
        tv_wifi_support_tip = rootView.findViewById(R.id.tv_wifi_support_tip);
        et_password = rootView.findViewById(R.id.et_password);
        // Re-evaluates the Next button's state on every keystroke.
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateBtnNext();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        checkbox_eye = rootView.findViewById(R.id.checkbox_eye);
        checkbox_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // The caret is moved to the end after switching the transformation method, in
                    // both branches.
                    et_password.setSelection(et_password.getText().length());
                } else {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });
        checkbox_no_password = rootView.findViewById(R.id.checkbox_no_password);
        checkbox_no_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking clears and disables the field; unchecking only re-enables it, leaving
                // it empty.
                if (isChecked) {
                    et_password.setText("");
                    et_password.setEnabled(false);
                } else {
                    et_password.setEnabled(true);
                }
                updateBtnNext();
            }
        });
        tv_wifi_ssid = rootView.findViewById(R.id.tv_wifi_ssid);
        btn_switch_wifi = rootView.findViewById(R.id.btn_switch_wifi);
        btn_switch_wifi.setOnClickListener(this);
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        buttonSkinWrapper = new ButtonSkinWrapper(btn_next);
        // Must run after checkbox_no_password and buttonSkinWrapper are assigned, because
        // updateBtnNext reads both.
        updateBtnNext();
    }

    private void updateBtnNext() {
        // For example, an empty password with the checkbox unchecked gives an inactive button;
        // typing one character activates it.
        buttonSkinWrapper.setActive(et_password.getText().length() > 0 || checkbox_no_password.isChecked());
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Below Android 9 the receiver is registered at once; from 9 on, it waits until the
        // location permission is granted.
        if (isSDKAtLeastP()) {
            if (ContextCompat.checkSelfPermission(_mActivity, locationPermission()) != PERMISSION_GRANTED) {
                // If this is denied, the receiver is never registered and wifiInfo stays null
                // until a later grant.
                requestPermissions(new String[]{locationPermission()}, REQUEST_PERMISSION);
            } else {
                registerBroadcastReceiver();
            }
        } else {
            registerBroadcastReceiver();
        }
    }

    @Override
    public void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // Only the first entry is checked, because each request here asks for a single
            // permission.
            if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                registerBroadcastReceiver();
            }
        }
    }

    private boolean isSDKAtLeastP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    private String locationPermission() {
        // Android 10 and later asks for fine location; earlier versions ask for coarse location.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
    }

    /**
     * Lets onDestroy skip unregistering when the receiver was never registered, since
     * unregisterReceiver throws IllegalArgumentException for an unknown receiver.
     */
    private boolean mReceiverRegistered = false;
    public void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (isSDKAtLeastP()) {
            // On Android 9 and later, toggling location services also triggers a re-read of the
            // connection info.
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        _mActivity.registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        if (mReceiverRegistered) {
            _mActivity.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    /**
     * The latest info passed to onWifiChanged, read when Next is tapped; it may be null.
     */
    private WifiInfo wifiInfo;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    // This local shadows the field; the field is updated inside onWifiChanged.
                    WifiInfo wifiInfo;
                    // Uses the WifiInfo carried by the broadcast when present, otherwise asks
                    // WifiManager for the current connection.
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                        wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    } else {
                        wifiInfo = wifiManager.getConnectionInfo();
                    }
                    onWifiChanged(wifiInfo);
                    break;
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    wifiInfo = wifiManager.getConnectionInfo();
                    onWifiChanged(wifiInfo);
                    break;
            }
        }
    };

    private void onWifiChanged(WifiInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
        if (wifiInfo == null) {
            tv_wifi_ssid.setText("");
            tv_wifi_ssid.setTag(null);
        } else {
            String ssid = wifiInfo.getSSID();
            // WifiInfo reports UTF-8 SSIDs wrapped in double quotes, e.g. "\"Home\"" is shown as
            // Home.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            tv_wifi_ssid.setText(ssid);
            // The tag holds the byte form of the unquoted SSID, produced by the EspTouch ByteUtil.
            tv_wifi_ssid.setTag(ByteUtil.getBytesByString(ssid));
        }
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_switch_wifi) {
            // Opens the system Wi-Fi settings; the receiver picks up the new network when the user
            // returns.
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (view == btn_next) {
            hideSoftKeyboard(view);
            // Null, or info without a readable SSID or BSSID, means no usable network info. A
            // missing permission gets an explanation and a request; otherwise the user is asked
            // to connect first.
            if (wifiInfo == null || wifiInfo.getBSSID() == null || "<unknown ssid>".equals(wifiInfo.getSSID())) {
                if (ContextCompat.checkSelfPermission(_mActivity, locationPermission()) != PERMISSION_GRANTED) {
                    CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                    dialog.content("请允许应用获取位置信息以获取WIFI网络名称")
                            .activeButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    String[] permissions = {locationPermission()};
                                    requestPermissions(permissions, REQUEST_PERMISSION);
                                }
                            }).show();
                } else {
                    ToastUtil.show("请先连接一个WIFI网络");
                }
                return;
            }
            // getFrequency is only called on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //检测5G
                int freq = wifiInfo.getFrequency();
                // Values are in MHz: for example, 2437 passes, while 5180 falls inside the
                // 4900–5900 window and is refused.
                if (freq > 4900 && freq < 5900) {
                    ToastUtil.show("暂不支持5G网络");
                    return;
                }
            }
            // An instance of the waiting fragment already in the stack is reused and given fresh
            // arguments.
            ElralioWifiAddWaitingFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(ElralioWifiAddWaitingFragment.class);
            if (fragment == null) {
                fragment = new ElralioWifiAddWaitingFragment();
            }
            Bundle bundle = new Bundle();
            // The SSID is re-read and unquoted here, instead of taking the displayed text.
            String ssid = wifiInfo.getSSID();
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            bundle.putString("ssid",ssid);
            bundle.putString("bssid",wifiInfo.getBSSID());
            // Empty when the no-password box is checked, because that box clears the field.
            bundle.putString("password",et_password.getText().toString());
            fragment.setArguments(bundle);
            // SINGLETASK brings an existing waiting fragment to the top instead of stacking a
            // second one.
            start(fragment, SINGLETASK);
        }
    }

}
