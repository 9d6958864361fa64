/*
 * Shows device kinds as rows, each with an icon and a name taken from a DeviceInfoDataBean's
 * resource ids, and passes the tapped bean to the listener. The row's position is stored as a tag
 * on the row view at bind time and read back in the click handler.
 */
package com.elralio.smarthome.ui.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.DeviceInfoMap;

import java.util.ArrayList;

public class AddDeviceListAdapter extends RecyclerView.Adapter<AddDeviceListAdapter.RecordViewHolder> {
    private ArrayList<DeviceInfoMap.DeviceInfoDataBean> dataList = new ArrayList<>();
    /**
     * May be null, in which case clicks do nothing.
     */
    private OnDeviceInfoClickListener listener;

    public AddDeviceListAdapter(OnDeviceInfoClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list is ignored. Otherwise the contents are replaced with no notify call, so the
     * caller must refresh the adapter.
     */
    public void setData(ArrayList<DeviceInfoMap.DeviceInfoDataBean> data) {
        if (data != null) {
            dataList.clear();
            dataList.addAll(data);
        }
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_device, parent, false);
        RecordViewHolder holder = new RecordViewHolder(view);
        holder.item_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position tagged at the latest bind, so a reused holder maps to the row
                // it currently shows.
                int positon = (int) view.getTag();
                DeviceInfoMap.DeviceInfoDataBean infoBean = dataList.get(positon);
                if (listener != null) {
                    listener.onClick(infoBean);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        DeviceInfoMap.DeviceInfoDataBean infoBean = dataList.get(position);

        holder.item_content.setTag(position);
        // Both values are resource ids, so setImageResource and setText(int) resolve them from app
        // resources rather than showing the numbers.
        holder.iv_icon.setImageResource(infoBean.addIconRes);
        holder.tv_name.setText(infoBean.nameRes);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {
        private View item_content;
        private ImageView iv_icon;
        private TextView tv_name;

        public RecordViewHolder(@NonNull View view) {
            super(view);
            item_content = view.findViewById(R.id.item_content);
            iv_icon = view.findViewById(R.id.iv_icon);
            tv_name = view.findViewById(R.id.tv_name);
        }
    }

    public interface OnDeviceInfoClickListener {
        public void onClick(DeviceInfoMap.DeviceInfoDataBean deviceInfo);
    }
}
