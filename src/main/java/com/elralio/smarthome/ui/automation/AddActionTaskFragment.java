/*
 * Lets the user build up a list of device actions for an automation. The device list is fetched on
 * start and again on pull-to-refresh. Tapping a device fetches that device's action abilities and
 * opens an ActionAddDialog. Every action list the dialog returns is appended to actionBeanList and
 * counted in a badge on the title bar. Done posts an ActionAddEvent carrying all collected actions
 * and then closes the page.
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
import com.elralio.smarthome.support.api.bean.automation.ActionAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.automation.ActionAddEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.automation.view.ActionAddDialog;
import com.elralio.smarthome.ui.device.AddDeviceActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 添加执行动作页面
 */
public class AddActionTaskFragment extends BaseSupportFragment {

    /**
     * Dialog key for the loading dialog shown while a tapped device's abilities are fetched.
     */
    private static final String GET_ABILITY_NET = "get_ablity_net";

    private RecyclerView rv_device_list;
    private AddTaskDeviceListAdapter adapter;

    private TitleView titleView;
    private TextView tv_taskCount;
    private View layout_add; // 没有数据，添加提示
    private View btn_add_first;

    private PtrLayout ptr_layout;

    /* 已经选择的动作 */
    private ArrayList<ActionBean> actionBeanList = new ArrayList<>();

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.add_task))
                .right(getString(R.string.done), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { // 完成
                        // The event carries the whole accumulated list and is posted even if no
                        // action was added; the page closes only after posting.
                        EventBus.getDefault().post(new ActionAddEvent(actionBeanList));
                        ((BaseSupportActivity)_mActivity).onBackPressedSupport();
                    }
                })
                .enableBack(this);

        // The count badge is a 20dp square TextView placed over the end of the title bar, 68dp in
        // from the right edge. It stays invisible until the first action is added.
        tv_taskCount = new TextView(_mActivity);
        tv_taskCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_taskCount.setTextColor(ContextCompat.getColor(_mActivity, R.color.white));
        tv_taskCount.setBackgroundResource(R.drawable.shape_small_btn_bg_solid);
        tv_taskCount.setGravity(Gravity.CENTER);
        int iconSize = DisplayUtil.dip2Pix(_mActivity, 20);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(iconSize, iconSize);
        flp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        flp.rightMargin = DisplayUtil.dip2Pix(_mActivity, 68);
        titleView.addView(tv_taskCount, flp);
        tv_taskCount.setVisibility(View.INVISIBLE);

        layout_add = rootView.findViewById(R.id.layout_add);
        btn_add_first = rootView.findViewById(R.id.btn_add_first);
        btn_add_first.setOnClickListener(this);

        rv_device_list = rootView.findViewById(R.id.rv_device_list);
        rv_device_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new AddTaskDeviceListAdapter(new AddTaskDeviceListAdapter.OnDeviceSelectedListener() {
            @Override
            public void onDeviceSelected(Device device) {
                // The dialog opens only after the ability request succeeds; a failure shows the
                // server message and leaves the list as it was.
                DialogUtil.showLoadingDialog(_mActivity, GET_ABILITY_NET);
                AutomationApiUnit.getInstance().getDeviceActionAbility(device.deviceId, 2, new CommonApiListener<ActionAbilityListBean>() {

                    @Override
                    public void onSuccess(ActionAbilityListBean result) {
                        DialogUtil.dismissDialog(_mActivity, GET_ABILITY_NET);
                        showAddActionDialog(device, result);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        DialogUtil.dismissDialog(_mActivity, GET_ABILITY_NET);
                        ToastUtil.show(msg);
                    }
                });
            }
        });
        rv_device_list.setAdapter(adapter);
        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the device list, and its result replaces the adapter data.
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
        // The first load shows no loading dialog; a failure only shows a toast.
        getDevicesNet();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_automation_add_action;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public void onClickView(View view) {
        if(view == btn_add_first){ // 添加设备
            startActivity(new Intent(_mActivity, AddDeviceActivity.class));
        }
    }

    /**
     * 获取设备列表
     */
    private void getDevicesNet(){
        DeviceApiUnit.getInstance().getAutomationSupportDevices(2, new CommonApiListener<DeviceListBean>() {

            @Override
            public void onSuccess(DeviceListBean result) {
                loadDevices(result.things);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    private void loadDevices(List<Device> devices){
        // An empty result hides the list and shows the add prompt, whose button starts
        // AddDeviceActivity; a non-empty result reverses this.
        if(devices.size() == 0){
            ptr_layout.setVisibility(View.GONE);
            layout_add.setVisibility(View.VISIBLE);
        }else{
            ptr_layout.setVisibility(View.VISIBLE);
            layout_add.setVisibility(View.GONE);
        }
        adapter.setData(devices);
        adapter.notifyDataSetChanged();
    }

    /**
     * 展示添加动作弹窗
     */
    private void showAddActionDialog(Device device, ActionAbilityListBean actionAbilityListBean){
        ActionAddDialog dialog = new ActionAddDialog(_mActivity, device, actionAbilityListBean);
        dialog.setOnActionAddListener(new ActionAddDialog.OnActionAddListener() {

            @Override
            public void onActionAdd(List<ActionBean> actionList) {
                WLog.i("添加任务:", JSON.toJSONString(actionList));
                // Actions are appended without any duplicate check, so adding the same action
                // twice counts it twice.
                actionBeanList.addAll(actionList);
                updateTaskCount();
            }
        });
        dialog.show();
    }

    private void updateTaskCount(){
        tv_taskCount.setVisibility(View.VISIBLE);
        // The badge shows the total count of collected actions, formatted with the default locale.
        tv_taskCount.setText(String.format(Locale.getDefault(), "%d", actionBeanList.size()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event){

    }
}
