/*
 * Instruction step during Wi-Fi setup. The back icon pops it and the next button opens the waiting
 * step. It keeps no state of its own and passes its arguments bundle on unchanged, so the name and
 * type gathered earlier stay available downstream.
 */
package com.elralio.smarthome.ui.device.wozailock.add;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

public class WozailockAddPressSetTipFragment extends BaseSupportFragment {
    private TitleView titleView;
    private TextView btn_next;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.wifi_setting))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pop();
                    }
                });
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_next) {
            // An existing waiting fragment is reused and started in single-task mode, so pressing
            // next again does not stack a second waiting screen.
            WozailockAddWaitingFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(WozailockAddWaitingFragment.class);
            if (fragment == null) {
                fragment = new WozailockAddWaitingFragment();
            }
            fragment.setArguments(getArguments());
            start(fragment, SINGLETASK);
        }
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_add_press_set_tip;
    }
}
