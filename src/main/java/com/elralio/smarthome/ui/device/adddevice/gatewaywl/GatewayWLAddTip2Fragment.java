/*
 * Shows the second instruction screen for adding a gateway, and its next button pushes the screen
 * where the gateway's details are entered. The title-bar back arrow goes through the hosting
 * activity's back handling, so it returns to the first instruction screen.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewaywl;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

public class GatewayWLAddTip2Fragment extends BaseSupportFragment {
    private TitleView titleView;
    private TextView btn_next;
    
    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlgateway_add_tip2;
    }
    
    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
        btn_next = rootView.findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }
    
    @Override
    protected View getFullscreenPaddingLayout() {
        // The title bar is the view the base class pads when the screen is laid out full screen.
        return titleView;
    }
    
    @Override
    public void initData(Bundle savedInstanceState) {
        getArguments();
    }
    
    @Override
    public void onClickView(View v) {
        if(v == btn_next){
            // Looks up an input screen the activity already holds and makes a new one only if none
            // is found. Either way it gets a new bundle with a name entry before it is started.
            GatewayWLAddInputInfoFragment gatewayWLAddInputInfoFragment = ((BaseSupportActivity)_mActivity).findFragment(GatewayWLAddInputInfoFragment.class);
            if(gatewayWLAddInputInfoFragment == null)
                gatewayWLAddInputInfoFragment = new GatewayWLAddInputInfoFragment();
            Bundle bundle = new Bundle();
            bundle.putString("name", "");
            gatewayWLAddInputInfoFragment.setArguments(bundle);
            start(gatewayWLAddInputInfoFragment, 2);
        }
    }
}
