/*
 * Binds a scene record into a list row, choosing the label and icon from sceneType and showing the
 * alarm message as the name.
 */
package com.elralio.smarthome.ui.record.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.ui.record.RecordViewHolder;

public class HomeSceneViewHolder extends RecordViewHolder {

    public TextView tv_name, tv_time, tv_type, tv_content;
    public ImageView iv_avatar;

    public HomeSceneViewHolder(@NonNull View itemView) {
        super(itemView);

        tv_name = itemView.findViewById(R.id.tv_name);
        tv_time = itemView.findViewById(R.id.tv_time);
        tv_content = itemView.findViewById(R.id.tv_content);
        tv_type = itemView.findViewById(R.id.tv_type);
        iv_avatar = itemView.findViewById(R.id.iv_avatar);
    }

    @Override
    public void setData(DeviceRecordBean bean) {
        tv_time.setText(bean.getDateTime());

        // Types 0, 1 and 2 map to the scene, timing and trigger label and icon; any other value
        // changes neither view.
        if (bean.sceneType == 0) {
            tv_content.setText(R.string.scene);
            iv_avatar.setImageResource(R.mipmap.icon_add_scene);
        } else if (bean.sceneType == 1) {
            tv_content.setText(R.string.timing);
            iv_avatar.setImageResource(R.mipmap.icon_add_timing);
        } else if (bean.sceneType == 2) {
            tv_content.setText(R.string.trigger);
            iv_avatar.setImageResource(R.mipmap.icon_add_trigger);
        }

        // The type line is always blank for scene rows, and the row's title comes from
        // alarmMessage rather than a device name.
        tv_type.setText("");
        tv_name.setText(bean.alarmMessage);
    }
}
