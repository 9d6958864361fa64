/*
 * Lets the user pick one scene image from a two-column grid loaded from the server. Tapping the
 * title bar's confirm action posts the choice on the event bus and closes the fragment. initData
 * starts the first load and pull-to-refresh repeats it; both go through getDataNet, whose success
 * path hands the URLs to setData and stops the refresh spinner. The fragment's "url" argument,
 * when present, marks the image that starts out selected.
 */
package com.elralio.smarthome.ui.automation.scene;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AutomationApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.automation.ImageListBean;
import com.elralio.smarthome.support.event.automation.SceneImageSettingEvent;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.automation.view.RecyclerItemDecoration;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ImageSelectorFragment extends BaseSupportFragment {
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private TitleView titleView;
    private ImageSelectorListAdapter adapter;

    @Override
    public void onClickView(View v) {

    }

    @Override
    public boolean isEventBusEnable() {
        // Returns false: the fragment posts on the bus but has no @Subscribe handler of its own.
        return false;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_add_scene_image_selector;
    }

    @Override
    public void initView() {
        titleView = (TitleView)rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.select_image))
                .right(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectedImage returns null when nothing is selected, for example when the
                // "url" argument isn't in the list; the event is posted with that null anyway.
                EventBus.getDefault().post(new SceneImageSettingEvent(adapter.getSelectedImage()));
                pop();
            }
        }).enableBack(this);

        rv_list = (RecyclerView) rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // The 5 dp spacing is converted to pixels, and the decoration is given the same column
        // count of 2 as the grid layout manager above.
        rv_list.addItemDecoration(new RecyclerItemDecoration(DisplayUtil.dip2Pix(_mActivity, 5.0F), 2));
        adapter = new ImageSelectorListAdapter();
        rv_list.setAdapter(adapter);

        ptr_layout = (PtrLayout) rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataNet();
            }
        });
    }

    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }
    @Override
    public void initData(Bundle savedInstanceState) {
        getDataNet();
    }
    /**
     * The argument is read on every load, so with a "url" given, a refresh moves the selection
     * back to that image and away from the user's current pick. Without one, the adapter keeps its
     * old index. notifyDataSetChanged redraws every cell because the whole list was replaced.
     */
    private void setData(List<String> list) {
        Bundle bundle = getArguments();
        String url = null;
        if(bundle != null) {
            url = bundle.getString("url");
        }
        adapter.setData(list, url);
        adapter.notifyDataSetChanged();
    }
    private void getDataNet() {
        AutomationApiUnit.getInstance().getSceneImageList(new CommonApiListener<ImageListBean>() {
            @Override
            public void onSuccess(ImageListBean result) {
                setData(result.list);
                ptr_layout.setRefreshing(false);
            }
            @Override
            public void onFail(int code, String msg) {
                ptr_layout.setRefreshing(false);
            }
        });
    }
}
