/*
 * Shows the alarm record list for one device, whose id comes from the launching intent's
 * "deviceId" extra, and lets the user delete single records. initView sets up the list, adapter
 * and pull-to-refresh, closes the screen if the device is not in the application's device cache,
 * and otherwise loads the first page through getdataNet. Each response reaches the shared
 * recordListBeanCommonApiListener, which merges rows into dataList and passes them through setData
 * for sorting and display. A delete goes to the server by alarm id, removes the row locally,
 * triggers two other record queries, then reloads from page 0.
 */
package com.elralio.smarthome.ui.device.lock.record;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.api.bean.DeviceRecordListBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.record.all.AllDeviceRecordAdapter;
import com.elralio.smarthome.ui.record.all.AllRecordItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LSLockRecordActivity extends BaseSupportActivity {
    /**
     * Fetch and delete both show and dismiss the loading dialog under this one tag, so either
     * path's dismiss call closes it.
     */
    private static final String GET_DATA = "get_data";
    private Activity _mActivity;
    private TitleView titleView;
    private View layout_nodata;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private LinearLayoutManager linearLayoutManager;
    private AllDeviceRecordAdapter adapter;
    /**
     * Set from the intent in initView and sent with every page request.
     */
    private String deviceId;

    // 页码
    private int page=0;
    // 当前状态下是否可以加载下一页
    private boolean canLoadMore = true;
    // 列表数据
    private List<DeviceRecordBean> dataList = new ArrayList<>();

    // 本次刷新是由主动下拉触发，不显示对话框
    private boolean isPullToRefresh = false;

    // 按时间戳从新到旧排序
    private Comparator<DeviceRecordBean> deviceRecordBeanComparator = new Comparator<DeviceRecordBean>() {
        @Override
        public int compare(DeviceRecordBean o1, DeviceRecordBean o2) {
            // Only the sign of the difference is used: o1=100, o2=200 gives f=-100, so 1 is
            // returned and the older o1 sorts after o2.
            long f =  o1.timeStamp - o2.timeStamp;
            if(f == 0 )
                return 0;
            if(f < 0)
                return 1;
            return -1;
        }
    };

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    @Override
    protected int getContentResId() {
        return R.layout.activity_all_record;
    }

    @Override
    protected void initView() {
        // Kept as the host for loading dialogs opened from the async callbacks below.
        _mActivity = this;
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.message)).enableBack(this);

        layout_nodata = (View) findViewById(R.id.layout_nodata);
        rv_list = (RecyclerView) findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(linearLayoutManager);
        // The position the adapter reports is used as an index into dataList, which holds because
        // setData hands the adapter that same list.
        adapter = new AllDeviceRecordAdapter(new AllDeviceRecordAdapter.AllDeviceRecordAdapterListener(){

            @Override
            public void onDeleteRecord(DeviceRecordBean deviceRecordBean, int position) {
                deleteRecord(deviceRecordBean,position);
            }
        });
        rv_list.addItemDecoration(new AllRecordItemDecoration(this, adapter));
        rv_list.setAdapter(adapter);

        ptr_layout = (PtrLayout) findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Page 0 makes onSuccess clear the old rows; the flag stops getdataNet from also
                // opening a dialog over the pull indicator.
                page=0;
                isPullToRefresh = true;
                getdataNet();
            }
        });
        // When the id is not in the device cache, the screen closes before any request; otherwise
        // the title switches to the device alias.
        deviceId = getIntent().getStringExtra("deviceId");
        Device _device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (_device == null) {
            finish();
            return;
        }
        titleView.title(_device.getAlias());
        getdataNet();
    }

    private void setData(List<DeviceRecordBean> dataList){
        // The list is sorted in place, so dataList itself is reordered and its indexes keep
        // matching the adapter rows.
        Collections.sort(dataList, deviceRecordBeanComparator);
        adapter.setData(dataList);
        adapter.notifyDataSetChanged();
        // An empty list hides the RecyclerView and shows the no-data layout instead.
        if(dataList.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            rv_list.setVisibility(View.VISIBLE);
        }else {
            layout_nodata.setVisibility(View.VISIBLE);
            rv_list.setVisibility(View.GONE);

        }
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * 查询报警记录
     */
    private void getdataNet(){
        // The flag is reset right after it is read, so later loads such as the reload after a
        // delete show the dialog again.
        if (!isPullToRefresh) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        isPullToRefresh = false;
        // 20 rows per page, passed as strings. The field is zero-based but the request is
        // one-based: page 0 asks for "1".
        RecordApiUnit.getInstance().getPartnerAlarmRecords(deviceId, null, null, null, null, "20", "" + (page + 1), recordListBeanCommonApiListener);
    }

    private CommonApiListener<DeviceRecordListBean> recordListBeanCommonApiListener = new CommonApiListener<DeviceRecordListBean>() {
        @Override
        public void onSuccess(DeviceRecordListBean data) {
            // Page 0 means a fresh load, so older rows are dropped; any other page appends.
            if (page == 0) {
                dataList.clear();
            }
            // A null or empty record list keeps dataList and page as they were and clears
            // canLoadMore.
            if (data.records != null && data.records.size() > 0) {
                dataList.addAll(data.records);
                canLoadMore = true;
                // Stores the server's page number, so the next request asks for pageNum + 1.
                page = data.pageNum;
            } else {
                canLoadMore = false;
            }
            setData(dataList);
            DialogUtil.dismissDialog(_mActivity, GET_DATA);
            ptr_layout.setRefreshing(false);
        }

        @Override
        public void onFail(int code, String msg) {
            DialogUtil.dismissDialog(_mActivity, GET_DATA);
            ToastUtil.show(msg);
            ptr_layout.setRefreshing(false);
        }
    };

    private void deleteRecord(DeviceRecordBean recordBean, final int position) {
        // A record without an alarm id cannot be deleted, so it returns before any dialog opens.
        if (TextUtils.isEmpty(recordBean.alarmId)) {
            return;
        }
        // 上报删除该列表项
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        RecordApiUnit.getInstance().deleteAlarmRecordById(recordBean.alarmId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object data) {
                // position indexes dataList directly, because the adapter shows the same list.
                dataList.remove(position);
                setData(dataList);

                // 更新别的位置的数据
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The server's page boundaries shift after a delete, so reload from the first page.
                page = 0;
                getdataNet();
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }
}
