/*
 * Adapter for the template grid. It holds its own copy of the templates, binds each template's
 * name into a row, and reports each tap with the tapped template. Rows are found through a
 * position tag written in onBindViewHolder, so the single click listener per holder stays valid as
 * holders are recycled.
 */
package com.elralio.smarthome.ui.automation.trigger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.TemplateBean;

import java.util.ArrayList;
import java.util.List;

public class AddTriggerTemplateListAdapter extends RecyclerView.Adapter<AddTriggerTemplateListAdapter.TemplateViewHolder> {
    private ArrayList<TemplateBean> dataList = new ArrayList<>();
    private OnItemClickListener listener;
    public AddTriggerTemplateListAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }
    public interface OnItemClickListener {
        void onItemClick(TemplateBean bean);
    }
    /**
     * Null leaves the current templates in place; otherwise the list is replaced. Callers must
     * notify the adapter themselves.
     */
    public void setData(List<TemplateBean> data) {
        if(data != null) {
            dataList.clear();
            dataList.addAll(data);
        }
    }
    @NonNull
    @Override
    public TemplateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_template, parent, false);
        TemplateViewHolder holder = new TemplateViewHolder(v);
        holder.item_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the position most recently bound to this holder, read at tap time so
                // recycling cannot leave it stale.
                int position = (int)v.getTag();
                TemplateBean bean = dataList.get(position);
                if(listener != null) {
                    listener.onItemClick(bean);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TemplateViewHolder holder, int position) {
        TemplateBean bean = dataList.get(position);
        // The tag is written on every bind so the click listener above finds this row's template.
        holder.item_content.setTag(position);
        holder.tv_name.setText(bean.name);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class TemplateViewHolder extends RecyclerView.ViewHolder {
        private View item_content;
        private TextView tv_name;
        private TextView tv_content;
        public TemplateViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_content = itemView.findViewById(R.id.tv_content);
        }
    }
}
