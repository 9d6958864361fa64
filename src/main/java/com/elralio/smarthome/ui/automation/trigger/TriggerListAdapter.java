/*
 * Shows a list of automations as swipe-to-reveal rows. Each row has a name, an icon, trigger and
 * action counts, an enable switch and a delete button. The adapter keeps its own list, which
 * setData refills. Click handlers are attached once per holder in onCreateViewHolder and find
 * their row through the position that onBindViewHolder stores as a view tag. Row taps and switch
 * taps go to the listener, while delete is handled here: it calls the automation delete API and,
 * on success, removes the entry and notifies the RecyclerView, and the library's item manager
 * tracks which rows are swiped open.
 */
package com.elralio.smarthome.ui.automation.trigger;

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
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class TriggerListAdapter extends RecyclerSwipeAdapter<TriggerListAdapter.RecordViewHolder> {

    /**
     * The check argument of onSwitchChecked is the bean's stored isEnable() value at click time,
     * not a value read from the switch.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, AutomationBean data);
        void onSwitchChecked(int position, AutomationBean data, boolean check);
    }
    /**
     * getData returns this same list, so any change a caller makes to it alters what the adapter
     * shows.
     */
    private ArrayList<AutomationBean> dataList;
    private OnItemClickListener onItemClickListener;

    public TriggerListAdapter(OnItemClickListener listener) {
        dataList = new ArrayList<>();
        onItemClickListener = listener;
    }

    /**
     * A null argument is ignored and the old rows stay. No change notification is sent here, so
     * the RecyclerView does not refresh from this call alone.
     */
    public void setData(List<AutomationBean> data) {
        if (data != null) {
            this.dataList.clear();
            this.dataList.addAll(data);
        }
    }

    public List<AutomationBean> getData() {
        return dataList;
    }

    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_trigger, viewGroup, false);
        final RecordViewHolder holder = new RecordViewHolder(view);
        // The position comes from the tag written in onBindViewHolder, so it is the position this
        // holder was last bound to.
        holder.item_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag();
                AutomationBean data = dataList.get(position);
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position, data);
                }
            }
        });
        holder.btn_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag();
                AutomationBean data = dataList.get(position);
                if (onItemClickListener != null) {
                    onItemClickListener.onSwitchChecked(position, data, data.isEnable());
                }
            }
        });
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int position = (Integer) view.getTag();
                final AutomationBean data = dataList.get(position);
                // The bean is captured, not just the position, so that success can find it again
                // with indexOf even if the list shifted while the request was pending.
                AutomationApiUnit.getInstance().postAutomationDelete(data.sceneId, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        mItemManger.removeShownLayouts(holder.swipeLayout);
                        final int index = dataList.indexOf(data);
                        // An index of -1 means the bean is no longer in the list, so nothing is
                        // removed or notified.
                        if (index >= 0) {
                            dataList.remove(index);
                            notifyItemRemoved(index);
                            // Rebinding the rows after the removed one refreshes their position
                            // tags. For example, after removing index 2 of 5, the rows that were
                            // at 3 and 4 must now carry tags 2 and 3.
                            notifyItemRangeChanged(index, getItemCount());
                        }
                        mItemManger.closeAllItems();
                    }
                    @Override
                    public void onFail(int resultCode, String msg) {
                        // On failure the list is left unchanged and only the server message is
                        // shown.
                        ToastUtil.show(msg);
                    }
                });
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecordViewHolder recordViewHolder, int position) {
        AutomationBean trigger = dataList.get(position);
        // All three clickable views get the same position, and the handlers from
        // onCreateViewHolder read it back.
        recordViewHolder.item_content.setTag(position);
        recordViewHolder.btn_switch.setTag(position);
        recordViewHolder.btn_delete.setTag(position);
        recordViewHolder.tv_name.setText(trigger.name);
        recordViewHolder.btn_switch.setChecked(trigger.isEnable());
        recordViewHolder.tv_trigger_count.setText(
                String.format(recordViewHolder.tv_trigger_count.getContext().getString(R.string.trigger_count_text),
                Integer.toString(trigger.triggerTotal)));
        recordViewHolder.tv_execute_count.setText(
                String.format(recordViewHolder.tv_execute_count.getContext().getString(R.string.task_count_text),
                        Integer.toString(trigger.actionTotal)));
        GlideUtil.loadIcon(recordViewHolder.iv_bg.getContext(),trigger.icon,recordViewHolder.iv_bg);
        // Lets the swipe item manager restore this position's open or closed state on the recycled
        // view.
        mItemManger.bindView(recordViewHolder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Must match the SwipeLayout id that RecordViewHolder looks up, so that the item manager
        // and the holder use the same view.
        return R.id.swipe;
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder{
        private View item_content;
        public SwipeLayout swipeLayout;
        private TextView tv_name;
        private TextView tv_trigger_count;
        private TextView tv_execute_count;
        private ImageView iv_bg;
        private SwitchCompat btn_switch;
        private View btn_delete;
        public RecordViewHolder(@NonNull View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout)itemView.findViewById(R.id.swipe);
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_trigger_count = (TextView) itemView.findViewById(R.id.tv_trigger_count);
            tv_execute_count = (TextView) itemView.findViewById(R.id.tv_execute_count);
            iv_bg = (ImageView) itemView.findViewById(R.id.iv_bg);
            btn_switch = (SwitchCompat) itemView.findViewById(R.id.btn_switch);
            btn_delete = itemView.findViewById(R.id.btn_delete);

        }
    }
}
