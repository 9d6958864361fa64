/*
 * Builds and edits one automation in a single list: a name header, trigger rows, an add-trigger
 * row, action rows, an add-action row and a time-condition row, all read from the shared
 * detailBean. In initData an empty sceneId starts a new automation, optionally copied from a
 * template; otherwise the existing automation is loaded for editing. Triggers and actions arrive
 * through EventBus add events. Edit dialogs change or delete them, and swipe-delete buttons also
 * remove them, each change going through markModified. The first markModified call adds a save
 * button, and saving sends detailBean to the add or update API and then finishes the host
 * activity.
 */
package com.elralio.smarthome.ui.automation.trigger;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.ActionAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.ActionBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationDetailBean;
import com.elralio.smarthome.support.api.bean.automation.ConditionBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerAbilityListBean;
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.automation.ActionAddEvent;
import com.elralio.smarthome.support.event.automation.NotifyTriggerListRefreshEvent;
import com.elralio.smarthome.support.event.automation.TriggerAddEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.automation.AddActionTaskFragment;
import com.elralio.smarthome.ui.automation.AddTriggerTaskFragment;
import com.elralio.smarthome.ui.automation.view.ActionEditDialog;
import com.elralio.smarthome.ui.automation.view.ActionViewHolder;
import com.elralio.smarthome.ui.automation.view.ConditionTimePickerDialog;
import com.elralio.smarthome.ui.automation.view.DelayTimePickerDialog;
import com.elralio.smarthome.ui.automation.view.TriggerEditDialog;
import com.elralio.smarthome.ui.automation.view.TriggerViewHolder;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddTriggerFragment extends BaseSupportFragment {

    /**
     * Tag shared by the loading dialog for detail loading, template loading and saving, so each
     * dismissDialog call closes the dialog shown under the same tag.
     */
    private static final String GET_DATA = "get_data";

    /**
     * Separate loading-dialog tag for fetching a device's trigger or action abilities before an
     * edit dialog opens.
     */
    private static final String GET_ABILITY_NET = "get_ablity";

    private RecyclerView rv_list;
    private TitleView titleView;
    private TriggerDetailAdapter adapter;
    // 初始化传递的参数sceneId，区分是编辑模式还是新增模式
    private String sceneId;
    // 初始化传递的参数templateSceneId，标识新增模式时在哪个场景模板基础上新增
    private String templateSceneId;
    // 标识数据详情的数据对象
    private AutomationDetailBean detailBean = new AutomationDetailBean();
    // 标识进入界面时的操作模式，0：新增模式，1：编辑模式
    private int eidtMode = 0;
    // 标识详情信息是否有修改
    private boolean hasModified = false;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_add_scene;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        // The create title is only a default; initData sets the create or edit title again once
        // the arguments are read.
        titleView.title(getString(R.string.create_trigger)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });


        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TriggerDetailAdapter();
        rv_list.setAdapter(adapter);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstance) {

        Bundle bundle = getArguments();
        if (bundle != null) {

            // Either key may be absent or the bundle may be null, leaving the field null, which
            // initData treats the same as an empty string.
            sceneId = bundle.getString("sceneId");
            templateSceneId = bundle.getString("templateSceneId");
        }

        if (TextUtils.isEmpty(sceneId)) {

            eidtMode = 0;
            titleView.title(getString(R.string.create_trigger));
            // Every new automation built here gets sceneType 2 on the fresh default bean.
            detailBean.sceneType = 2;
            // In new mode the save button appears at once, before any edit, because hasModified
            // starts false and this call sets it.
            markModified();
            if (!TextUtils.isEmpty(templateSceneId)) {

                // On success the template bean replaces detailBean entirely, so fields set on the
                // default bean above are replaced by the template's values.
                getTemplateDataNet();
            }
        } else {

            eidtMode = 1;
            titleView.title(getString(R.string.edit_trigger));
            // Setting hasModified before the load makes markModified a no-op while the loaded data
            // is bound, so the save button is not shown in edit mode until getDataNet clears the
            // flag.
            hasModified = true;
            getDataNet();
        }
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * New actions are appended after the existing ones, so they appear just above the add-action
     * row; an empty or null list changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActionAddEvent event) {
        // 添加任务事件
        if (event.list != null && event.list.size() > 0) {

            detailBean.getActions().addAll(event.list);
            adapter.notifyDataSetChanged();
            markModified();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TriggerAddEvent event) {

        // New triggers go to the end of the trigger list, just above the add-trigger row, and
        // every later row moves down by the number added.
        if (event.list != null && event.list.size() > 0) {

            detailBean.getTriggers().getItems().addAll(event.list);
            adapter.notifyDataSetChanged();
            markModified();
        }
    }

    /**
     * Loads the automation named by sceneId and replaces detailBean with it; on failure detailBean
     * keeps its default empty contents and only a toast is shown.
     */
    private void getDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AutomationApiUnit.getInstance().getAutomationDetail(sceneId, new CommonApiListener<AutomationDetailBean>() {
            @Override
            public void onSuccess(AutomationDetailBean bean) {

                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                detailBean = bean;
                adapter.notifyDataSetChanged();
                // The one-second wait lets the rebind started by notifyDataSetChanged run while
                // markModified is still a no-op, because setName in the header fires the name
                // watcher; after that, the next real edit shows the save button.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        hasModified = false;
                    }
                }, 1000);
            }

            @Override
            public void onFail(int errorCode, String error) {

                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(error);
            }
        });
    }

    private void getTemplateDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AutomationApiUnit.getInstance().getAutomationTemplateDetail(templateSceneId, new CommonApiListener<AutomationDetailBean>() {
            @Override
            public void onSuccess(AutomationDetailBean bean) {

                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                detailBean = bean;
                // Clearing sceneId makes the copy a separate automation; eidtMode stays 0, so
                // saving goes through the add call and not the update call.
                detailBean.sceneId = null;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(int errorCode, String error) {

                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(error);
            }
        });
    }

    /**
     * Saving needs a non-empty name; otherwise the method shows a toast and returns before any
     * dialog or request.
     */
    private void saveDataNet() {
        if (TextUtils.isEmpty(detailBean.name)) {
            ToastUtil.show("请输入联动任务名称");
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);

        // An empty condition list is sent as null rather than as an empty list.
        if (detailBean.getConditions().getItems().size() == 0)
            detailBean.conditions = null;

        // eidtMode, set once in initData, chooses between creating and updating, so a template
        // copy is always saved with the add call.
        if (eidtMode == 0) {
            AutomationApiUnit.getInstance().postAutomationAdd(detailBean, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object o) {

                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    // The refresh event is posted before the host activity is finished, so
                    // subscribers elsewhere can reload their automation lists.
                    EventBus.getDefault().post(new NotifyTriggerListRefreshEvent());
                    _mActivity.finish();
                }

                @Override
                public void onFail(int errorCode, String error) {

                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show(error);
                }
            });
        } else {

            AutomationApiUnit.getInstance().postAutomationUpdate(detailBean, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object o) {

                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    EventBus.getDefault().post(new NotifyTriggerListRefreshEvent());
                    _mActivity.finish();
                }

                @Override
                public void onFail(int errorCode, String error) {

                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show(error);
                }
            });
        }
    }

    /**
     * Only the first call while hasModified is false installs the save button; later calls do
     * nothing until the flag is cleared again.
     */
    private void markModified() {
        if (!hasModified) {

            hasModified = true;
            titleView.right(getString(R.string.save), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    saveDataNet();
                }
            });
        }
    }

    /**
     * 将界面上的位置信息转换为列表数据对象上的位置信息
     */
    private int transActionPositionFromViewToList(int transActionPositionFromViewToList) {
        // Actions start after the header, all triggers and the add-trigger row. With 2 triggers,
        // view position 4 gives 4 - 2 - 2 = 0, the first action.
        return transActionPositionFromViewToList - detailBean.getTriggers().getItems().size() - 2;
    }

    /**
     * 将列表数据对象上的位置信息转换为界面上的位置信息
     */
    private int transActionPositionFromListToView(int TransActionPositionFromViewToList) {
        // Inverse of the conversion above: with 2 triggers, action index 0 maps to view position 0
        // + 2 + 2 = 4.
        return TransActionPositionFromViewToList + detailBean.getTriggers().getItems().size() + 2;
    }

    /**
     * 选择延时时间
     */
    private void pickDelayTime(int positionInView, ActionBean bean) {
        // The picked delay is written straight into the same ActionBean held in detailBean, so
        // only the row at positionInView needs a rebind.
        DelayTimePickerDialog dialog = new DelayTimePickerDialog(_mActivity);
        dialog.setTime(bean.delayTime);
        dialog.setOnTimePickListener(new DelayTimePickerDialog.OnTimePickListener() {
            @Override
            public void onTimePick(int time) {

                bean.delayTime = time;
                adapter.notifyItemChanged(positionInView);
                markModified();
            }
        });
        dialog.show();
    }

    private void pickConditionTime(ConditionBean bean) {

        ConditionTimePickerDialog dialog = new ConditionTimePickerDialog(_mActivity);
        dialog.setData(bean);
        dialog.setOnTimePickListener(new ConditionTimePickerDialog.OnTimePickListener() {
            @Override
            public void onTimePick(String startTime, String endTime) {

                // Only the first ConditionBean is ever shown or edited. If none exists, one is
                // created on the first pick and added to the list, so later picks update it.
                List<ConditionBean> list = detailBean.getConditions().getItems();
                ConditionBean conditionBean;
                if (list.size() == 0) {
                    conditionBean = new ConditionBean();
                    list.add(conditionBean);
                } else {

                    conditionBean = list.get(0);
                }
                conditionBean.startTime = startTime;
                conditionBean.endTime = endTime;
                // The time-condition row is always the last adapter position, so getItemCount() -
                // 1 addresses it.
                adapter.notifyItemChanged(adapter.getItemCount() - 1);
                markModified();
            }
        });
        dialog.show();
    }

    /**
     * 展示编辑条件对话框
     */
    private void showEditTriggerDialog(Device device, TriggerAbilityListBean triggerItemBean, TriggerBean triggerBean) {
        // The dialog works on the TriggerBean held in detailBean; an edit only logs and rebinds
        // everything, because this method does not track which view position the trigger has.
        TriggerEditDialog dialog = new TriggerEditDialog(_mActivity, device, triggerItemBean, triggerBean);
        dialog.setOnTriggerEditListener(new TriggerEditDialog.OnTriggerEditListener() {
            @Override
            public void onTriggerEdit(TriggerBean bean) {

                WLog.i("修改条件:", JSON.toJSONString(bean));
                adapter.notifyDataSetChanged();
                markModified();
            }

            @Override
            public void onTriggerDelete(TriggerBean bean) {

                WLog.i("删除条件:", JSON.toJSONString(bean));
                // The deleted trigger is found by its index in the trigger list, then converted to
                // its view position, one past the index because of the header row.
                int deletePosition = detailBean.getTriggers().getItems().indexOf(bean);
                detailBean.getTriggers().getItems().remove(deletePosition);
                adapter.notifyItemRemoved(transTriggerPositionFromListToView(deletePosition));
                // Rebinding from the removed position to the end refreshes the position tags of
                // every row below, which the click handlers read to find their bean.
                adapter.notifyItemRangeChanged(transTriggerPositionFromListToView(deletePosition), adapter.getItemCount());

                markModified();
            }
        });
        dialog.show();
    }

    /**
     * 展示编辑任务事件对话框
     */
    private void showEditActionDialog(Device device, ActionAbilityListBean actionAbilityBean, ActionBean actionBean) {
        // Same flow as the trigger dialog, but for ActionBean in detailBean's action list.
        ActionEditDialog dialog = new ActionEditDialog(_mActivity, device, actionAbilityBean, actionBean);
        dialog.setOnActionEditListener(new ActionEditDialog.OnActionEditListener() {
            @Override
            public void onActionEdit(ActionBean bean) {

                WLog.i("修改任务:", JSON.toJSONString(bean));
                adapter.notifyDataSetChanged();
                markModified();
            }

            @Override
            public void onActionDelete(ActionBean bean) {

                WLog.i("删除任务:", JSON.toJSONString(bean));

                int deletePosition = detailBean.getActions().indexOf(bean);
                detailBean.getActions().remove(deletePosition);
                // Action view positions depend on the current trigger count, so this conversion
                // must use the list as it is at delete time.
                adapter.notifyItemRemoved(transActionPositionFromListToView(deletePosition));
                adapter.notifyItemRangeChanged(transActionPositionFromListToView(deletePosition), adapter.getItemCount());

                markModified();
            }
        });
        dialog.show();
    }

    /**
     * Position 0 is the header, so trigger rows are shifted by one: view position 1 is trigger
     * index 0.
     */
    private int transTriggerPositionFromViewToList(int position) {

        return position - 1;
    }

    private int transTriggerPositionFromListToView(int position) {

        return position + 1;
    }

    /**
     * Row layout for T triggers and A actions: 0 header, 1..T triggers, T+1 add trigger,
     * T+2..T+A+1 actions, T+A+2 add action, T+A+3 time condition. With T=2 and A=3 there are 9
     * rows, with actions at 4-6 and the condition at 8.
     */
    class TriggerDetailAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // View types match getItemViewType: 0 header, 1 trigger, 2 add trigger, 3 action, 4
            // add action, and anything else the time condition (5).
            if (viewType == 0) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trigger_detail_header, parent, false);
                TriggerHeaderViewHolder holder = new TriggerHeaderViewHolder(view);
                return holder;
            } else if (viewType == 1) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action_detail, parent, false);
                TriggerViewHolder holder = new TriggerViewHolder(view);
                holder.item_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the adapter position stored in onBindViewHolder, which is
                        // converted here to an index in the trigger list.
                        int position = (int) v.getTag();
                        TriggerBean bean = detailBean.getTriggers().getItems().get(transTriggerPositionFromViewToList(position));

                        // The device is looked up by thingId in the application's device cache; if
                        // it is not cached, a toast is shown and no ability request is sent.
                        Device device = MainApplication.getApplication().getDeviceCache().get(bean.thingId);

                        if (device == null) {

                            ToastUtil.show(R.string.unknown_device);
                            return;
                        }

                        DialogUtil.showLoadingDialog(_mActivity, GET_ABILITY_NET);
                        // Abilities are fetched on every click, and the edit dialog opens only
                        // after the request succeeds.
                        AutomationApiUnit.getInstance().getDeviceTriggerAbility(device.deviceId, 0, new CommonApiListener<TriggerAbilityListBean>() {
                            @Override
                            public void onSuccess(TriggerAbilityListBean triggerItemBean) {

                                DialogUtil.dismissDialog(_mActivity, GET_ABILITY_NET);
                                showEditTriggerDialog(device, triggerItemBean, bean);
                            }

                            @Override
                            public void onFail(int errorCode, String error) {

                                DialogUtil.dismissDialog(_mActivity, GET_ABILITY_NET);
                                ToastUtil.show(error);
                            }
                        });
                    }
                });

                // Trigger rows reuse the action row layout but have no delay, so the delay text is
                // hidden.
                holder.tv_delay.setVisibility(View.GONE);
                holder.btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        // Each click removes the swipe record for this row before the data
                        // changes, then closes any swipe row still open, so recycled views are not
                        // shown open at new positions.
                        mItemManger.removeShownLayouts(holder.swipeLayout);
                        // Removes by the converted index, then notifies by view position, so data
                        // and view stay aligned.
                        detailBean.getTriggers().getItems().remove(transTriggerPositionFromViewToList(position));
                        notifyItemRemoved(position);
                        // Rows below the deleted one shift up, and rebinding them updates their
                        // stored position tags.
                        notifyItemRangeChanged(position, getItemCount());
                        mItemManger.closeAllItems();

                        markModified();
                    }
                });
                return holder;
            } else if (viewType == 2) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trigger_detail_add_trigger, parent, false);
                AddTriggerViewHolder holder = new AddTriggerViewHolder(view);
                return holder;
            } else if (viewType == 3) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action_detail, parent, false);
                ActionViewHolder holder = new ActionViewHolder(view);
                holder.item_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int position = (int) v.getTag();

                        ActionBean bean = detailBean.getActions().get(transActionPositionFromViewToList(position));
                        Device device = MainApplication.getApplication().getDeviceCache().get(bean.thingId);

                        if (device == null) {

                            ToastUtil.show(R.string.unknown_device);
                            return;
                        }

                        DialogUtil.showLoadingDialog(_mActivity, GET_ABILITY_NET);
                        AutomationApiUnit.getInstance().getDeviceActionAbility(device.deviceId, 2, new CommonApiListener<ActionAbilityListBean>() {
                            @Override
                            public void onSuccess(ActionAbilityListBean actionAbilityBean) {

                                DialogUtil.dismissDialog(_mActivity, GET_ABILITY_NET);
                                showEditActionDialog(device, actionAbilityBean, bean);
                            }

                            @Override
                            public void onFail(int errorCode, String error) {

                                DialogUtil.dismissDialog(_mActivity, GET_ABILITY_NET);
                                ToastUtil.show(error);
                            }
                        });
                    }
                });

                // The delay picker receives the view position for its notifyItemChanged call and
                // the bean from the converted action index.
                holder.tv_delay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int position = (int) v.getTag();
                        ActionBean bean = detailBean.getActions().get(transActionPositionFromViewToList(position));
                        pickDelayTime(position, bean);
                    }
                });

                holder.btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        mItemManger.removeShownLayouts(holder.swipeLayout);
                        // Action index comes from the position tag minus the trigger count and two
                        // fixed rows, based on the trigger count at click time.
                        detailBean.getActions().remove(transActionPositionFromViewToList(position));
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, getItemCount());
                        mItemManger.closeAllItems();

                        markModified();
                    }
                });
                return holder;
            } else if (viewType == 4) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_detail_add, parent, false);
                AddActionViewHolder holder = new AddActionViewHolder(view);
                return holder;
            } else {

                // Every view type other than 0 to 4 builds the time-condition row, which
                // getItemViewType returns as 5 for the last position.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trigger_detail_time_condition, parent, false);
                TimeConditionViewHolder holder = new TimeConditionViewHolder(view);
                return holder;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // Types 2 and 4 are fixed add buttons whose click handlers are set in their holders,
            // so nothing is bound for them here.
            if (getItemViewType(position) == 0) {

                TriggerHeaderViewHolder viewHolder = (TriggerHeaderViewHolder) holder;
                viewHolder.setName(detailBean.name);
            } else if (getItemViewType(position) == 1) {

                TriggerViewHolder viewHolder = (TriggerViewHolder) holder;
                // The same adapter position is stored on all three clickable views, because each
                // handler reads the tag from the view that was clicked.
                viewHolder.item_content.setTag(position);
                viewHolder.tv_delay.setTag(position);
                viewHolder.btn_delete.setTag(position);
                viewHolder.setData(detailBean.getTriggers().getItems().get(transTriggerPositionFromViewToList(position)));
                // Registers the row with the swipe item manager so its open or closed state
                // follows the position when views are recycled.
                mItemManger.bindView(holder.itemView, position);
            } else if (getItemViewType(position) == 3) {

                ActionViewHolder viewHolder = (ActionViewHolder) holder;
                viewHolder.item_content.setTag(position);
                viewHolder.tv_delay.setTag(position);
                viewHolder.btn_delete.setTag(position);
                viewHolder.setData(detailBean.getActions().get(transActionPositionFromViewToList(position)));
                mItemManger.bindView(holder.itemView, position);
            } else if (getItemViewType(position) == 5) {

                TimeConditionViewHolder viewHolder = (TimeConditionViewHolder) holder;
                List<ConditionBean> list = detailBean.getConditions().getItems();
                if (list.size() == 0) {

                    // With no condition the row shows empty text.
                    viewHolder.setData(null);
                } else {

                    viewHolder.setData(list.get(0));
                }
            }
        }

        @Override
        public int getItemViewType(int position) {

            // Ranges are checked in order against the current list sizes. With T=2 and A=3,
            // position 3 equals T+1 (add trigger), position 6 is below T+A+2=7 (action), and
            // position 8 falls through to 5.
            if (position == 0) {

                return 0;
            } else if (position < (detailBean.getTriggers().getItems().size() + 1)) {

                return 1;
            } else if (position == (detailBean.getTriggers().getItems().size() + 1)) {

                return 2;
            } else if (position < (detailBean.getTriggers().getItems().size() + detailBean.getActions().size() + 2)) {

                return 3;
            } else if (position == (detailBean.getTriggers().getItems().size() + detailBean.getActions().size() + 2)) {

                return 4;
            } else {

                return 5;
            }
        }

        @Override
        public int getItemCount() {
            // Four fixed rows (header, add trigger, add action, time condition) plus one row per
            // action and per trigger; an empty automation still shows these four rows.
            return 4 + detailBean.getActions().size() + detailBean.getTriggers().getItems().size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Every swipeable row uses the same swipe layout id from the shared row layout.
            return R.id.swipe;
        }
    }

    class AddTriggerViewHolder extends RecyclerView.ViewHolder {

        private View btn_add;

        public AddTriggerViewHolder(@NonNull View itemView) {
            super(itemView);
            btn_add = itemView.findViewById(R.id.btn_add);
            btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An AddTriggerTaskFragment already in the activity is reused before a new one
                    // is created, and its arguments are set again each time.
                    AddTriggerTaskFragment addActionTaskFragment = ((BaseSupportActivity) _mActivity).findFragment(AddTriggerTaskFragment.class);
                    if (addActionTaskFragment == null) {
                        addActionTaskFragment = new AddTriggerTaskFragment();
                    }

                    // getArguments here reads this fragment's own arguments, so only the sceneId
                    // this screen was opened with is passed on, and nothing is set when there are
                    // no arguments.
                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("sceneId", bundle.getString("sceneId"));
                        addActionTaskFragment.setArguments(bundle2);
                    }

                    // The chosen triggers come back through a TriggerAddEvent, which the
                    // subscriber above adds to the list.
                    start(addActionTaskFragment, 2);
                }
            });
        }
    }

    class AddActionViewHolder extends RecyclerView.ViewHolder {

        private View btn_add;

        public AddActionViewHolder(@NonNull View itemView) {
            super(itemView);
            btn_add = itemView.findViewById(R.id.btn_add);
            btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AddActionTaskFragment addActionTaskFragment = ((BaseSupportActivity) _mActivity).findFragment(AddActionTaskFragment.class);
                    if (addActionTaskFragment == null) {
                        addActionTaskFragment = new AddActionTaskFragment();
                    }

                    // Same argument forwarding as the add-trigger button; the actions picked are
                    // returned through an ActionAddEvent.
                    Bundle bundle = getArguments();
                    if (bundle != null) {

                        Bundle bundle2 = new Bundle();
                        bundle2.putString("sceneId", bundle.getString("sceneId"));
                        addActionTaskFragment.setArguments(bundle2);
                    }

                    start(addActionTaskFragment, 2);
                }
            });
        }
    }

    class TimeConditionViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_time_condition;
        private View item_content;

        public TimeConditionViewHolder(@NonNull View itemView) {
            super(itemView);

            item_content = itemView.findViewById(R.id.item_content);
            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With no condition yet, null is passed to the picker, and the picker's
                    // callback creates the ConditionBean.
                    ConditionBean bean = null;
                    List<ConditionBean> list = detailBean.getConditions().getItems();
                    if (list.size() == 0) {
                        pickConditionTime(bean);
                    } else {

                        bean = list.get(0);
                        pickConditionTime(bean);
                    }
                }
            });

            tv_time_condition = itemView.findViewById(R.id.tv_time_condition);
        }

        /**
         * Shows "start-end" only when both times are non-empty; a null bean or a missing time
         * leaves the text empty.
         */
        public void setData(ConditionBean conditionBean) {
            if (conditionBean == null) {

                tv_time_condition.setText("");
            } else {

                if (!TextUtils.isEmpty(conditionBean.startTime) && !TextUtils.isEmpty(conditionBean.endTime)) {

                    tv_time_condition.setText(String.format("%s-%s", conditionBean.startTime, conditionBean.endTime));
                } else {

                    tv_time_condition.setText("");
                }
            }
        }

    }

    class TriggerHeaderViewHolder extends RecyclerView.ViewHolder {

        private EditText et_name;

        public TriggerHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            et_name = itemView.findViewById(R.id.et_name);
            // The watcher is attached once per holder and writes into whatever detailBean is
            // current, so it keeps working after detailBean is replaced by a load.
            et_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every keystroke copies the whole field into detailBean.name and calls
                    // markModified, which shows the save button at most once.
                    detailBean.name = et_name.getText().toString();
                    markModified();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        /**
         * Setting the text fires the watcher above as well; placing the cursor at the end keeps
         * typing after the loaded name.
         */
        private void setName(String name) {
            et_name.setText(name);
            et_name.setSelection(et_name.getText().length());
        }
    }

}
