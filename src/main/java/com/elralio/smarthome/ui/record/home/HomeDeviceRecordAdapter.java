package com.elralio.smarthome.ui.record.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.api.bean.record.RecordTypeMap;
import com.elralio.smarthome.ui.record.RecordViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The short record list of the home record card. Each record's alarm code picks its view type
 * (RecordTypeMap), and the type picks the layout and holder (HomeViewHolderMap).
 */
public class HomeDeviceRecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {

    private ArrayList<DeviceRecordBean> dataList = new ArrayList<>();

    /**
     * A null list keeps the current rows. The items are copied, so the list passed in may be the
     * one getData returned. The caller must notify afterwards.
     */
    public void setData(List<DeviceRecordBean> data) {
        if (data != null) {
            ArrayList<DeviceRecordBean> copy = new ArrayList<>(data);
            dataList.clear();
            dataList.addAll(copy);
        }
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<DeviceRecordBean> getData() {
        return dataList;
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(HomeViewHolderMap.getViewHolderResId(viewType), parent, false);
        try {
            // Each holder class needs a public constructor taking a single View.
            return HomeViewHolderMap.getViewHolderClass(viewType)
                    .getConstructor(View.class)
                    .newInstance(itemView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A reflection failure falls back to the common holder on the layout already inflated.
        return new HomeCommonViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
        holder.setData(dataList.get(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return RecordTypeMap.getViewType(dataList.get(position).alarmCode);
    }
}
