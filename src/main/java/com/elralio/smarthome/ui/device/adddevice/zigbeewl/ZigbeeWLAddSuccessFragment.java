/*
 * Result screen shown after a device has been bound; both the done button and the back arrow
 * finish the activity, ending the add flow. It stores the "gatewayId" argument when one is given.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewl;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.view.TitleView;

/**
 * 添加设备成功
 */
public class ZigbeeWLAddSuccessFragment extends BaseSupportFragment {
    private String gatewayId;
    private TitleView titleView;
    private TextView btn_done;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.result)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back finishes the activity rather than returning to the earlier steps.
                _mActivity.finish();
            }
        });
        btn_done = rootView.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle bundle) {
        Bundle args = getArguments();
        if (args != null) {
            // Left null when the fragment was started without arguments.
            gatewayId = args.getString("gatewayId");
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_done) {
            _mActivity.finish();
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_success;
    }
}
