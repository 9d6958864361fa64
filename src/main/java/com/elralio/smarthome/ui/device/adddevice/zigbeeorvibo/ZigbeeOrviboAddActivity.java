/*
 * Refreshes the device cache from the network behind a loading dialog, then picks the first setup
 * screen from how many cached devices have a type in the supported gateway set. With exactly one
 * match it loads ZigbeeWLAddTip1Fragment bound to that gateway's id; with none or several it loads
 * ZigbeeWLAddSetGatewayFragment with the whole id list. Both the success and failure callbacks run
 * the same check, so a failed refresh still goes on with whatever the cache already holds. The
 * loaded screens read the "gatewayId" or "gatewayIdList" argument keys written here.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeeorvibo;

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
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddSetGatewayFragment;
import com.elralio.smarthome.ui.device.adddevice.zigbeewl.ZigbeeWLAddTip1Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class ZigbeeOrviboAddActivity extends BaseSupportActivity {
    /**
     * Same tag is passed to show and dismiss so the matching loading dialog is the one closed.
     */
    private static final String GET_DATA = "get_data";
    // 用于检测配置的网关
    private HashSet<String> supportGatewaySet = new HashSet<>();
    /**
     * Copied into supportGatewaySet in onCreate; a device's type must equal one of these strings
     * exactly to count as a gateway.
     */
    private String[] supportGateway = {"GW_OR"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before getDataNet, because checkGatewayCount reads the set once the refresh
        // callback fires.
        supportGatewaySet.addAll(Arrays.asList(supportGateway));
        getDataNet();
    }

    /**
     * Whichever way the refresh ends, the dialog is dismissed first and then the gateway check
     * decides the screen.
     */
    private void getDataNet() {
        DialogUtil.showLoadingDialog(ZigbeeOrviboAddActivity.this, GET_DATA);
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean data) {
                DialogUtil.dismissDialog(ZigbeeOrviboAddActivity.this, GET_DATA);
                checkGatewayCount();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                DialogUtil.dismissDialog(ZigbeeOrviboAddActivity.this, GET_DATA);
                checkGatewayCount();
            }
        });
    }

    /**
     * Collects the ids of cached devices whose type is in the set, skipping devices with a null
     * type; for example two matching devices give a list of size two, which routes to the picker.
     */
    private void checkGatewayCount() {
        Collection<Device> deviceList = MainApplication.getApplication().getDeviceCache().getDevices();
        ArrayList<String> gatewayIdList = new ArrayList<>();
        for (Device d : deviceList) {
            if (d.type != null && supportGatewaySet.contains(d.type)) {
                gatewayIdList.add(d.deviceId);
            }
        }
        if (gatewayIdList.size() == 1) {
            // A fragment is built and loaded only when none of that class is found, so an existing
            // instance keeps its earlier arguments and is not reloaded.
            ZigbeeWLAddTip1Fragment fragment = findFragment(ZigbeeWLAddTip1Fragment.class);
            if (fragment == null) {
                fragment = new ZigbeeWLAddTip1Fragment();
                Bundle bundle = new Bundle();
                // Read back under the same key by ZigbeeWLAddTip1Fragment.initData.
                bundle.putString("gatewayId", gatewayIdList.get(0));
                fragment.setArguments(bundle);
                loadRootFragment(R.id.layout_container, fragment);
            }
        } else {
            ZigbeeWLAddSetGatewayFragment fragment = findFragment(ZigbeeWLAddSetGatewayFragment.class);
            if (fragment == null) {
                fragment = new ZigbeeWLAddSetGatewayFragment();
                Bundle bundle = new Bundle();
                // An empty list is passed too; the picker then shows its no-data layout.
                bundle.putStringArrayList("gatewayIdList", gatewayIdList);
                fragment.setArguments(bundle);
                loadRootFragment(R.id.layout_container, fragment);
            }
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
