/*
 * Shows a paged list of a lock's unlock records, fetched as "LockOpenNotification" alarm records
 * for the device that the app's device cache holds under the "deviceId" extra. The initial load,
 * pull-to-refresh and scrolling to the last row all go through getdataNet. That method shares
 * page, canLoadMore, isPullToRefresh and dataList with the listeners: when page is 0 the next
 * success replaces the list, otherwise results are appended. Each success passes the whole
 * accumulated list to the adapter and switches between the list and an empty-data view.
 */
package com.elralio.smarthome.ui.device.wozailock.record;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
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

import java.util.ArrayList;
import java.util.List;

public class UnlockRecordActivity extends BaseSupportActivity {

    private static final String GET_DATA = "get_data";

    // 预定义
    private Activity _mActivity;
    private TitleView titleView;
    private View layout_nodata;
    private RecyclerView rv_list;
    private PtrLayout ptr_layout;


    // 分页刷新
    private LinearLayoutManager linearLayoutManager;
    private UnlockRecordAdapter adapter;
    /**
     * Holds the last page number the server reported, and each request asks for page + 1. For
     * example, with page 0 the request sends "1"; if the reply has pageNum 1, the next scroll load
     * sends "2".
     */
    private int page = 0;
    /**
     * Cleared when a reply brings no records, which stops scroll-triggered loads. It is set again
     * by any later reply that has records.
     */
    private boolean canLoadMore = true;
    private List<DeviceRecordBean> dataList = new ArrayList<>();
    /**
     * Set only by pull-to-refresh, so the next request skips the loading dialog because the
     * refresh indicator already shows progress. getdataNet clears it at once.
     */
    private boolean isPullToRefresh = false;
    private Device device;

    @Override
    protected int getContentResId() {
        return R.layout.activity_all_record;
    }

    @Override
    protected void initView() {
        _mActivity = this;
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.unlock_record)).enableBack(this);


        // 历史记录
        layout_nodata = findViewById(R.id.layout_nodata);
        rv_list =  findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(linearLayoutManager);
        adapter = new UnlockRecordAdapter();
        rv_list.setAdapter(adapter);
        rv_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // A load starts only when scrolling has stopped, more pages may exist and the last
                // visible row is the last loaded record. For example, with 20 records loaded,
                // seeing position 19 requests the next page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && canLoadMore) {
                    // 什么时候触发分页加载，
                    //1. 已经是最后一条
                    if (linearLayoutManager.findLastVisibleItemPosition() == dataList.size() - 1) {
                        getdataNet();
                    }

                }

            }

        });       // 下拉刷新

        ptr_layout = findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page to 0 makes the reply replace the list rather than append to it.
                page = 0;
                isPullToRefresh = true;
                getdataNet();
            }
        });;


        String deviceId = getIntent().getStringExtra("deviceId");
        // With no cached device for the id, the screen closes before any request is made.
        // getdataNet reads device.deviceId, so it must not run without a device.
        device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if(device == null){
            finish();
            return;
        }

        getdataNet();
    }




    private void setData(List<DeviceRecordBean> dataList) {
        adapter.setData(dataList);
        adapter.notifyDataSetChanged();
        // An empty list hides the RecyclerView and shows the no-data layout instead.
        if (dataList.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            rv_list.setVisibility(View.VISIBLE);
        } else {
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

    // **************************************报警记录**********************************************

    private void getdataNet() {
        if(!isPullToRefresh){
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        isPullToRefresh = false;
        // The fifth argument is the current time in epoch seconds plus 10, for example 5,000 ms
        // gives "15". The page size is 20 and the page number is page + 1, all passed as strings.
        RecordApiUnit.getInstance().getAlarmRecords(device.deviceId, "LockOpenNotification",
                null, "0",  (System.currentTimeMillis() / 1000 + 10) + "", 20 +"", (page + 1) + "",
                new CommonApiListener<DeviceRecordListBean>() {
                    @Override
                    public void onSuccess(DeviceRecordListBean data) {
                        // If page is still 0 when the reply arrives, this is a first load or a
                        // refresh, so earlier records are dropped. This happens only on success,
                        // so a failed refresh leaves the old list on screen.
                        if(page == 0){
                            dataList.clear();
                        }
                        if (data.records != null && data.records.size() > 0) {
                            dataList.addAll(data.records);
                            canLoadMore = true;
                            // The next page number comes from the server's pageNum rather than
                            // from a local increment.
                            page = data.pageNum;
                        } else {
                            // 没有更多
                            canLoadMore = false;
                        }

                        setData(dataList);
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        // The refresh indicator is stopped on both success and failure, whether or
                        // not a pull started it.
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

    @Override
    public boolean finishWhenLogout() {
        // Returning true marks this screen to be finished on logout.
        return true;
    }
}
