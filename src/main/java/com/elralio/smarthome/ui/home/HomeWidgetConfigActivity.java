/*
 * Lets the user choose and reorder home-screen widgets. It loads the saved list through AppApiUnit
 * and shows it above a blank separator row, with the remaining default entries below. selectedList
 * and commonList are the only source of adapter positions, so every add, remove or drag changes
 * them first and then notifies the adapter. The FIXED_CODE entry is removed on load and put back
 * at the front only when saving. A successful save posts a HomeWidgetEvent and closes the screen.
 */
package com.elralio.smarthome.ui.home;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.AppApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoBean;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoListBean;
import com.elralio.smarthome.support.event.HomeWidgetEvent;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HomeWidgetConfigActivity extends BaseSupportActivity {

    /**
     * The loading dialog for both load and save uses this tag, so each dismiss matches the dialog
     * its own call showed.
     */
    private static final String GET_DATA = "get_data";
    /**
     * This is the code from row 0 of HomeWidgetInfoMap.WIDGET_DATA. The entry is hidden from the
     * list and is submitted first on save.
     */
    private static final String FIXED_CODE = (String) HomeWidgetInfoMap.WIDGET_DATA[0][0];

    private TitleView titleView;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private HomeWidgetDataAdapter adapter;
    /**
     * These widgets appear at positions 0 to size-1, in the order that is saved.
     */
    private List<HomeWidgetInfoBean> selectedList = new ArrayList<>();
    /**
     * These are unselected widgets, shown after the separator: item i sits at position
     * selectedList.size() + 1 + i.
     */
    private List<HomeWidgetInfoBean> commonList = new ArrayList<>();
    private Activity _mActivity;
    private View layout_no_data;
    /**
     * Pull-to-refresh sets this so the next getDataNet skips the loading dialog;
     * setRefreshing(false) ends that state instead.
     */
    private boolean isPullToRefresh = false;

    @Override
    protected void initView() {
        _mActivity = this;
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.edit_home_widget))
                .right(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveDataNet();
                    }
                })
                .enableBack(this);

        layout_no_data = findViewById(R.id.layout_nodata);

        rv_list = (RecyclerView) findViewById(R.id.rv_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(linearLayoutManager);
        adapter = new HomeWidgetDataAdapter();
        rv_list.setAdapter(adapter);
        // 长按拖动已选的卡片调整顺序，保存时按显示顺序提交
        new ItemTouchHelper(new HomeWidgetConfigItemTouchCallback() {
            @Override
            public boolean isMoveEnabled(RecyclerView.ViewHolder viewHolder) {
                // Only rows in the selected block can be dragged; the separator and the unselected
                // rows stay where they are.
                return viewHolder.getAdapterPosition() < selectedList.size();
            }

            @Override
            public void onItemOnceMoved(int startPosition, int newPosition) {
                // 只在已选区内移动，不越过分隔行
                if (newPosition < selectedList.size()) {
                    // The list is kept in step with the visual swap. For example, with [A, B, C],
                    // moving 0 to 1 gives [B, A, C].
                    selectedList.add(newPosition, selectedList.remove(startPosition));
                    adapter.notifyItemMoved(startPosition, newPosition);
                }
            }

            @Override
            public void onItemFinallyMoved(int startPosition, int newPosition) {
                // 按钮tag记录的是绑定时的位置，拖动后重新绑定
                adapter.notifyItemRangeChanged(0, selectedList.size());
            }

            @Override
            public void setCanDoRefresh(boolean enabled) {
                // ptr_layout is assigned further down, but this runs only once a drag starts,
                // which is after initView has finished.
                ptr_layout.setCanDoRefresh(enabled);
            }
        }).attachToRecyclerView(rv_list);

        ptr_layout = (PtrLayout) findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isPullToRefresh = true;
                getDataNet();
            }
        });
        getDataNet();
    }

    /**
     * The parameters shadow the fields: the first is the server's selected list and the second the
     * unselected defaults. Both are filtered in place, so the caller's lists also lose the fixed
     * entry.
     */
    private void setData(List<HomeWidgetInfoBean> commonList, List<HomeWidgetInfoBean> commonList2) {
        this.selectedList.clear();
        this.commonList.clear();
        // 去除固定配置项：广告
        for (int i = commonList.size() - 1; i >= 0; i--) {
            // Both loops run from the end, so a removal never shifts an element that is still
            // unchecked into a slot already checked.
            if (FIXED_CODE.equals(commonList.get(i).code)) {
                commonList.remove(i);
            }
        }
        for (int i = commonList2.size() - 1; i >= 0; i--) {
            if (FIXED_CODE.equals(commonList2.get(i).code)) {
                commonList2.remove(i);
            }
        }
        this.selectedList.addAll(commonList);
        this.commonList.addAll(commonList2);
        adapter.notifyDataSetChanged();
        // The empty view appears only when both lists are empty; otherwise the separator alone
        // would leave a blank list.
        if (selectedList.size() <= 0 && this.commonList.size() <= 0) {
            layout_no_data.setVisibility(View.VISIBLE);
            rv_list.setVisibility(View.GONE);
        } else {
            layout_no_data.setVisibility(View.GONE);
            rv_list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_all_record;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    public void onClickView(View v) {

    }

    private void getDataNet() {
        // The flag is cleared right after this check, so any later call shows the dialog again.
        if (!isPullToRefresh) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        isPullToRefresh = false;
        AppApiUnit.getInstance().getHomeWidgetInfo(new CommonApiListener<HomeWidgetInfoListBean>() {
            @Override
            public void onSuccess(HomeWidgetInfoListBean data) {
                HashSet<String> commonCodes = new HashSet<>();
                List<HomeWidgetInfoBean> commonList = data.getWidgets();
                for (HomeWidgetInfoBean b : commonList) {
                    commonCodes.add(b.code);
                }
                // Unselected entries follow WIDGET_DATA order. For example, if the server returns
                // [HW_AD, HW_RC], selected ends as [HW_RC] and unselected as [HW_HD, HW_HS].
                List<HomeWidgetInfoBean> allDatas = HomeWidgetInfoMap.getDefaultData();
                List<HomeWidgetInfoBean> notCommonList = new ArrayList<>();
                for (HomeWidgetInfoBean b : allDatas) {
                    if (!commonCodes.contains(b.code)) {
                        notCommonList.add(b);
                    }
                }
                // Server entries whose code is not in WIDGET_DATA stay selected and show the
                // fallback name.
                setData(commonList, notCommonList);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int errorNo, String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMsg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    private void saveDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        // setData stripped the fixed entry, so it is added back here and receives sortNum 0.
        final HomeWidgetInfoBean fixedInfoBean = new HomeWidgetInfoBean();
        fixedInfoBean.code = FIXED_CODE;
        selectedList.add(0, fixedInfoBean);
        // sortNum is the list index. For example, [fixed, HW_HS, HW_HD] gets 0, 1, 2, so the saved
        // order is the displayed order with the fixed entry first.
        for (int i = 0; i < this.selectedList.size(); i++) {
            this.selectedList.get(i).sortNum = i;
        }
        AppApiUnit.getInstance().saveHomeWidgetInfo(this.selectedList, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object data) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // Other screens learn through EventBus that the widget set changed, and the screen
                // then closes.
                EventBus.getDefault().post(new HomeWidgetEvent(0));
                finish();
            }

            @Override
            public void onFail(int errorNo, String errorMsg) {
                // 保存失败时移除临时加入的固定项，避免重复提交和列表错位
                selectedList.remove(fixedInfoBean);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errorMsg);
            }
        });
    }

    /**
     * For S selected and C unselected items, positions 0..S-1 are selected, S is the separator,
     * and S+1..S+C are unselected.
     */
    class HomeWidgetDataAdapter extends RecyclerView.Adapter<WidgetConfigViewHolder> {

        @NonNull
        @Override
        public WidgetConfigViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_widget_config, parent, false);
                WidgetConfigViewHolder holder = new WidgetConfigViewHolder(view);
                // Each holder gets one listener, which reads the current position from the button
                // tag set in onBindViewHolder.
                holder.btn_operate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int) v.getTag();
                        if (pos < selectedList.size()) {
                            // 移除
                            HomeWidgetInfoBean remove = selectedList.get(pos);
                            // The removed item is appended to commonList, so it lands at
                            // getItemCount() - 1 and the total count does not change.
                            selectedList.remove(pos);
                            commonList.add(remove);
                            notifyItemMoved(pos, getItemCount() - 1);
                            // Rows from pos onward are rebound so shifted rows get fresh tags and
                            // the moved row shows the add icon.
                            notifyItemRangeChanged(pos, getItemCount());
                        } else {
                            // 添加
                            HomeWidgetInfoBean add = commonList.get(pos - selectedList.size() - 1);
                            // This is an index into commonList. For example, with 2 selected,
                            // position 4 is index 1.
                            commonList.remove(pos - selectedList.size() - 1);
                            selectedList.add(add);
                            notifyItemMoved(pos, selectedList.size() - 1);
                            // Rows from the new item onward are rebound so it shows the delete
                            // icon and the later rows get fresh tags.
                            notifyItemRangeChanged(selectedList.size() - 1,  getItemCount());
                        }
                    }
                });
                return holder;
            } else {
                // The separator row is blank and 16dp tall; it binds no data, and its holder's
                // view fields are null.
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, DisplayUtil.dip2Pix(parent.getContext(),16)));
                return new WidgetConfigViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull WidgetConfigViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                HomeWidgetInfoBean b = null;
                if (position < selectedList.size()) {
                    b = selectedList.get(position);
                    holder.btn_operate.setImageResource(R.mipmap.icon_config_delete);
                } else {
                    b = commonList.get(position - selectedList.size() - 1);
                    holder.btn_operate.setImageResource(R.mipmap.icon_config_add);
                }
                // The click listener reads this position; it goes stale after moves until the row
                // is rebound.
                holder.btn_operate.setTag(position);
                holder.tv_name.setText(HomeWidgetInfoMap.getWidgetNameByCode(b.code));
            }
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the separator, so an empty screen still has one row.
            return selectedList.size() + commonList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == selectedList.size()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    class WidgetConfigViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_name;
        private ImageView btn_operate;

        WidgetConfigViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            btn_operate = (ImageView) itemView.findViewById(R.id.btn_operate);
        }
    }
}
