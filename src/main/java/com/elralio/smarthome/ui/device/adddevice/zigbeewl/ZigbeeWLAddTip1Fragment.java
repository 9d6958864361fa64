/*
 * First instruction step: it shows step 1 text and an image chosen by the "type" intent extra, and
 * the next button sends an access-network request for the chosen gateway through PublishHelper.
 * Only when a gateway id is set and the publish returns true does it move on to
 * ZigbeeWLAddConnectingFragment; otherwise a failure toast is shown and the screen stays.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewl;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.mqtt.MQTTCmdHelper;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;

public class ZigbeeWLAddTip1Fragment extends BaseSupportFragment {
    /**
     * Comes from the "gatewayId" argument set by the add activity or the gateway picker; while
     * null, the next button only shows the failure toast.
     */
    private String gatewayId;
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
    public void initData(Bundle bundle) {
        Bundle args = getArguments();
        if (args != null) {
            gatewayId = args.getString("gatewayId");
        }

        String type = _mActivity.getIntent().getStringExtra("type");
        tv_step.setText(ZigbeeWlAddDataManager.getStep1Text(type));
        iv_tip.setImageResource(ZigbeeWlAddDataManager.getStep1Image(type));
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_next) {
            // The && short-circuits, so with a null gateway id no request is built or published.
            if (gatewayId != null && PublishHelper.publishRequest(MQTTCmdHelper.createAccessNetwork(gatewayId))) {
                ZigbeeWLAddConnectingFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(ZigbeeWLAddConnectingFragment.class);
                if (fragment == null) {
                    fragment = new ZigbeeWLAddConnectingFragment();
                }
                Bundle bundle = new Bundle();
                bundle.putString("name", "");
                fragment.setArguments(bundle);
                // Started in SINGLETASK mode; the connecting screen reads the type from the
                // intent, not from this bundle.
                start(fragment, SINGLETASK);
            } else {
                // Shown both when no gateway was chosen and when publishing the request returned
                // false.
                ToastUtil.show(R.string.operation_failed);
            }
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_tip1;
    }
}
