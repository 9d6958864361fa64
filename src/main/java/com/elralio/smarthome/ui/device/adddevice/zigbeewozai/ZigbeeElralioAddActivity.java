/*
 * Picks the next step of adding a Zigbee device from how many supported gateways the user owns.
 * onCreate fills the gateway-type set. getDataNet then shows a loading dialog and refreshes the
 * device cache from the network. Whether the refresh succeeds or fails, checkGatewayCount scans
 * the cached devices. Exactly one matching gateway loads ZigbeeWLAddTip1Fragment with that
 * gateway's id; zero or several load ZigbeeWLAddSetGatewayFragment with the full id list.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewozai;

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

/**
 * @类名: ZigbeeElralioAddActivity
 */

public class ZigbeeElralioAddActivity extends BaseSupportActivity {
    private static final String GET_DATA = "get_data";
    /**
     * Lookup set built from supportGateway in onCreate; it stays empty until then, so
     * checkGatewayCount only gives a useful result after onCreate has filled it.
     */
    private HashSet<String> supportGatewaySet = new HashSet<>();
    private String[] supportGateway = {"GW_PAD","GW_ZIG"};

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
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled before getDataNet so the set is ready when the network callback runs
        // checkGatewayCount.
        supportGatewaySet.addAll(Arrays.asList(supportGateway));
        getDataNet();

    }

    private void getDataNet(){
        // The same GET_DATA tag is used to dismiss this dialog in both callbacks.
        DialogUtil.showLoadingDialog(this,GET_DATA);
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean bean) {
                DialogUtil.dismissDialog(ZigbeeElralioAddActivity.this,GET_DATA);
                checkGatewayCount();
            }

            // A failed refresh still moves on, using whatever devices the cache already holds.
            @Override
            public void onFail(int errorCode, String message) {
                DialogUtil.dismissDialog(ZigbeeElralioAddActivity.this,GET_DATA);
                checkGatewayCount();
            }
        });
    }
    /**
     * Only devices with a non-null type found in supportGatewaySet count. For example, a cache
     * with one GW_PAD and one GW_ZIG gives a two-id list, which leads to the gateway selection
     * fragment.
     */
    private void checkGatewayCount() {
        Collection<Device> deviceCollection = MainApplication.getApplication().getDeviceCache().getDevices();
        ArrayList<String> gatewayIdList = new ArrayList<>();
        for(Device device: deviceCollection){
            if(device.type != null && supportGatewaySet.contains(device.type)){
                gatewayIdList.add(device.deviceId);
            }
        }
        // 网关数量等于1,跳转配网绑定
        if(gatewayIdList.size() == 1){
            ZigbeeWLAddTip1Fragment addTip1Fragment = findFragment(ZigbeeWLAddTip1Fragment.class);
            // Creating and loading is skipped when the fragment is already present, so a repeat
            // call does not load it a second time.
            if(addTip1Fragment == null){
                addTip1Fragment = new ZigbeeWLAddTip1Fragment();
                Bundle bundle = new Bundle();
                bundle.putString("gatewayId",gatewayIdList.get(0));
                addTip1Fragment.setArguments(bundle);
                loadRootFragment(R.id.layout_container,addTip1Fragment);
            }
        }else {
            // Also reached with an empty list when no supported gateway is cached, as well as when
            // there are two or more.
            ZigbeeWLAddSetGatewayFragment setGatewayFragment = findFragment(ZigbeeWLAddSetGatewayFragment.class);
            if(setGatewayFragment == null){
                setGatewayFragment = new ZigbeeWLAddSetGatewayFragment();
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("gatewayIdList",gatewayIdList);
                setGatewayFragment.setArguments(bundle);
                loadRootFragment(R.id.layout_container,setGatewayFragment);
            }
        }
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

}
