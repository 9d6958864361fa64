/*
 * Screen for creating or editing a timed automation, whose data is held in the single detailBean
 * model. The arguments pick the mode: a sceneId loads an existing automation for editing, a
 * templateSceneId preloads a new one from a template, and neither starts empty. The RecyclerView
 * shows a header row (name and cron summary), one row per action and a trailing add row, all read
 * straight from detailBean on each bind. Every edit path (name typing, the cron event, the
 * action-add event, the delay and action dialogs, swipe delete) writes into detailBean and calls
 * markModified, whose first call puts a save button in the title. Saving posts an add or an update
 * by mode, then broadcasts a list-refresh event and finishes the activity.
 */
package com.elralio.smarthome.ui.automation.timing;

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
import com.elralio.smarthome.support.api.bean.automation.TriggerBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.automation.ActionAddEvent;
import com.elralio.smarthome.support.event.automation.NotifyTimingListRefreshEvent;
import com.elralio.smarthome.support.event.automation.TimerCronSettingEvent;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.automation.AddActionTaskFragment;
import com.elralio.smarthome.ui.automation.view.ActionEditDialog;
import com.elralio.smarthome.ui.automation.view.ActionViewHolder;
import com.elralio.smarthome.ui.automation.view.DelayTimePickerDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddTimingFragment extends BaseSupportFragment {

    /**
     * Tag for the loading dialog shared by the load and save requests; each callback dismisses by
     * the same tag.
     */
    private static final String GET_DATA = "get_data";
    /**
     * Separate tag for the device-ability request, so its dialog is dismissed independently of
     * GET_DATA.
     */
    private static final String GET_ABILITY_NET = "get_ablity";


    private RecyclerView rv_list;


    private TimingDetailAdapter adapter;

    private TitleView titleView;

    private String sceneId;//非null则为修改模式
    private String templateSceneId;//非null则为模板模式
    /**
     * Chooses between postAutomationAdd and postAutomationUpdate in saveDataNet.
     */
    private int eidtMode = 0;// 0-新建; 1-修改

    /**
     * While true, markModified does nothing; the first call that finds it false installs the save
     * button and sets it.
     */
    private boolean hasModified = false;

    /**
     * Replaced wholesale when a template or existing automation loads, so nothing may keep an old
     * reference to it across a load.
     */
    private AutomationDetailBean detailBean = new AutomationDetailBean();


    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.create_timing))
                .left(R.mipmap.icon_back, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BaseSupportActivity) _mActivity).onBackPressedSupport();
                    }
                });

        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TimingDetailAdapter();
        rv_list.setAdapter(adapter);
    }


    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            sceneId = args.getString("sceneId");
            templateSceneId = args.getString("templateSceneId");
        }
        // Creation mode: markModified runs at once, so the save button is visible before any edit.
        if (TextUtils.isEmpty(sceneId)) {// 表示新建
            eidtMode = 0;
            titleView.title(getString(R.string.create_timing));
            detailBean.sceneType = 1;//定时
            markModified();

            if (!TextUtils.isEmpty(templateSceneId)) {// 以模板进入新建
                getTemplateDataNet();
            }
        } else {// 表示修改
            eidtMode = 1;
            titleView.title(getString(R.string.edit_timing));
            // Set before the fetch so the rebind after loading, whose setText fires the name
            // TextWatcher and so markModified, does not install the save button.
            hasModified = true;
            getDataNet();
        }
    }


    /**
     * Loads a template into detailBean as the start of a new automation; eidtMode stays 0, so
     * saving posts an add.
     */
    private void getTemplateDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AutomationApiUnit.getInstance().getAutomationTemplateDetail(templateSceneId, new CommonApiListener<AutomationDetailBean>() {
            @Override
            public void onSuccess(AutomationDetailBean automationDetailBean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                detailBean = automationDetailBean;
                // Clearing the id keeps the template's own record from being referenced when this
                // copy is saved as new.
                detailBean.sceneId = null;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(int errcode, String errmsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errmsg);
            }
        });
    }

    private void getDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AutomationApiUnit.getInstance().getAutomationDetail(sceneId, new CommonApiListener<AutomationDetailBean>() {
            @Override
            public void onSuccess(AutomationDetailBean automationDetailBean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                detailBean = automationDetailBean;
                adapter.notifyDataSetChanged();
                // One second after the rebind the flag is cleared, so the next real edit calls
                // markModified with hasModified false and the save button appears; edits caused by
                // the binding itself are ignored.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hasModified = false;
                    }
                }, 1000);
            }

            @Override
            public void onFail(int errcode, String errmsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(errmsg);
            }
        });
    }

    /**
     * A name is required: an empty name only shows a toast and sends nothing. On failure the
     * screen stays open with the server message shown.
     */
    private void saveDataNet() {
        if (TextUtils.isEmpty(detailBean.name)) {
            ToastUtil.show("请输入定时任务名称");
            return;
        }
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        // 0 posts detailBean as a new automation; any other value posts it as an update.
        if (eidtMode == 0) {
            AutomationApiUnit.getInstance().postAutomationAdd(detailBean, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    EventBus.getDefault().post(new NotifyTimingListRefreshEvent());
                    _mActivity.finish();
                }

                @Override
                public void onFail(int errcode, String errmsg) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show(errmsg);
                }
            });
        } else {
            AutomationApiUnit.getInstance().postAutomationUpdate(detailBean, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    EventBus.getDefault().post(new NotifyTimingListRefreshEvent());
                    _mActivity.finish();
                }

                @Override
                public void onFail(int errcode, String errmsg) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show(errmsg);
                }
            });
        }
    }

    /**
     * Only the first call after hasModified goes false has any effect; later calls are no-ops, so
     * the listener is not set again.
     */
    private void markModified() {
        if (!hasModified) {//第一次修改，才执行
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
     * Header row: the name field plus either the add-timer button or the timer summary, depending
     * on whether the current cron parses.
     */
    class TimingHeaderViewHolder extends RecyclerView.ViewHolder {

        private EditText et_name;
        private View btn_add_timer;
        private View layout_timer;
        private TextView tv_timer0;
        private TextView tv_timer1;

        public TimingHeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            et_name = itemView.findViewById(R.id.et_name);
            et_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs for programmatic setText in setName too, so every header bind also
                    // writes the name back and calls markModified.
                    detailBean.name = et_name.getText().toString();
                    markModified();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            btn_add_timer = itemView.findViewById(R.id.btn_add_timer);
            btn_add_timer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickCron(null);
                }
            });

            layout_timer = itemView.findViewById(R.id.layout_timer);
            layout_timer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first trigger is edited; with none yet, the selector opens without
                    // a preset cron.
                    List<TriggerBean> triggerList = detailBean.getTriggers().getItems();
                    if (triggerList.size() == 0) {
                        pickCron(null);
                    } else {
                        pickCron(triggerList.get(0).cron);
                    }
                }
            });

            tv_timer0 = itemView.findViewById(R.id.tv_timer0);
            tv_timer1 = itemView.findViewById(R.id.tv_timer1);

        }

        private void setName(String name) {
            et_name.setText(name);
            // Puts the cursor after the restored text instead of at position 0.
            et_name.setSelection(et_name.getText().length());
        }

        private void setCron(String cron) {
            // On success the summary is split into two text parts and replaces the add button; on
            // error the add button is shown instead.
            CronExpresionHelper.parseCron(cron, new CronExpresionHelper.ParseStringCallback() {
                @Override
                public void onResult(String timerDescPrefix, String timerDescSuffix) {
                    btn_add_timer.setVisibility(View.GONE);
                    layout_timer.setVisibility(View.VISIBLE);
                    tv_timer0.setText(timerDescPrefix);
                    tv_timer1.setText(timerDescSuffix);
                }

                @Override
                public void onError() {
                    btn_add_timer.setVisibility(View.VISIBLE);
                    layout_timer.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * vposition is the adapter row, used only for the refresh; bean is the very object inside
     * detailBean's action list, so the picked delay is stored in place.
     */
    private void pickDelayTime(int vposition, ActionBean bean) {
        DelayTimePickerDialog dialog = new DelayTimePickerDialog(_mActivity);
        dialog.setTime(bean.delayTime);
        dialog.setOnTimePickListener(new DelayTimePickerDialog.OnTimePickListener() {
            @Override
            public void onTimePick(int delayTime) {
                bean.delayTime = delayTime;
                adapter.notifyItemChanged(vposition);
                markModified();
            }
        });
        dialog.show();
    }

    private void pickCron(String cron) {
        // An existing selector instance is reused, and its arguments are overwritten with the
        // given cron, which may be null. This method returns nothing; cron changes are applied
        // only in the TimerCronSettingEvent handler.
        TimerSelectorFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(TimerSelectorFragment.class);
        if (fragment == null) {
            fragment = new TimerSelectorFragment();
        }
        Bundle args = new Bundle();
        args.putString("cron", cron);
        fragment.setArguments(args);
        start(fragment, 2);
    }

    /**
     * bean is the live list element, so onActionEdit only refreshes the whole list and marks the
     * screen modified rather than copying actionBean back.
     */
    private void showEditActionDialog(Device device, ActionAbilityListBean listBean, final ActionBean bean) {
        ActionEditDialog dialog = new ActionEditDialog(_mActivity, device, listBean, bean);
        dialog.setOnActionEditListener(new ActionEditDialog.OnActionEditListener() {
            @Override
            public void onActionEdit(ActionBean actionBean) {
                WLog.i("修改任务:", JSON.toJSONString(actionBean));
                adapter.notifyDataSetChanged();
                markModified();
            }

            @Override
            public void onActionDelete(ActionBean actionBean) {
                WLog.i("删除任务:", JSON.toJSONString(actionBean));
                // The list index is found by indexOf and shifted by one for the header row, e.g.
                // list index 0 is removed from view row 1.
                int listPosition = detailBean.getActions().indexOf(actionBean);
                detailBean.getActions().remove(listPosition);
                adapter.notifyItemRemoved(transActionPositionFromListToView(listPosition));
                // Later rows must rebind so their stored view tags match their new positions;
                // without this, clicks on them would hit the wrong action.
                adapter.notifyItemRangeChanged(transActionPositionFromListToView(listPosition), adapter.getItemCount());
                markModified();
            }
        });
        dialog.show();
    }

    /**
     * A null or empty list is ignored; otherwise all actions are appended after the existing ones
     * and the list is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActionAddEvent event) {
        if (event.list != null && event.list.size() > 0) {
            detailBean.getActions().addAll(event.list);
            adapter.notifyDataSetChanged();
            markModified();
        }
    }

    /**
     * Creates the timer trigger on first use, with uri "trigger/timer", otherwise reuses the first
     * trigger. Only the header row (position 0) is refreshed, since only it shows the cron.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TimerCronSettingEvent event) {
        TriggerBean triggerBean;
        List<TriggerBean> triggerList = detailBean.getTriggers().getItems();
        if (triggerList.size() == 0) {
            triggerBean = new TriggerBean();
            triggerBean.uri = "trigger/timer";
            triggerList.add(triggerBean);
        } else {
            triggerBean = triggerList.get(0);
        }

        triggerBean.cron = event.cron;
        triggerBean.repeatFlag = event.repeatFlag;
        adapter.notifyItemChanged(0);
        markModified();
    }

    @Override
    public void onClickView(View v) {

    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    /**
     * trans => transform, 数据转换
     */
    private int transActionPositionFromListToView(int listPosition) {
        // Action rows start after the header row, so list index 0 is view row 1 and list index 2
        // is view row 3.
        return listPosition + 1;
    }

    private int transActionPositionFromViewToList(int viewPosition) {
        // Inverse of the list-to-view mapping: view row 3 is list index 2; the header row (0)
        // would map to -1.
        return viewPosition - 1;
    }


    /**
     * Footer row that opens the action picker, passing on only this screen's sceneId (null when
     * creating). If this fragment has no arguments, a reused picker keeps whatever arguments it
     * had. New actions reach detailBean only through the ActionAddEvent handler.
     */
    class AddViewHolder extends RecyclerView.ViewHolder {
        private View btn_add;

        public AddViewHolder(@NonNull View itemView) {
            super(itemView);
            btn_add = itemView.findViewById(R.id.btn_add);
            btn_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddActionTaskFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(AddActionTaskFragment.class);
                    if (fragment == null) {
                        fragment = new AddActionTaskFragment();
                    }
                    Bundle args = getArguments();
                    if (args != null) {
                        Bundle newArgs = new Bundle();
                        String sceneId = args.getString("sceneId");
                        newArgs.putString("sceneId", sceneId);
                        fragment.setArguments(newArgs);
                    }
                    start(fragment, 2);
                }
            });
        }
    }

    /**
     * Row layout over detailBean: view type 0 is the header at position 0, type 2 is the add row
     * at the last position, and type 1 is every action row between. With 3 actions there are 5
     * rows: 0 header, 1 to 3 actions, 4 add.
     */
    class TimingDetailAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {


        @Override
        public  @NonNull
        RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timing_detail_header, parent, false);
                TimingHeaderViewHolder headerViewHolder = new TimingHeaderViewHolder(view);
                return headerViewHolder;
            } else if (viewType == 2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_detail_add, parent, false);
                AddViewHolder viewHolder = new AddViewHolder(view);
                return viewHolder;
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action_detail, parent, false);
                ActionViewHolder viewHolder = new ActionViewHolder(view);
                // Listeners are attached once per created holder, so each reads the row position
                // from the view tag set at bind time rather than capturing it.
                viewHolder.item_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int vposition = (int) v.getTag();
                        int lposition = transActionPositionFromViewToList(vposition);
                        final ActionBean bean = detailBean.getActions().get(lposition);
                        // The action's thingId is looked up in the app's device cache; an unknown
                        // device only shows a toast and opens no dialog.
                        final Device device = MainApplication.getApplication().getDeviceCache().get(bean.thingId);
                        if (device == null) {
                            ToastUtil.show(R.string.unknown_device);
                            return;
                        }
                        DialogUtil.showLoadingDialog(_mActivity, GET_ABILITY_NET);
                        // The device's action abilities are fetched before the edit dialog opens;
                        // on failure only the error message is shown.
                        AutomationApiUnit.getInstance().getDeviceActionAbility(device.deviceId, 2, new CommonApiListener<ActionAbilityListBean>() {
                            @Override
                            public void onSuccess(ActionAbilityListBean listBean) {
                                DialogUtil.dismissDialog(_mActivity, GET_ABILITY_NET);
                                showEditActionDialog(device, listBean, bean);
                            }

                            @Override
                            public void onFail(int errcode, String errmsg) {
                                DialogUtil.dismissDialog(_mActivity, GET_ABILITY_NET);
                                ToastUtil.show(errmsg);
                            }
                        });
                    }
                });
                viewHolder.tv_delay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int vposition = (int) v.getTag();
                        int lposition = transActionPositionFromViewToList(vposition);
                        final ActionBean bean = detailBean.getActions().get(lposition);
                        pickDelayTime(vposition, bean);
                    }
                });
                viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int vposition = (int) v.getTag();
                        int lposition = transActionPositionFromViewToList(vposition);
                        // The swipe layout is dropped from the manager's shown set before the row
                        // goes away, and all items are closed afterwards, so no open swipe state
                        // is carried to another row.
                        mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                        detailBean.getActions().remove(lposition);
                        notifyItemRemoved(vposition);
                        // Rows after the removed one are rebound so their tags hold their new
                        // positions.
                        notifyItemRangeChanged(vposition, getItemCount());
                        mItemManger.closeAllItems();
                        markModified();
                    }
                });
                return viewHolder;
            }

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The header is rebound from detailBean, with a null cron when there is no trigger,
            // which drives its add-or-summary toggle.
            if (getItemViewType(position) == 0) {
                TimingHeaderViewHolder headerHolder = (TimingHeaderViewHolder) holder;
                headerHolder.setName(detailBean.name);
                List<TriggerBean> triggerList = detailBean.getTriggers().getItems();
                if (triggerList.size() == 0) {
                    headerHolder.setCron(null);
                } else {
                    headerHolder.setCron(triggerList.get(0).cron);
                }

            } else if(getItemViewType(position)==1) {
                ActionViewHolder actionHolder = (ActionViewHolder) holder;
                // The view position is stored on all three clickable views for the listeners
                // created in onCreateViewHolder.
                actionHolder.item_content.setTag(position);
                actionHolder.tv_delay.setTag(position);
                actionHolder.btn_delete.setTag(position);
                actionHolder.setData(detailBean.getActions().get(transActionPositionFromViewToList(position)));
                // Registers this row's swipe layout with the item manager under its position, to
                // track which rows are open.
                mItemManger.bindView(holder.itemView, position);
            }

        }

        @Override
        public int getItemCount() {
            // Two extra rows beyond the actions: the header and the add row, so an empty action
            // list still gives 2 rows.
            return detailBean.getActions().size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (position == getItemCount() - 1) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_add_scene;
    }
}
