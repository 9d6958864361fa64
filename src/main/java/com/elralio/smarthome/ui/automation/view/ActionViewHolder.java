/*
 * Holds the views of one action row inside a SwipeLayout, and setData fills them from an
 * ActionBean. The device name comes from the application's device cache keyed by thingId. The
 * delay text is built from the action's delay in seconds.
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
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;

public class ActionViewHolder extends RecyclerView.ViewHolder{

    public View item_content;
    public SwipeLayout swipeLayout;
    public TextView btn_delete;
    public TextView tv_name;
    public TextView tv_description;
    public TextView tv_delay;
    public ImageView iv_icon;

    public ActionViewHolder(@NonNull View itemView) {
        super(itemView);
        swipeLayout = (SwipeLayout)itemView.findViewById(R.id.swipe);
        // LayDown mode keeps the delete button in place under the row while the content slides
        // away.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        item_content = itemView.findViewById(R.id.item_content);
        tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        tv_description = (TextView) itemView.findViewById(R.id.tv_description);
        tv_delay = (TextView)itemView.findViewById(R.id.tv_delay);
        iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
        btn_delete = (TextView) itemView.findViewById(R.id.btn_delete);
    }

    public void setData(ActionBean action) {
        // The cache may hold no entry for this thingId. In that case the name falls back to the
        // unknown-device text, and null is passed on to the icon lookup.
        Device device = MainApplication.getApplication().getDeviceCache().get(action.thingId);
        //显示名称
        if (device != null) {
            tv_name.setText(device.getAlias());
        } else {
            tv_name.setText(tv_name.getContext().getString(R.string.unknown_device));
        }
        //icon
        iv_icon.setImageResource(DeviceInfoMap.getIconByDevice(device));
        //描述
        tv_description.setText(action.des);
        //延时
        if (action.delayTime > 0) {
            // A delay of zero or below shows the execute-right-now text instead.
            tv_delay.setText(String.format(tv_description.getContext().getString(R.string.execute_delay), formatTimeToString(action.delayTime)));
        } else {
            tv_delay.setText(R.string.execute_right_now);
        }
    }

    /**
     * Splits seconds into whole minutes and the rest, and leaves out the minute part when it is
     * zero. For example, 125 gives minus 2 and remainder 5, so "2分5秒", while 45 gives "45秒".
     */
    private String formatTimeToString(int second) {
        int minus = second / 60;
        return  (minus > 0 ? (minus + "分") : "") + (second - minus * 60) + "秒";
    }
}
