/*
 * Binds a scene-type record row. sceneType 0, 1 or 2 picks the content label and icon for scene,
 * timing or trigger, and the record's alarm message becomes the name.
 */
package com.elralio.smarthome.ui.record.all;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.ui.record.RecordViewHolder;

public class SceneViewHolder extends RecordViewHolder {

    public TextView tv_name;
    public TextView tv_time;
    public TextView tv_content;
    public TextView tv_type;
    public ImageView iv_avatar;

    public SceneViewHolder(@NonNull View itemView) {
        super(itemView);
        tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        tv_time = (TextView) itemView.findViewById(R.id.tv_time);
        tv_content = (TextView) itemView.findViewById(R.id.tv_content);
        tv_type = (TextView) itemView.findViewById(R.id.tv_type);
        iv_avatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
    }

    @Override
    public void setData(DeviceRecordBean bean) {
        tv_time.setText(bean.getTime());
        // Any other sceneType leaves tv_content and iv_avatar unchanged, so a recycled holder
        // keeps showing whatever it showed last.
        if (bean.sceneType == 0) {
            // scene
            tv_content.setText(R.string.scene);
            iv_avatar.setImageResource(R.mipmap.icon_add_scene);
        } else if (bean.sceneType == 1) {
            tv_content.setText(R.string.timing);
            iv_avatar.setImageResource(R.mipmap.icon_add_timing);
        } else if (bean.sceneType == 2) {
            tv_content.setText(R.string.trigger);
            iv_avatar.setImageResource(R.mipmap.icon_add_trigger);
        }
        // Cleared on every bind because this row type shows no type label and holders are reused
        // across rows.
        tv_type.setText("");
        tv_name.setText(bean.alarmMessage);
    }
}
