/*
 * Lets the user choose which gateway to add a device through. Ids arrive in the "gatewayIdList"
 * argument, are looked up in the device cache into dataList, and are shown in a RecyclerView
 * through the inner adapter. A null or empty list shows the no-data layout instead, whose add
 * button opens AddDeviceActivity with category 0. Tapping a row reads its position from the row
 * view's tag, takes that device's id, and opens ZigbeeWLAddTip1Fragment with it under "gatewayId"
 * in SINGLETASK mode.
 */
package com.elralio.smarthome.ui.device.adddevice.zigbeewl;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.AddDeviceActivity;

import java.util.ArrayList;

/**
 * 选择网关
 */
public class ZigbeeWLAddSetGatewayFragment extends BaseSupportFragment {
    private View layout_content;
    private View layout_nodata;
    private View btn_add;
    private RecyclerView rv_list;
    /**
     * Filled once in initData and read by position in the adapter and the row click listener.
     */
    private ArrayList<Device> dataList = new ArrayList<>();
    /**
     * Created in initView before initData fills dataList, so notifyDataSetChanged has an adapter
     * to update.
     */
    private DeviceListAdapter adapter;
    private TitleView titleView;

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_device)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }
        });
        layout_content = rootView.findViewById(R.id.layout_content);
        layout_nodata = rootView.findViewById(R.id.layout_nodata);
        btn_add = rootView.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new DeviceListAdapter();
        rv_list.setAdapter(adapter);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle bundle) {
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> gatewayIdList = args.getStringArrayList("gatewayIdList");
            // A missing list and an empty list both count as no gateways.
            if (gatewayIdList == null || gatewayIdList.size() == 0) {
                layout_content.setVisibility(View.GONE);
                layout_nodata.setVisibility(View.VISIBLE);
            } else {
                layout_content.setVisibility(View.VISIBLE);
                layout_nodata.setVisibility(View.GONE);
                for (String id : gatewayIdList) {
                    // Each id is looked up in the device cache and the result added as is;
                    // onBindViewHolder then calls getAlias on it.
                    dataList.add(MainApplication.getApplication().getDeviceCache().get(id));
                }
                // One full refresh after the whole list is built.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_add) {
            Intent i = new Intent(_mActivity, AddDeviceActivity.class)
                .putExtra("category", 0);
            startActivity(i);
        }
    }

    /**
     * Builds fresh arguments on each selection, so a reused tip fragment gets the newly chosen
     * gateway id.
     */
    private void onGatewaySelected(String gatewayId) {
        ZigbeeWLAddTip1Fragment fragment = findFragment(ZigbeeWLAddTip1Fragment.class);
        if (fragment == null) {
            fragment = new ZigbeeWLAddTip1Fragment();
        }
        Bundle bundle = new Bundle();
        bundle.putString("gatewayId", gatewayId);
        fragment.setArguments(bundle);
        // Passes the SINGLETASK launch mode to start.
        start(fragment, SINGLETASK);
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlzigbee_add_set_gateway;
    }

    // ---------------------------------------------------------
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private View item_content;
        private TextView tv_name;
        private ImageView iv_icon;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_icon = itemView.findViewById(R.id.iv_icon);
        }
    }

    class DeviceListAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_zigbee_gateway_select, parent, false);
            DeviceViewHolder holder = new DeviceViewHolder(view);
            // The listener is attached once per holder, and the position is read from the tag at
            // click time because holders are recycled and rebound to other rows.
            holder.item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unboxes the Integer position stored by onBindViewHolder.
                    int position = (int)v.getTag();
                    Device device = dataList.get(position);
                    onGatewaySelected(device.deviceId);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            Device device = dataList.get(position);
            // The tag has to be refreshed on every bind so the listener from onCreateViewHolder
            // picks the row now shown.
            holder.item_content.setTag(position);
            holder.tv_name.setText(device.getAlias());
            // The icon resource is resolved from the device through DeviceInfoMap.
            holder.iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }
}
