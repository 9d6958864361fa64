/*
 * Shows a paged list of alarm records with pull-to-refresh, load-more on scroll, and delete on
 * long press. initView connects the adapter, the timeline decoration, the scroll listener and the
 * refresh listener, then loads the first page. Every load goes through getdataNet, which requests
 * 20 records for page+1, adds them to dataList (clearing it first when page is 0), and pushes the
 * whole list to the adapter. deleteRecord removes a row once the server confirms, issues two
 * further record queries, and reloads from the first page.
 */
package com.elralio.smarthome.ui.record.all;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.api.bean.DeviceRecordListBean;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class AllRecordActivity extends BaseSupportActivity {

    /**
     * List loads and deletes share this dialog tag, so any dismiss closes whichever loading dialog
     * is open.
     */
    private static final String GET_DATA = "get_data";

    private Activity _mActivity;
    private TitleView titleView;
    private View layout_nodata;
    private RecyclerView rv_list;
    private AllDeviceRecordAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private PtrLayout ptr_layout;

    /**
     * Page 0 means the first request, which sends "1". A successful load with records sets this to
     * the response's pageNum, the last page loaded.
     */
    private int page = 0;
    /**
     * Cleared when a page comes back empty, which stops loading on scroll until a later load
     * returns records.
     */
    private boolean canLoadMore = true;

    /**
     * The adapter keeps its own copy, refreshed from this list on every setData, so adapter
     * positions match the indices here.
     */
    private List<DeviceRecordBean> dataList = new ArrayList<>();

    @Override
    protected int getContentResId() {
        return R.layout.activity_all_record;
    }
    /**
     * Set only by pull-to-refresh to skip the loading dialog while the refresh spinner shows;
     * getdataNet clears it at once, so later loads show the dialog again.
     */
    private boolean isPullToRefresh=false;
    @Override
    protected void initView() {
        _mActivity=this;
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.message)).enableBack(this);
        layout_nodata = findViewById(R.id.layout_nodata);
        rv_list = findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(linearLayoutManager);
        adapter = new AllDeviceRecordAdapter(new AllDeviceRecordAdapter.AllDeviceRecordAdapterListener() {
            @Override
            public void onDeleteRecord(DeviceRecordBean recordBean, int position) {
                deleteRecord(recordBean, position);
            }
        });
        rv_list.addItemDecoration(new AllRecordItemDecoration(this, adapter));
        rv_list.setAdapter(adapter);
        rv_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The next page loads only when scrolling stops, the last record is visible, and
                // the previous page was not empty.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && canLoadMore) {
                    if (linearLayoutManager.findLastVisibleItemPosition() == dataList.size() - 1) {
                        getdataNet();
                    }
                }
            }
        });
        ptr_layout = findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With page back at 0, the next successful response clears the list before it adds
                // the first page.
                page = 0;
                isPullToRefresh=true;
                getdataNet();
            }
        });
        getdataNet();

    }

    /**
     * The adapter gets the whole list each time; the list is swapped for the no-data view when it
     * is empty.
     */
    private void setData(List<DeviceRecordBean> data) {
        adapter.setData(data);
        adapter.notifyDataSetChanged();
        if (data.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            rv_list.setVisibility(View.VISIBLE);
        } else {
            layout_nodata.setVisibility(View.VISIBLE);
            rv_list.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

    private void getdataNet() {
        if(!isPullToRefresh){
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        isPullToRefresh=false;
        // The page size is fixed at 20 and the requested page is page+1; after page 3 has loaded,
        // the next request asks for page 4.
        RecordApiUnit.getInstance().getAlarmRecords("20","" + (page + 1),new CommonApiListener<DeviceRecordListBean>() {
            @Override
            public void onSuccess(DeviceRecordListBean deviceRecordListBean) {
                // Old records are dropped only when the response arrives, so they stay on screen
                // while a refresh is in progress.
                if (page == 0) {
                    dataList.clear();
                }
                if (deviceRecordListBean.records != null && deviceRecordListBean.records.size() > 0) {
                    dataList.addAll(deviceRecordListBean.records);
                    canLoadMore = true;
                    // page takes the server's pageNum instead of counting locally.
                    page = deviceRecordListBean.pageNum;
                } else {
                    // An empty page leaves page unchanged and stops loading on scroll; the list is
                    // still pushed, so an empty first page shows the no-data view.
                    canLoadMore = false;
                }
                setData(dataList);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // On failure, dataList, page and canLoadMore stay as they were.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errMsg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    /**
     * 删除一条记录
     */
    private void deleteRecord(DeviceRecordBean recordBean, final int position) {
        // A record without an alarmId is ignored: no request is sent and no message is shown.
        if (TextUtils.isEmpty(recordBean.alarmId)) {
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        RecordApiUnit.getInstance().deleteAlarmRecordById(recordBean.alarmId, new CommonApiListener<Object>() {
            @Override
            public void onSuccess(Object result) {
                // position is the adapter index from when the dialog opened; the row is removed
                // locally before the reload.
                dataList.remove(position);
                setData(dataList);
                // Two more record queries are issued here; their results are not handled in this
                // class.
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The server's page boundaries shift after a delete, so reload from the first page.
                page = 0;
                getdataNet();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errMsg);
            }
        });
    }
}
