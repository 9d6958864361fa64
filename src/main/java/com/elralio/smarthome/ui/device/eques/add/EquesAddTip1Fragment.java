/*
 * First step of the add flow. It shows power-on and phone Wi-Fi instructions with a tip image, and
 * the next button moves on to EquesAddWifiFragment. The title switches to the Wi-Fi setting string
 * when the activity was started with the isWifiConfig extra set.
 */
package com.elralio.smarthome.ui.device.eques.add;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

public class EquesAddTip1Fragment extends BaseSupportFragment {
    private TitleView titleView;
    private TextView tv_step;
    private ImageView iv_tip;
    private TextView btn_next;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_tip1;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        // Back goes through the host activity's back handling instead of popping this fragment
        // directly.
        titleView.title(getString(R.string.add_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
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
        Bundle arguments = getArguments();
        boolean isNetworkConfig = _mActivity.getIntent().getBooleanExtra("isWifiConfig", false);
        if (isNetworkConfig) {
            titleView.title(getString(R.string.wifi_setting));
        }

        String type = _mActivity.getIntent().getStringExtra("type");
        // The step text is set here in code because the layout is also used by the QR step, which
        // fills in its own text.
        tv_step.setText("1、智能猫眼叮咚mini S开机\n2、将手机连接到WiFi");
        iv_tip.setImageResource(R.mipmap.image_device_add_cm_yk_1);
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            // Reuses an instance of the next step if one is found and starts it in SINGLETASK
            // mode, so the step is not stacked twice.
            EquesAddWifiFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(EquesAddWifiFragment.class);
            if (fragment == null) {
                fragment = new EquesAddWifiFragment();
            }
            start(fragment, BaseSupportFragment.SINGLETASK);
        }
    }
}
