/*
 * Shows the home screen's list of widgets, loaded from the server by getDataNet when the view is
 * built and again whenever a HomeWidgetEvent is posted on the main thread. Each load builds a
 * fresh HomeWidgetAdapter and swaps it into the RecyclerView. An empty widget list or a failed
 * request falls back to HomeWidgetInfoMap's default data, so the list is not left blank. The title
 * bar's add button opens AddDeviceActivity.
 */
package com.elralio.smarthome.ui.main;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.AppApiUnit;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoListBean;
import com.elralio.smarthome.support.event.HomeWidgetEvent;
import com.elralio.smarthome.support.util.DisplayUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.TitleView;
import com.elralio.smarthome.ui.device.AddDeviceActivity;
import com.elralio.smarthome.ui.home.HomeWidgetAdapter;
import com.elralio.smarthome.ui.home.HomeWidgetInfoMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseSupportFragment {

    /**
     * Gap below each list item. It starts as a raw 16 and is replaced in initView by 16dp
     * converted to pixels, before any item is laid out.
     */
    private int devider_height = 16;

    private HomeWidgetAdapter adapter;
    private TitleView titleView;
    private RecyclerView rv_home;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_home;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public void initView() {
        // Converts to pixels so the gap looks the same on every screen density. On a density of
        // 3.0, 16dp becomes about 48 pixels.
        devider_height = DisplayUtil.dip2Pix(_mActivity, 16);
        titleView = rootView.findViewById(R.id.title_view);
        titleView.title(getString(R.string.main_tab_home)).right(R.mipmap.icon_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(_mActivity, AddDeviceActivity.class));
            }
        });
        rv_home = rootView.findViewById(R.id.rv_home);
        rv_home.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_home.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.onDrawOver(c, parent, state);
            }

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the bottom edge gets the gap, and the last item gets it as well. With three
                // items there are three gaps of devider_height each.
                outRect.set(0, 0, 0, devider_height);
            }
        });
        // The first load happens here, once the RecyclerView and its layout manager exist, because
        // the callbacks call setAdapter on rv_home.
        getDataNet();
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
    }

    @Override
    public void onClickView(View v) {

    }


    @Override
    protected View getFullscreenPaddingLayout() {
        return titleView;
    }

    /**
     * Every call replaces the adapter outright rather than updating the old one, so repeated
     * events simply rebuild the list.
     */
    private void getDataNet() {
        AppApiUnit.getInstance().getHomeWidgetInfo(new CommonApiListener<HomeWidgetInfoListBean>() {
            @Override
            public void onSuccess(HomeWidgetInfoListBean result) {
                // A size of zero counts the same as a failure: the default widgets are shown, but
                // no toast appears.
                if (result.getWidgets().size() > 0) {
                    adapter = new HomeWidgetAdapter();
                    adapter.setData(result.getWidgets());
                    rv_home.setAdapter(adapter);
                } else {
                    adapter = new HomeWidgetAdapter();
                    adapter.setData(HomeWidgetInfoMap.getDefaultData());
                    rv_home.setAdapter(adapter);
                }
            }

            @Override
            public void onFail(int code, String message) {
                adapter = new HomeWidgetAdapter();
                adapter.setData(HomeWidgetInfoMap.getDefaultData());
                rv_home.setAdapter(adapter);
                // Only the failure path tells the user something went wrong, using the server's
                // message text.
                ToastUtil.show(message);
            }
        });
    }

    /**
     * Runs on the main thread because it leads to setAdapter. It works only while the fragment is
     * registered on the event bus, which isEventBusEnable requests.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HomeWidgetEvent event) {
        getDataNet();
    }
}
