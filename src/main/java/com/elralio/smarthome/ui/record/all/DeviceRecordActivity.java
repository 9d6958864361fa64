/*
 * Shows one device's alarm records as a paged list with pull-to-refresh, load-more on scroll and
 * per-item delete. The device id and optional alarm code come from the launching Intent, and the
 * Activity closes at once if the device is not in the application's device cache. Every load goes
 * through getDataNet, which shares the page counter, the canLoadMore flag and dataList with the
 * scroll listener, the refresh listener and the delete callback. setData then pushes the list into
 * the adapter and switches between the list and the no-data view.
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

public class DeviceRecordActivity extends BaseSupportActivity {
    private Activity _mActivity;
    private TitleView titleView;
    private View layout_nodata;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private LinearLayoutManager linearLayoutManager;

    private String deviceId;
    private String alarmCode;
    /**
     * Last page number the server reported. 0 means nothing has been loaded yet: the next request
     * asks for page + 1, and a successful reply while page is 0 clears dataList first.
     */
    private int page = 0;
    /**
     * Set to false once a reply comes back with no records, which stops scroll-triggered loading
     * until a later reply brings records again.
     */
    private boolean canLoadMore = true;
    private List<DeviceRecordBean> dataList = new ArrayList<>();
    private AllDeviceRecordAdapter adapter;
    /**
     * Tag under which both the list load and the delete show and dismiss the loading dialog.
     */
    private static final String GET_DATA = "get_data";
    /**
     * Set only by pull-to-refresh so that getDataNet skips the loading dialog, since the pull
     * layout shows its own indicator.
     */
    private boolean isPullToRefresh = false;

    @Override
    protected int getContentResId() {
        return R.layout.activity_all_record;
    }

    @Override
    protected void initView() {
        _mActivity = this;
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.title(getString(R.string.message))
                .enableBack(this);
        layout_nodata = findViewById(R.id.layout_nodata);
        rv_list = (RecyclerView) findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(linearLayoutManager);
        // The adapter reports deletes back here with the bean and its adapter position;
        // deleteRecord uses that position to remove the entry from dataList.
        adapter = new AllDeviceRecordAdapter(new AllDeviceRecordAdapter.AllDeviceRecordAdapterListener() {
            @Override
            public void onDeleteRecord(DeviceRecordBean bean, int position) {
                deleteRecord(bean, position);
            }
        });
        rv_list.addItemDecoration(new AllRecordItemDecoration(this, adapter));
        rv_list.setAdapter(adapter);
        rv_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // State 0 is RecyclerView's idle state, so load-more is checked once scrolling
                // stops, and only when the last visible row is the last entry of dataList.
                if (newState == 0) {
                    if (canLoadMore && linearLayoutManager.findLastVisibleItemPosition() == dataList.size() - 1) {
                        // 加载更多
                        getDataNet();
                    }
                }
            }
        });
        ptr_layout = (PtrLayout) findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page to 0 makes the next success replace dataList instead of appending
                // to it.
                page = 0;
                isPullToRefresh = true;
                getDataNet();
            }
        });

        // The lookup runs after the listeners are set, and a missing device finishes the Activity
        // before any request is made.
        deviceId = getIntent().getStringExtra("deviceId");
        Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null) {
            finish();
            return;
        }
        titleView.title(device.getAlias());
        alarmCode = getIntent().getStringExtra("alarmCode");
        getDataNet();
    }

    /**
     * Gives the adapter the shared dataList itself, then shows the no-data layout in place of the
     * list whenever it is empty.
     */
    private void setData(List<DeviceRecordBean> list) {
        adapter.setData(list);
        adapter.notifyDataSetChanged();
        if (list.size() > 0) {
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

    /**
     * Requests the page after the current one. On success it merges the records into dataList, and
     * in both outcomes it closes the dialog and the refresh indicator.
     */
    private void getDataNet() {
        if (!isPullToRefresh) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        // Cleared right away so that later scroll loads and deletes show the dialog again.
        isPullToRefresh = false;
        // Asks for 20 records per page. For example, with page 0 it requests page "1"; if the
        // reply's pageNum is 1, page becomes 1 and the next scroll load requests "2".
        RecordApiUnit.getInstance().getAlarmRecords(deviceId, null, alarmCode, null, null, "20", (page + 1) + "",
                new CommonApiListener<DeviceRecordListBean>() {

                    @Override
                    public void onSuccess(DeviceRecordListBean bean) {
                        if (page == 0) {
                            dataList.clear();
                        }
                        // An empty or missing record list leaves page unchanged, so a later
                        // refresh or a load after a delete starts from the same place.
                        if (bean.records == null || bean.records.size() <= 0) {
                            canLoadMore = false;
                        } else {
                            dataList.addAll(bean.records);
                            canLoadMore = true;
                            page = bean.pageNum;
                        }
                        setData(dataList);
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ptr_layout.setRefreshing(false);
                    }


                    @Override
                    public void onFail(int errorCode, String message) {
                        // Leaves page and dataList untouched, so the next attempt requests the
                        // same page again.
                        DialogUtil.dismissDialog(_mActivity, GET_DATA);
                        ToastUtil.show(message);
                        ptr_layout.setRefreshing(false);
                    }
                });
    }

    private void deleteRecord(DeviceRecordBean bean, int position) {
        // Records without an alarm id cannot be deleted on the server and are ignored without any
        // feedback.
        if (TextUtils.isEmpty(bean.alarmId)) return;
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        RecordApiUnit.getInstance().deleteAlarmRecordById(bean.alarmId, new CommonApiListener<Object>() {

            @Override
            public void onSuccess(Object o) {
                // The row is removed locally first so the list updates before the reload from page
                // 1 finishes.
                dataList.remove(position);
                setData(dataList);
                // Also starts the two other RecordApiUnit record fetches after a successful
                // delete.
                RecordApiUnit.getInstance().getAlarmRecordsForHome();
                RecordApiUnit.getInstance().getAlarmRecordsSimple(null);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The server's page boundaries shift after a delete, so reload from the first page.
                page = 0;
                getDataNet();
            }

            @Override
            public void onFail(int errorCode, String message) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(message);
            }
        });
    }
}
