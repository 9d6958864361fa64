/*
 * Shows the first instruction screen for adding a gateway and, when its next button is tapped,
 * pushes the second instruction screen onto the fragment stack. The back arrow in the title bar
 * goes back through the hosting activity's back handling, so this screen follows the same back
 * behaviour as the rest of the flow.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewaywl;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

public class GatewayWLAddTip1Fragment extends BaseSupportFragment {
    private TitleView titleView;
    private TextView btn_next;
    
    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlgateway_add_tip1;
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
        // Gives the base class the title bar as the view it uses for full-screen padding.
        return titleView;
    }
    
    @Override
    public void initData(Bundle savedInstanceState) {
        getArguments();
    }
    
    @Override
    public void onClickView(View v) {
        if(v == btn_next){
            // Reuses an instance of the next screen that the activity already holds, or creates
            // one. In both cases its arguments are replaced with a new bundle that carries a name
            // entry.
            GatewayWLAddTip2Fragment gatewayWLAddTip2Fragment = ((BaseSupportActivity)_mActivity).findFragment(GatewayWLAddTip2Fragment.class);
            if(gatewayWLAddTip2Fragment == null)
                gatewayWLAddTip2Fragment = new GatewayWLAddTip2Fragment();
            Bundle bundle = new Bundle();
            bundle.putString("name", "");
            gatewayWLAddTip2Fragment.setArguments(bundle);
            start(gatewayWLAddTip2Fragment, 2);
        }
    }
}
