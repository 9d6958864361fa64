/*
 * Wraps one home widget view as a RecyclerView item, full width and content height, with the view
 * kept as an IHomeWidget.
 */
package com.elralio.smarthome.ui.home.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class WidgetViewHolder extends RecyclerView.ViewHolder {

    public IHomeWidget cycle;

    public WidgetViewHolder(View itemView) {
        super(itemView);

        // 宽度铺满，高度自适应
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The cast throws ClassCastException if the item view does not implement IHomeWidget.
        cycle = (IHomeWidget) itemView;
    }
}
