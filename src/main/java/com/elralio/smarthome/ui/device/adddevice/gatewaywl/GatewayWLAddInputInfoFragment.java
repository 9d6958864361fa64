/*
 * Collects a gateway ID, either typed or filled in from a QR scan, and a password, then binds the
 * gateway to the current account. On next, it first asks the server who owns the device. An
 * unowned device is bound straight away, and one already bound to this user only gets a notice.
 * One bound to someone else needs confirmation first, and the dialog shows a masked phone number.
 * A successful bind refreshes the device cache and opens the success fragment with the gateway ID.
 * The gateway type comes from the host activity's intent and not from this fragment's arguments.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewaywl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.CheckBindBean;
import com.elralio.smarthome.support.preference.Preference;
import com.elralio.smarthome.support.util.MD5Util;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.ButtonSkinWrapper;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.support.zxing.QRCodeActivity;

public class GatewayWLAddInputInfoFragment extends BaseSupportFragment {

    /**
     * Tag used by the show and dismiss calls of the loading dialog; the ownership check and the
     * bind request use the same tag.
     */
    private static final String GET_DATA = "get_data";
    /**
     * Request code matched in onActivityResult to pick out the QR scanner's result.
     */
    private static final int REQUEST_QR = 2;
    private TitleView titleView;
    private EditText et_gateway_id, et_password;
    private ButtonSkinWrapper buttonSkinWrapper;
    private View iv_scan;
    private AppCompatCheckBox checkbox_eye;
    private TextView btn_next;
    /**
     * Set in initData from the activity's "type" extra and sent with the bind call; it is null
     * when the extra is missing.
     */
    private String gatewayType;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlgateway_add_input_info;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });

        et_gateway_id = rootView.findViewById(R.id.et_gateway_id);
        et_password = rootView.findViewById(R.id.et_password);
        iv_scan = rootView.findViewById(R.id.iv_scan);
        iv_scan.setOnClickListener(this);
        checkbox_eye = rootView.findViewById(R.id.checkbox_eye);
        checkbox_eye = rootView.findViewById(R.id.checkbox_eye);
        checkbox_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked shows the password as plain text, unchecked masks it; in both cases the
                // caret is put back at the end of the text.
                if (isChecked) {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                } else {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });

        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        buttonSkinWrapper = new ButtonSkinWrapper(btn_next);
        buttonSkinWrapper.setSimpleStateWatcher(et_gateway_id, et_password);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Only "GW_WL02" changes the screen here, swapping in its own device picture; any other
        // type keeps the layout's default image.
        gatewayType = _mActivity.getIntent().getStringExtra("type");
        if (TextUtils.equals(gatewayType, "GW_WL02")) {
            ImageView iv_device_image = rootView.findViewById(R.id.iv_device_image);
            iv_device_image.setImageResource(R.mipmap.image_device_add_gw_wl02_3);
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == iv_scan) {
            Intent scanIntent = new Intent(_mActivity, QRCodeActivity.class);
            startActivityForResult(scanIntent, REQUEST_QR);
        } else if (v == btn_next) {
            // The ID is sent as typed, without trimming or an empty check, so the server's reply
            // decides what happens to a blank ID.
            final String deviceId = et_gateway_id.getText().toString();
            checkDeviceBindStatus(gatewayType, deviceId);
            hideSoftKeyboard(et_gateway_id);
        }
    }

    private void checkDeviceBindStatus(final String type, final String deviceId) {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().checkDeviceBindInfo(deviceId, new CommonApiListener<CheckBindBean>() {
            @Override
            public void onSuccess(CheckBindBean result) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // A device counts as bound only when it has an owner uid and flag is 1. For
                // example, uid "a1" with flag 0 still goes straight to binding.
                if (TextUtils.isEmpty(result.uid) || result.flag != 1) {
                    bindDevice(type, deviceId);
                } else {
                    // The same owner means this account already has the device, so only a notice
                    // is shown and no bind request is made.
                    if (Preference.getPreferences().getUserID().equals(result.uid)) {
                        DialogUtil.showNoticeDialog(_mActivity, null,
                                getString(R.string.you_have_bind_the_device), getString(R.string.i_know));
                    } else {
                        // Another account owns it: "continue" closes the dialog and binds anyway,
                        // while "cancel" only closes the dialog.
                        final CommonDialog dialog = DialogUtil.getCommonDialog(_mActivity);
                        dialog.content(String.format(getString(R.string.device_have_bean_bound), result.getAnonymousPhone()))
                                .negativeButton(R.string.continue_add, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        bindDevice(type, deviceId);
                                    }
                                }).activeButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                // A failed check closes the loading dialog and shows the server message; no bind
                // is attempted.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    private void bindDevice(String type, final String deviceId) {
        // The password is read when binding starts, not when next was tapped, so text edited while
        // the ownership dialog was open is what gets sent, after passing through MD5Util.encrypt.
        String password = et_password.getText().toString();
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        DeviceApiUnit.getInstance().bindDevice(deviceId, type, MD5Util.encrypt(password), new CommonApiListener() {
            @Override
            public void onSuccess(Object result) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The device cache is refreshed with no listener, then the success fragment is
                // started with the gateway ID under "deviceId", which it uses to load the child
                // devices.
                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                GatewayWLAddSuccessFragment addSuccessFragment = ((BaseSupportActivity) _mActivity).findFragment(GatewayWLAddSuccessFragment.class);
                if (addSuccessFragment == null) {
                    addSuccessFragment = new GatewayWLAddSuccessFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putString("deviceId", deviceId);
                addSuccessFragment.setArguments(bundle);
                start(addSuccessFragment, BaseSupportFragment.SINGLETASK);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The ID field is filled only from a successful scan result with data; a cancelled scan
        // leaves the field unchanged. The "content" extra fills the field, and the caret moves to
        // its end.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_QR) {
                if (data != null) {
                    String id = data.getStringExtra("content");
                    et_gateway_id.setText(id);
                    et_gateway_id.setSelection(et_gateway_id.getText().length());
                }
            }
        }
    }

}
