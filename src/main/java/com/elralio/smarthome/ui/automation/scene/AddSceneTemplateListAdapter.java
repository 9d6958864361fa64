/*
 * Shows scene templates as rows with a name and hands the tapped template to the listener given at
 * construction. setData copies the caller's list into the adapter's own list, and every row then
 * reads from that copy by position. Each row's click handler reads back the position tagged on it
 * at bind time to find its template. setData sends no change notification, so the caller must
 * notify the adapter afterwards.
 */
package com.elralio.smarthome.ui.automation.scene;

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

public class AddSceneTemplateListAdapter extends RecyclerView.Adapter<AddSceneTemplateListAdapter.TemplateViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(TemplateBean template);
    }
    /**
     * The adapter's own list; setData copies the elements into it, so later adds or removes on the
     * caller's list don't reach the rows.
     */
    private ArrayList<TemplateBean> dataList = new ArrayList<>();
    private OnItemClickListener listener;

    public AddSceneTemplateListAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list leaves the current rows untouched, while an empty list clears them.
     */
    public void setData(List<TemplateBean> list) {
        if(list != null) {
            dataList.clear();
            dataList.addAll(list);
        }
    }

    @NonNull
    @Override
    public TemplateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_template, parent,false);
        final TemplateViewHolder holder = new TemplateViewHolder(view);
        // The listener is attached once per holder, not on every bind, so it cannot capture a
        // position and reads the row's current one from the tag instead.
        holder.item_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
                TemplateBean template = dataList.get(position);
                if(listener != null) {
                    listener.onItemClick(template);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TemplateViewHolder holder, int position) {
        TemplateBean template = dataList.get(position);
        // This tag is what the click handler above reads; a reused holder gets its new position
        // here.
        holder.item_content.setTag(position);
        holder.tv_name.setText(template.name);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class TemplateViewHolder extends RecyclerView.ViewHolder{
        private View item_content;
        private TextView tv_name;
        private TextView tv_content;
        public TemplateViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = (TextView)itemView.findViewById(R.id.tv_name);
            tv_content = (TextView)itemView.findViewById(R.id.tv_content);
        }
    }
}
