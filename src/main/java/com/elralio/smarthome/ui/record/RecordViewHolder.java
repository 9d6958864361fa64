/*
 * Base holder for one record row: the constructor finds the four views every row layout shares,
 * and each subclass adds its own views and fills them in setData. The adapter sets the date, top
 * margin and divider on the shared views itself before it calls setData.
 */
package com.elralio.smarthome.ui.record;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;

/**
 * 消息中心每一条记录
 */
public abstract class RecordViewHolder extends RecyclerView.ViewHolder {

    /**
     * item的背景容器
     */
    public View layout_item_container;
    /**
     * item的内容区域，该区域用于实例化时添加OnLongClick
     */
    public View item_content;
    /**
     * 日期显示
     */
    public TextView tv_date;
    /**
     * 分割线
     */
    public View line_divider;

    public RecordViewHolder(@NonNull View itemView) {
        super(itemView);
        layout_item_container = itemView.findViewById(R.id.layout_item_container);
        item_content = itemView.findViewById(R.id.item_content);
        tv_date = itemView.findViewById(R.id.tv_date);
        line_divider = itemView.findViewById(R.id.line_divider);
    }

    /**
     * Called last in each bind, after the shared views are set, so subclasses only fill their own
     * fields from the record.
     */
    public abstract void setData(DeviceRecordBean data);
}
