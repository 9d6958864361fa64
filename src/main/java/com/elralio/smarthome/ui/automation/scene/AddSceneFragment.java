/*
 * Shows one scene as a single RecyclerView: a header row with name and icon, one row per action,
 * and a trailing add row, all bound from detailBean. initData picks create mode (optionally
 * prefilled from a template) or edit mode (loads the stored detail). Text edits, the delay and
 * action dialogs, row deletion and EventBus events all mutate detailBean in place and call
 * markModified, which installs a save button once. saveDataNet sends an add or update request
 * according to eidtMode, then broadcasts a list refresh and finishes the activity. Adapter
 * positions are one greater than action list indexes because of the header row.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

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
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.automation.ActionAddEvent;
import com.elralio.smarthome.support.event.automation.NotifySceneListRefreshEvent;
import com.elralio.smarthome.support.event.automation.SceneImageSettingEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.log.WLog;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.automation.AddActionTaskFragment;
import com.elralio.smarthome.ui.automation.view.ActionEditDialog;
import com.elralio.smarthome.ui.automation.view.ActionViewHolder;
import com.elralio.smarthome.ui.automation.view.DelayTimePickerDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 显示场景内容的界面，显示场景名、图标、内容列表，可以添加、删除任务、修改延时等，点击保存后同步至服务端；进入修改界面时拉取详情。
 */
public class AddSceneFragment extends BaseSupportFragment {

    /**
     * Tags pair each showLoadingDialog with its dismissDialog; loading, template loading and
     * saving all share GET_DATA.
     */
    private static final String GET_DATA = "get_data";
    private static final String GET_ABILITY_NET = "get_ablity";
    private TitleView titleView;
    private RecyclerView rv_list;
    private SceneDetailAdapter adapter;
    /**
     * Starts as an empty bean so the list can bind before any request returns. Detail and template
     * responses replace the whole object, so always read it through this field.
     */
    private AutomationDetailBean detailBean = new AutomationDetailBean();
    private String sceneId;
    /**
     * Decides whether saveDataNet calls postAutomationAdd (0) or postAutomationUpdate (any other
     * value).
     */
    private int eidtMode = 0;  //0，新建模式； 1，修改模式
    /**
     * While true, markModified does nothing, so the save button is added at most once per
     * false-to-true change.
     */
    private boolean hasModified = false; //场景是否有被编辑的痕迹（添加、删除任务、场景名修改、图标修改、任务内容修改）
    private String templateSceneId; //使用模板创建时要在界面上显示原模板的内容，携带这个字段

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_add_scene;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.create_scene)).left(R.mipmap.icon_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseSupportActivity) _mActivity).onBackPressedSupport();
            }
        });
        rv_list = (RecyclerView) rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SceneDetailAdapter();
        rv_list.setAdapter(adapter);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            sceneId = bundle.getString("sceneId");
            templateSceneId = bundle.getString("templateSceneId");
        }
        // Create mode, either custom or from a template: markModified runs at once, so the save
        // button shows before any edit.
        if(TextUtils.isEmpty(sceneId)){
            eidtMode = 0;
            titleView.title(getString(R.string.create_scene));
            detailBean.sceneType = 0;
            markModified();
            if(!TextUtils.isEmpty(templateSceneId)){
                getTemplateDataNet();
            }
        }else{
            // Edit mode: binding the loaded name into the EditText fires the TextWatcher.
            // hasModified is set true first so that binding cannot install the save button;
            // getDataNet clears it one second after the data arrives.
            eidtMode = 1;
            titleView.title(getString(R.string.edit_scene));
            hasModified = true; //避免加载详情时标题栏出现保存字样
            getDataNet();
        }
    }

    @Override
    public void onClickView(View v) {
    }

    /**
     * viewholder，显示场景名和场景图标的
     *
     */
    class SceneHeaderViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_bg; //图标
        private EditText et_name; //名称

        /**
         * Clicking the icon opens ImageSelectorFragment, reusing an instance already in the
         * activity. It receives this fragment's sceneId and the current icon URL only when this
         * fragment has arguments. The SceneImageSettingEvent handler below applies a new icon.
         */
        public SceneHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            et_name = itemView.findViewById(R.id.et_name);
            iv_bg = itemView.findViewById(R.id.iv_bg);
            iv_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageSelectorFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(ImageSelectorFragment.class);
                    if (fragment == null) {
                        fragment = new ImageSelectorFragment();
                    }

                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("sceneId", bundle.getString(
                                "sceneId"));
                        bundle2.putString("url", detailBean.icon);
                        fragment.setArguments(bundle2);
                    }

                    start(fragment, 2);
                }
            });
            // onTextChanged copies the whole text into detailBean.name on every change, including
            // setText from setName during binding, and each change calls markModified.
            et_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    detailBean.name = et_name.getText().toString();
                    markModified();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        /**
         * An empty or null URL skips loading, so the view keeps whatever image it already shows.
         */
        private void setIcon(String iconUrl) {
            if (!TextUtils.isEmpty(iconUrl)) {
                GlideUtil.loadIcon(_mActivity, iconUrl, iv_bg);
            }
        }

        private void setName(String name) {
            et_name.setText(name);
            // Moves the cursor to the end of the newly set name.
            et_name.setSelection(et_name.getText().length());
        }
    }

    /**
     * viewholder，显示增加条目的布局，点击进入任务添加界面
     *
     */
    class AddViewHolder extends RecyclerView.ViewHolder {
        private View btn_add;

        /**
         * The add row opens AddActionTaskFragment, reusing an existing instance. Actions chosen
         * there are appended by the ActionAddEvent handler.
         */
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

                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("sceneId", bundle.getString(
                                "sceneId"));
                        fragment.setArguments(bundle2);
                    }

                    start(fragment, 2);
                }
            });

        }
    }

    /**
     * 场景详情条目的适配器
     *
     */
    class SceneDetailAdapter extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

        /**
         * The id of the swipe layout inside each row, used by the adapter's item manager to track
         * which row is swiped open.
         */
        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Despite its name, this holds whichever holder is created: 0 gives the header, 2 the
            // add row, any other type an action row.
            RecyclerView.ViewHolder headerViewHolder = null;
            if (viewType == 0) {
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_detail_header, parent, false);
                headerViewHolder = new SceneHeaderViewHolder(headerView);
            } else if (viewType != 2) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action_detail, parent, false);
                // Listeners are attached once per holder and read the row position from view tags
                // set in onBindViewHolder, so they follow the holder when it is rebound to another
                // row.
                final ActionViewHolder viewHolder = new ActionViewHolder(itemView);
                viewHolder.item_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For example, tag 3 maps to action index 2.
                        int position = (int) v.getTag();
                        final ActionBean bean = detailBean.getActions().get(transActionPositionFromViewToList(position));
                        // The device is looked up by the action's thingId. If it is not in the
                        // cache, a toast is shown and no request is made.
                        final Device device = MainApplication.getApplication().getDeviceCache().get(bean.thingId);
                        if (device == null) {
                            ToastUtil.show(R.string.unknown_device);
                            return;
                        }
                        DialogUtil.showLoadingDialog(_mActivity, GET_ABILITY_NET);
                        //获取可编辑任务
                        AutomationApiUnit.getInstance().getDeviceActionAbility(device.deviceId, 2, new CommonApiListener<ActionAbilityListBean>() {
                            @Override
                            public void onSuccess(ActionAbilityListBean listBean) {
                                DialogUtil.dismissDialog(_mActivity, GET_ABILITY_NET);
                                // The dialog gets the same ActionBean held in the list, and
                                // onActionEdit only refreshes, so edits must be made on that
                                // object.
                                showEditActionDialog(device, listBean, bean);
                            }

                            @Override
                            public void onFail(int code, String msg) {
                                DialogUtil.dismissDialog(_mActivity, GET_ABILITY_NET);
                                ToastUtil.show(msg);
                            }
                        });
                    }
                });
                // The view position goes to pickDelayTime so only that row is redrawn after
                // picking.
                viewHolder.tv_delay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        final ActionBean bean = detailBean.getActions().get(transActionPositionFromViewToList(position));
                        pickDelayTime(position, bean);
                    }
                });
                viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        // Tells the swipe manager to drop this open layout before the row
                        // disappears.
                        mItemManger.removeShownLayouts(viewHolder.swipeLayout);

                        // The action at view position minus one is removed, and removal is
                        // notified at the view position. For example, tapping delete on row 2
                        // removes list index 1.
                        detailBean.getActions().remove(transActionPositionFromViewToList(position));
                        notifyItemRemoved(position);
                        // Without the range change, later rows would keep their old tags. With 3
                        // actions, deleting row 2 moves the last action to row 3 while its tag
                        // still says 4, so a tap would index past the list.
                        notifyItemRangeChanged(position, getItemCount()); //刷新后面条目的位置tag
                        mItemManger.closeAllItems();
                        markModified();
                    }
                });
                headerViewHolder = viewHolder;
            } else {
                View addView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_detail_add, parent, false);
                headerViewHolder = new AddViewHolder(addView);
            }
            return headerViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            // Binding the header calls setName, which triggers the TextWatcher and so
            // markModified.
            if (getItemViewType(position) == 0) {
                SceneHeaderViewHolder myViewHolder = (SceneHeaderViewHolder) holder;
                myViewHolder.setIcon(detailBean.icon);
                myViewHolder.setName(detailBean.name);
            } else if (getItemViewType(position) == 1) {
                ActionViewHolder myViewHolder = (ActionViewHolder) holder;
                // Each of the three clickable views stores the position it was bound at; the
                // listeners above convert it to a list index.
                myViewHolder.item_content.setTag(position);
                myViewHolder.tv_delay.setTag(position);
                myViewHolder.btn_delete.setTag(position);

                myViewHolder.setData(detailBean.getActions().get(transActionPositionFromViewToList(position)));
                // Restores this row's open or closed swipe state in the item manager.
                mItemManger.bindView(holder.itemView, position);
            }
        }

        @Override
        public int getItemCount() {
            // Adds two rows, the header and the add row, so an empty action list still shows 2
            // rows.
            return detailBean.getActions().size() + 2;
        }

        // 0：头部，1：任务条目，2：添加条目
        @Override
        public int getItemViewType(int position) {
            // For example, with 3 actions the count is 5: row 0 is the header, rows 1 to 3 are
            // actions and row 4 is the add row.
            if (position == 0) {
                return 0;
            } else if (position == getItemCount() - 1) {
                return 2;
            } else {
                return 1;
            }
        }

    }

    /**
     * 从模板进入时，请求模板的内容填充
     */
    private void getTemplateDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        // Only called in create mode; eidtMode stays 0, so saving the prefilled scene goes through
        // postAutomationAdd.
        AutomationApiUnit.getInstance().getAutomationTemplateDetail(templateSceneId, new CommonApiListener<AutomationDetailBean>() {
            @Override
            public void onSuccess(AutomationDetailBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // The template detail replaces the whole bean, including any name already typed.
                // The save button stays, because initData already called markModified.
                detailBean = bean;
                detailBean.sceneId = null;  //模板的sceneId不用于新建的场景，清空
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * 在修改界面进入时，请求拉取场景详情
     */
    private void getDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AutomationApiUnit.getInstance().getAutomationDetail(sceneId, new CommonApiListener<AutomationDetailBean>() {
            @Override
            public void onSuccess(AutomationDetailBean bean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // Binding the new bean fires the name TextWatcher while hasModified is still true,
                // so no save button appears yet.
                detailBean = bean;
                adapter.notifyDataSetChanged();
                // After the one-second delay hasModified is false, so the next real edit shows the
                // save button.
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hasModified = false; //1秒的时间用于恢复数据，避免在get的时候markmodify触发
                    }
                }, 1000);
            }

            @Override
            public void onFail(int code, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * 点击保存后，发起请求提交内容到服务器
     */
    private void saveDataNet() {
        // An empty or null name stops the save with a toast before any request.
        if (TextUtils.isEmpty(detailBean.name)) {
            ToastUtil.show("请输入场景名称");
            return;
        }

        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        if (eidtMode == 0) {
            AutomationApiUnit.getInstance().postAutomationAdd(detailBean, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    EventBus.getDefault().post(new NotifySceneListRefreshEvent());
                    // Success finishes the whole activity rather than popping this fragment;
                    // listeners of NotifySceneListRefreshEvent reload the scene list.
                    _mActivity.finish();
                }

                @Override
                public void onFail(int code, String msg) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    // On failure the screen and its edits stay as they are, so the user can save
                    // again.
                    ToastUtil.show(msg);
                }
            });
        } else {
            AutomationApiUnit.getInstance().postAutomationUpdate(detailBean, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    EventBus.getDefault().post(new NotifySceneListRefreshEvent());
                    _mActivity.finish();
                }

                @Override
                public void onFail(int code, String msg) {
                    DialogUtil.dismissDialog(_mActivity, GET_DATA);
                    ToastUtil.show(msg);
                }
            });
        }
    }

    /**
     * 标记为已修改状态并在标题栏显示保存按钮，防止重复标记
     */
    private void markModified() {
        // Only the first call after hasModified becomes false installs the right-hand save button;
        // later calls do nothing.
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
     * 弹延时选择对话框
     */
    private void pickDelayTime(final int positionInView, final ActionBean bean) {
        // The dialog starts at the action's current delayTime. A picked value is written directly
        // into that bean, then only its row is redrawn and the scene is marked modified.
        final DelayTimePickerDialog dialog = new DelayTimePickerDialog(_mActivity);
        dialog.setTime(bean.delayTime);
        dialog.setOnTimePickListener(new DelayTimePickerDialog.OnTimePickListener() {
            @Override
            public void onTimePick(int timeS) {
                bean.delayTime = timeS;
                adapter.notifyItemChanged(positionInView);
                markModified();
            }
        });
        dialog.show();
    }

    /**
     * 创建并显示动作编辑的对话框
     */
    private void showEditActionDialog(Device device, ActionAbilityListBean abilityListBean, ActionBean actionBean) {
        // The dialog receives the device, its editable abilities and the action as stored in the
        // list, so edits and deletes refer to that same object.
        ActionEditDialog dialog = new ActionEditDialog(_mActivity, device, abilityListBean, actionBean);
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
                // The action is found by indexOf in the list and converted back to a view position
                // with the +1 offset. For example, list index 0 is removed as row 1, and later
                // rows are rebound to refresh their tags.
                int position = detailBean.getActions().indexOf(actionBean);
                detailBean.getActions().remove(position);
                adapter.notifyItemRemoved(transActionPositionFromListToView(position));
                adapter.notifyItemRangeChanged(transActionPositionFromListToView(position), adapter.getItemCount()); //刷新后面条目的位置tag
                markModified();
            }
        });
        dialog.show();
    }

    /**
     * eventbus事件回调
     * 从动作添加界面回来增加任务
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ActionAddEvent event) {
        // A null or empty list is ignored. New actions go to the end of the list and so appear
        // just above the add row.
        if (event.list != null && event.list.size() > 0) {
            detailBean.getActions().addAll(event.list);
            adapter.notifyDataSetChanged();
            markModified();
        }
    }

    /**
     * eventbus事件回调
     * 接受图标修改事件，刷新图标显示
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SceneImageSettingEvent event) {
        // Only row 0, the header, is redrawn to show the new icon.
        detailBean.icon = event.url;
        adapter.notifyItemChanged(0);
        markModified();
    }

    /**
     * 详情中动作条目的int在view容器显示和在list存放动作是有偏移的，用来转换
     */
    private int transActionPositionFromListToView(int positionInList) {
        // Adds one for the header row: list index 0 is view row 1.
        return positionInList + 1;
    }

    /**
     * Inverse of the method above: view row 1 is list index 0, and the header (row 0) would map to
     * -1.
     */
    private int transActionPositionFromViewToList(int positionInView) {
        return positionInView - 1;
    }
}
