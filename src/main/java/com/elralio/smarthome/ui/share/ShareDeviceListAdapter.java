/*
 * Turns a list of devices with share info into rows showing the name, a type icon and a line about
 * who the device is shared with. Each row stores its position in the clickable view's tag at bind
 * time. The click listener is set once per holder and reads that tag to find the device. A device
 * marked shared opens ShareAdminInfoActivity and any other opens ShareUsersActivity, and both
 * receive the device id and type as extras.
 */
package com.elralio.smarthome.ui.share;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.DeviceShareInfoBean;
import com.elralio.smarthome.support.device.DeviceInfoMap;

import java.util.ArrayList;
import java.util.List;

public class ShareDeviceListAdapter extends RecyclerView.Adapter<ShareDeviceListAdapter.RecordViewHolder> {
    /**
     * The adapter owns this list, and setData replaces its contents rather than the reference.
     */
    private ArrayList<DeviceShareInfoBean>dataList = new ArrayList<>();

    /**
     * A null argument is ignored and the old rows stay, and the caller must notify the adapter
     * afterwards.
     */
    public void setData(List<DeviceShareInfoBean>data){
        if (data!=null){
            dataList.clear();
            dataList.addAll(data);
        }
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_device, parent, false);
        RecordViewHolder recordViewHolder = new RecordViewHolder(v);
        // Set once per holder rather than on every bind, and the position comes from the tag
        // written in onBindViewHolder.
        recordViewHolder.item_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                DeviceShareInfoBean deviceShareInfoBean = dataList.get(position);
                Intent intent;
                if (deviceShareInfoBean.isShared()){
                    intent = new Intent(v.getContext(),ShareAdminInfoActivity.class);
                }else {
                    intent = new Intent(v.getContext(),ShareUsersActivity.class);
                }
                // ShareUsersActivity passes these extras on to its fragment, which reads deviceId
                // from its arguments.
                intent.putExtra("deviceId", deviceShareInfoBean.deviceId);
                intent.putExtra("type", deviceShareInfoBean.type);
                v.getContext().startActivity(intent);
            }
        });
        return recordViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        DeviceShareInfoBean deviceShareInfoBean = dataList.get(position);
        holder.item_content.setTag(position);
        holder.tv_name.setText(deviceShareInfoBean.getAlias());
        holder.iv_icon.setImageResource(DeviceInfoMap.getIconByType(deviceShareInfoBean.type));

        if (deviceShareInfoBean.isShared()){ //该设备是属于分享者
            // For a shared device the first user in the list is shown as the sharer, and a null or
            // empty list leaves the text blank.
            if (deviceShareInfoBean.users!=null && deviceShareInfoBean.users.size()>0){
                //显示是谁分享给你的
                String fromName = deviceShareInfoBean.users.get(0).getNickname();
                holder.tv_info.setText( String.format( holder.tv_info.getContext().getString(R.string.share_from), fromName));
            }else {
                holder.tv_info.setText("");
            }
        }else { //该设备是属于owner
            if (deviceShareInfoBean.users!=null && deviceShareInfoBean.users.size()>0){
                StringBuilder nameBuilder = new StringBuilder();
                // At most the first 10 nicknames are joined, each followed by the separator, so
                // users A, B and C give "A、B、C、" before trimming.
                for (int i = 0; i < deviceShareInfoBean.users.size()&& i < 10; i++) {
                    nameBuilder.append(deviceShareInfoBean.users.get(i).getNickname()).append("、");
                }
                // Drops the final separator and leaves "A、B、C", and at least one separator exists
                // here because the list was checked to be non-empty.
                nameBuilder.setLength(nameBuilder.length()-1);
                //显示你分享给了谁
                holder.tv_info.setText(
                        String.format(holder.tv_info.getContext().getString(R.string.share_to),
                        nameBuilder.toString()));
            }else {
                // Owner devices with no users show the not-shared text.
                holder.tv_info.setText(R.string.no_share);
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Holds the row views, looked up once from item_share_device.
     */
    public class RecordViewHolder extends RecyclerView.ViewHolder {
        private View item_content;
        private TextView tv_name;
        private TextView tv_info;
        private ImageView iv_icon;

        public RecordViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_info = itemView.findViewById(R.id.tv_info);
            iv_icon = itemView.findViewById(R.id.iv_icon);
        }
    }
}
