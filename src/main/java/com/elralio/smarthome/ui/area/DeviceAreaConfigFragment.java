/*
 * Lets the user pick which area a device belongs to and saves that choice. The arguments supply
 * the device id and its current area code and name. The area list is refreshed over the network,
 * but rows are filled only when an AreaEvent arrives and the cached areas are read back. dataList
 * holds the area tree flattened into rows: tapping a row's arrow inserts or removes that node's
 * descendants in place, and tapping the row itself stores its code and name as the selection. The
 * OK button sends the selection to the server, updates the cached Device, posts a DeviceEvent and
 * closes the page.
 */
package com.elralio.smarthome.ui.area;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.AreaEvent;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备区域设置
 */
public class DeviceAreaConfigFragment extends BaseSupportFragment {

    /**
     * Dialog key shared by the area refresh and the save request, so both show and dismiss their
     * loading dialog under the same tag.
     */
    private static final String GET_DATA = "get_data";

    private TitleView titleView;

    private View layout_no_data;
    private RecyclerView rv_list;
    private AreaListAdapter adapter;

    private PtrLayout ptr_layout;
    /**
     * Set by a pull gesture so getDataNet skips its loading dialog, because the pull layout
     * already shows its own indicator; getDataNet clears it on every call.
     */
    private boolean isPullToRefresh = false;
    private View btn_add;

    /** 进入参数 */
    private String deviceId;
    /**
     * Currently selected area code. It starts from the arguments, is replaced by row taps, and is
     * what saveModifyThingArea sends; a null value matches the synthetic "no area" row.
     */
    private String areaCode;
    /* 区域名称 */
    private String areaName;

    /** 列表数据 */
    private List<AreaBean> dataList = new ArrayList<>();

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        // The left button leaves without saving; only the right-hand OK button sends the
        // selection.
        titleView.title(getString(R.string.area))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                    }
                }).right(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveModifyThingArea();
            }
        });

        layout_no_data = rootView.findViewById(R.id.layout_no_data);
        rv_list = rootView.findViewById(R.id.rv_list);

        rv_list.setLayoutManager(new LinearLayoutManager(_mActivity));
        adapter = new AreaListAdapter();
        rv_list.setAdapter(adapter);

        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isPullToRefresh = true;
                getDataNet();
            }
        });

        btn_add = rootView.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // With no arguments, deviceId, areaCode and areaName all stay null, so the "no area" row
        // shows as selected.
        Bundle bundle = getArguments();
        if(bundle != null){
            deviceId = bundle.getString("deviceId");
            areaCode = bundle.getString("areaCode");
            areaName = bundle.getString("areaName");
        }
        // This request's callbacks only clear the loading state; the rows appear once onEvent
        // reloads them from the area cache.
        getDataNet();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_device_area_config;
    }

    @Override
    public void onClickView(View view) {
        if(view == btn_add){ // 添加区域
            // Reuses an AreaAddFragment instance if one is already found, giving it fresh empty
            // arguments before starting it with mode 2.
            AreaAddFragment addFragment = findFragment(AreaAddFragment.class);
            if(addFragment == null){
                addFragment = new AreaAddFragment();
            }
            addFragment.setArguments(new Bundle());
            start(addFragment, 2); // 启动模式 2
        }
    }

    /**
     * 保存设备区域修改
     */
    private void saveModifyThingArea(){
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        // areaCode is sent as it stands, including null when the "no area" row was chosen.
        AreaApiUnit.getInstance().modifyThingArea(areaCode, deviceId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object result) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The cached Device, if present, takes the new code and name and is posted in a
                // type 1 DeviceEvent; the page closes whether or not the device was cached.
                Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
                if(device != null) {
                    device.areaCode = areaCode;
                    device.areaName = areaName;
                    EventBus.getDefault().post(new DeviceEvent(1, device));
                }
                ((BaseSupportActivity)_mActivity).onBackPressedSupport();
            }

            @Override
            public void onFail(int code, String msg) {
                // On failure the page stays open with the selection kept, so OK can be pressed
                // again.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * 获取数据(网络)
     */
    private void getDataNet(){
        if(!isPullToRefresh) DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        isPullToRefresh = false;
        AreaApiUnit.getInstance().refreshAreaCacheNet(new CommonApiListener<AreaListBean>() {
            @Override
            public void onSuccess(AreaListBean result) {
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

    /**
     * 获取数据(缓存)
     */
    private void getDataCache(){
        // Reads only the in-memory area cache; no network request is made here.
        List<AreaBean> areas = MainApplication.getApplication().getAreaCache().getAreas();
        setData(areas);
    }

    /**
     * 适配数据
     */
    private void setData(List<AreaBean> list){
        // Rows are rebuilt from scratch. The first row is always a synthetic "no area" entry with
        // a null code, followed by the given top-level areas, so cached areas [A, B] give the rows
        // ["no area", A, B]. Children enter only when a row is expanded.
        dataList.clear();
        AreaBean areaBean = new AreaBean();
        areaBean.name = getString(R.string.no_area);
        areaBean.code = null;
        dataList.add(areaBean);
        if(list != null) dataList.addAll(list);
        adapter.notifyDataSetChanged();
        // Visibility depends on the given list, not on dataList, which is never empty; with no
        // cached areas the whole list, including its "no area" row, is hidden.
        if(list != null && list.size() > 0){
            layout_no_data.setVisibility(View.GONE);
            ptr_layout.setVisibility(View.VISIBLE);
        }else{
            layout_no_data.setVisibility(View.VISIBLE);
            ptr_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Every AreaEvent rebuilds the rows from the cache, which drops any expanded children from the
     * list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AreaEvent event){
        getDataCache();
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    /**
     * Adapter over dataList. The view type equals a row's showLevel, so levels 0, 1 and 2 each
     * inflate their own item layout.
     */
    class AreaListAdapter extends RecyclerView.Adapter<AreaViewHolder>{

        @NonNull
        @Override
        public AreaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Any type other than 0 or 1 falls through to the level-2 layout.
            if(viewType == 0){ // 第0级展示类型
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_level0, parent, false);
            }else if(viewType == 1){ // 第一级展示类型
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_level1, parent, false);
            }else{ // 第二级展示类型
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_area_level2, parent, false);
            }
            AreaViewHolder holder = new AreaViewHolder(view);
            holder.iv_arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag set in onBindViewHolder. Rows after an
                    // insert or removal must be rebound to keep their tags correct, and the
                    // range-changed calls below do that.
                    int position = (int) v.getTag();
                    AreaBean areaBean = dataList.get(position);

                    if(areaBean.isExpanded){ // 展开状态,收起
                        // To collapse, the code scans forward while rows are deeper than this one.
                        // The last such index becomes subEndIndex, so the removed range covers the
                        // children and any expanded grandchildren.
                        int subEndIndex = position + 1;
                        for(int i = position + 1; i < dataList.size(); i ++){
                            if(dataList.get(i).showLevel > areaBean.showLevel){
                                subEndIndex = i;
                            }else{
                                break;
                            }
                        }

                        areaBean.isExpanded = false;

                        notifyItemChanged(position);
                        // Rows are removed from the end backwards so the lower indices stay valid.
                        // Example: a level-0 row at 2, with children at 3 and 4 and the next
                        // level-0 row at 5, gives subEndIndex 4. Rows 4 and then 3 are removed,
                        // and notifyItemRangeRemoved(3, 2) reports them.
                        for(int i = subEndIndex; i > position; i --){
                            dataList.remove(i);
                        }
                        notifyItemRangeChanged(subEndIndex + 1, getItemCount());
                        notifyItemRangeRemoved(position + 1, subEndIndex - position);
                    }else{ // 收起状态,展开
                        // To expand, each direct child is set one level deeper and reset to
                        // collapsed, then inserted right after the parent, so grandchildren start
                        // hidden.
                        for(AreaBean bean : areaBean.child){
                            bean.showLevel = areaBean.showLevel + 1;
                            bean.isExpanded = false;
                        }
                        dataList.addAll(position + 1, areaBean.child);

                        areaBean.isExpanded = true;

                        notifyItemChanged(position);
                        notifyItemRangeInserted(position + 1, areaBean.child.size());
                        // Rows after the inserted block are rebound so their position tags shift
                        // with them.
                        notifyItemRangeChanged(position + areaBean.child.size() + 1, getItemCount());
                    }
                }
            });
            holder.item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any row can be selected, parents included. Choosing the "no area" row sets
                    // areaCode to null, and the full rebind moves the check mark.
                    int position = (int)v.getTag();
                    AreaBean bean = dataList.get(position);
                    areaCode = bean.code;
                    areaName = bean.name;
                    notifyDataSetChanged();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull AreaViewHolder holder, int position) {
            AreaBean areaBean = dataList.get(position);
            holder.item_content.setTag(position);
            holder.iv_arrow.setTag(position);
            holder.tv_name.setText(areaBean.name);
            // The arrow is shown only below level 2 and only when the child list is non-empty.
            // This caps the tree at three levels and matches the condition the expand branch
            // relies on.
            if(areaBean.showLevel != 2
                    && areaBean.child != null
                    && areaBean.child.size() != 0){
                holder.iv_arrow.setVisibility(View.VISIBLE);
                if(areaBean.isExpanded){ // 展开状态
                    holder.iv_arrow.setImageResource(R.mipmap.icon_arrow_down);
                }else{ // 关闭状态
                    holder.iv_arrow.setImageResource(R.mipmap.icon_forward);
                }
            }else{
                holder.iv_arrow.setVisibility(View.INVISIBLE);
            }

            // TextUtils.equals treats two nulls as equal, so the null-coded "no area" row is
            // marked when no area is selected.
            if(TextUtils.equals(areaBean.code, areaCode)){ // 选中状态
                holder.iv_mark.setVisibility(View.VISIBLE);
            }else{
                holder.iv_mark.setVisibility(View.INVISIBLE);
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

    class AreaViewHolder extends RecyclerView.ViewHolder{

        public View item_content;
        public TextView tv_name;
        public ImageView iv_arrow;
        public ImageView iv_forward;
        public ImageView iv_mark;

        AreaViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_arrow = itemView.findViewById(R.id.iv_arrow);
            iv_forward = itemView.findViewById(R.id.iv_forward);
            iv_mark = itemView.findViewById(R.id.iv_mark);

            // The forward icon is never used on this page, so every holder hides it.
            iv_forward.setVisibility(View.GONE);
        }
    }
}
