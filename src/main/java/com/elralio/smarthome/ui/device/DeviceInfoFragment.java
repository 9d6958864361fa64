/*
 * Shows a device's name, serial and version on a page with a back button. initView must run before
 * initData because initData writes into the views that initView finds. The name is first set from
 * the type passed in the arguments, then replaced with data from getStaticDeviceInfo. Both of that
 * call's callbacks close the loading dialog opened beforehand.
 */
package com.elralio.smarthome.ui.device;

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

public class DeviceInfoFragment extends BaseSupportFragment {
    private TitleView titleView;
    private TextView tv_name;
    private TextView tv_device_sn;
    private TextView tv_version;

    @Override
    protected View getFullscreenPaddingLayout() {
        // Returns the title bar, which is null until initView has found it.
        return titleView;
    }


    @Override
    public int getLayoutResID() {
        return R.layout.fragment_device_info;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.device_info)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });
        tv_name = rootView.findViewById(R.id.tv_name);
        tv_device_sn = rootView.findViewById(R.id.tv_device_sn);
        tv_version = rootView.findViewById(R.id.tv_version);

    }

    @Override
    public void onClickView(View view) {

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Expects arguments holding deviceId and type strings, as DeviceMoreActivity supplies
        // them.
        Bundle bundle = getArguments();
        String deviceId = bundle.getString("deviceId");
        String type = bundle.getString("type");

        tv_name.setText(DeviceInfoMap.getDefaultNameByType(type));
        // The dialog is keyed by TAG, and each callback dismisses it with the same key.
        DialogUtil.showLoadingDialog(_mActivity, TAG);
        DeviceApiUnit.getInstance().getStaticDeviceInfo(deviceId, new CommonApiListener<DeviceStaticInfoBean>() {
            @Override
            public void onSuccess(DeviceStaticInfoBean data) {
                // The name is now derived from the server's productCode, replacing the value
                // derived from the argument type.
                tv_name.setText(DeviceInfoMap.getDefaultNameByType(data.productCode));
                tv_device_sn.setText(data.thingId);
                tv_version.setText(data.version);
                DialogUtil.dismissDialog(_mActivity, TAG);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                // The error message is shown, and the fields keep whatever was set before.
                ToastUtil.show(msg);
                DialogUtil.dismissDialog(_mActivity, TAG);
            }
        });
    }
}
