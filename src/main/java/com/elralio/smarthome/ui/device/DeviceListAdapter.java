/*
 * Lists devices sorted by their sort string. Each row shows the alias, the area name, an icon
 * chosen from the device and, for some types, an online or offline label. Tapping a row opens the
 * device's detail screen through DeviceRoute, using the row position stored as a tag at bind time.
 */
package com.elralio.smarthome.ui.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.device.DeviceRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    private ArrayList<Device> dataList = new ArrayList<>();

    /**
     * Null is ignored. Otherwise the list is replaced and sorted at once, so positions follow sort
     * order. No notify call is made, so the caller must refresh the adapter.
     */
    public void setData(ArrayList<Device> data) {
        if (data != null) {
            dataList.clear();
            dataList.addAll(data);
            Collections.sort(dataList, deviceComparator);
        }
    }

    private Comparator<Device> deviceComparator = new Comparator<Device>() {
        @Override
        public int compare(Device device1, Device device2) {
            return device1.getSortStr().compareTo(device2.getSortStr());
        }
    };

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(view);
        holder.item_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position comes from the tag set at the latest bind. The detail screen is
                // opened with the RecyclerView's context, captured when the holder was created.
                int positon = (int) view.getTag();
                Device device = dataList.get(positon);
                DeviceRoute.startDetailActivity(parent.getContext(), device);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        Device device = dataList.get(position);

        holder.item_content.setTag(position);
        holder.tv_name.setText(device.getAlias());
        holder.tv_area.setText(device.getAreaName());
        holder.iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
        setOnlineStatus(device, holder.tv_status);
    }

    /**
     * Whether the label appears depends only on the device type. When it does, online uses the
     * primary color and offline the light text color.
     */
    private void setOnlineStatus(Device device, TextView tv_status) {
        boolean showStatus = DeviceInfoMap.getShowStatusInDeviceList(device.type);
        if (showStatus) {
            tv_status.setVisibility(View.VISIBLE);
            if (device.isOnLine()) {
                tv_status.setText(R.string.online);
                tv_status.setTextColor(ContextCompat.getColor(tv_status.getContext(), R.color.colorPrimary));
            } else {
                tv_status.setText(R.string.offline);
                tv_status.setTextColor(ContextCompat.getColor(tv_status.getContext(), R.color.text_normal_light));
            }
        } else {
            // GONE rather than INVISIBLE, so the row lays out as if the label were absent. The
            // explicit VISIBLE branch is needed because holders are reused.
            tv_status.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private View item_content;
        private ImageView iv_icon;
        private TextView tv_name;
        private TextView tv_status;
        private TextView tv_area;

        public DeviceViewHolder(@NonNull View view) {
            super(view);
            item_content = view.findViewById(R.id.item_content);
            tv_name = view.findViewById(R.id.tv_name);
            tv_status = view.findViewById(R.id.tv_status);
            tv_area = view.findViewById(R.id.tv_area);
            iv_icon = view.findViewById(R.id.iv_icon);
        }
    }
}
