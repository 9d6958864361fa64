/*
 * Shows the server's list of trigger templates in a two-column grid with pull-to-refresh, plus a
 * button for building a trigger from scratch. initView wires up the views and initData loads the
 * list; each load or refresh replaces the adapter's contents only when a list arrives. Tapping a
 * template opens either the trigger editor or a template detail page, both keyed by the template's
 * id under "templateSceneId".
 */
package com.elralio.smarthome.ui.automation.trigger;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportActivity;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.TemplateBean;
import com.elralio.smarthome.support.api.bean.automation.TemplateListBean;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.automation.TemplateDetailFragment;
import com.elralio.smarthome.ui.automation.view.RecyclerItemDecoration;

import java.util.List;

public class AddTriggerTemplateFragment extends BaseSupportFragment {
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private TitleView titleView;
    private AddTriggerTemplateListAdapter adapter;
    private TextView btn_custom;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_add_scene_template;
    }

    @Override
    public boolean isEventBusEnable() {
        return false;
    }

    @Override
    public void initView() {
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.create_trigger)).enableBack(_mActivity);
        ((TextView)rootView.findViewById(R.id.tv_template_tip)).setText(R.string.create_trigger_top_tip);
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new GridLayoutManager(_mActivity, 2));
        // The spacing is 10dp converted to pixels, with the same column count as the grid so the
        // decoration matches the layout.
        rv_list.addItemDecoration(new RecyclerItemDecoration(DisplayUtil.dip2Pix(_mActivity, 10), 2));
        adapter = new AddTriggerTemplateListAdapter(new AddTriggerTemplateListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(TemplateBean bean) {
                // Available templates go straight to the editor, seeded with the template id; the
                // others open the detail page instead.
                if(bean.isTemplateAvailable()) {
                    // An editor already in this activity is reused and its arguments are replaced,
                    // rather than a second instance being created.
                    AddTriggerFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(AddTriggerFragment.class);
                    if(fragment == null) {
                        fragment = new AddTriggerFragment();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("templateSceneId", bean.id);
                    fragment.setArguments(bundle);
                    start(fragment, 2);
                } else {
                    TemplateDetailFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(TemplateDetailFragment.class);
                    if (fragment == null) {
                        fragment = new TemplateDetailFragment();
                    }

                    Bundle args = new Bundle();
                    args.putString("templateSceneId", bean.id);
                    fragment.setArguments(args);
                    start(fragment, 2);
                }
            }
        });

        rv_list.setAdapter(adapter);
        ptr_layout = rootView.findViewById(R.id.ptr_layout);

        // A pull reruns the same request as the first load.
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });
        btn_custom = rootView.findViewById(R.id.btn_custom);
        btn_custom.setOnClickListener(this);
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        // The title bar is the view handed to the base class for fullscreen padding.
        return titleView;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        getDataNet();
    }

    @Override
    public void onClickView(View view) {
        if(view == btn_custom) {
            // No template id is set here, so a newly created editor starts empty, while an editor
            // found in the activity keeps whatever arguments it already holds.
            AddTriggerFragment fragment = ((BaseSupportActivity)_mActivity).findFragment(AddTriggerFragment.class);
            if(fragment == null) {
                fragment = new AddTriggerFragment();
            }
            start(fragment, 2);
        }
    }
    /**
     * A null list keeps the entries already shown.
     */
    private void setData(List<TemplateBean> data) {
        adapter.setData(data);
        // The adapter's setData does not notify, so the redraw is requested here; it also runs
        // when data is null and nothing changed.
        adapter.notifyDataSetChanged();
    }

    private void getDataNet() {
        /** 获取待添加场景的模版列表 */
        AutomationApiUnit.getInstance().getTemplateList(2, new CommonApiListener<TemplateListBean>() {

            @Override
            public void onSuccess(TemplateListBean obj) {
                // obj.scenes may be null, in which case the grid keeps its previous templates.
                setData(obj.scenes);
                // The refresh indicator is stopped on both outcomes, so a pull never leaves it
                // spinning.
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // On failure the entries already shown stay.
                setData(null);
                ptr_layout.setRefreshing(false);
            }
        });
    }
}
