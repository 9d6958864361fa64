/*
 * Lists the user's devices that are not yet shared and lets the user tick any number of them
 * before going on to the phone search. getData loads devices with their share info, drops the
 * shared ones and passes the rest to setData. setData fills dataList and switches between the
 * content, the empty view and the OK title button. Selection is kept by deviceId in selectedMap,
 * which the adapter reads when binding rows and which the select-all button fills or clears. OK
 * passes the selected ids as deviceIdList to ShareAddFragment.
 */
package com.elralio.smarthome.ui.share;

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
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.ShareApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceShareInfoBean;
import com.elralio.smarthome.support.api.bean.DeviceShareInfoListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ShareBatchDeviceListFragment extends BaseSupportFragment {

    private static final String GET_DATA = "get_data";

    private TitleView titleView;
    private View layout_content;
    private View layout_no_data;
    private RecyclerView rv_device_list;
    private ShareBatchDeviceListAdapter adapter;
    private ImageView btn_selected_all;

    private ArrayList<DeviceShareInfoBean> dataList = new ArrayList<>();
    /**
     * Holds the deviceIds currently ticked. Comparing its size with dataList's size is how "all
     * selected" is detected, so each id in it is expected to be one of the listed devices.
     */
    private HashSet<String> selectedMap = new HashSet<>();

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_share_batch_device_list;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.share_manage))
                .right(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goAddShare();
                    }
                }).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });
        layout_content = rootView.findViewById(R.id.layout_content);
        layout_no_data = rootView.findViewById(R.id.layout_no_data);
        btn_selected_all = rootView.findViewById(R.id.btn_selected_all);
        btn_selected_all.setOnClickListener(this);
        rv_device_list = rootView.findViewById(R.id.rv_device_list);
        rv_device_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new ShareBatchDeviceListAdapter();
        rv_device_list.setAdapter(adapter);

        // The OK button stays hidden until setData receives at least one device.
        titleView.getRightText().setVisibility(View.GONE);
    }

    @Override
    public void initData(Bundle bundle) {
        getData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_selected_all) {
            // Toggle rule: if not every row is selected, select them all; otherwise clear the
            // selection. With 3 devices and 1 ticked, 3 != 1, so all 3 are added; pressing again
            // gives 3 == 3 and the set is cleared. An empty list always takes the first branch,
            // which adds nothing.
            if (dataList.size() == 0 || dataList.size() != selectedMap.size()) {
                for (Device device : dataList) {
                    selectedMap.add(device.deviceId);
                }
            }
            else {
                selectedMap.clear();
            }
            updateSelectedAll();
            adapter.notifyDataSetChanged();
        }
    }

    private void getData() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        ShareApiUnit.getInstance().getDevicesWithShareInfo(new CommonApiListener<DeviceShareInfoListBean>() {
            @Override
            public void onSuccess(DeviceShareInfoListBean deviceShareInfoListBean) {
                // Selection is reset on every reload so that no id from an earlier list survives.
                selectedMap.clear();
                // 剔除已分享的
                if (deviceShareInfoListBean.things != null) {
                    // Iterates from the end so that removing index i does not shift the items
                    // still to be checked; a forward loop would skip the element after each
                    // removal.
                    for (int i = deviceShareInfoListBean.things.size() - 1; i >= 0; i--) {
                        DeviceShareInfoBean shareInfoBean = deviceShareInfoListBean.things.get(i);
                        if (shareInfoBean.isShared()) {
                            deviceShareInfoListBean.things.remove(i);
                        }

                    }
                }
                // things may be null or empty here, including when every device was already
                // shared; setData shows the empty view in that case.
                setData(deviceShareInfoListBean.things);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
            }

            @Override
            public void onFail(int code, String error) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(error);
            }
        });
    }

    public void setData(List<DeviceShareInfoBean> list) {
        // On null or empty input only visibility changes: the content and the OK button are hidden
        // and the no-data layout is shown.
        if (list == null || list.isEmpty()) {
            titleView.getRightText().setVisibility(View.GONE);
            layout_content.setVisibility(View.GONE);
            layout_no_data.setVisibility(View.VISIBLE);
        }
        else {
            dataList.clear();
            dataList.addAll(list);
            adapter.notifyDataSetChanged();

            titleView.getRightText().setVisibility(View.VISIBLE);
            layout_content.setVisibility(View.VISIBLE);
            layout_no_data.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same size test as the select-all click: a hollow circle unless the list is
     * non-empty and every row is ticked.
     */
    private void updateSelectedAll() {
        if (dataList.size() == 0 || dataList.size() != selectedMap.size()) {
            btn_selected_all.setImageResource(R.drawable.shape_circle_hollow_grey);
        }
        else {
            btn_selected_all.setImageResource(R.mipmap.icon_selected_mark);
        }
    }

    private void goAddShare() {
        ShareAddFragment addFragment =
                ((BaseSupportActivity) _mActivity).findFragment(ShareAddFragment.class);
        if (addFragment == null) {
            addFragment = new ShareAddFragment();
        }

        Bundle bundle = new Bundle();
        // The set is copied into an ArrayList because a Bundle stores string lists as ArrayList;
        // the order follows the HashSet, not the screen. Only deviceIdList is put here, which
        // sends the result screen down its batch-share branch.
        bundle.putStringArrayList("deviceIdList", new ArrayList<>(selectedMap));
        addFragment.setArguments(bundle);
        start(addFragment, 2);
    }


    /**
     * Row views for one device: its name, its type icon and a tick image; item_content is the tap
     * target.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        public View item_content;
        public ImageView iv_icon;
        public TextView tv_name;
        public ImageView btn_operate;

        DeviceViewHolder(@NonNull View view) {
            super(view);
            item_content = view.findViewById(R.id.item_content);
            tv_name = view.findViewById(R.id.tv_name);
            iv_icon = view.findViewById(R.id.iv_icon);
            btn_operate = view.findViewById(R.id.btn_operate);
        }
    }

    class ShareBatchDeviceListAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
        
        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_area_detail_device, parent, false);
            DeviceViewHolder viewHolder = new DeviceViewHolder(view);
            
            // The listener is set once per holder. It reads the row's current position from the
            // tag that onBindViewHolder sets on item_content, so a recycled holder acts on the
            // item it now shows.
            viewHolder.item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = (int) view.getTag();
                    DeviceShareInfoBean item = dataList.get(pos);
                    if (selectedMap.contains(item.deviceId)) {
                        selectedMap.remove(item.deviceId);
                    }
                    else {
                        selectedMap.add(item.deviceId);
                    }
                    // Only this row is redrawn; the select-all icon is then recomputed, since the
                    // toggle may complete or break a full selection.
                    notifyItemChanged(pos);
                    updateSelectedAll();
                }
            });
            
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            DeviceShareInfoBean bean = dataList.get(position);
            holder.item_content.setTag(position);
            holder.tv_name.setText(bean.getAlias());
            holder.iv_icon.setImageResource(DeviceInfoMap.getIconByType(bean.type));

            // The tick is drawn from selectedMap on every bind, so a recycled row never keeps a
            // previous device's state.
            if (selectedMap.contains(bean.deviceId)) {
                holder.btn_operate.setImageResource(R.mipmap.icon_selected_mark);
            }
            else {
                holder.btn_operate.setImageResource(R.drawable.shape_circle_hollow_grey);
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();

        }
    }

}
