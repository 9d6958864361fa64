/*
 * First step of adding an Orvibo gateway: shows a power-and-cable instruction with an image. It
 * retitles the screen for Wi-Fi setup when the host activity's intent asks for it. The next button
 * moves on to the search fragment.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewayorvibo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

public class GatewayOrviboAddTip1Fragment extends BaseSupportFragment {

    private TitleView titleView;
    private TextView tv_step;
    private ImageView iv_tip;
    private TextView btn_next;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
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
    public void initData(@Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        Intent intent = _mActivity.getIntent();
        // The flag comes from the activity's intent, not the fragment arguments. It defaults to
        // false, which keeps the add_device title set in initView.
        boolean isWifiConfig = intent.getBooleanExtra("isWifiConfig", false);
        String type = intent.getStringExtra("type");
        if(isWifiConfig){
            titleView.title(getString(R.string.wifi_setting));
        }

        tv_step.setText("将设备接通电源，连接网线，然后点击下一步");
        iv_tip.setImageResource(R.mipmap.image_device_add_gw_or_1);
    }

    @Override
    public int getLayoutResID() {
        // This reuses the generic first-tip layout, which supplies tv_step, iv_tip and btn_next.
        return R.layout.fragment_wlzigbee_add_tip1;
    }

    @Override
    public void onClickView(View v) {
        if(v == btn_next){
            // A search fragment already on the stack is reused, and SINGLETASK start avoids
            // pushing a duplicate, so returning here and tapping next again does not stack
            // searches.
            GatewayOrviboAddSearchFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(GatewayOrviboAddSearchFragment.class);
            if(fragment == null){
                fragment = new GatewayOrviboAddSearchFragment();
            }
            start(fragment, SINGLETASK);
        }
    }
}
