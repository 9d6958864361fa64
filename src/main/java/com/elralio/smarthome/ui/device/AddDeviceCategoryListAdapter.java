/*
 * Shows a list of category ids as tappable names, with one row highlighted in white and the rest
 * transparent. Each bind stores the row's position as a tag on the name view. The click handler
 * reads that tag back to find the id, reports the id to the listener and moves the highlight.
 * selectCategory moves the highlight from code without calling the listener.
 */
package com.elralio.smarthome.ui.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.DeviceInfoMap;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceCategoryListAdapter extends RecyclerView.Adapter<AddDeviceCategoryListAdapter.RecordViewHolder> {
    private ArrayList<Integer> dataList = new ArrayList<>();
    private OnDeviceCategoryClickListener listener;
    /**
     * Position of the highlighted row, not a category id. It starts at 0, so the first row is
     * highlighted before any choice, and setData leaves it unchanged.
     */
    private int selectedIndex = 0;

    public AddDeviceCategoryListAdapter(OnDeviceCategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null list is ignored. No notify call is made here, so the caller must refresh the adapter
     * after replacing the data.
     */
    public void setData(List<Integer> data) {
        if (data != null) {
            dataList.clear();
            dataList.addAll(data);
        }
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_device_category, parent, false);
        RecordViewHolder holder = new RecordViewHolder(view);
        holder.tv_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Holders are reused, so the position comes from the tag written at the latest
                // bind, not from when the holder was made.
                int positon = (int) view.getTag();
                int categoryId = dataList.get(positon);
                if (listener != null) {
                    listener.onClick(categoryId);
                }
                selectedIndex = positon;
                // A full refresh is used because both the old and the new highlighted rows must be
                // rebound.
                notifyDataSetChanged();
            }
        });
        return holder;
    }

    /**
     * Highlights the first row whose id matches and returns true, or returns false with nothing
     * changed when the id is absent. For the list 5, 3, 8 and id 8, the index becomes 2.
     */
    public boolean selectCategory(int categoryId) {
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i) == categoryId) {
                this.selectedIndex = i;
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        int categoryId = dataList.get(position);

        holder.tv_name.setTag(position);
        holder.tv_name.setText(DeviceInfoMap.getCategoryName(categoryId));
        if (position == selectedIndex) {
            holder.item_content.setBackgroundResource(R.color.white);
        } else {
            holder.item_content.setBackgroundResource(R.color.transparent);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {
        private View item_content;
        private TextView tv_name;

        public RecordViewHolder(@NonNull View view) {
            super(view);
            item_content = view.findViewById(R.id.item_content);
            tv_name = view.findViewById(R.id.tv_name);
        }
    }

    public interface OnDeviceCategoryClickListener {
        public void onClick(int category);
    }
}
