/*
 * Lets the user pick devices and collect trigger definitions for an automation. It loads
 * automation-capable devices into AddTaskDeviceListAdapter, shows an add-device prompt when the
 * list is empty, and reloads on pull-to-refresh. Picking a device fetches its trigger abilities
 * and opens TriggerAddDialog; the triggers that dialog returns are appended to actionBeanList, and
 * a badge in the title bar shows how many there are. Only the Done button hands the collected
 * triggers on: it posts them in a TriggerAddEvent over EventBus and then goes back.
 */
package com.elralio.smarthome.ui.automation;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.DeviceApiUnit;
import com.elralio.smarthome.support.api.bean.DeviceListBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.automation.TriggerAddEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.automation.view.TriggerAddDialog;
import com.elralio.smarthome.ui.device.AddDeviceActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddTriggerTaskFragment extends BaseSupportFragment {
    /**
     * Tag that pairs showLoadingDialog with dismissDialog so the right loading dialog is closed.
     */
    private static final String GET_ABILITY_NET = "get_ablity_net";
    private TitleView titleView;
    private TextView tv_taskCount;
    private View layout_add;

    private View btn_add_first;
    private PtrLayout ptr_layout;
    private RecyclerView rv_device_list;

    /**
     * Collects triggers across every dialog. Entries are only ever added here, so adding triggers
     * for the same device twice stores them twice.
     */
    private ArrayList<TriggerBean> actionBeanList = new ArrayList<>();

    private AddTaskDeviceListAdapter adapter;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_automation_add_action;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_trigger)).right(getString(R.string.done), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event carries this list instance, posted before the screen is closed.
                EventBus.getDefault().post(new TriggerAddEvent(actionBeanList));
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        }).enableBack(this);
        // The count badge is built in code and added to the title view. It stays invisible until
        // the first trigger is added.
        tv_taskCount = new TextView(_mActivity);
        tv_taskCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_taskCount.setTextColor(ContextCompat.getColor(_mActivity, R.color.white));
        tv_taskCount.setBackgroundResource(R.drawable.shape_small_btn_bg_solid);
        tv_taskCount.setGravity(Gravity.CENTER);
        // The badge is a 20dp square, aligned to the end and centered vertically, with a 68dp
        // right margin.
        int size = DisplayUtil.dip2Pix(_mActivity, 20);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        params.rightMargin = DisplayUtil.dip2Pix(_mActivity, 68);
        titleView.addView(tv_taskCount, params);
        tv_taskCount.setVisibility(View.INVISIBLE);


        layout_add = rootView.findViewById(R.id.layout_add);
        btn_add_first = rootView.findViewById(R.id.btn_add_first);
        btn_add_first.setOnClickListener(this);

        rv_device_list = rootView.findViewById(R.id.rv_device_list);
        rv_device_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new AddTaskDeviceListAdapter(new AddTaskDeviceListAdapter.OnDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(Device device) {
                // A loading dialog shows while the abilities load; both callbacks dismiss it under
                // the same tag.
                DialogUtil.showLoadingDialog(_mActivity, GET_ABILITY_NET);
                AutomationApiUnit.getInstance().getDeviceTriggerAbility(device.deviceId, 0, new CommonApiListener<TriggerAbilityListBean>() {
                    @Override
                    public void onSuccess(TriggerAbilityListBean triggerAbilityListBean) {
                        DialogUtil.dismissDialog(_mActivity, GET_ABILITY_NET);
                        // The trigger dialog opens only after a successful fetch; on failure only
                        // the error message is shown.
                        showAddActionDialog(device, triggerAbilityListBean);
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        DialogUtil.dismissDialog(_mActivity, GET_ABILITY_NET);
                        ToastUtil.show(errorMsg);
                    }
                });
            }
        });
        rv_device_list.setAdapter(adapter);

        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        // Pull-to-refresh repeats the same device request as the first load.
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDevicesNet();
            }
        });
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getDevicesNet();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_add_first) {
            startActivity(new Intent(_mActivity, AddDeviceActivity.class));
        }
    }

    /**
     * Both callbacks end the refresh indicator, so it stops whether the request succeeds or fails.
     */
    private void getDevicesNet() {
        DeviceApiUnit.getInstance().getAutomationSupportDevices( 0, new CommonApiListener<DeviceListBean>() {
            @Override
            public void onSuccess(DeviceListBean deviceListBean) {
                loadDevices(deviceListBean.things);
                ptr_layout.setRefreshing(false);
            }
            public void onFail(int errorCode, String errorMsg) {
                ToastUtil.show(errorMsg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    /**
     * An empty list hides the list and shows layout_add, which holds btn_add_first leading to
     * AddDeviceActivity. A non-empty list does the reverse.
     */
    private void loadDevices(List<Device> list) {
        if (list.size() == 0) {
            ptr_layout.setVisibility(View.GONE);
            layout_add.setVisibility(View.VISIBLE);
        } else {
            ptr_layout.setVisibility(View.VISIBLE);
            layout_add.setVisibility(View.GONE);
        }

        adapter.setData(list);
        // Needed because adapter.setData only replaces the rows and does not notify.
        adapter.notifyDataSetChanged();
    }


    private void showAddActionDialog(Device device, TriggerAbilityListBean triggerAbilityListBean) {
        TriggerAddDialog triggerAddDialog = new TriggerAddDialog(_mActivity, device, triggerAbilityListBean);
        triggerAddDialog.setOnTriggerAddListener(new TriggerAddDialog.OnTriggerAddListener() {
            @Override
            public void onTriggerAdd(List<TriggerBean> list) {
                // Logs the newly added triggers as JSON before merging them.
                WLog.i("添加条件:", JSON.toJSONString(list));
                actionBeanList.addAll(list);
                updateTaskCount();
            }
        });
        triggerAddDialog.show();
    }

    /**
     * The badge shows the running total: adding 2 triggers and then 3 more shows "5".
     */
    private void updateTaskCount() {
        tv_taskCount.setVisibility(View.VISIBLE);
        tv_taskCount.setText(String.format(Locale.getDefault(), "%d", actionBeanList.size()));
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
    }
}
