/*
 * Shows the device list from the application's device cache, narrowed by a category filter and an
 * area filter chosen from two drop-down popups. loadDevicesFromCache takes a snapshot of the cache
 * and switches between the list and the empty "add" layout. It then runs deviceFilter, which keeps
 * the matching devices and hands them to the adapter. That reload runs at start, after each filter
 * choice and on every DeviceEvent from EventBus. Pull-to-refresh asks DeviceApiUnit to refresh the
 * cache over the network, and only stops the spinner when that call returns.
 */
package com.elralio.smarthome.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.api.bean.area.AreaBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.device.DeviceInfoMap;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.area.AddDevicePopup;
import com.elralio.smarthome.ui.area.AreaManageActivity;
import com.elralio.smarthome.ui.device.AddDeviceActivity;
import com.elralio.smarthome.ui.device.DeviceListAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceFragment extends BaseSupportFragment {
    /**
     * Area code meaning no area filter. It is distinct from null, which selects only devices
     * without an area.
     */
    public static final String FILTER_AREA_ALL = "_ALL_";
    private TitleView titleView;
    private View layout_content;
    private View layout_add;
    private View btn_add_first;

    private RecyclerView rv_device_list;
    private PtrLayout ptr_layout;

    private View spinner_area;
    private View spinner_category;

    private TextView tv_filter_area;
    private TextView tv_filter_category;

    private DeviceListAdapter adapter;

    private AddDevicePopup addDevicePopup;
    private DeviceCategoryPopup deviceCategoryPopup;

    private ArrayList<Device> currentDeviceList;
    /**
     * -1 means every category, matching the first entry of DeviceCategoryPopup.
     */
    private int filterCategory = -1;
    private String filterAreaCode = FILTER_AREA_ALL;

    /**
     * android.widget.Filter runs performFiltering on a worker thread and publishResults on the
     * main thread, so the adapter is changed only on the main thread.
     */
    private Filter deviceFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults res = new FilterResults();
            ArrayList<Device> filterDeviceList = new ArrayList<>();

            for (Device device: currentDeviceList) {
                // A device is kept only when both filters pass. For example, with filterCategory
                // -1 and filterAreaCode null, only devices whose areaCode is null are kept,
                // because TextUtils.equals treats two nulls as equal.
                if ((filterCategory == -1 || DeviceInfoMap.getCategoryByType(device.type) == filterCategory)
                        && (FILTER_AREA_ALL.equals(filterAreaCode) || TextUtils.equals(filterAreaCode, device.areaCode))) {
                    filterDeviceList.add(device);
                }
            }
            res.values = filterDeviceList;
            return res;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // This cast matches performFiltering, which always stores an ArrayList<Device> in
            // values.
            adapter.setData((ArrayList<Device>) results.values);
            adapter.notifyDataSetChanged();
        }
    };
    @Override
    public int getLayoutResID() {
        return R.layout.fragment_device;
    }

    @Override
    public void initView() {

        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.main_tab_device)).right(R.mipmap.icon_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPopupWindow();
            }
        });

        layout_add = rootView.findViewById(R.id.layout_add);
        layout_content = rootView.findViewById(R.id.layout_content);
        btn_add_first = rootView.findViewById(R.id.btn_add_first);
        btn_add_first.setOnClickListener(this);


        rv_device_list = rootView.findViewById(R.id.rv_device_list);
        rv_device_list.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new DeviceListAdapter();

        rv_device_list.setAdapter(adapter);

        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDevicesNet();
            }
        });

        // Loads the cached devices at once. The filters still hold their defaults here, so every
        // cached device is shown.
        loadDevicesFromCache();

        spinner_area = rootView.findViewById(R.id.spinner_area);
        spinner_category = rootView.findViewById(R.id.spinner_category);
        tv_filter_area = rootView.findViewById(R.id.tv_filter_area);
        tv_filter_category = rootView.findViewById(R.id.tv_filter_category);
        spinner_area.setOnClickListener(this);
        spinner_category.setOnClickListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View view) {
        if (view == btn_add_first) {
            Intent intent = new Intent(_mActivity, AddDeviceActivity.class);
            startActivity(intent);
        } else if (view == spinner_area) {
            // A new area popup is built on each tap, so it reads the current area cache and
            // highlights the current filterAreaCode.
            DeviceAreaPopup areaPopup = new DeviceAreaPopup(_mActivity, filterAreaCode, new DeviceAreaPopup.AreaPopupListener() {
                @Override
                public void onItemSelect(int position, AreaBean area) {
                    // The code is null when the "no area" entry is picked; the filter then keeps
                    // the devices whose areaCode is null.
                    filterAreaCode = area.code;
                    tv_filter_area.setText(area.name);
                    loadDevicesFromCache();
                }
            });
            areaPopup.showAsDropDown(spinner_area);
        } else if (view == spinner_category) {
            // The category popup is built once and reused, so the current filter is pushed into it
            // before each show.
            if (deviceCategoryPopup == null) {
                deviceCategoryPopup = new DeviceCategoryPopup(_mActivity, new DeviceCategoryPopup.CategoryPopupListener() {
                    @Override
                    public void onItemSelect(int position, int category) {
                        filterCategory = category;
                        if (category == -1) {
                            tv_filter_category.setText(R.string.all_category);
                        } else {
                            tv_filter_category.setText(DeviceInfoMap.getCategoryName(category));
                        }

                        loadDevicesFromCache();
                    }
                });
            }
            deviceCategoryPopup.setSelectedCategory(filterCategory);
            deviceCategoryPopup.showAsDropDown(spinner_category);
        }
    }

    private void getDevicesNet() {
        // Success only stops the spinner. The list changes when loadDevicesFromCache next runs,
        // for example on a DeviceEvent.
        DeviceApiUnit.getInstance().refreshDeviceCacheNet(new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean data) {
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    private void loadDevicesFromCache() {
        // Copied into a new list so the filter works on a snapshot rather than on the cache's own
        // list.
        currentDeviceList = new ArrayList<>(MainApplication.getApplication().getDeviceCache().getDevices());
        // An empty cache hides the list and shows the add-first layout. The filter still runs and
        // gives the adapter an empty list.
        if (currentDeviceList.size() == 0) {
            // 无节点时直接展示添加背景
            layout_content.setVisibility(View.GONE);
            layout_add.setVisibility(View.VISIBLE);
        } else {
            // 有节点，展示界面
            layout_content.setVisibility(View.VISIBLE);
            layout_add.setVisibility(View.GONE);
        }
        // 变更后都需要过滤
        deviceFilter.filter(null);
    }

    /***
     * 展示添加节点的菜单
     */
    private void showAddPopupWindow() {
        if (addDevicePopup == null) {
            addDevicePopup = new AddDevicePopup(_mActivity, new AddDevicePopup.PopupListener() {
                @Override
                public void onClick(int which) {
                    // Any value other than 0 or 1 does nothing. The popup is created once and
                    // reused for later taps.
                    if (which == 0) {
                        // 添加节点
                        Intent intent = new Intent(_mActivity, AddDeviceActivity.class);
                        startActivity(intent);
                    } else if (which == 1) {
                        // 打开区域管理
                        Intent intent = new Intent(_mActivity, AreaManageActivity.class);
                        startActivity(intent);
                    }
                }
            });
        }
        addDevicePopup.showAsDropDown(titleView);
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        loadDevicesFromCache();
    }
}
