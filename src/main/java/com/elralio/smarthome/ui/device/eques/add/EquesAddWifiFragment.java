/*
 * Lets the user pick the Wi-Fi network and password that are passed to EquesAddQRFragment when
 * Next is tapped. initView wires the password field and the two checkboxes so that the Next
 * button's look follows whether a password is typed or the no-password box is checked. initData
 * registers a broadcast receiver, after location permission on Android 9+, whose Wi-Fi and
 * location events all go through onWifiChanged. onWifiChanged updates the shared wifiInfo field
 * and the SSID label. onClickView later reads wifiInfo and the password to build the arguments for
 * the next screen.
 */
package com.elralio.smarthome.ui.device.eques.add;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
 * wifi配置
 */

public class EquesAddWifiFragment extends BaseSupportFragment {
    /**
     * Request code used both by initData and by the dialog shown from Next, so
     * onRequestPermissionsResult handles both requests in one case.
     */
    public static final int REQUEST_PERMISSION = 1;
    private TitleView titleView;

    private TextView tv_wifi_support_tip;
    /**
     * Null means no readable connection; only onWifiChanged assigns it, and onClickView blocks
     * moving on while it is null.
     */
    private WifiInfo wifiInfo;
    private EditText et_password;
    private AppCompatCheckBox checkbox_eye;
    private AppCompatCheckBox checkbox_no_password;
    private TextView tv_wifi_ssid;
    private TextView btn_switch_wifi;
    private TextView btn_next;
    private ButtonSkinWrapper buttonSkinWrapper;

    /**
     * Both handled actions end in onWifiChanged. A location-provider change carries no Wi-Fi data,
     * so the current connection is read again from WifiManager.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored, since the switch below cannot match them.
            if (action == null) {
                return;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            switch (action) {
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                    onWifiChanged(wifiManager.getConnectionInfo());
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    WifiInfo wifiInfo = null;
                    // Uses the WifiInfo sent with the broadcast when present and otherwise asks
                    // WifiManager for the current connection.
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_INFO)) {
                        wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    } else {
                        wifiInfo = wifiManager.getConnectionInfo();
                    }
                    onWifiChanged(wifiInfo);
                    break;
            }
        }
    };

    /**
     * Set by registerBroadcastReceiver so onDestroy only unregisters a receiver that was
     * registered; unregistering an unknown receiver throws IllegalArgumentException.
     */
    private boolean mReceiverRegistered = false;

    @Override
    public void initView() {
        //初始化 标题栏
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.wifi_setting)).enableBack(this);
        tv_wifi_support_tip = (TextView) rootView.findViewById(R.id.tv_wifi_support_tip);
        et_password = (EditText) rootView.findViewById(R.id.et_password);
        // Every edit re-evaluates the Next button, so typing the first character activates it and
        // deleting the last one deactivates it.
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
        checkbox_eye = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_eye);
        checkbox_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //选择状态 显示明文--设置为可见的密码
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Moves the cursor back to the end of the text after the display mode changes.
                    et_password.setSelection(et_password.getText().length());
                } else {
                    //默认状态显示密码--设置文本 为隐藏的密码
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });

        checkbox_no_password = (AppCompatCheckBox) rootView.findViewById(R.id.checkbox_no_password);
        checkbox_no_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking clears and disables the field. Unchecking re-enables it empty, so Next
                // stays inactive until a password is typed.
                if (isChecked) {
                    et_password.setText("");
                    et_password.setEnabled(false);
                } else {
                    et_password.setEnabled(true);
                }
                updateBtnNext();
            }
        });

        tv_wifi_ssid = (TextView) rootView.findViewById(R.id.tv_wifi_ssid);
        btn_switch_wifi = (TextView) rootView.findViewById(R.id.btn_switch_wifi);
        btn_switch_wifi.setOnClickListener(this);
        btn_next = (TextView) rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        buttonSkinWrapper = new ButtonSkinWrapper(btn_next);
        // Sets the button's first state: empty password and unchecked box give inactive.
        updateBtnNext();
    }

    private void updateBtnNext() {
        // Active when at least one character is typed or no-password is checked. For example, ""
        // with the box unchecked gives false, and "a" gives true.
        boolean active = (et_password.getText().length() > 0 || checkbox_no_password.isChecked());
        buttonSkinWrapper.setActive(active);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        // The title bar is the view that takes the fullscreen padding.
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {

        // On Android 9 and later the receiver is registered only after location access is granted.
        // If it is denied, wifiInfo stays null and Next shows the permission dialog instead.
        if (isSDKAtLeastP()) {// 定位权限, 获取Wifi名字
            // If permission was already granted, the receiver is registered at once with no
            // prompt.
            int permissionState = ContextCompat.checkSelfPermission(_mActivity, locationPermission());
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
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
        switch (requestCode) {
            case REQUEST_PERMISSION:
                // Only a grant registers the receiver. An empty result array, which can come from
                // a cancelled request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registerBroadcastReceiver();
                }
                break;
        }
    }

    /**
     * @return whether Android 9.0 (API 28) or later
     */
    private boolean isSDKAtLeastP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * API 29 and later need fine location to read Wi-Fi details, and API 28 gets coarse location.
     * For example, SDK 28 gives ACCESS_COARSE_LOCATION and SDK 29 gives ACCESS_FINE_LOCATION.
     */
    private String locationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
    }

    public void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Location-provider changes are watched only on the same versions that gate on location
        // permission, since turning location on or off there can change whether the SSID can be
        // read.
        if (isSDKAtLeastP()) {
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        }
        // NETWORK_STATE_CHANGED_ACTION is a sticky broadcast, so the current state arrives right
        // after registering and fills in the SSID without a separate query.
        _mActivity.registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        if (mReceiverRegistered) _mActivity.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void onWifiChanged(WifiInfo wifiInfo) {
        // A placeholder unknown SSID means there is no readable connection, the same as null.
        if (wifiInfo != null && "<unknown ssid>".equals(wifiInfo.getSSID())) {
            wifiInfo = null;
        }
        this.wifiInfo = wifiInfo;

        // Clearing both the text and the tag keeps the label from showing a network that is no
        // longer readable.
        if (wifiInfo == null) {
            tv_wifi_ssid.setText("");
            tv_wifi_ssid.setTag(null);
        } else {
            String ssid = wifiInfo.getSSID();
            // 去掉SSID前后的引号
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            tv_wifi_ssid.setText(ssid);
            // The tag holds the unquoted SSID converted to bytes by ByteUtil, next to the text
            // shown.
            tv_wifi_ssid.setTag(ByteUtil.getBytesByString(ssid));
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_switch_wifi) {
            // Opens the system Wi-Fi settings. When the connection changes, the registered
            // receiver updates the label.
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (v == btn_next) {
            hideSoftKeyboard(v);
            // Next cannot go on without a network. The user is asked for the missing permission
            // first, and only when it is already granted is told to connect to Wi-Fi.
            if (wifiInfo == null) {
                int permissionState = ContextCompat.checkSelfPermission(_mActivity, locationPermission());
                if (permissionState != PackageManager.PERMISSION_GRANTED) {
                    final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                    // Confirming the dialog sends a new permission request under the same request
                    // code as initData.
                    dialog.content("请允许应用获取位置信息以获取WIFI网络名称").activeButton(R.string.ok,new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            String[] perms = {locationPermission()};
                            requestPermissions(perms, REQUEST_PERMISSION);
                        }
                    }).show();
                } else {
                    ToastUtil.show("请先连接一个WIFI网络");
                }
                return;
            }
            // Reuses an EquesAddQRFragment that is already in the activity's stack, and SINGLETASK
            // asks for that instance to be brought forward instead of adding another.
            EquesAddQRFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(EquesAddQRFragment.class);
            if (fragment == null) {
                fragment = new EquesAddQRFragment();
            }
            Bundle bundle = new Bundle();
            // The quotes are stripped again from wifiInfo itself instead of reading the label,
            // with the same rule as onWifiChanged.
            String ssidValue = wifiInfo.getSSID();
            // 去掉SSID前后的引号
            if (ssidValue.startsWith("\"") && ssidValue.endsWith("\"")) {
                ssidValue = ssidValue.substring(1, ssidValue.length() - 1);
            }
            bundle.putString("ssid", ssidValue);
            bundle.putString("bssid", wifiInfo.getBSSID());
            // The password is an empty string when no-password is checked, because checking it
            // clears the field.
            bundle.putString("password", et_password.getText().toString());
            fragment.setArguments(bundle);
            start(fragment, SINGLETASK);
        }
    }

    @Override
    public int getLayoutResID() {
        // The layout must provide every view ID looked up in initView.
        return R.layout.fragment_wozailock_add_wifi_set;
    }
}
