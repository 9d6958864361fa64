/*
 * Backs a swipeable list of automation entries shown as timing rows: each row has a name, a time
 * and weekdays derived from the entry's cron, an enable switch and a swipe-revealed delete button.
 * setData replaces the list that getItemCount and binding read from, and the caller must notify
 * the adapter afterwards. Click listeners are attached once per view holder and find their row
 * through the position tag that onBindViewHolder writes, so the tags must stay in step with the
 * list. Item and switch taps go to the caller's listener, while delete calls the server itself and
 * removes the row on success.
 */
package com.elralio.smarthome.ui.automation.timing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class TimingListAdapter extends RecyclerSwipeAdapter<TimingListAdapter.AutomationViewHolder> {
    /**
     * Owned by the adapter; getData returns this same list, so changes made through it show up
     * here without any notification.
     */
    private ArrayList<AutomationBean> dataList = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public TimingListAdapter(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * A null argument is ignored and the current rows stay; otherwise the contents are replaced.
     * No notify call is made, so the caller must trigger the redraw.
     */
    public void setData(List<AutomationBean> data) {
        if(data != null) {
            dataList.clear();
            dataList.addAll(data);
        }
    }
    public List<AutomationBean> getData() {
        return dataList;
    }

    @NonNull
    @Override
    public AutomationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timing, parent, false);
        AutomationViewHolder holder = new AutomationViewHolder(v);
        holder.item_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the adapter position last bound to this holder; reading it at click
                // time rather than capturing it keeps one listener valid while the holder is
                // recycled.
                int position = (int)v.getTag();
                AutomationBean bean = dataList.get(position);
                if(onItemClickListener != null) {
                    onItemClickListener.onItemClick(position, bean);
                }
            }
        });
        holder.btn_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
                AutomationBean bean = dataList.get(position);
                // The state before the tap is passed on, not the new one; the listener decides
                // what to request, and the bean itself is not changed here.
                boolean isOpen = bean.isEnable();
                if(onItemClickListener != null) {
                    onItemClickListener.onSwitchChecked(position, bean, isOpen);
                }
            }
        });
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
                AutomationBean bean = dataList.get(position);
                AutomationApiUnit.getInstance().postAutomationDelete(bean.sceneId, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object obj) {
                        mItemManger.removeShownLayouts(holder.swipeLayout);
                        // The row is looked up by its bean rather than the tagged position,
                        // because rows may have moved or been removed while the request was
                        // pending; a negative index means the bean is already gone, so only the
                        // open swipe layouts are closed.
                        int index = dataList.indexOf(bean);
                        if (index < 0) {
                            mItemManger.closeAllItems();
                            return;
                        }
                        dataList.remove(index);
                        notifyItemRemoved(index);
                        // Rows from index onwards shift up by one, so they are rebound to rewrite
                        // their position tags; for example, deleting index 1 of 4 leaves 3 rows
                        // and rebinds from index 1.
                        notifyItemRangeChanged(index, getItemCount());

                        mItemManger.closeAllItems();
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // The row stays and the list is untouched; only the server's message is
                        // shown.
                        ToastUtil.show(errMsg);
                    }
                });

            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull AutomationViewHolder holder, int position) {
        AutomationBean bean = dataList.get(position);
        // The same position goes on all three clickable views, and their listeners read it back.
        holder.item_content.setTag(position);
        holder.btn_switch.setTag(position);
        holder.btn_delete.setTag(position);
        boolean isOpen = bean.isEnable();
        holder.btn_switch.setChecked(isOpen);
        holder.tv_name.setText(bean.name);
        holder.tv_time.setText(bean.getTimeFromCron());
        holder.tv_description.setText(bean.getWeekFromCron());
        // Lets the swipe item manager track this row's open or closed state by position.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same SwipeLayout id, the one the holder looks up in its constructor.
        return R.id.swipe;
    }

    public class AutomationViewHolder extends RecyclerView.ViewHolder {
        public SwipeLayout swipeLayout;
        private View item_content;
        private TextView tv_name;
        private TextView tv_description;
        private TextView tv_time;
        private ImageView iv_bg;
        private SwitchCompat btn_switch;
        private View btn_delete;
        public AutomationViewHolder(@NonNull View itemView) {
            super(itemView);
            swipeLayout =  itemView.findViewById(R.id.swipe);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_description = itemView.findViewById(R.id.tv_description);
            tv_time = itemView.findViewById(R.id.tv_time);
            iv_bg = itemView.findViewById(R.id.iv_bg);
            btn_switch = itemView.findViewById(R.id.btn_switch);
            btn_delete = itemView.findViewById(R.id.btn_delete);
        }
    }

    /**
     * Callbacks for row taps; onSwitchChecked receives the enabled state the bean had before the
     * tap.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, AutomationBean bean);
        void onSwitchChecked(int position, AutomationBean bean, boolean isOpen);
    }
}
