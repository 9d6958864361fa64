/*
 * Shows a list of devices sorted by their sort string, one row each with alias, area, icon and an
 * online or offline label. Tapping a row passes the matching Device to the listener given at
 * construction. setData replaces and sorts the rows but does not notify the RecyclerView, so the
 * caller must call notifyDataSetChanged afterwards. The click listener is attached once per holder
 * in onCreateViewHolder and finds its device through the position stored as the row's tag in
 * onBindViewHolder, so the tag must be set on every bind.
 */
package com.elralio.smarthome.ui.automation;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddTaskDeviceListAdapter extends RecyclerView.Adapter<AddTaskDeviceListAdapter.RecordViewHolder> {

    /**
     * The adapter's own copy of the caller's list, sorted in place so that each index equals the
     * row position.
     */
    private ArrayList<Device> dataList = new ArrayList<>();
    private OnDeviceSelectedListener onDeviceSelectedListener;
    /**
     * Sorts ascending by getSortStr using String.compareTo, which compares char codes and is
     * case-sensitive, so "B" sorts before "a".
     */
    private Comparator<Device> deviceComparator = new Comparator<Device>() {
        @Override
        public int compare(Device device, Device device1) {
            return  device.getSortStr().compareTo(device1.getSortStr());
        }
    };

    public interface OnDeviceSelectedListener{
        void onDeviceSelected(Device device);
    }

    public AddTaskDeviceListAdapter(OnDeviceSelectedListener onDeviceSelectedListener) {
        this.onDeviceSelectedListener = onDeviceSelectedListener;
    }

    /**
     * A null argument is ignored and the previous rows stay; an empty list clears them.
     */
    public void setData(List<Device> data) {
        if (data != null) {
            this.dataList.clear();
            this.dataList.addAll(data);

            // Sorting happens after the copy, so the caller's list keeps its own order while
            // positions here follow sort order.
            Collections.sort(dataList, deviceComparator);
        }
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_add_action, parent, false);
        RecordViewHolder holder = new RecordViewHolder(view);
        // The listener is created once per holder and reads the position from the tag instead of
        // capturing it, because a holder is reused for different rows.
        holder.item_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onDeviceSelectedListener != null) {
                    // The tag holds the position the row had when it was last bound.
                    int pos = (Integer) view.getTag();
                    Device device = dataList.get(pos);
                    onDeviceSelectedListener.onDeviceSelected(device);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        Device device = dataList.get(position);

        // Stores the position so the click listener from onCreateViewHolder can look up the
        // device.
        holder.item_content.setTag(position);
        holder.tv_name.setText(device.getAlias());
        setOnlineStatus(device, holder.tv_status);
        holder.tv_area.setText(device.getAreaName());
        holder.iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
    }

    /**
     * Device types for which DeviceInfoMap shows no status get the label set to GONE, so it takes
     * no space. Otherwise online text uses colorPrimary and offline text uses the light text
     * color.
     */
    private void setOnlineStatus(Device device, TextView textView) {

        // Each branch sets visibility and text explicitly, because a recycled view still carries
        // the previous row's state.
        if (DeviceInfoMap.getShowStatusInDeviceList(device.type)) {
            textView.setVisibility(View.VISIBLE);
            if (device.isOnLine()) {
                textView.setText(R.string.online);
                textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.colorPrimary));
            } else {
                textView.setText(R.string.offline);
                textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.text_normal_light));
            }
        } else {
            textView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Looks up the row's views once per inflated item so binding does not repeat the findViewById
     * calls.
     */
    public class RecordViewHolder extends RecyclerView.ViewHolder {
        private View item_content;
        private TextView tv_name;
        private TextView tv_status;
        private TextView tv_area;
        private ImageView iv_icon;

        public RecordViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_status = itemView.findViewById(R.id.tv_status);
            tv_area = itemView.findViewById(R.id.tv_area);
            iv_icon = itemView.findViewById(R.id.iv_icon);
        }
    }

}
