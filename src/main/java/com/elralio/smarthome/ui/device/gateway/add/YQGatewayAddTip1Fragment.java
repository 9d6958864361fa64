/*
 * Shows the first instruction step of adding the gateway: a fixed hint text, a hint image and a
 * button labelled to scan and add. The back arrow hands off to the host activity's back handling.
 * The button opens the waiting fragment, which starts the QR scan.
 */
package com.elralio.smarthome.ui.device.gateway.add;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

public class YQGatewayAddTip1Fragment extends BaseSupportFragment {

    private TitleView titleView;

    private TextView tv_step;
    private ImageView iv_tip;
    private TextView btn_next;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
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
    public void initData(Bundle savedInstanceState) {

        Bundle args = getArguments();
        String type =_mActivity.getIntent().getStringExtra("type");

        // The text and image are fixed rather than chosen from arguments; the step text tells the
        // user to power the device and plug in a network cable before going on.
        tv_step.setText("将设备接通电源，连接网线，然后点击下一步");
        iv_tip.setImageResource(R.mipmap.image_device_add_gw_yq_1);
        btn_next.setText("扫描添加");
    }

    @Override
    public void onClickView(View v) {
        // Reuses a waiting fragment the activity already holds when findFragment finds one, and
        // starts it in SINGLETASK mode.
        if(v == btn_next) {
            // 即将要跳转的目标  Fragment
            YQGatewayAddWaitingFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(YQGatewayAddWaitingFragment.class);
            if(fragment == null){
                fragment = new YQGatewayAddWaitingFragment();
            }

            start(fragment, SINGLETASK);
        }
    }


    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_tip1;
    }
}
