/*
 * Shows a full-screen, focusable popup that lists the supported device categories, so the user can
 * pick a category filter. dataList holds category ids, with -1 at the top standing for all
 * categories. The owner calls setSelectedCategory before showing the popup, to mark the current
 * choice. Tapping a row reports its position and id to the listener and dismisses the popup.
 */
package com.elralio.smarthome.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.view.PopupWindowCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceCategoryPopup implements View.OnClickListener {
    private List<Integer> dataList;

    private View layout_out;
    private RecyclerView rv_list;
    private ListAdapter adapter;
    private CategoryPopupListener listener;

    private PopupWindow popupWindow;
    /**
     * -1 is the "all categories" id, the same value the constructor puts first in dataList.
     */
    private int selectedCategory = -1;

    public DeviceCategoryPopup(Context context, CategoryPopupListener listener) {
        this.listener = listener;
        View view = LayoutInflater.from(context).inflate(R.layout.popup_rv_list, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);

        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before add(0,
        // -1) can insert the "all" entry.
        dataList = new ArrayList<>(Arrays.asList(DeviceInfoMap.supportedThingCategory));
        dataList.add(0, -1);
        init(view);
    }

    private void init(View view) {
        layout_out = view.findViewById(R.id.layout_out);
        layout_out.setOnClickListener(this);


        rv_list = view.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new ListAdapter();
        rv_list.setAdapter(adapter);
    }

    public void setSelectedCategory(int category) {
        // -1 表示全部类别
        this.selectedCategory = category;
        // Rebinds every row so the highlight moves to the new category.
        adapter.notifyDataSetChanged();
    }

    /**
     * Acts as a toggle: a call made while the popup is showing closes it.
     */
    public void showAsDropDown(View anchor) {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            PopupWindowCompat.showAsDropDown(popupWindow, anchor, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {

    }

    public class ListAdapter extends RecyclerView.Adapter<DataViewHolder> {

        @NonNull
        @Override
        public DataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_xwmusic_style, parent, false);
            DataViewHolder viewHolder = new DataViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull DataViewHolder holder, int position) {
            holder.item_content.setTag(position);
            int category = dataList.get(position);
            // -1 gets the localized "all categories" label, and every other id gets its name from
            // DeviceInfoMap.
            if (category == -1) {
                holder.tv_name.setText(R.string.all_category);
            } else {
                holder.tv_name.setText(DeviceInfoMap.getCategoryName(category));
            }
            // category is an unboxed int, so this == compares numeric values, not Integer objects.
            if (category == selectedCategory) {
                holder.tv_name.setTextColor(ContextCompat.getColor(holder.tv_name.getContext(), R.color.colorPrimary));
            } else {
                holder.tv_name.setTextColor(ContextCompat.getColor(holder.tv_name.getContext(), R.color.text_title));
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    public class DataViewHolder extends RecyclerView.ViewHolder {
        private View item_content;
        private TextView tv_name;
        public DataViewHolder(@NonNull View view) {
            super(view);
            item_content = view.findViewById(R.id.item_content);
            tv_name = view.findViewById(R.id.tv_name);

            // The listener is set once per holder and reads the position tag written by
            // onBindViewHolder, so a recycled holder reports the row it shows now.
            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    if (listener != null) {
                        listener.onItemSelect(position, dataList.get(position));
                    }
                    popupWindow.dismiss();
                }
            });
        }
    }

    public interface CategoryPopupListener {
        void onItemSelect(int position, int category);
    }

}
