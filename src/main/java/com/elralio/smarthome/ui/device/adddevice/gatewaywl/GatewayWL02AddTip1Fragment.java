/*
 * Shows an introductory step of the gateway add flow, with a back arrow in the title and a next
 * button that moves on to the gateway ID and password entry fragment. The back arrow hands control
 * to the host activity's back handling. The next click reuses the input fragment if the activity
 * already holds one, then gives it a new bundle whose "name" is empty.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewaywl;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

public class GatewayWL02AddTip1Fragment extends BaseSupportFragment {

    private TitleView titleView;
    private TextView btn_next;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlgateway_wl02_add_tip1;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        // Back goes through the activity's onBackPressedSupport, so this screen takes the same
        // back path as the rest of the activity.
        titleView.title(getString(R.string.add_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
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
    public void initData(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            // An input fragment already held by the activity is reused; a new one is created only
            // when the lookup returns null.
            GatewayWLAddInputInfoFragment inputInfoFragment = ((BaseSupportActivity) _mActivity).findFragment(GatewayWLAddInputInfoFragment.class);
            if (inputInfoFragment == null) {
                inputInfoFragment = new GatewayWLAddInputInfoFragment();
            }
            Bundle bundle = new Bundle();
            bundle.putString("name", "");
            // The arguments are replaced on every tap, so a reused instance gets the same bundle
            // as a new one.
            inputInfoFragment.setArguments(bundle);
            start(inputInfoFragment, BaseSupportFragment.SINGLETASK);
        }
    }

}
