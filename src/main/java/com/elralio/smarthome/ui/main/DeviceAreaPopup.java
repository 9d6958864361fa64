/*
 * Shows a full-screen, focusable popup that lists areas as an expandable tree, so the user can
 * pick an area filter. The constructor inflates the layout and wires the RecyclerView and adapter.
 * It then fills dataList from the application's area cache, behind two fixed entries. dataList is
 * the one flat list the adapter draws: expanding a row splices that row's children in right after
 * it, and collapsing cuts them out again. Tapping a row's text reports the row and its AreaBean to
 * the listener and dismisses the popup, while tapping its arrow only changes the tree.
 */
package com.elralio.smarthome.ui.main;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.view.PopupWindowCompat;

import java.util.ArrayList;
import java.util.List;

public class DeviceAreaPopup implements View.OnClickListener {
    private View layout_out;

    private RecyclerView rv_list;
    private AreaListAdapter adapter;
    private AreaPopupListener listener;

    private List<AreaBean> dataList;
    private PopupWindow popupWindow;
    /**
     * Code of the area to highlight. It is compared with TextUtils.equals, so a null code
     * highlights the "no area" entry.
     */
    private String selectedAreaCode;

    public DeviceAreaPopup(Context context, String selectedAreaCode, AreaPopupListener listener) {
        dataList = new ArrayList<>();
        this.listener = listener;

        View view = LayoutInflater.from(context).inflate(R.layout.popup_rv_list, null);
        // Full width and height with focusable set to true, so the popup fills the screen and
        // takes focus while it is shown.
        popupWindow = new PopupWindow(view,  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);

        this.selectedAreaCode = selectedAreaCode;
        // init must run before getDataCache, because setData reads rv_list's context and notifies
        // the adapter.
        init(view);
        getDataCache();
    }

    private void init(View view) {
        layout_out = view.findViewById(R.id.layout_out);
        layout_out.setOnClickListener(this);

        rv_list = view.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new AreaListAdapter();
        rv_list.setAdapter(adapter);
    }

    private void getDataCache() {
        setData(MainApplication.getApplication().getAreaCache().getAreas());
    }
    /**
     * Rebuilds dataList as "all areas" (code FILTER_AREA_ALL), then "no area" (code null), then
     * the given areas. A null list leaves just those two rows.
     */
    private void setData(List<AreaBean> areaBeans) {
        dataList.clear();
        AreaBean areaBean;

        areaBean = new AreaBean();
        areaBean.name = rv_list.getContext().getString(R.string.all_areas);
        areaBean.code = DeviceFragment.FILTER_AREA_ALL;
        dataList.add(areaBean);
        areaBean = new AreaBean();
        areaBean.name = rv_list.getContext().getString(R.string.no_area);
        areaBean.code = null;
        dataList.add(areaBean);
        if (areaBeans != null) {
            for (AreaBean area : areaBeans) {
                // Each passed-in area is marked collapsed, so a fresh popup starts with no
                // children spliced in, whatever isExpanded value the beans carried before.
                area.isExpanded = false;
            }
            dataList.addAll(areaBeans);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Acts as a toggle: a call made while the popup is showing closes it instead of showing it
     * again.
     */
    public void showAsDropDown(View anchor) {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            PopupWindowCompat.showAsDropDown(popupWindow, anchor, 0, 0);
        }
    }

    @Override
    public void onClick(View view) {

    }

    public interface AreaPopupListener {
        void onItemSelect(int position, AreaBean area);
    }

    /**
     * Maps each row of the flat dataList to a view. The view type is the row's showLevel, and each
     * bound row stores its position as a tag so the click handlers can find its AreaBean.
     */
    class AreaListAdapter extends RecyclerView.Adapter<AreaViewHolder> {

        @NonNull
        @Override
        public AreaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Levels 0 and 1 get their own layouts; any other level, 2 included, uses the level-2
            // layout.
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_level0, parent, false);
            } else if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_level1, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_level2, parent, false);
            }
            AreaViewHolder viewHolder = new AreaViewHolder(view);
            viewHolder.iv_arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the position from the last bind, which is why the expand and
                    // collapse code below rebinds rows after changing the list.
                    int position = (int) v.getTag();
                    AreaBean areaBean = dataList.get(position);

                    if (areaBean.isExpanded) {
                        // 折叠，需要删除 dataList中的节点
                        int firstRemovePos = position+1;
                        int lastRemovePos = position;
                        // Scans forward while rows are deeper than this one, which finds the run
                        // of shown descendants. For example, a level-0 row at 2, with a level-1
                        // child at 3 showing level-2 rows at 4 and 5 and then a level-0 row at 6,
                        // gives lastRemovePos 5.
                        for (int i = firstRemovePos; i < dataList.size() && dataList.get(i).showLevel > areaBean.showLevel; i++) {
                            lastRemovePos = i;
                        }

                        // 更新UI
                        areaBean.isExpanded = false;
                        notifyItemChanged(position);
                        // Removes from the end back toward position so that the earlier indices
                        // stay valid; in the example it removes 5, then 4, then 3.
                        for ( int i = lastRemovePos; i > position; --i) {
                            dataList.remove(i);
                        }
                        notifyItemRangeChanged(lastRemovePos + 1, getItemCount());
                        // The count is lastRemovePos - position, which is 3 in the example and 0
                        // when no row was deeper.
                        notifyItemRangeRemoved(firstRemovePos, lastRemovePos - position);
                    } else {
                        // 更新dataList中的节点
                        for (AreaBean child: areaBean.child) {
                            // Children are placed one level below the parent and start collapsed,
                            // so expanding a level-1 row puts its children at level 2.
                            child.showLevel = areaBean.showLevel + 1;
                            child.isExpanded = false;
                        }
                        dataList.addAll(position + 1, areaBean.child);
                        // 更新UI
                        areaBean.isExpanded = true;
                        notifyItemChanged(position);
                        notifyItemRangeInserted(position + 1, areaBean.child.size());
                        // Rebinds the rows that the insert pushed down, starting at the first of
                        // them, so their position tags match their new places.
                        notifyItemRangeChanged(position + areaBean.child.size() + 1, getItemCount());
                    }
                }
            });
            viewHolder.item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    AreaBean areaBean = dataList.get(position);
                    if (listener != null) {
                        listener.onItemSelect(position, areaBean);
                    }
                    // Dismisses after every pick, including the two fixed entries.
                    popupWindow.dismiss();
                }
            });
            return viewHolder;

        }

        @Override
        public void onBindViewHolder(@NonNull AreaViewHolder holder, int position) {
            AreaBean areaBean = dataList.get(position);
            holder.item_content.setTag(position);
            holder.iv_arrow.setTag(position);
            holder.tv_name.setText(areaBean.name);
            if (TextUtils.equals(selectedAreaCode, areaBean.code)) {
                holder.tv_name.setTextColor(ContextCompat.getColor(holder.tv_name.getContext(), R.color.colorPrimary));
            } else {
                holder.tv_name.setTextColor(ContextCompat.getColor(holder.tv_name.getContext(), R.color.text_title));
            }
            // The arrow shows only below level 2 and only when there are children, so level-2 rows
            // act as leaves. INVISIBLE keeps the arrow's space in the row.
            if (areaBean.showLevel != 2 && areaBean.child != null && areaBean.child.size() != 0) {
                holder.iv_arrow.setVisibility(View.VISIBLE);
                if (areaBean.isExpanded) {
                    holder.iv_arrow.setImageResource(R.mipmap.icon_arrow_down);
                } else {
                    holder.iv_arrow.setImageResource(R.mipmap.icon_forward);
                }
            } else {
                holder.iv_arrow.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return dataList.get(position).showLevel;
        }
    }

    class AreaViewHolder extends RecyclerView.ViewHolder {
        public View item_content;
        public TextView tv_name;
        public ImageView iv_arrow;
        /**
         * Present in the item layouts but always hidden here.
         */
        public ImageView iv_forward;

        AreaViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_arrow = itemView.findViewById(R.id.iv_arrow);
            iv_forward = itemView.findViewById(R.id.iv_forward);
            iv_forward.setVisibility(View.GONE);
        }
    }
}
