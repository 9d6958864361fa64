/*
 * Shows a lock's name, serial and firmware version inside the host activity. initView binds the
 * title bar and the three text views. initData then reads "deviceId" and "type" from the arguments
 * and shows a default name for the type. It opens a loading dialog keyed by TAG and requests
 * static info, which replaces the name through productCode and fills in the serial from thingId
 * and the version. The dialog is dismissed after both success and failure.
 */
package com.elralio.smarthome.ui.device.wozailock;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceStaticInfoBean;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

public class WozailockDeviceInfoFragment extends BaseSupportFragment {
    private TitleView titleView;

    private TextView tv_name;
    private TextView tv_device_sn;
    private TextView tv_version;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wozailock_device_info;
    }

    @Override
    public void onClickView(View view) {
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.device_info))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    // Back goes to the host activity's onBackPressedSupport, so the host decides
                    // whether to close this fragment.
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) WozailockDeviceInfoFragment.this._mActivity).onBackPressedSupport();
                    }
                });

        tv_name = rootView.findViewById(R.id.tv_name);
        tv_device_sn = rootView.findViewById(R.id.tv_device_sn);
        tv_version = rootView.findViewById(R.id.tv_version);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The fragment needs arguments holding "deviceId" and "type"; without an arguments bundle,
        // the next line fails.
        Bundle bundle = this.getArguments();
        String deviceId = bundle.getString("deviceId");
        String type = bundle.getString("type");

        // The name derived from the type is a placeholder that shows until the server reply
        // replaces it.
        tv_name.setText(DeviceInfoMap.getDefaultNameByType(type));

        // TAG is the dialog's key, and both callbacks dismiss it with that same key.
        DialogUtil.showLoadingDialog(_mActivity, TAG);
        DeviceApiUnit.getInstance().getStaticDeviceInfo(deviceId, new CommonApiListener<DeviceStaticInfoBean>() {
            @Override
            public void onSuccess(DeviceStaticInfoBean data) {
                // The name comes from the reply's productCode, which may differ from the type
                // passed in the arguments.
                tv_name.setText(DeviceInfoMap.getDefaultNameByType(data.productCode));
                tv_device_sn.setText(data.thingId);
                tv_version.setText(data.version);
                DialogUtil.dismissDialog(_mActivity, TAG);
            }

            @Override
            public void onFail(int errCode, String message) {
                // The server's message is shown as a toast, and the serial and version views keep
                // their previous text.
                ToastUtil.show(message);
                DialogUtil.dismissDialog(_mActivity, TAG);
            }
        });
    }
}
