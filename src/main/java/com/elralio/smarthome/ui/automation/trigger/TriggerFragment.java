/*
 * Lists the user's triggers with pull-to-refresh, enable switches and drag-to-reorder, and opens
 * AddTriggerActivity to edit one. The list is loaded in initData, on each pull, and whenever a
 * NotifyTriggerListRefreshEvent arrives, and each load replaces the adapter's rows. Switch changes
 * and moves are sent to the server first; the local data is updated only on success, and on
 * failure the row is redrawn from the unchanged data.
 */
package com.elralio.smarthome.ui.automation.trigger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.event.automation.NotifyTriggerListRefreshEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.ui.automation.view.ItemTouchCallback;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TriggerFragment extends BaseSupportFragment {
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private TriggerListAdapter adapter;

    @Override
    public void initView() {
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TriggerListAdapter(new TriggerListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, AutomationBean bean) {
                // The trigger's sceneId goes in as an extra, which makes AddTriggerActivity open
                // the editor instead of the template page.
                startActivity(new Intent(_mActivity, AddTriggerActivity.class).putExtra("sceneId", bean.sceneId));
            }

            @Override
            public void onSwitchChecked(int position, AutomationBean bean, boolean isOpen) {
                // isOpen is treated as the current state, so the request asks for the opposite:
                // true sends 0 and false sends 1.
                int ret = isOpen ? 0 : 1;
                AutomationApiUnit.getInstance().postAutomationEnable(bean.sceneId, ret, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object obj) {
                        // The bean is updated only after the server accepts the change, then the
                        // row is rebound to show it; a ret of 0 selects the disabled message.
                        bean.enable = ret;
                        adapter.notifyItemChanged(position);
                        if(ret == 0) {
                            ToastUtil.showTop(getString(R.string.trigger_task_disable));
                        } else {
                            ToastUtil.showTop(getString(R.string.trigger_task_enable));
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // The bean keeps its old value, so rebinding puts the switch back in line
                        // with it.
                        adapter.notifyItemChanged(position);
                        ToastUtil.showTop(errMsg, 1);
                    }
                });
            }
        });
        rv_list.setAdapter(adapter);
        new ItemTouchHelper(new ItemTouchCallback() {
            @Override
            public void setCanDoRefresh(boolean canDoRefresh) {
                // ptr_layout is assigned further down in initView; this line runs only when the
                // callback fires, after initView has finished.
                ptr_layout.setCanDoRefresh(canDoRefresh);
            }

            @Override
            public void onItemOnceMoved(int fromPos, int toPos) {
                // Only the views move while dragging; the data list keeps its old order until the
                // final move is confirmed.
                adapter.notifyItemMoved(fromPos, toPos);
            }

            @Override
            public void onItemFinallyMoved(int fromPos, int toPos) {
                WLog.i("ItemTouchCallback onItemFinallyMoved", fromPos + "-->" + toPos);
                List<AutomationBean> dataList = adapter.getData();
                // Because the list was not reordered during the drag, fromPos still indexes the
                // dragged trigger.
                AutomationBean bean = dataList.get(fromPos);
                AutomationApiUnit.getInstance().postAutomationUpdateIndex(bean.sceneId, toPos, 2, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object obj) {
                        // For example, moving from 1 to 3 removes the bean at 1 and inserts it at
                        // 3, so the beans formerly at 2 and 3 shift up by one.
                        dataList.remove(fromPos);
                        dataList.add(toPos, bean);
                        // The moved rows are rebound so their position tags follow the new order.
                        adapter.notifyItemRangeChanged(Math.min(fromPos, toPos), Math.abs(toPos - fromPos) + 1);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        // Moves the view back, so the rows again match the unchanged data list.
                        adapter.notifyItemMoved(toPos, fromPos);
                        ToastUtil.show(errMsg);
                    }
                });
            }
        }).attachToRecyclerView(rv_list);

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
        return R.layout.fragment_trigger;
    }

    @Override
    public boolean isEventBusEnable() {
        // Enabled here because onEvent below has to receive refresh events.
        return true;
    }

    private void setData(List<AutomationBean> dataList) {
        adapter.setData(dataList);
        // The adapter is notified here after every successful load.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClickView(View view) {

    }

    private void getDataNet() {
        AutomationApiUnit.getInstance().getAutomationList(2, new CommonApiListener<AutomationListBean>() {
            @Override
            public void onSuccess(AutomationListBean bean) {
                setData(bean.scenes);
                ptr_layout.setRefreshing(false);
            }
            @Override
            public void onFail(int errCode, String errMsg) {
                ToastUtil.show(errMsg);
                // The refresh indicator stops on failure as well as on success, and the existing
                // rows stay.
                ptr_layout.setRefreshing(false);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NotifyTriggerListRefreshEvent event) {
        getDataNet();
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }
}
