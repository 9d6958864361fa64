/*
 * Shows the area hierarchy as a collapsible tree in a RecyclerView and opens add and detail
 * fragments over it. All visible rows live in one flat list, dataList, where each bean's showLevel
 * gives its depth, picks its row layout and decides which of the following rows count as its
 * descendants. Loading starts a network refresh of the area cache whose callbacks only close the
 * loading dialog and the pull-to-refresh spinner; the rows are filled when an AreaEvent is handled
 * on the main thread, which copies the application's area cache into the list.
 */
package com.elralio.smarthome.ui.area;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AreaApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.api.bean.area.AreaListBean;
import com.elralio.smarthome.support.event.AreaEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AreaManageActivity extends BaseSupportActivity {
    /**
     * Tag that pairs the loading dialog shown in getDataNet with the dismiss calls in its
     * callbacks.
     */
    private static final String GET_DATA = "get_data";

    private BaseSupportActivity _mActivity;
    private TitleView titleView;

    private View layout_no_data;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private AreaListAdapter adapter;
    /**
     * Set by the pull-to-refresh listener so the next getDataNet skips the loading dialog, since
     * the layout already shows its own spinner; getDataNet clears it again before each request.
     */
    private boolean isPullToRefresh = false;
    private List<AreaBean> dataList = new ArrayList<>();


    @Override
    protected int getContentResId() {
        return R.layout.activity_area_manage;
    }

    @Override
    protected void initView() {
        _mActivity = this;

        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.area)).right(getString(R.string.add), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses an add fragment that is already added if one exists, otherwise creates
                // one, and gives it an empty argument bundle before loading it into
                // layout_container.
                AreaAddFragment fragment = findFragment(AreaAddFragment.class);
                if (fragment == null) {
                    fragment = new AreaAddFragment();
                }
                Bundle bundle = new Bundle();
                fragment.setArguments(bundle);
                loadRootFragment(R.id.layout_container, fragment, true, true);
            }
        }).enableBack(this);

        layout_no_data = findViewById(R.id.layout_no_data);
        rv_list = findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new AreaListAdapter();
        rv_list.setAdapter(adapter);

        ptr_layout = findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isPullToRefresh = true;
                getDataNet();
            }
        });

        getDataNet();
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View view) {
    }

    @Override
    public void onBackPressedSupport() {
        // A visible fragment on top, such as the add or detail screen, is popped first so back
        // returns to the list; only when there is none does back leave the activity.
        BaseSupportFragment topFragment = (BaseSupportFragment) getTopFragment();
        if (topFragment != null && topFragment.isSupportVisible()) {
            topFragment.pop();
        } else {
            super.onBackPressedSupport();
        }
    }


    ///////////////////////////////数据处理区/////////////////////////////
    private void getDataNet() {
        // Pull-to-refresh already shows a spinner, so the modal dialog is only for other loads.
        if (!isPullToRefresh) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        isPullToRefresh = false;

        AreaApiUnit.getInstance().refreshAreaCacheNet(new CommonApiListener<AreaListBean>() {
            @Override
            public void onSuccess(AreaListBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);

                ToastUtil.show(msg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    private void getDataCache() {
        setData(MainApplication.getApplication().getAreaCache().getAreas());
    }

    private void setData(List<AreaBean> data) {
        // A null list leaves the old rows in dataList untouched, yet the check below still
        // switches to the empty view, so the list is hidden either way.
        if (data != null) {
            dataList.clear();
            dataList.addAll(data);
            adapter.notifyDataSetChanged();
        }

        if (data != null && data.size() > 0) {
            layout_no_data.setVisibility(View.GONE);
            ptr_layout.setVisibility(View.VISIBLE);
        } else {
            layout_no_data.setVisibility(View.VISIBLE);
            ptr_layout.setVisibility(View.GONE);
        }
    }

    private void toAreaDetail(AreaBean areaBean) {
        // Same reuse pattern as the add button; the chosen bean travels as a Serializable under
        // the key areaBean.
        AreaDetailFragment fragment = findFragment(AreaDetailFragment.class);
        if (fragment == null) {
            fragment = new AreaDetailFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("areaBean", areaBean);
        fragment.setArguments(bundle);
        loadRootFragment(R.id.layout_container, fragment, true, true);
    }

    /////////////////////////////数据处理区///////////////////////////////

    class AreaListAdapter extends RecyclerView.Adapter<AreaViewHolder> {

        /**
         * The view type is the row's showLevel, so levels 0 and 1 get their own layouts and any
         * other value falls to the level-2 layout. Click listeners are attached once per holder
         * and find their row through the position stored as a view tag in onBindViewHolder.
         */
        @NonNull
        @Override
        public AreaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_level0, parent, false);
            } else if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_level1, parent, false);
            } else { //2
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_level2, parent, false);
            }

            final AreaViewHolder areaViewHolder = new AreaViewHolder(view);
            areaViewHolder.iv_arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) view.getTag();
                    AreaBean areaBean = dataList.get(index);

                    // Collapse: descendants are the contiguous rows after index with a larger
                    // showLevel. Example: a level-0 row at 2 followed by levels 1, 1, 2, 0 at 3 to
                    // 6 gives stemp1 = 3 and stemp2 = 5, so rows 5, 4 and 3 are removed and three
                    // removals are reported from position 3.
                    if (areaBean.isExpanded) {  //伸展状态，折叠动作
                        //1. 找到最末一个子集child的位置，并删除 (时间n)
                        int stemp1 = index + 1;
                        int stemp2 = stemp1;
                        for (int i = stemp1; i < dataList.size(); i++) {
                            if (dataList.get(i).showLevel > areaBean.showLevel) {
                                stemp2 = i;
                            } else {
                                break;
                            }
                        }
                        areaBean.isExpanded = false;
                        notifyItemChanged(index);   //箭头更新

                        // Removing from the highest index down keeps the lower indices that are
                        // still to be removed valid.
                        for (int i = stemp2; i > index; i--) { //倒序删除
                            dataList.remove(i);
                        }
                        // Rows after the removed range have moved while their tags still hold
                        // their old positions, so they are rebound to refresh the tags.
                        notifyItemRangeChanged(stemp2 + 1, getItemCount());
                        notifyItemRangeRemoved(stemp1, stemp2 - index);
                    } else {    //收起状态，展开动作
                        // Children take their depth from the parent and start collapsed, so only
                        // direct children are inserted and a sub-tree opened earlier reopens
                        // closed.
                        for (AreaBean bean : areaBean.child) {
                            bean.showLevel = areaBean.showLevel + 1;
                            bean.isExpanded = false; //防止曾经设置为true
                        }
                        // The child beans themselves are inserted, so the isExpanded and showLevel
                        // values set here also stay on the parent's child list.
                        dataList.addAll(index + 1, areaBean.child);
                        areaBean.isExpanded = true;
                        notifyItemChanged(index);   //箭头更新

                        notifyItemRangeInserted(index + 1, areaBean.child.size());
                        // Rows pushed down by the insert are rebound so their position tags match
                        // again.
                        notifyItemRangeChanged(index + areaBean.child.size() + 1, getItemCount());
                    }
                }
            });
            areaViewHolder.item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int) view.getTag();
                    AreaBean areaBean = dataList.get(index);
                    toAreaDetail(areaBean);
                }
            });
            return areaViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull AreaViewHolder holder, int position) {
            AreaBean areaBean = dataList.get(position);
            // The position is stored as a tag because the listeners were created once in
            // onCreateViewHolder and must learn at click time which row they belong to.
            holder.item_content.setTag(position);
            holder.iv_arrow.setTag(position);
            holder.tv_name.setText(areaBean.name);

            // Level 2 is the deepest level shown, so its arrow is hidden even if it has children;
            // INVISIBLE rather than GONE keeps the arrow's space in the row.
            if (areaBean.showLevel == 2 || areaBean.child == null || areaBean.child.size() == 0) {
                holder.iv_arrow.setVisibility(View.INVISIBLE);
            } else {
                holder.iv_arrow.setVisibility(View.VISIBLE);
                holder.iv_arrow.setImageResource(areaBean.isExpanded ? R.mipmap.icon_arrow_down : R.mipmap.icon_forward);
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

        AreaViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_arrow = itemView.findViewById(R.id.iv_arrow);
        }
    }

    /////////////////////////////事件处理///////////////////////////////
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AreaEvent event) {
        //区域变更后从缓存刷新列表
        getDataCache();
    }
}
