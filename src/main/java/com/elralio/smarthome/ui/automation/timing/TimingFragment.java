/*
 * Loads the timers from the server and shows them in a list whose rows can be opened, switched on
 * or off, or deleted by swiping. The adapter and ptr_layout are created in initView and used by
 * getDataNet's callbacks, so a load needs initView to have run first. Every load (the first one, a
 * pull, or a refresh event) goes through getDataNet, which replaces the whole list on success. A
 * switch tap changes a timer's state on the server and then redraws only that row.
 */
package com.elralio.smarthome.ui.automation.timing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.event.automation.NotifyTimingListRefreshEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * The timer tab of the automation page (sceneType 1): the timers with an enable switch, swipe to
 * delete and pull-to-refresh. A tap opens the timer in AddTimingActivity. It reloads when a
 * NotifyTimingListRefreshEvent arrives.
 */
public class TimingFragment extends BaseSupportFragment {
    /**
     * The refresh state is cleared after every load, whether it succeeds or fails, so a pull never
     * leaves the spinner running.
     */
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private TimingListAdapter adapter;

    @Override
    public void initView() {
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The listener's callbacks use the adapter field, which is assigned on this same statement
        // before any tap can arrive.
        adapter = new TimingListAdapter(new TimingListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, AutomationBean bean) {
                // AddTimingActivity hands the sceneId extra to AddTimingFragment as its arguments.
                startActivity(new Intent(_mActivity, AddTimingActivity.class).putExtra("sceneId", bean.sceneId));
            }

            @Override
            public void onSwitchChecked(final int position, final AutomationBean bean, boolean isOpen) {
                // Requests the opposite of the current state: an enabled timer sends 0 and a
                // disabled one sends 1.
                final int ret = isOpen ? 0 : 1;
                // The tapped row's position and bean are captured here and used once the server
                // answers.
                AutomationApiUnit.getInstance().postAutomationEnable(bean.sceneId, ret, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object obj) {
                        // The bean changes only after the server confirms; re-binding sets the
                        // switch from bean.enable.
                        bean.enable = ret;
                        adapter.notifyItemChanged(position);
                        if (ret == 0) {
                            ToastUtil.showTop(getString(R.string.timing_task_disable));
                        } else {
                            ToastUtil.showTop(getString(R.string.timing_task_enable));
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // Re-binding from the unchanged bean puts the tapped switch back.
                        adapter.notifyItemChanged(position);
                        ToastUtil.showTop(errMsg, 1);
                    }
                });
            }
        });
        rv_list.setAdapter(adapter);

        // Found after the adapter is set, but it is used only once a load returns.
        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getDataNet();
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_timing;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    /**
     * Replaces every row and redraws the whole list, because each load fetches the full list
     * rather than a change.
     */
    private void setData(List<AutomationBean> dataList) {
        adapter.setData(dataList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClickView(View view) {

    }

    private void getDataNet() {
        // The 1 asks for the timer scenes only, so the other automation types never appear in this
        // list.
        AutomationApiUnit.getInstance().getAutomationList(1, new CommonApiListener<AutomationListBean>() {
            @Override
            public void onSuccess(AutomationListBean bean) {
                setData(bean.scenes);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // The rows already shown stay as they were, so a failed pull keeps the last list.
                ToastUtil.show(errMsg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    /**
     * Delivered on the main thread whatever thread posts the event, since the load's callbacks
     * touch views; the reload runs like a pull but without starting the spinner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NotifyTimingListRefreshEvent event) {
        getDataNet();
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }
}
