/*
 * Shows the devices of a template scene as a two-column grid, each cell with an icon and the
 * device type. The template id comes from the "templateSceneId" argument, and without it no
 * request is made and the grid stays empty. A single request fetches the detail, and setData
 * flattens its actions, conditions and triggers, in that order, into dataList, which the inner
 * adapter reads directly. The back arrow pops this fragment.
 */
package com.elralio.smarthome.ui.automation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.TemplateDetailBean;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.automation.view.RecyclerItemDecoration;

import java.util.ArrayList;

public class TemplateDetailFragment extends BaseSupportFragment {
    /**
     * Tag that pairs the loading dialog's show and dismiss calls.
     */
    private static final String GET_DATA = "get_data";
    private View layout_title;
    private ImageView iv_bg;
    private ImageView iv_left;
    private RecyclerView rv_list;

    private String templateSceneId;
    /**
     * Shared by the fragment and its inner adapter, and rebuilt on each load.
     */
    private ArrayList<TemplateDetailBean.TemplateDevice> dataList = new ArrayList<>();
    private TemplateDetailAdapter adapter;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_template_detail;
    }

    @Override
    public boolean isEventBusEnable() {
        return false;
    }

    @Override
    public void initView() {
        layout_title = rootView.findViewById(R.id.layout_title);
        iv_left = rootView.findViewById(R.id.iv_left);
        iv_left.setOnClickListener(this);
        iv_bg = rootView.findViewById(R.id.iv_bg);

        rv_list = rootView.findViewById(R.id.rv_list);
        // Two spans. The decoration also gets 2 as its column count, plus 10dp spacing, so
        // changing the column count means changing both values.
        rv_list.setLayoutManager(new GridLayoutManager(_mActivity, 2));
        rv_list.addItemDecoration(new RecyclerItemDecoration(DisplayUtil.dip2Pix(_mActivity, 10), 2));
        adapter = new TemplateDetailAdapter();
        rv_list.setAdapter(adapter);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return layout_title;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing bundle or key leaves the id null, and TextUtils.isEmpty treats null the
            // same as "".
            templateSceneId = bundle.getString("templateSceneId");
        }
        if (!TextUtils.isEmpty(templateSceneId)) {
            getDataNet();
        }
    }

    @Override
    public void onClickView(View v) {
        if (v == iv_left) {
            pop();
        }
    }

    // A null bean (failed request) just leaves the list empty
    private void setData(TemplateDetailBean bean) {
        // Clearing first keeps repeated loads from stacking items.
        dataList.clear();
        if (bean != null) {
            // The order of the addAll calls sets the grid order. For example, 2 actions, 1
            // condition and 3 triggers give 6 cells, with the condition at position 2.
            dataList.addAll(bean.getActions().getItems());
            dataList.addAll(bean.getConditions().getItems());
            dataList.addAll(bean.getTriggers().getItems());
        }
        adapter.notifyDataSetChanged();
    }

    private void getDataNet() {
        DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        AutomationApiUnit.getInstance().getTemplateDetail(templateSceneId, new CommonApiListener<TemplateDetailBean>() {
            @Override
            public void onSuccess(TemplateDetailBean templateDetailBean) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                setData(templateDetailBean);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                // On failure the null path runs, leaving the grid empty.
                setData(null);
            }
        });
    }

    /**
     * An inner, non-static class so that it can read the fragment's dataList.
     */
    class TemplateDetailAdapter extends RecyclerView.Adapter<TemplateDetailHolder> {

        @NonNull
        @Override
        public TemplateDetailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_automation_template_detail, parent, false);
            return new TemplateDetailHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TemplateDetailHolder holder, int position) {
            TemplateDetailBean.TemplateDevice device = dataList.get(position);
            // The cell label is the deviceType field.
            holder.tv_name.setText(device.deviceType);
            // GlideUtil loads the icon from device.icon, using the image view's own context.
            GlideUtil.loadIcon(holder.iv_icon.getContext(), device.icon, holder.iv_icon);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    /**
     * Holds the icon and name views, looked up once per inflated cell.
     */
    class TemplateDetailHolder extends RecyclerView.ViewHolder {
        public ImageView iv_icon;
        public TextView tv_name;
        public TemplateDetailHolder(@NonNull View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
        }
    }
}
