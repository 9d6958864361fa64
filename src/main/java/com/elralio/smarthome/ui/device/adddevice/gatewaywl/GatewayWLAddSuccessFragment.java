/*
 * Shows the result of adding a gateway: the child devices the server reports for the gateway ID
 * passed as "deviceId", listed under a header row. The header holds the device count and an
 * empty-state view. From a child row the user can open its detail screen or bind it on its own,
 * and its delete button sends an MQTT delete command. A bottom bar binds every child not yet owned
 * in one request, or leaves. dataList is the only data the adapter reads. Because of the header,
 * each adapter position is one more than its list index. Done, cancel, an empty bind-all and a
 * successful bind-all all finish the activity.
 */
package com.elralio.smarthome.ui.device.adddevice.gatewaywl;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.mqtt.MQTTCmdHelper;
import com.elralio.smarthome.support.mqtt.PublishHelper;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.Locale;

public class GatewayWLAddSuccessFragment extends BaseSupportFragment {

    /**
     * Tag shared by the show and dismiss calls of the bind-all loading dialog.
     */
    private static final String GET_DATA = "get_data";
    private TitleView titleView;
    private RecyclerView rv_list;
    /**
     * Child devices in server order; adapter row i (i >= 1) shows dataList.get(i - 1). It is
     * replaced by getDeviceData and shrinks when a row is deleted.
     */
    private ArrayList<Device> dataList = new ArrayList<>();
    /**
     * Parent gateway ID from the arguments; also sent with the MQTT delete command for a child.
     */
    private String gatewayId;
    private View layout_bottom;
    private TextView btn_cancel, btn_bind_all;
    private GatewayDetailAdapter adapter;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_wlgateway_add_success;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.result)).right(getString(R.string.done), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _mActivity.finish();
            }
        });

        layout_bottom = rootView.findViewById(R.id.layout_bottom);
        btn_cancel = rootView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
        btn_bind_all = rootView.findViewById(R.id.btn_bind_all);
        btn_bind_all.setOnClickListener(this);

        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new GatewayDetailAdapter();
        rv_list.setAdapter(adapter);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // With no arguments or an empty ID, no request is made and the list shows only the header,
        // with a count of 0.
        if (arguments != null) {
            gatewayId = arguments.getString("deviceId");
            if (!TextUtils.isEmpty(gatewayId)) {
                getDeviceData();
            }
        }

    }

    @Override
    public void onClickView(View v) {
        if (v == btn_cancel) {
            _mActivity.finish();
        } else if (v == btn_bind_all) {
            // Only devices whose isHad is false are collected. For example, with three children of
            // which one is already bound, two IDs go out in a single request.
            ArrayList<String> deviceIds = new ArrayList<>();
            for (Device device : dataList) {
                if (!device.isHad()) {
                    deviceIds.add(device.deviceId);
                }
            }
            // When every child is already owned, or there are none, the activity finishes without
            // any request.
            if (deviceIds.size() > 0) {
                DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
                DeviceApiUnit.getInstance().bindDevice(deviceIds, new CommonApiListener() {
                    @Override
                    public void onSuccess(Object result) {
                        // On success the toast shows, the device cache is refreshed and the
                        // activity finishes; on failure the screen stays so the user can retry.
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(R.string.bind_success);
                        DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                        _mActivity.finish();
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(msg);
                    }
                });
            } else {
                _mActivity.finish();
            }
        }
    }

    private void getDeviceData() {
        DeviceApiUnit.getInstance().getChildDevices(gatewayId, new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean result) {
                // A null "things" list leaves the previous rows and the bottom bar as they were. A
                // failed request changes nothing and shows the error message.
                if (result.things != null) {
                    dataList.clear();
                    dataList.addAll(result.things);
                    adapter.notifyDataSetChanged();
                    // The bottom bar is hidden for an empty result, since there is nothing to bind
                    // all of.
                    if (dataList.size() == 0) {
                        layout_bottom.setVisibility(View.GONE);
                    } else {
                        layout_bottom.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
            }
        });
    }

    // 当dataList中存在某个item时，如果显示出来position应该+1
    private int transDevicePositionFromListToView(int positionFromList) {
        return positionFromList + 1;
    }

    // 当dataList中存在某个item时，如果之前获取了其所在recycle中的position时需要前-1后才是dataList中的position
    private int transDevicePositionFromViewToList(int positionFromView) {
        return positionFromView - 1;
    }

    /**
     * Row 0 is always the header and the other rows are devices, so the count is never zero.
     * mItemManger is the swipe library's tracker of open swipe layouts for these rows.
     */
    class GatewayDetailAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gateway_add_header, parent, false);
                HeaderViewHolder headerViewHolder = new HeaderViewHolder(headerView);
                return headerViewHolder;
            } else {
                View deviceView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gateway_detail_device, parent, false);
                final DeviceViewHolder viewHolder = new DeviceViewHolder(deviceView);
                // Listeners are set once per holder. The row acted on comes from the view tag that
                // onBindViewHolder sets, so a recycled holder always acts on the row it currently
                // shows.
                viewHolder.item_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        Device device = dataList.get(transDevicePositionFromViewToList(position));
                        DeviceRoute.startDetailActivity(_mActivity, device);
                    }
                });
                viewHolder.tv_bind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int position = (int) v.getTag();
                        final Device device = dataList.get(transDevicePositionFromViewToList(position));
                        // Single binding sends the device ID and type with no password. On success
                        // it sets relationFlag to "1" on the listed device and redraws the row at
                        // the position captured when it was tapped.
                        DeviceApiUnit.getInstance().bindDevice(device.deviceId, device.type, new CommonApiListener() {
                            @Override
                            public void onSuccess(Object result) {
                                device.relationFlag = "1";
                                adapter.notifyItemChanged(position);
                                ToastUtil.show(R.string.bind_success);
                                DeviceApiUnit.getInstance().refreshDeviceCacheNet(null);
                            }

                            @Override
                            public void onFail(int code, String msg) {
                                ToastUtil.show(msg);
                            }
                        });
                    }
                });
                viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        Device device = dataList.get(transDevicePositionFromViewToList(position));
                        // The list changes only when publishRequest returns true; there is no wait
                        // for the gateway to confirm, and a failed publish leaves everything
                        // unchanged.
                        if (PublishHelper.publishRequest(MQTTCmdHelper.createDeleteChildThing(gatewayId, device.deviceId))) {
                            mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                            // For example, deleting at view position 3 removes dataList index 2.
                            // The range change from 3 rebinds the rows below so their tags get
                            // their new positions. Item 0 is refreshed so the header count and
                            // empty view update.
                            dataList.remove(transDevicePositionFromViewToList(position));
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, getItemCount());
                            notifyItemChanged(0);
                            if (dataList.size() == 0) {
                                // Emptying the list by deletion hides the bottom bar, the same as
                                // an empty server result.
                                layout_bottom.setVisibility(View.GONE);
                            }
                            mItemManger.closeAllItems();
                        }
                    }
                });
                return viewHolder;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                // The count is formatted with the default locale followed by a fixed suffix; the
                // empty-state view shows only when there are no devices.
                headerHolder.tv_count.setText(String.format(Locale.getDefault(), "%d个", dataList.size()));
                if (dataList.size() == 0) {
                    headerHolder.layout_nodata.setVisibility(View.VISIBLE);
                } else {
                    headerHolder.layout_nodata.setVisibility(View.GONE);
                }
            } else if (getItemViewType(position) == 1) {
                DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;
                // Each clickable view carries its adapter position; the listeners subtract one to
                // reach the device in dataList.
                deviceHolder.item_content.setTag(position);
                deviceHolder.tv_bind.setTag(position);
                deviceHolder.btn_delete.setTag(position);
                deviceHolder.setData(dataList.get(transDevicePositionFromViewToList(position)));
                // Registers this row with the swipe manager so its open or closed state follows
                // the position.
                mItemManger.bindView(holder.itemView, position);
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every device row uses the same swipe layout ID, matching the one DeviceViewHolder
            // looks up.
            return R.id.swipe;
        }

    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        public View layout_nodata;
        public TextView tv_count;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            layout_nodata = itemView.findViewById(R.id.layout_nodata);
            tv_count = itemView.findViewById(R.id.tv_count);
        }

    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {

        public SwipeLayout swipeLayout;
        public View item_content;
        public TextView tv_name;
        public TextView tv_bind;
        public ImageView iv_icon;
        public View iv_arrow;

        public TextView btn_delete;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.swipe);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // Swiping is off, so dragging does not reveal the delete button under the LayDown
            // layout.
            swipeLayout.setSwipeEnabled(false);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_bind = itemView.findViewById(R.id.tv_bind);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            btn_delete = itemView.findViewById(R.id.btn_delete);
            iv_arrow = itemView.findViewById(R.id.iv_arrow);
        }

        /**
         * Every branch sets the enabled state, text and background, so a recycled row never keeps
         * the previous device's bind state. Owned devices get a disabled "bound" label and the
         * others an enabled bind button.
         */
        public void setData(Device device) {
            tv_name.setText(device.getAlias());
            iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
            iv_arrow.setVisibility(View.GONE);
            tv_bind.setVisibility(View.VISIBLE);
            if (device.isHad()) {
                tv_bind.setEnabled(false);
                tv_bind.setText(R.string.status_bound);
                tv_bind.setBackgroundResource(R.drawable.shape_roundrect_bg_item_device_status_bound);
            } else {
                tv_bind.setEnabled(true);
                tv_bind.setText(R.string.bind);
                tv_bind.setBackgroundResource(R.drawable.shape_roundrect_bg_item_device_bind);
            }
        }

    }

}
