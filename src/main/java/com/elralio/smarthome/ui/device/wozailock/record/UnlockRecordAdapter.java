/*
 * Holds its own copy of the records. Each time data is set, it recomputes per-record flags that
 * group rows by date: the first record of each date shows a date header with extra top margin, and
 * a divider appears only under the last record of each date group. onBindViewHolder applies these
 * flags and then passes the row content to the view holder.
 */
package com.elralio.smarthome.ui.device.wozailock.record;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class UnlockRecordAdapter extends RecyclerView.Adapter<UnlockViewHolder> {
    /**
     * setData copies into this list, so later changes to the caller's list are not seen until
     * setData is called again.
     */
    private ArrayList<DeviceRecordBean> dataList = new ArrayList<>();
    private int item_margin_top;

    public UnlockRecordAdapter() {
        // Converts 20dp to pixels once; this becomes the top margin of rows that show a date
        // header.
        item_margin_top = DisplayUtil.dip2Pix(MainApplication.getApplication(), 20);
    }


    public void setData(List<DeviceRecordBean> dataList) {
        // A null list leaves the current records in place, but the flags are still recomputed.
        if (dataList != null) {
            this.dataList.clear();
            this.dataList.addAll(dataList);
        }
        updateDateShowStatus();
    }

    private void updateDateShowStatus() {
        // 1. 每个item，如果日期相同，显示时间，否则显示时间日期
        // 2. 每组日期中的最后一个条目显示下分割线
        if (dataList.size() > 0) {
            // 记录上一个日期
            String lastDate = null;
            // Worked example for dates A, A, B: row 0 shows its date; at row 1 (same date) row 0
            // gets isShowBottom true and row 1 hides its date; at row 2 (new date) row 1 gets
            // isShowBottom false and row 2 shows its date, and as the last row it also gets false.
            // Dividers end up under rows 1 and 2 only. lastDate starts as null, so a first record
            // whose date is null does not show its date.
            for (int i = 0; i < dataList.size(); i++) {
                DeviceRecordBean recordBean = dataList.get(i);
                if (!TextUtils.equals(lastDate, recordBean.getDate())) {
                    // 日期不同，记为显示日期的条目，上一个条目显示分割线
                    if (i > 0) {
                        dataList.get(i - 1).isShowBottom = false;
                    }
                    recordBean.isShowDate = true;
                } else {
                    // 日期相同，上一个条目隐藏分割线，当前条目不显示日期
                    if (i > 0) {
                        dataList.get(i - 1).isShowBottom = true;
                    }
                    recordBean.isShowDate = false;
                }
                // 如果处于最后一个条目，将最后一个条目标记为不显示底部
                if (i == dataList.size() - 1) {
                    recordBean.isShowBottom = false;
                }
                lastDate = recordBean.getDate();
            }
        }
    }

    @NonNull
    @Override
    public UnlockViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wozailock_record, parent, false);
        return new UnlockViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UnlockViewHolder holder, int position) {
        DeviceRecordBean data = dataList.get(position);
        // The container's parent must be a FrameLayout for this cast. The margin is set on every
        // bind because a recycled holder keeps the margin from its previous row.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.layout_item_container.getLayoutParams();
        layoutParams.topMargin = data.isShowDate ? item_margin_top : 0;
        holder.layout_item_container.setLayoutParams(layoutParams);
        holder.tv_date.setText(data.getDate());
        holder.tv_date.setVisibility(data.isShowDate ? View.VISIBLE : View.GONE);
        // isShowBottom is inverted for the divider: true hides it and false shows it.
        holder.line_divider.setVisibility(data.isShowBottom ? View.GONE : View.VISIBLE);
        holder.setData(data);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

}
