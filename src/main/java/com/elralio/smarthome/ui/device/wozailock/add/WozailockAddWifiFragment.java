/*
 * Collects the Wi-Fi network the lock should join and hands it to the next setup step. On Android
 * P and later the SSID is read only after location permission is granted. So initData either
 * requests the permission or registers a broadcast receiver at once. The receiver follows
 * network-state changes, and location-provider changes on P and later, and calls onWifiChanged,
 * which stores the WifiInfo and shows the SSID without quotes. A click on Next checks for a
 * connected network that is not 5 GHz, then puts ssid, bssid and password into the arguments and
 * opens the press-set tip screen.
 */
package com.elralio.smarthome.ui.device.wozailock.add;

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

public class WozailockAddWifiFragment extends BaseSupportFragment {

    /**
     * Request code used by both initData and the permission dialog, and matched in
     * onRequestPermissionsResult.
     */
    public final static int REQUEST_PERMISSION = 1;

    private TitleView titleView;

    private EditText et_password;
    private TextView tv_wifi_ssid;
    private TextView btn_switch_wifi;

    private AppCompatCheckBox checkbox_eye;
    private AppCompatCheckBox checkbox_no_password;

    /**
     * Last connection reported by the receiver. Null means no network or an unreadable SSID, and
     * it blocks the Next click.
     */
    private WifiInfo wifiInfo;
    private TextView btn_next;
    private ButtonSkinWrapper buttonSkinWrapper;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.wifi_setting)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        et_password = rootView.findViewById(R.id.et_password);
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateBtnNext();
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        checkbox_eye = rootView.findViewById(R.id.checkbox_eye);
        checkbox_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //如果选中，显示密码
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Keeps the cursor at the end of the text after the display mode changes.
                    et_password.setSelection(et_password.getText().length());
                } else {
                    //否则隐藏密码
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });
        checkbox_no_password = rootView.findViewById(R.id.checkbox_no_password);
        checkbox_no_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Clearing the text fires onTextChanged. The field stays disabled until the
                    // box is unchecked.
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
        // Sets the initial state: an empty password with the box unchecked leaves the button
        // inactive.
        updateBtnNext();
    }

    private void updateBtnNext() {
        // Active when the password is non-empty or when no password is declared. For example, "a"
        // gives true, and an empty field with the box unchecked gives false.
        buttonSkinWrapper.setActive(et_password.getText().length() > 0 || checkbox_no_password.isChecked());
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_wifi_set;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // 需要获取权限才能获取到wifi的ssid
        if (isSDKAtLeastP()) {
            // 如果获取不到权限，先动态获取权限
            if (ContextCompat.checkSelfPermission(_mActivity, locationPermission()) != PackageManager.PERMISSION_GRANTED) {
                // Registration then waits for onRequestPermissionsResult. If the permission is
                // denied, no receiver is registered and wifiInfo stays null.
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
            // An empty result array, for example when the request is cancelled, registers nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerBroadcastReceiver();
            }
        }
    }

    private boolean isSDKAtLeastP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    private String locationPermission() {
        // Fine location on Q and later, coarse on P. Below P, initData skips the request, but
        // onClickView still checks this permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                    // Uses the WifiInfo carried in the intent if there is one, and otherwise asks
                    // WifiManager.
                    WifiInfo info = intent.hasExtra(WifiManager.EXTRA_WIFI_INFO) ? (WifiInfo)intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO) : wifiManager.getConnectionInfo();
                    // The system reports this SSID when it withholds the name. It is treated as no
                    // network.
                    if (info != null && "<unknown ssid>".equals(info.getSSID())) {
                        info = null;
                    }
                    onWifiChanged(info);
                    break;
                }
                case LocationManager.PROVIDERS_CHANGED_ACTION: {
                    // This intent carries no WifiInfo, so the current connection is read directly.
                    WifiInfo info = wifiManager.getConnectionInfo();
                    onWifiChanged(info);
                    break;
                }
            }
        }
    };

    private boolean mReceiverRegistered = false;

    public void registerBroadcastReceiver() {
        // The strings are the literal values of the two actions matched in onReceive. The
        // network-state broadcast is sticky, so registration delivers the current state at once.
        IntentFilter filter = new IntentFilter("android.net.wifi.STATE_CHANGE");
        if (isSDKAtLeastP()) {
            filter.addAction("android.location.PROVIDERS_CHANGED");
        }
        _mActivity.registerReceiver(mReceiver, filter);
        // Lets onDestroy unregister only a registered receiver. Unregistering one that was never
        // registered throws IllegalArgumentException.
        mReceiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        if (mReceiverRegistered) {
            _mActivity.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    private void onWifiChanged(WifiInfo info) {
        this.wifiInfo = info;
        if (info == null) {
            tv_wifi_ssid.setText("");
            tv_wifi_ssid.setTag(null);
        } else {
            String ssid = info.getSSID();
            // getSSID wraps UTF-8 names in quotes. For example, "Home" with quotes becomes Home.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length()-1);
            }
            tv_wifi_ssid.setText(ssid);
            // The tag keeps the SSID as bytes, in the same conversion the Esptouch task uses.
            tv_wifi_ssid.setTag(ByteUtil.getBytesByString(ssid));
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_switch_wifi) {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (v == btn_next) {
            hideSoftKeyboard(v);
            // With no network known, a missing permission shows a dialog that asks for it again.
            // Otherwise a toast asks the user to connect first. Both cases stop here.
            if (wifiInfo == null) {
                // 如果获取不到权限，先动态获取权限
                if (ContextCompat.checkSelfPermission(_mActivity, locationPermission()) != PackageManager.PERMISSION_GRANTED) {
                    CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                    dialog.content("请允许应用获取位置信息以获取WIFI网络名称")
                            .activeButton(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    String[] permissions = {locationPermission()};
                                    requestPermissions(permissions, REQUEST_PERMISSION);
                                }
                            })
                            .show();
                } else {
                    ToastUtil.show("请先连接一个WIFI网络");
                }
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int frequency = wifiInfo.getFrequency();
                // Frequency is in MHz. For example, 5180 is rejected, while 2437 passes.
                if (frequency > 4900 && frequency < 5900) {
                    // Connected to 5G WI-FI
                    ToastUtil.show("门锁暂不支持5G网络");
                    return;
                }
            }
            // Reuses the fragment if it is already on the stack instead of creating a second one.
            WozailockAddPressSetTipFragment wozailockAddPressSetTipFragment = ((BaseSupportActivity) _mActivity).findFragment(WozailockAddPressSetTipFragment.class);
            if (wozailockAddPressSetTipFragment == null) {
                wozailockAddPressSetTipFragment = new WozailockAddPressSetTipFragment();
            }
            // The same argument bundle is extended, so values from earlier steps travel on. The
            // ssid, bssid and password keys match those that WozailockAddWaitingFragment reads.
            Bundle bundle = getArguments();
            String ssid = wifiInfo.getSSID();
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length()-1);
            }
            bundle.putString("ssid", ssid);
            bundle.putString("bssid", wifiInfo.getBSSID());
            // Empty when the no-password box is checked, because that box clears the field.
            bundle.putString("password", et_password.getText().toString());
            wozailockAddPressSetTipFragment.setArguments(bundle);
            start(wozailockAddPressSetTipFragment, 2);
        }
    }
}
