/*
 * Shows the first step of adding the device: a title bar with a back arrow, an instruction text
 * and picture, and a button. initView binds the views, initData fills in the fixed text and image,
 * and pressing the button moves on to the waiting fragment, which starts the QR scan.
 */
package com.elralio.smarthome.ui.device.music.add;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

public class XWMusicAddTip1Fragment extends BaseSupportFragment {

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
        // The back arrow delegates to the activity's back handling, so it behaves like the system
        // back key.
        titleView.title(getString(R.string.add_device))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                });

        tv_step = (TextView) rootView.findViewById(R.id.tv_step);
        iv_tip = (ImageView) rootView.findViewById(R.id.iv_tip);
        btn_next = (TextView) rootView.findViewById(R.id.btn_next);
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
        // The text tells the user to install and power the device, open the settings of the music
        // panel and scan its app QR code; the button reads scan to add.
        tv_step.setText("正确安装好设备，并接通电源，进入背景音乐平板的“设置”界面，选择“APP入口二维码”，扫描二维码");
        iv_tip.setImageResource(R.mipmap.image_device_add_bm_xw_1);
        btn_next.setText("扫描添加");

    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            XWMusicAddWaitingFragment fragment =
                    ((BaseSupportActivity) _mActivity).findFragment(XWMusicAddWaitingFragment.class);
            if (fragment == null) {
                fragment = new XWMusicAddWaitingFragment();
            }
            // An existing waiting fragment is reused if the activity already holds one, and
            // SINGLETASK keeps a second copy off the stack.
            start(fragment, SINGLETASK);
        }
    }
}
