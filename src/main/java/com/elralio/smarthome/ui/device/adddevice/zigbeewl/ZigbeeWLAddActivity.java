/*
 * Opens the WL zigbee add flow: on creation it refreshes the device cache from the network behind
 * a loading dialog, then counts cached devices whose type is one of the WL gateway type strings.
 * Exactly one match routes to ZigbeeWLAddTip1Fragment with that gateway's id; zero or several
 * route to ZigbeeWLAddSetGatewayFragment with the id list. Whichever fragment is chosen gets a new
 * argument bundle and is loaded as root each time the check runs, whether findFragment returned an
 * existing instance or a new one was built.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewl;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * 微联方案的zigbee设备配网用的activity
 */
public class ZigbeeWLAddActivity extends BaseSupportActivity {
    /**
     * Tag shared by the show and dismiss calls so the same loading dialog is closed.
     */
    private static final String GET_DATA = "get_data";
    // 用于检测配置的WL网关
    private HashSet<String> supportWLGatewaySet = new HashSet<>();
    /**
     * Copied into supportWLGatewaySet in onCreate; a device type must match one of these strings
     * exactly.
     */
    private String[] supportWLGateway = {"GW_WL02", "GW_WL04"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to be filled before getDataNet starts, since the refresh callback reads the set.
        supportWLGatewaySet.addAll(Arrays.asList(supportWLGateway));
        // 获取网络上最新的设备数据
        getDataNet();
    }

    private void getDataNet() {
        DialogUtil.showLoadingDialog(ZigbeeWLAddActivity.this, GET_DATA);
        // Both callbacks dismiss the dialog and continue, so a network failure falls back to the
        // cached device list.
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean data) {
                DialogUtil.dismissDialog(ZigbeeWLAddActivity.this, GET_DATA);
                checkGatewayCount();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                DialogUtil.dismissDialog(ZigbeeWLAddActivity.this, GET_DATA);
                checkGatewayCount();
            }
        });
    }

    /**
     * 计算当前设备列表中，WL网关的数量
     */
    private void checkGatewayCount() {
        Collection<Device> deviceList = MainApplication.getApplication().getDeviceCache().getDevices();
        ArrayList<String> gatewayIdList = new ArrayList<>();
        // Devices with a null type are skipped rather than looked up in the set.
        for (Device d : deviceList) {
            if (d.type != null && supportWLGatewaySet.contains(d.type)) {
                gatewayIdList.add(d.deviceId);
            }
        }
        // 如果只有一个WL网关，则使用默认网关，并跳转到配网提示页
        if (gatewayIdList.size() == 1) {
            ZigbeeWLAddTip1Fragment fragment = findFragment(ZigbeeWLAddTip1Fragment.class);
            if (fragment == null) {
                fragment = new ZigbeeWLAddTip1Fragment();
            }
            // A new bundle is built on every check, replacing any arguments the found fragment
            // had.
            Bundle bundle = new Bundle();
            bundle.putString("gatewayId", gatewayIdList.get(0));
            fragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, fragment);
        } else {
            // 如果没有或包含多个网关，跳转到网关选择页面
            ZigbeeWLAddSetGatewayFragment fragment = findFragment(ZigbeeWLAddSetGatewayFragment.class);
            if (fragment == null) {
                fragment = new ZigbeeWLAddSetGatewayFragment();
            }
            Bundle bundle = new Bundle();
            // Sent even when empty, in which case the picker shows its no-data layout.
            bundle.putStringArrayList("gatewayIdList", gatewayIdList);
            fragment.setArguments(bundle);
            loadRootFragment(R.id.layout_container, fragment);
        }

    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_full_fragment_container;
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }
}
