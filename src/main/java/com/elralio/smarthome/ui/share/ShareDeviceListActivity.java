/*
 * Shows the devices with their sharing state and lets the user open the batch-share screen from
 * the title bar. On setup it attaches a vertical list backed by ShareDeviceListAdapter and then
 * fetches the data. Each fetch shows a loading dialog keyed by GET_DATA, hands the returned device
 * list to the adapter, refreshes it, and closes the dialog on success or failure. A ShareUserEvent
 * delivered to onEvent reruns the same fetch, so the list follows shares that were added or
 * stopped on other screens.
 */
package com.elralio.smarthome.ui.share;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.ShareApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceShareInfoListBean;
import com.elralio.smarthome.support.event.ShareUserEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareDeviceListActivity extends BaseSupportActivity {
    /**
     * Key that pairs the loading dialog shown in getData with the dismiss call in each callback.
     */
    private static final String GET_DATA = "get_data";
    private TitleView titleView;
    private RecyclerView rv_device_list;
    private ShareDeviceListAdapter adapter;

    @Override
    protected int getContentResId() {
        return R.layout.activity_share_device_list;
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    protected void initView() {
        titleView = findViewById(R.id.title_view);
        titleView.title(getString(R.string.share_manage))
                .right(getString(R.string.batch_share), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(ShareDeviceListActivity.this,ShareBatchActivity.class));
                    }
                })
                .enableBack(this);
        rv_device_list = findViewById(R.id.rv_device_list);
        rv_device_list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ShareDeviceListAdapter();
        rv_device_list.setAdapter(adapter);
        // The adapter must exist before this call, because the success callback writes into it.
        getData();
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    private void getData(){
        DialogUtil.showLoadingDialog(this, GET_DATA);
        // On failure the list keeps whatever it last showed, and only the error message is shown.
        ShareApiUnit.getInstance().getDevicesWithShareInfo(new CommonApiListener<DeviceShareInfoListBean>() {
            @Override
            public void onSuccess(DeviceShareInfoListBean result) {
                // setData ignores null, so a response without things leaves the previous rows in
                // place.
                adapter.setData(result.things);
                adapter.notifyDataSetChanged();
                DialogUtil.dismissDialog(ShareDeviceListActivity.this, GET_DATA);
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                DialogUtil.dismissDialog(ShareDeviceListActivity.this, GET_DATA);
                ToastUtil.show(errorMessage);
            }
        });
    }

    /**
     * Runs on the main thread because getData touches the dialog and the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ShareUserEvent userEvent){
        getData();
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }

}
