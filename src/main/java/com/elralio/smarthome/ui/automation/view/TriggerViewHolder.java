/*
 * Holds the views of one swipeable trigger row. The constructor looks up every child view once.
 * setData fills the row from a TriggerBean: the device is found in the application's device cache
 * by thingId, and the row shows its alias and icon with the bean's des as the description.
 */
package com.elralio.smarthome.ui.automation.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;

public class TriggerViewHolder extends RecyclerView.ViewHolder {
    public View item_content;
    public ImageView iv_icon;
    public TextView tv_name;
    public TextView tv_description;
    public TextView tv_delay;
    public TextView btn_delete;
    public SwipeLayout swipeLayout;

    public TriggerViewHolder(@NonNull View itemView) {
        super(itemView);
        swipeLayout = itemView.findViewById(R.id.swipe);
        // In LayDown mode the bottom view stays in place while the surface slides over it to
        // reveal it.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        item_content = itemView.findViewById(R.id.item_content);
        tv_name = itemView.findViewById(R.id.tv_name);
        tv_description = itemView.findViewById(R.id.tv_description);
        tv_delay = itemView.findViewById(R.id.tv_delay);
        iv_icon = itemView.findViewById(R.id.iv_icon);
        btn_delete = itemView.findViewById(R.id.btn_delete);
    }

    public void setData(TriggerBean data) {
        // device is null when thingId is not in the cache, and the name then falls back to the
        // unknown-device string.
        Device device = MainApplication.getApplication().getDeviceCache().get(data.thingId);
        if (device != null) {
            tv_name.setText(device.getAlias());
        } else {
            tv_name.setText(tv_name.getContext().getString(R.string.unknown_device));
        }
        // Called with the device even when it is null.
        iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
        tv_description.setText(data.des);
    }
}
