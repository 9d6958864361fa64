/*
 * Lets the user pick one automation scene from a list fetched from the server, or a "不绑定" row
 * meaning no scene, and hands the choice back to the caller. initView builds the title bar, list
 * and pull-to-refresh, then starts getDataNet. A successful load goes to setData, which prepends
 * the placeholder row and works out which row is checked. selectedIndex is shared by setData, the
 * row tap listener, onBindViewHolder and the done button, and it indexes the adapter's list.
 * Pull-to-refresh and NotifySceneListRefreshEvent reload the list, and the checked scene is kept
 * if it is still present.
 */
package com.elralio.smarthome.ui.device.smartswitch;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.AutomationBean;
import com.elralio.smarthome.support.api.bean.automation.AutomationListBean;
import com.elralio.smarthome.support.event.automation.NotifySceneListRefreshEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.automation.scene.AddSceneActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectSceneActivity extends BaseSupportActivity {

    /**
     * Tag that pairs the loading dialog shown in getDataNet with the dismiss calls in both of its
     * callbacks.
     */
    private static final String GET_DATA = "get_data";

    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private SceneListAdapter adapter;
    private View layout_nodata;
    private View btn_add_scene;
    private TitleView titleView;
    /**
     * Position in the adapter list of the checked row; after a load, 0 is the placeholder row with
     * a null sceneId.
     */
    private int selectedIndex = 0;
    private Activity _mActivity;

    @Override
    protected int getContentResId() {
        return R.layout.activity_select_scene;
    }

    @Override
    protected void initView() {
        _mActivity = this;
        titleView = findViewById(R.id.title_view);
        // Done returns the starting intent with the checked row's sceneId and name; choosing the
        // placeholder returns a null sceneId. With no rows it finishes without setResult, so the
        // caller sees the default RESULT_CANCELED.
        titleView.title("绑定场景").enableBack(this).right(getString(R.string.done), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<AutomationBean> dataList = adapter.getData();
                if(dataList.size() > 0) {
                    Intent intent = getIntent();
                    AutomationBean bean = dataList.get(selectedIndex);
                    intent.putExtra("sceneId", bean.sceneId);
                    intent.putExtra("name", bean.name);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });
        // Hidden until setData receives a non-empty list, so done cannot be pressed before
        // selectedIndex points at a real row.
        titleView.getRightText().setVisibility(View.GONE);
        layout_nodata = findViewById(R.id.layout_nodata);
        btn_add_scene = findViewById(R.id.btn_add_scene);
        btn_add_scene.setOnClickListener(this);
        rv_list = findViewById(R.id.rv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rv_list.setLayoutManager(layoutManager);
        adapter = new SceneListAdapter();
        rv_list.setAdapter(adapter);
        ptr_layout = findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });
        // First load; pull-to-refresh and the refresh event call the same method.
        getDataNet();
    }

    public class AutomationViewHolder extends RecyclerView.ViewHolder {
        private View item_content;
        private TextView tv_name;
        private ImageView iv_checked;
        public AutomationViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            // The row's position comes from the tag set in onBindViewHolder, so it stays correct
            // after recycling. The whole list is redrawn so the previously checked row loses its
            // mark.
            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    if(selectedIndex != position) {
                        selectedIndex = position;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_checked = itemView.findViewById(R.id.iv_checked);
        }
    }

    /**
     * On a non-empty response, prepends the placeholder and preselects the scene named by the
     * "sceneId" extra on the first load, or the currently checked scene on a reload. If that
     * sceneId is absent or matches nothing, selectedIndex goes back to the placeholder row.
     */
    private void setData(List<AutomationBean> dataList) {
        // A null or empty response shows the no-data layout and hides done; the adapter keeps
        // whatever rows it already had.
        if(dataList != null && dataList.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            ptr_layout.setVisibility(View.VISIBLE);
            titleView.getRightText().setVisibility(View.VISIBLE);
            AutomationBean defaultBean = new AutomationBean();
            defaultBean.name = "不绑定";
            defaultBean.sceneId = null;
            // Inserts into the response list itself. For example, a response of [A, B] becomes
            // [不绑定, A, B], so real scenes start at index 1.
            dataList.add(0, defaultBean);
            List<AutomationBean> oldList = adapter.getData();
            // Must be read before adapter.setData replaces the old rows. Rows already shown mean
            // this is a reload, so the checked scene carries over; otherwise the caller's
            // "sceneId" extra is used. Example: B was checked at index 2 and the new list is [不绑定,
            // C, D, B], so the loop finds B and selectedIndex becomes 3.
            String selectedSceneId = oldList.size() > 0 ? oldList.get(selectedIndex).sceneId
                    : getIntent().getStringExtra("sceneId");
            selectedIndex = 0;
            if(selectedSceneId != null) {
                // Starts at 1 to skip the placeholder. TextUtils.equals also accepts null scene
                // ids.
                for(int i=1; i<dataList.size(); i++) {
                    if(TextUtils.equals(selectedSceneId, dataList.get(i).sceneId)) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            // The adapter copies the rows into its own list, which later reloads compare against.
            adapter.setData(dataList);
            adapter.notifyDataSetChanged();
        } else {
            layout_nodata.setVisibility(View.VISIBLE);
            ptr_layout.setVisibility(View.GONE);
            titleView.getRightText().setVisibility(View.GONE);
        }
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void onClickView(View v) {
        // Opens scene creation; any refresh after it arrives only through
        // NotifySceneListRefreshEvent.
        if(v == btn_add_scene){
            Intent intent = new Intent(_mActivity, AddSceneActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Shows a blocking loading dialog, then requests the scene list. Both callbacks dismiss the
     * dialog and stop the refresh spinner. On failure the previous rows stay on screen and the
     * server message is shown as a toast.
     */
    private void getDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AutomationApiUnit.getInstance().getAutomationList(0, new CommonApiListener<AutomationListBean>() {
            @Override
            public void onSuccess(AutomationListBean automationListBean) {
                // The scenes list is handed over as is; setData handles a null value.
                setData(automationListBean.scenes);
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String message) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(message);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    /**
     * Owns a private list. getData returns that live list, so the done button and setData read the
     * rows currently drawn.
     */
    private class SceneListAdapter extends RecyclerView.Adapter<AutomationViewHolder> {

        private List<AutomationBean> dataList = new ArrayList<>();
        public void setData(List<AutomationBean> dataList) {
            // A null argument leaves the current rows untouched rather than clearing them.
            if(dataList != null) {
                this.dataList.clear();
                this.dataList.addAll(dataList);
            }
        }
        public List<AutomationBean> getData() {
            return this.dataList;
        }

        @NonNull
        @Override
        public AutomationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_scene, parent, false);
            return new AutomationViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull AutomationViewHolder holder, int position) {
            AutomationBean bean = dataList.get(position);
            holder.item_content.setTag(position);
            holder.tv_name.setText(bean.name);
            // INVISIBLE keeps the check mark's space, so names stay aligned whether or not a row
            // is checked.
            holder.iv_checked.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    /**
     * Reloads on the main thread; setData keeps the current choice if that scene still exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NotifySceneListRefreshEvent event) {
        getDataNet();
    }

    @Override
    public boolean finishWhenLogout() {
        return true;
    }
}
