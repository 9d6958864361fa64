/*
 * Shows a three-column grid of hot devices fetched from the device API, plus a button that opens
 * the hot-device configuration screen. Each bind registers the widget with EventBus and refetches;
 * a successful response goes through setData, which lets the adapter copy and sort the list,
 * refreshes it and swaps between the grid and the empty-state layout. While registered, events
 * trigger a refetch, an alias refresh from the application's device cache, or a local removal of
 * one device. Recycling unregisters, so events only reach a bound widget.
 */
package com.elralio.smarthome.ui.home.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.device.DeviceRoute;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.HotDeviceEvent;
import com.elralio.smarthome.ui.home.HotDevicesConfigActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeWidgetHotDevices extends FrameLayout implements IHomeWidget, View.OnClickListener {
    /**
     * Used as the grid's span count, so each row holds three cells; it does not cap how many
     * devices are shown.
     */
    private static final int MAX_COUNT = 3;

    private View btn_config;

    private View layout_no_data;
    private RecyclerView rv_list;
    private HotDeviceListAdapter adapter;

    public HomeWidgetHotDevices(@NonNull Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.widget_home_hot_devices, this, true);
        btn_config = contentView.findViewById(R.id.btn_config);
        btn_config.setOnClickListener(this);

        layout_no_data = contentView.findViewById(R.id.layout_no_data);
        rv_list = contentView.findViewById(R.id.rv_list);
        // Horizontal scrolling is turned off for the grid.
        rv_list.setLayoutManager(new GridLayoutManager(context, MAX_COUNT) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });
        adapter = new HotDeviceListAdapter();
        rv_list.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // Only the config button is registered with this listener, and the check keeps any other
        // view's click from starting the screen.
        if (view == btn_config) {
            getContext().startActivity(new Intent(getContext(), HotDevicesConfigActivity.class));
        }
    }

    private void getDataNet() {
        DeviceApiUnit.getInstance().getHotDevices(new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean bean) {
                // A null device list keeps whatever is displayed; failures are ignored too.
                if (bean.things != null) {
                    setData(bean.things);
                }
            }

            @Override
            public void onFail(int errorCode, String errorInfo) {

            }
        });
    }

    @Override
    public void onBindViewHolder() {
        // Binding can happen repeatedly, and EventBus rejects registering the same subscriber
        // twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Refetched on every bind so the grid reflects the server list each time it comes into
        // view.
        getDataNet();
    }

    @Override
    public void onViewRecycled() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HotDeviceEvent event) {
        // Only action 0 refetches; every other hot-device action is ignored here.
        if (event.action == 0) {
            getDataNet();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // Actions 0 and 1 refresh aliases from the local cache without a network call.
        if (event.action == 0) {
            updateDeviceData();
        } else if (event.action == 1) {
            updateDeviceData();
        } else if (event.action == 3) {
            if (event.device != null) {
                List<Device> data = adapter.getData();
                for (Device item : data) {
                    if (TextUtils.equals(item.deviceId, event.device.deviceId)) {
                        // The adapter's own list is edited, then copied, because adapter.setData
                        // clears its list before adding; passing the same list would leave it
                        // empty. Breaking right after the removal stops iteration over the
                        // modified list, which would otherwise throw
                        // ConcurrentModificationException.
                        data.remove(item);
                        data = new ArrayList<>(data);
                        setData(data);
                        break;
                    }
                }
            }
        }
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private View item_content;
        private TextView tv_name;
        private ImageView iv_icon;

        DeviceViewHolder(@NonNull View itemView) {
            super(itemView);

            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_icon = itemView.findViewById(R.id.iv_icon);
        }
    }

    class HotDeviceListAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
        private ArrayList<Device> dataList = new ArrayList<>();
        /**
         * Orders devices by the natural string order of getSortStr, which must not be null for
         * either device.
         */
        private Comparator<Device> deviceComparator = new Comparator<Device>() {
            @Override
            public int compare(Device o1, Device o2) {
                return o1.getSortStr().compareTo(o2.getSortStr());
            }
        };

        /**
         * Null input is ignored; items are copied and sorted, so the caller's list keeps its own
         * order.
         */
        public void setData(List<Device> data) {
            if (data != null) {
                dataList.clear();
                dataList.addAll(data);
                Collections.sort(dataList, deviceComparator);
            }
        }

        /**
         * Returns the live list, so callers that modify it change what the adapter shows.
         */
        public List<Device> getData() {
            return dataList;
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_home_hot, parent, false);
            DeviceViewHolder holder = new DeviceViewHolder(contentView);

            // One listener per holder; it reads the position from the tag set at bind time, so a
            // recycled holder opens the device it currently shows.
            holder.item_content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    Device device = dataList.get(position);
                    DeviceRoute.startDetailActivity(parent.getContext(), device);
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            Device device = dataList.get(position);
            // Keeps the bind-time position for the click listener above.
            holder.item_content.setTag(position);
            holder.tv_name.setText(device.getAlias());
            holder.iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    /**
     * For each displayed device, copies the alias from the application's device cache, looked up
     * by deviceId; devices missing from the cache keep their alias. The adapter is notified once
     * more after the loop, which covers the case where no device was found in the cache.
     */
    private void updateDeviceData() {
        List<Device> dataList = adapter.getData();
        for (Device device : dataList) {
            Device cache = MainApplication.getApplication().getDeviceCache().get(device.deviceId);
            if (cache != null) {
                device.setAlias(cache.getAlias());
                adapter.notifyDataSetChanged();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter sorts its own copy. An empty list shows the no-data layout and hides the grid;
     * data must be non-null because of the size call.
     */
    private void setData(List<Device> data) {
        adapter.setData(data);
        adapter.notifyDataSetChanged();
        if (data.size() == 0) {
            layout_no_data.setVisibility(VISIBLE);
            rv_list.setVisibility(GONE);
        } else {
            layout_no_data.setVisibility(GONE);
            rv_list.setVisibility(VISIBLE);
        }
    }
}
