/*
 * Result screen for a failed add: it shows a type-specific tip from ZigbeeWlAddDataManager using
 * the "type" intent extra, the retry button opens AddDeviceActivity, and the back arrow finishes
 * the activity. It also stores the "gatewayId" argument when one is given.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.AddDeviceActivity;

/**
 * 添加设备失败
 */
public class ZigbeeWLAddFailedFragment extends BaseSupportFragment {
    private String gatewayId;
    private TitleView titleView;
    private TextView tv_tip4;
    private TextView btn_retry;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.result)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole activity instead of popping a fragment, so back leaves the
                // add flow.
                _mActivity.finish();
            }
        });
        tv_tip4 = rootView.findViewById(R.id.tv_tip4);
        btn_retry = rootView.findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);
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
        // Uses the same "type" extra as the tip and connecting screens, so all three show text for
        // one device type.
        tv_tip4.setText(ZigbeeWlAddDataManager.getFailedTip4Text(type));
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_retry) {
            // Starts AddDeviceActivity on top without finishing this activity.
            Intent i = new Intent(_mActivity, AddDeviceActivity.class);
            startActivity(i);
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_failed;
    }
}
