/*
 * First step of authorizing a login from a scanned QR code, with the code read from the "qrCode"
 * argument. Next shows a loading dialog and calls authLoginByQRCode. On success it dismisses the
 * dialog, shows a toast, refreshes the device cache from the network, returns RESULT_OK with
 * "type" 1 and finishes the host activity. On failure it dismisses the dialog and pushes
 * WozaipadAuthFailFragment. Later simply finishes the activity.
 */
package com.elralio.smarthome.ui.device.wozaipad.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.WozaipadApiUnit;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class WozaipadAuthFragment extends BaseSupportFragment {

    /**
     * The tag links the loading dialog shown on Next with the dismiss calls in both callbacks.
     */
    private static final String GET_DATA = "GET_DATA";

    private TitleView titleView;
    private TextView btn_next;
    private TextView btn_later;

    private String qrCode;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozaipad_auth;
    }

    @Override
    public void initView() {
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.auth_login)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
        btn_next = (TextView) rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
        btn_later = (TextView) rootView.findViewById(R.id.btn_later);
        btn_later.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // qrCode stays null when no arguments were given, and it is passed to the API as is.
            qrCode = bundle.getString("qrCode");
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            // The dialog is shown before the request, and each callback dismisses it first so it
            // never stays up after a reply.
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
            WozaipadApiUnit.getInstance().authLoginByQRCode(qrCode, new CommonApiListener() {
                @Override
                public void onSuccess(Object o) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show("授权成功");
                    // Reloads the device list so that screens reading the cache see the newly
                    // authorized state; no listener is passed, so this callback does not wait for
                    // it.
                    DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                    Intent intent = new Intent();
                    // Type 1 marks success to the caller; the fail screen's retry uses 2.
                    intent.putExtra("type", 1);
                    _mActivity.setResult(Activity.RESULT_OK, intent);
                    _mActivity.finish();

                }

                @Override
                public void onFail(int code, String message) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    // Reuses an already attached fail fragment if present; no arguments are set on
                    // it here.
                    WozaipadAuthFailFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(WozaipadAuthFailFragment.class);
                    if (fragment == null) {
                        fragment = new WozaipadAuthFailFragment();
                    }
                    start(fragment, 2);
                }
            });
        } else if (v == btn_later) {
           // Leaves without a result, so the caller sees RESULT_CANCELED.
           _mActivity.finish();
        }
    }
}
