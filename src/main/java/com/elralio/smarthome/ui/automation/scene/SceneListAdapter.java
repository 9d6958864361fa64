/*
 * Adapter for the scene list. Each row is a SwipeLayout that reveals an execute button and a
 * delete button, and the adapter builds on the swipe library's RecyclerSwipeAdapter. It holds the
 * scenes, binds each name and icon, and routes taps on the row and both buttons to one listener
 * along with the row's position and scene. getData returns the adapter's own storage, so a caller
 * that reorders that list changes what the rows show. The open or closed swipe state is tracked
 * per position by the inherited mItemManger.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.image.GlideUtil;

import java.util.ArrayList;
import java.util.List;

public class SceneListAdapter extends RecyclerSwipeAdapter<SceneListAdapter.AutomationViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position, AutomationBean automation);
        void onExecute(int position, AutomationBean automation);
        void onDelete(int position, AutomationBean automation, SwipeLayout layout);
    }
    /**
     * Handed to callers through getData without a copy.
     */
    private ArrayList<AutomationBean> dataList = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    public SceneListAdapter(OnItemClickListener listener){
        this.onItemClickListener = listener;
    }
    /**
     * A null list keeps the current rows. No notification is sent, so the caller must call
     * notifyDataSetChanged.
     */
    public void setData(List<AutomationBean> list) {
        if(list != null) {
            dataList.clear();
            dataList.addAll(list);
        }
    }
    //拖拽item后由 ItemTouchCallback 调用，返回原始数据列表以便修改其顺序
    public List<AutomationBean> getData() {
        return dataList;
    }
    @NonNull
    @Override
    public AutomationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene, parent,false);
        final AutomationViewHolder holder = new AutomationViewHolder(view);
        // All three handlers read the position from tags set at bind time; the rows whose position
        // changes (a removal, a drag reorder) are rebound so the tags follow.
        holder.item_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
                AutomationBean scene = dataList.get(position);
                if(onItemClickListener != null) {
                    onItemClickListener.onItemClick(position, scene);
                }
            }
        });
        holder.btn_execute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
                AutomationBean scene = dataList.get(position);
                if(onItemClickListener != null) {
                    onItemClickListener.onExecute(position, scene);
                }
            }
        });
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int)v.getTag();
                AutomationBean scene = dataList.get(position);
                if(onItemClickListener != null) {
                    // The holder's own SwipeLayout is passed on so the caller can hand it back to
                    // removeItem.
                    onItemClickListener.onDelete(position, scene, holder.swipeLayout);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull AutomationViewHolder holder, int position) {
        AutomationBean scene = dataList.get(position);
        holder.item_content.setTag(position);
        holder.btn_execute.setTag(position);
        holder.btn_delete.setTag(position);
        holder.tv_name.setText(scene.name);
        // An empty or null icon URL shows the bundled default image and loads nothing.
        if(!TextUtils.isEmpty(scene.icon)) {
            GlideUtil.loadIcon(holder.iv_bg.getContext(), scene.icon, holder.iv_bg);
        } else {
            holder.iv_bg.setImageResource(R.mipmap.image_scene_default);
        }
        // Lets the swipe library restore or reset the open state for this position when the view
        // is reused.
        mItemManger.bindView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Expects position to be the index of automation in dataList; the automation argument itself
     * is not read.
     */
    public void removeItem(int position, AutomationBean automation, SwipeLayout layout) {
        // Removes the layout from the library's set of shown layouts before its row goes away.
        mItemManger.removeShownLayouts(layout);
        dataList.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows from position onward so their tags drop by one. For example, deleting
        // row 2 of 5 rebinds the rows that are now at 2 and 3.
        notifyItemRangeChanged(position, getItemCount());
        // Closes any row left swiped open, because open state is kept by position and the
        // positions after the removed row have just shifted.
        mItemManger.closeAllItems();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Tells the library which child of each row is the SwipeLayout; every position uses the
        // same id.
        return R.id.swipe;
    }

    public class AutomationViewHolder extends RecyclerView.ViewHolder{
        public SwipeLayout swipeLayout;
        private View item_content;
        private TextView tv_name;
        private ImageView iv_bg;
        private TextView btn_execute;
        private View btn_delete;
        public AutomationViewHolder(@NonNull View itemView) {
            super(itemView);
            swipeLayout = (com.daimajia.swipe.SwipeLayout) itemView.findViewById(R.id.swipe);
            // LayDown keeps the buttons fixed underneath while the row content slides over them.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = (TextView)itemView.findViewById(R.id.tv_name);
            iv_bg = (ImageView) itemView.findViewById(R.id.iv_bg);
            btn_execute = (TextView)itemView.findViewById(R.id.btn_execute);
            btn_delete = (View) itemView.findViewById(R.id.btn_delete);
        }
    }
}
