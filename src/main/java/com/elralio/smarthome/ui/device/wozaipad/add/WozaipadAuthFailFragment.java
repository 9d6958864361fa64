/*
 * Screen shown after a failed QR-code login authorization. Retry ends the host activity with
 * RESULT_OK and a "type" extra of 2, which the caller can tell apart from the success value 1 set
 * in WozaipadAuthFragment. Cancel just finishes the activity.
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
import com.elralio.smarthome.support.view.TitleView;

public class WozaipadAuthFailFragment extends BaseSupportFragment {

    private static final String GET_DATA = "GET_DATA";

    private TitleView titleView;
    private TextView btn_retry;
    private TextView btn_cancel;

    private String qrCode;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozaipad_auth_fail;
    }

    @Override
    public void initView() {
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        // The back arrow goes through the host activity's back handling rather than popping this
        // fragment directly.
        titleView.title(getString(R.string.auth_login)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
        btn_retry = (TextView) rootView.findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);
        btn_cancel = (TextView) rootView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            qrCode = bundle.getString("qrCode");
        }
    }

    @Override
    public void onClickView(View v) {
        // Retry does not call the API again from here; it hands the decision back to the activity
        // that started the auth flow.
        if (v == btn_retry) {
            Intent intent = new Intent();
            intent.putExtra("type", 2);
            _mActivity.setResult(Activity.RESULT_OK, intent);
            _mActivity.finish();

        } else if (v == btn_cancel) {
            // No result is set, so the caller receives Android's default RESULT_CANCELED.
            _mActivity.finish();
        }
    }
}
