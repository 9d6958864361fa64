/*
 * Feeds the record list to a RecyclerView and lets the user delete a record by long-pressing it.
 * setData copies the records and works out date and divider flags for each one, and
 * getItemViewType maps each record's alarmCode to a view type. onCreateViewHolder builds the
 * holder class that ViewHolderMap gives for that type, using reflection. onBindViewHolder applies
 * the flags and tags the content view with its position; the long-click listener reads that tag,
 * asks for confirmation, and passes the record and position to the listener. getData returns the
 * internal list itself, which the item decoration reads while drawing.
 */
package com.elralio.smarthome.ui.record.all;

import android.app.Activity;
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
import com.elralio.smarthome.support.api.bean.record.RecordTypeMap;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.view.dialog.CommonDialog;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.record.RecordViewHolder;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class AllDeviceRecordAdapter extends RecyclerView.Adapter<RecordViewHolder> {

    /**
     * setData replaces this list's contents but keeps the same object, so callers of getData
     * always see the current rows.
     */
    private ArrayList<DeviceRecordBean> dataList = new ArrayList<>();

    private AllDeviceRecordAdapterListener adapterListener;

    public AllDeviceRecordAdapter(AllDeviceRecordAdapterListener listener) {
        adapterListener = listener;
    }

    /**
     * Relies on the position tag set in onBindViewHolder. The record and position are captured
     * when the dialog opens, and the listener receives them only if the user confirms.
     */
    private View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final int position = (int) v.getTag();
            final DeviceRecordBean recordBean = dataList.get(position);
            // The row's context is cast to Activity, so the list must be shown inside an Activity.
            final CommonDialog dialog = DialogUtil.getCommonDialog((Activity) v.getContext());
            dialog.content(R.string.confirm_delete)
                    .negativeButton(R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    })
                    .activeButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if (adapterListener != null) {
                                adapterListener.onDeleteRecord(recordBean, position);
                            }
                        }
                    })
                    .show();
            return true;
        }
    };

    /**
     * 20 dp converted to pixels once; only rows that start a new date group get this top margin.
     */
    private int item_margin_top = DisplayUtil.dip2Pix(MainApplication.getApplication(), 20);

    /**
     * A null list keeps the current rows but still recomputes the flags; the caller must notify
     * the adapter afterwards.
     */
    public void setData(List<DeviceRecordBean> data) {
        if (data != null) {
            dataList.clear();
            dataList.addAll(data);
        }
        updateDateShowStatus();
    }

    public List<DeviceRecordBean> getData() {
        return dataList;
    }

    /**
     * One pass that compares each record's date with the one before it. isShowDate is true for the
     * first record of each date run. isShowBottom is true only when the next record has the same
     * date, and it is false for the last record. For dates A, A, B: record 0 shows its date;
     * record 1 hides its date and sets record 0's bottom to true; record 2 shows its date, sets
     * record 1's bottom to false, and gets false itself as the last record. Because lastDate
     * starts as null, a first record whose date is null counts as a continuation.
     */
    private void updateDateShowStatus() {
        if (dataList.size() > 0) {
            String lastDate = null;
            for (int i = 0; i < dataList.size(); i++) {
                DeviceRecordBean recordBean = dataList.get(i);
                if (!TextUtils.equals(lastDate, recordBean.getDate())) {
                    if (i > 0) {
                        dataList.get(i - 1).isShowBottom = false;
                    }
                    recordBean.isShowDate = true;
                } else {
                    if (i > 0) {
                        dataList.get(i - 1).isShowBottom = true;
                    }
                    recordBean.isShowDate = false;
                }
                if (i == dataList.size() - 1) {
                    recordBean.isShowBottom = false;
                }
                lastDate = recordBean.getDate();
            }
        }
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type selects the layout resource, so each type inflates its own row layout.
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(ViewHolderMap.getViewHolderResId(viewType), parent, false);
        RecordViewHolder viewHolder = null;
        // The mapped class needs a public constructor that takes a single View. If looking it up
        // or calling it fails, the stack trace is printed and a CommonViewHolder is built on the
        // same inflated view.
        try {
            viewHolder = (RecordViewHolder) ViewHolderMap.getViewHolderClass(viewType)
                    .getConstructor(View.class)
                    .newInstance(itemView);
            viewHolder.item_content.setOnLongClickListener(onItemLongClickListener);
            return viewHolder;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        viewHolder = new CommonViewHolder(itemView);
        viewHolder.item_content.setOnLongClickListener(onItemLongClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder viewHolder, int position) {
        // The tag is reset on every bind because a recycled holder can move to a different
        // position.
        final DeviceRecordBean recordBean = dataList.get(position);
        viewHolder.item_content.setTag(position);
        // The cast assumes layout_item_container's layout parameters are FrameLayout.LayoutParams.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewHolder.layout_item_container.getLayoutParams();
        layoutParams.topMargin = recordBean.isShowDate ? item_margin_top : 0;
        viewHolder.layout_item_container.setLayoutParams(layoutParams);
        viewHolder.tv_date.setText(recordBean.getDate());
        viewHolder.tv_date.setVisibility(recordBean.isShowDate ? View.VISIBLE : View.GONE);
        // The divider is hidden when the next record has the same date; the decoration draws the
        // connecting line through that row instead.
        viewHolder.line_divider.setVisibility(recordBean.isShowBottom ? View.GONE : View.VISIBLE);
        viewHolder.setData(recordBean);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        DeviceRecordBean recordBean = dataList.get(position);
        // This value is the key that onCreateViewHolder passes to ViewHolderMap for the layout and
        // the holder class.
        return RecordTypeMap.getViewType(recordBean.alarmCode);
    }

    public interface AllDeviceRecordAdapterListener {
        void onDeleteRecord(DeviceRecordBean recordBean, int position);
    }
}
