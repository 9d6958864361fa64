/*
 * Shows a three-column grid of common scenes from the automation API, and runs a scene when its
 * cell is tapped. Each bind registers the widget with EventBus and refetches; a successful
 * response goes through setData, which refills the adapter in server order and swaps between the
 * grid and the empty-state layout. Refresh events and most automation events refetch, while a
 * deletion-type event removes one scene locally. Recycling unregisters, so events only reach a
 * bound widget.
 */
package com.elralio.smarthome.ui.home.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.event.automation.AutomationEvent;
import com.elralio.smarthome.support.event.automation.NotifySceneListRefreshEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.ui.home.HotScenesConfigActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeWidgetHotScenes extends FrameLayout implements IHomeWidget, View.OnClickListener {
    private static final int MAX_COUNT = 3;

    /**
     * Icons are cycled by position modulo MAX_COUNT: position 4 gives 4 % 3 = 1, the second icon,
     * so the array must hold at least MAX_COUNT entries.
     */
    private int[] ICON_RES = new int[]{R.mipmap.icon_home_scene1, R.mipmap.icon_home_scene2, R.mipmap.icon_home_scene3};

    private View btn_config;

    private View layout_no_data;
    private RecyclerView rv_list;
    private HotSceneListAdapter adapter;

    public HomeWidgetHotScenes(@NonNull Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.widget_home_hot_scenes, this, true);
        btn_config = contentView.findViewById(R.id.btn_config);
        btn_config.setOnClickListener(this);

        layout_no_data = contentView.findViewById(R.id.layout_no_data);
        rv_list = contentView.findViewById(R.id.rv_list);
        // MAX_COUNT is the span count, three cells per row; horizontal scrolling is disabled.
        rv_list.setLayoutManager(new GridLayoutManager(context, MAX_COUNT) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });
        adapter = new HotSceneListAdapter();
        rv_list.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        // Only the config button uses this listener; other views' clicks are ignored.
        if (view == btn_config) {
            getContext().startActivity(new Intent(getContext(), HotScenesConfigActivity.class));
        }
    }

    private void getDataNet() {
        int initiatorType = 0;
        // The request always passes an initiator type of 0.
        AutomationApiUnit.getInstance().getCommonAutomationList(initiatorType, new CommonApiListener<AutomationListBean>() {
            @Override
            public void onSuccess(AutomationListBean bean) {
                // A null scene list keeps the current display; failures are ignored.
                if (bean.scenes != null) {
                    setData(bean.scenes);
                }
            }

            @Override
            public void onFail(int errorCode, String errorInfo) {

            }
        });
    }

    @Override
    public void onBindViewHolder() {
        // Binding can repeat, and EventBus rejects a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        getDataNet();
    }

    @Override
    public void onViewRecycled() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NotifySceneListRefreshEvent event) {
        // Any refresh notice refetches, whatever the event contains.
        getDataNet();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AutomationEvent event) {
        // Action 3 removes the matching scene locally; every other action falls through to a full
        // refetch.
        if (event.action == 3) {
            if (event.bean != null) {
                List<AutomationBean> data = adapter.getData();
                for (AutomationBean item : data) {
                    if (TextUtils.equals(item.sceneId, event.bean.sceneId)) {
                        // The adapter's own list is edited and then copied, because
                        // adapter.setData clears its list before refilling it; passing the same
                        // list would empty it. The break stops iteration right after the removal,
                        // before the loop could throw ConcurrentModificationException.
                        data.remove(item);
                        data = new ArrayList<>(data);
                        setData(data);
                        break;
                    }
                }

            }
        } else {
            getDataNet();
        }
    }

    class AutomationViewHolder extends RecyclerView.ViewHolder {
        private View item_content;
        private TextView tv_name;
        private ImageView iv_icon;

        public AutomationViewHolder(@NonNull View itemView) {
            super(itemView);

            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_icon = itemView.findViewById(R.id.iv_icon);
        }
    }

    class HotSceneListAdapter extends RecyclerView.Adapter<AutomationViewHolder> {
        private ArrayList<AutomationBean> dataList = new ArrayList<>();

        /**
         * Null input is ignored; unlike the device grid, no sorting is applied, so server order is
         * kept.
         */
        public void setData(List<AutomationBean> data) {
            if (data != null) {
                dataList.clear();
                dataList.addAll(data);
            }
        }

        public List<AutomationBean> getData() {
            return dataList;
        }

        @NonNull
        @Override
        public AutomationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_home_hot, parent, false);
            AutomationViewHolder holder = new AutomationViewHolder(contentView);

            // One listener per holder; the tag set at bind time gives the position, so a recycled
            // holder runs the scene it currently shows.
            holder.item_content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    AutomationBean bean = dataList.get(position);
                    executeScene(bean);
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull AutomationViewHolder holder, int position) {
            AutomationBean bean = dataList.get(position);
            // Keeps the bind-time position for the click listener.
            holder.item_content.setTag(position);
            holder.tv_name.setText(bean.name);
            holder.iv_icon.setImageResource(ICON_RES[position % MAX_COUNT]);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * Posts execution by sceneId. Success shows a top toast with the scene name filled into
         * the success string; failure shows a long top toast with a generic message, and the error
         * code and text are not shown.
         */
        private void executeScene(AutomationBean automationBean) {
            AutomationApiUnit.getInstance().postAutomationExecute(automationBean.sceneId, new CommonApiListener<Object>() {
                @Override
                public void onSuccess(Object data) {
                    // The success string resource is expected to contain one format slot for the
                    // scene name.
                    String format = String.format(getContext().getString(R.string.scene_execute_success), automationBean.name);
                    ToastUtil.showTop(format);

                }

                @Override
                public void onFail(int errorCode, String errorInfo) {
                    String info = getContext().getString(R.string.operation_failed);
                    ToastUtil.showTop(info, Toast.LENGTH_LONG);
                }
            });
        }
    }


    /**
     * An empty list shows the no-data layout and hides the grid; data must be non-null because of
     * the size call.
     */
    private void setData(List<AutomationBean> data) {
        adapter.setData(data);
        adapter.notifyDataSetChanged();
        if (data.size() == 0) {
            layout_no_data.setVisibility(VISIBLE);
            rv_list.setVisibility(GONE);
        } else {
            layout_no_data.setVisibility(GONE);
            rv_list.setVisibility(VISIBLE);
        }
    }
}
