/*
 * Shows the user's scenes in a swipeable, draggable list and makes the server calls behind each
 * row action. Tapping a row opens AddSceneActivity for that scene. The execute and delete buttons
 * call the automation API, and the list changes only after the server answers. Dragging moves rows
 * on screen while the finger moves and sends the final index once on release, moving the view back
 * if the server refuses. The list is fetched on start, on pull-to-refresh and whenever a
 * NotifySceneListRefreshEvent arrives on the main thread, and each fetch replaces the whole list.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.event.automation.AutomationEvent;
import com.elralio.smarthome.support.event.automation.NotifySceneListRefreshEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.ui.automation.view.ItemTouchCallback;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SceneFragment extends BaseSupportFragment {

    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private SceneListAdapter adapter;

    @Override
    public boolean isEventBusEnable() {
        // Enabled because this fragment has a @Subscribe refresh handler at the bottom.
        return true;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_scene;
    }

    @Override
    public void onClickView(View v) {}

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public void initView() {
        rv_list = (RecyclerView) rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SceneListAdapter(new SceneListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, AutomationBean automation) {
                // Only the sceneId is passed to the opened screen.
                startActivity(new Intent(_mActivity, AddSceneActivity.class)
                        .putExtra("sceneId", automation.sceneId));
            }
            @Override
            public void onExecute(int position, AutomationBean automation) {
                AutomationApiUnit.getInstance().postAutomationExecute(automation.sceneId, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        // scene_execute_success is a format string that receives the scene's name.
                        ToastUtil.showTop(String.format(getString(R.string.scene_execute_success), automation.name));
                    }
                    @Override
                    public void onFail(int code, String msg) {
                        ToastUtil.showTop(getString(R.string.operation_failed), 1);
                    }
                });
            }
            @Override
            public void onDelete(final int position, final AutomationBean automation, final SwipeLayout swipeLayout) {
                AutomationApiUnit.getInstance().postAutomationDelete(automation.sceneId, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        // The position captured at tap time can be stale by the time the server
                        // answers, for example after a refresh, so the row is found again by
                        // sceneId. If the scene is no longer in the list, nothing is removed.
                        int current = indexOfScene(automation);
                        if (current >= 0) {
                            adapter.removeItem(current, automation, swipeLayout);
                        }
                        // Posted whether or not the row was still in the list.
                        EventBus.getDefault().post(new AutomationEvent(3, automation));
                    }
                    @Override
                    public void onFail(int code, String msg) {
                        ToastUtil.show(msg);
                    }
                });
            }
        });
        rv_list.setAdapter(adapter);

        ItemTouchCallback itemTouchCallback = new ItemTouchCallback() {
            @Override
            public void setCanDoRefresh(boolean canDoRefresh) {
                // The drag callback turns pull-to-refresh on or off through this method.
                ptr_layout.setCanDoRefresh(canDoRefresh);
            }
            @Override
            public void onItemOnceMoved(int fromPos, int toPos) {
                // Only the views move during the drag; dataList keeps its old order until the
                // server accepts the final position.
                adapter.notifyItemMoved(fromPos, toPos);
            }
            @Override
            public void onItemFinallyMoved(final int fromPos, final int toPos) {
                WLog.i("ItemTouchCallback onItemFinallyMoved", fromPos + "-->" + toPos);
                final List<AutomationBean> dataList = adapter.getData();
                // dataList still has its pre-drag order, so fromPos still points at the dragged
                // scene here.
                final AutomationBean moved_scene = dataList.get(fromPos);
                AutomationApiUnit.getInstance().postAutomationUpdateIndex(moved_scene.sceneId, toPos, 0, new CommonApiListener<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        // For example, with fromPos 1 and toPos 3, the scene at 1 is removed, the
                        // scenes at 2 and 3 shift to 1 and 2, and it is inserted at 3, which
                        // matches what the views already show.
                        dataList.remove(fromPos);
                        dataList.add(toPos, moved_scene);
                        // The moved rows are rebound so their position tags follow the new order.
                        adapter.notifyItemRangeChanged(Math.min(fromPos, toPos), Math.abs(toPos - fromPos) + 1);
                    }
                    @Override
                    public void onFail(int code, String msg) {
                        // Moves the view from toPos back to fromPos. dataList was never changed,
                        // so it already matches.
                        adapter.notifyItemMoved(toPos, fromPos);
                        ToastUtil.show(msg);
                    }
                });
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        itemTouchHelper.attachToRecyclerView(rv_list);

        // Assigned after the callbacks above that use it; those only run on user input or server
        // replies, after initView has finished.
        ptr_layout = (PtrLayout) rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });
        // Keeps a horizontal swipe on a row from starting a pull-to-refresh.
        ptr_layout.disableWhenHorizontalMove(true);
    }
    @Override
    public void initData(Bundle savedInstanceState) {
        getDataNet();
    }
    /**
     * A linear scan by sceneId that returns the first match, or -1 when no scene matches.
     */
    private int indexOfScene(AutomationBean automation) {
        List<AutomationBean> data = adapter.getData();
        for (int i = 0; i < data.size(); i++) {
            if (TextUtils.equals(data.get(i).sceneId, automation.sceneId)) {
                return i;
            }
        }
        return -1;
    }
    private void setData(List<AutomationBean> list) {
        // A null list from the server leaves the old rows in place, but they are still redrawn.
        adapter.setData(list);
        adapter.notifyDataSetChanged();
    }
    private void getDataNet() {
        AutomationApiUnit.getInstance().getAutomationList(0, new CommonApiListener<AutomationListBean>() {
            @Override
            public void onSuccess(AutomationListBean result) {
                setData(result.scenes);
                ptr_layout.setRefreshing(false);
            }
            @Override
            public void onFail(int code, String msg) {
                ToastUtil.show(msg);
                ptr_layout.setRefreshing(false);
            }
        });
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NotifySceneListRefreshEvent event){
        // Fetches the whole list again instead of patching single rows.
        getDataNet();
    }
}
