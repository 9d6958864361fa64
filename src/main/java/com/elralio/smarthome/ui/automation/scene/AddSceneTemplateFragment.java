/*
 * Entry page for creating a scene: it loads scene templates into a two-column grid with
 * pull-to-refresh. Tapping an available template opens AddSceneFragment prefilled from that
 * template, and tapping an unavailable one opens TemplateDetailFragment. The custom button opens
 * AddSceneFragment for an empty scene. Each target fragment is reused if the activity already
 * holds one, otherwise created.
 */
package com.elralio.smarthome.ui.automation.scene;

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

/**
 * 新增场景时的过渡界面，提供模版场景展示和自定义入口
 */
public class AddSceneTemplateFragment extends BaseSupportFragment {

    private TitleView titleView;
    private RecyclerView rv_list;
    private PtrLayout ptr_layout;
    private AddSceneTemplateListAdapter adapter;
    private TextView btn_custom;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_add_scene_template;
    }

    @Override
    public boolean isEventBusEnable() {
        // This page has no subscribers, so EventBus registration is off.
        return false;
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    @Override
    public void initView() {
        titleView = (TitleView) rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.create_scene)).enableBack(_mActivity);
        TextView tv_template_tip = (TextView) rootView.findViewById(R.id.tv_template_tip);
        tv_template_tip.setText(R.string.create_scene_top_tip);
        rv_list = (RecyclerView) rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new GridLayoutManager(_mActivity, 2));
        // Spacing of 10dp converted to pixels, for a grid of 2 columns matching the layout
        // manager.
        rv_list.addItemDecoration(new RecyclerItemDecoration(DisplayUtil.dip2Pix(_mActivity, 10), 2));
        adapter = new AddSceneTemplateListAdapter(new AddSceneTemplateListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(TemplateBean bean) {
                // Only templateSceneId is passed, without sceneId, so AddSceneFragment runs in
                // create mode and fetches the template detail.
                if (bean.isTemplateAvailable()) {
                    AddSceneFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(AddSceneFragment.class);
                    if (fragment == null) {
                        fragment = new AddSceneFragment();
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
                    Bundle bundle = new Bundle();
                    bundle.putString("templateSceneId", bean.id);
                    fragment.setArguments(bundle);
                    start(fragment, 2);
                }
            }
        });
        rv_list.setAdapter(adapter);

        ptr_layout = (PtrLayout) rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });

        btn_custom = (TextView) rootView.findViewById(R.id.btn_custom);
        // Clicks are delivered through this fragment's listener to onClickView, which only reacts
        // to btn_custom.
        btn_custom.setOnClickListener(this);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The first load uses the same request as pull-to-refresh.
        getDataNet();
    }

    @Override
    public void onClickView(View v) {
        if (v == btn_custom) {
            // A newly created fragment has no arguments, so it opens in create mode with an empty
            // scene and no template request.
            AddSceneFragment fragment = ((BaseSupportActivity) _mActivity).findFragment(AddSceneFragment.class);
            if (fragment == null) {
                fragment = new AddSceneFragment();
            }
            start(fragment, 2);
        }
    }

    private void setData(List<TemplateBean> list) {
        adapter.setData(list);
        adapter.notifyDataSetChanged();
    }

    private void getDataNet() {
        // On success the grid shows listBean.scenes. On failure null is passed to the adapter and
        // no message is shown. The refresh indicator is stopped in both cases.
        AutomationApiUnit.getInstance().getTemplateList(0, new CommonApiListener<TemplateListBean>() {
            @Override
            public void onSuccess(TemplateListBean listBean) {
                setData(listBean.scenes);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String msg) {
                setData(null);
                ptr_layout.setRefreshing(false);
            }
        });
    }

}
