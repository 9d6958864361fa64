/*
 * Shows the first step of adding the lock: a title with a back arrow, step instructions, an
 * illustration and a next button. initView binds the views, and initData fills them with fixed
 * text and a fixed image. A tap on the next button pushes the waiting fragment, which opens the QR
 * scanner.
 */
package com.elralio.smarthome.ui.device.lock.add;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

public class LSLockAddTip1Fragment extends BaseSupportFragment {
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
        // The fragment itself is the listener, so the tap arrives in onClickView.
        btn_next.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String type = _mActivity.getIntent().getStringExtra("type");
        // Fixed two-step text split by a newline: install the battery, then scan the QR code on
        // the device to bind it.
        String stepText = "1、安装电池\n2、扫描设备上的二维码进行绑定";
        tv_step.setText(stepText);
        iv_tip.setImageResource(R.mipmap.image_device_add_lc_ls_1);
        btn_next.setText("扫描添加");
    }


    @Override
    public void onClickView(View v) {
        if(v == btn_next){
            // Reuses a waiting fragment already held by the activity if there is one, and
            // otherwise creates a new one.
            LSLockAddWaitingFragment fragment= ((BaseSupportActivity) _mActivity).findFragment(LSLockAddWaitingFragment.class);
            if(fragment == null) {
                fragment = new LSLockAddWaitingFragment();
            }
            // launch mode 2
            start(fragment, 2);
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_tip1;
    }

}
