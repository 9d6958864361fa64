/*
 * A home-screen card that shows at most two recent alarm records. onBindViewHolder registers the
 * card with the default EventBus and then asks RecordApiUnit to fetch records. onEvent receives
 * RecordEvent on the main thread. Action 0 replaces the shown list, and action 1 puts one record
 * at the front. setRecordListData is the single place that feeds the adapter and chooses between
 * the empty placeholder, the single-record layout and the list. onViewRecycled unregisters the
 * card, so events only reach it while it is bound.
 */
package com.elralio.smarthome.ui.home.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.RecordApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceRecordBean;
import com.elralio.smarthome.support.event.RecordEvent;
import com.elralio.smarthome.ui.record.all.AllRecordActivity;
import com.elralio.smarthome.ui.record.home.HomeDeviceRecordAdapter;
import com.elralio.smarthome.ui.record.home.HomeRecordItemDecoration;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeWidgetRecord extends FrameLayout implements IHomeWidget, View.OnClickListener {

    private View btn_more_record;

    /**
     * setRecordListData sets these three views together from the record count: none, one, or two
     * records.
     */
    private View layout_no_record;
    private View layout_one_record;
    private RecyclerView rv_record_list;

    private HomeDeviceRecordAdapter adapter;

    public HomeWidgetRecord(@NonNull Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.widget_home_record,this,true);
        btn_more_record = rootView.findViewById(R.id.btn_more_record);
        btn_more_record.setOnClickListener(this);
        // 空占位 || 单条
        layout_no_record = rootView.findViewById(R.id.layout_no_record);
        layout_one_record = rootView.findViewById(R.id.layout_one_record);

        rv_record_list = rootView.findViewById(R.id.rv_record_list);
        // Vertical scrolling is turned off, so the list of at most two rows never scrolls by
        // itself and leaves vertical drags to the view that contains the card.
        rv_record_list.setLayoutManager(new LinearLayoutManager(context){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        rv_record_list.addItemDecoration(new HomeRecordItemDecoration(context));
        // onEvent action 1 reads this adapter's list back through getData and edits it in place,
        // so the adapter's list is also the widget's record state.
        adapter = new HomeDeviceRecordAdapter();
        rv_record_list.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v == btn_more_record) {
            // 跳转到全部记录界面
            Intent intent = new Intent(getContext(), AllRecordActivity.class);
            getContext().startActivity(intent);
        }
    }

    /**
     * The call takes no listener, so this widget can only receive the result as a RecordEvent in
     * onEvent.
     */
    private void getDataNet() {
        RecordApiUnit.getInstance().getAlarmRecordsForHome();
    }

    @Override
    public void onBindViewHolder() {
        // A view can be bound many times without being recycled in between, and registering an
        // already registered subscriber makes EventBus throw, so the check is needed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The fetch runs after registration, so a fast reply cannot arrive before the subscriber
        // is in place.
        getDataNet();
    }

    @Override
    public void onViewRecycled() {
        // This mirrors the guarded register, so a recycled card stops getting record events until
        // it is bound again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RecordEvent event) {
        // Action 0 carries a full list. A null or empty list is ignored and leaves the current
        // display as it was. With 5 records, size = min(2, 5) = 2, so the first two are shown.
        if (event.action == 0) {
            if ( (event.deviceRecordListBean!= null) && (event.deviceRecordListBean.records != null) && (event.deviceRecordListBean.records.size() > 0)) {
                // event.deviceRecordListBean.records 做 size 判断
                int size = Math.min(2, event.deviceRecordListBean.records.size());
                // subList returns a view backed by the event's list, not a separate copy.
                List<DeviceRecordBean> data = event.deviceRecordListBean.records.subList(0, size);
                setRecordListData(data);
            }
        } else if (event.action == 1) {
            // 更新记录 ||新增记录
            List<DeviceRecordBean> data = adapter.getData();
            if (event.deviceRecordBean != null) {
                // This keeps the card at two records before the new one is inserted at the front.
                if (data.size() == 2) {
                    // 先删除一条
                    data.remove(1);
                }
                data.add(0, event.deviceRecordBean);

                setRecordListData(data);
            }
        }
    }

    /**
     * Both the single-record layout and the list are visible when there is one record. Only the
     * list is visible when there are two or more.
     */
    private void setRecordListData(List<DeviceRecordBean> data) {
        adapter.setData(data);
        adapter.notifyDataSetChanged();

        if (data.size() == 0) {
            layout_no_record.setVisibility(VISIBLE);
            layout_one_record.setVisibility(GONE);
            rv_record_list.setVisibility(GONE);
        } else if (data.size() == 1) {
            layout_no_record.setVisibility(GONE);
            layout_one_record.setVisibility(VISIBLE);
            rv_record_list.setVisibility(VISIBLE);
        } else {
            layout_no_record.setVisibility(GONE);
            layout_one_record.setVisibility(GONE);
            rv_record_list.setVisibility(VISIBLE);
        }
    }
}
