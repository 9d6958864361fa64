/*
 * A paged album list for the device whose id is in the host activity's intent. initData fetches
 * the first page. When scrolling stops with the last row visible, the next page is fetched;
 * pull-to-refresh restarts at FIRST_PAGE without the loading dialog. Each successful page is added
 * to dataList, which the inner adapter reads directly. Tapping a row makes the parent fragment
 * start an XWMusicAlbumFragment carrying that album's name.
 */
package com.elralio.smarthome.ui.device.music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.MusicApiUnit;
import com.elralio.smarthome.support.api.bean.music.Album;
import com.elralio.smarthome.support.api.bean.music.AlbumListBean;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 小微音箱专辑列表
 */
public class XWMusicAlbumListFragment extends BaseSupportFragment {
    private static final String GET_DATA = "get_data";

    /**
     * Pages are numbered from 1; page always holds the next page to request.
     */
    private static final int FIRST_PAGE = 1;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private LinearLayoutManager linearLayoutManager;
    /**
     * The adapter keeps no copy of its own; it reads dataList from the enclosing fragment.
     */
    private AlbumListAdapter adapter;
    // 本地缓存的列表
    private ArrayList<Album> dataList = new ArrayList<>();
    // 想要获取的页码
    private int page = FIRST_PAGE;
    // 生此变量是防止滑动到倒数第一项时重复加载
    private boolean canLoadMore = true;
    // 本次刷新是由主动下拉触发，不显示对话框
    private boolean isPullToRefresh = false;
    /* ======外部变量========= */
    private String deviceId;

    @Override
    public void initView() {
        rv_list = (RecyclerView) rootView.findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(_mActivity);
        rv_list.setLayoutManager(linearLayoutManager);
        adapter = new AlbumListAdapter();
        rv_list.setAdapter(adapter);
        rv_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Loading is attempted only once scrolling comes to rest, and only while the last
                // response still returned albums.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && canLoadMore) {
                    int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                    // For example, with 20 albums loaded, resting with row 19 visible requests the
                    // next page.
                    if (lastVisibleItemPosition == dataList.size() - 1) {
                        getDataNet();
                    }
                }
            }
        });
        ptr_layout = (PtrLayout) rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = FIRST_PAGE;
                isPullToRefresh = true;
                getDataNet();
            }
        });
        ptr_layout.disableWhenHorizontalMove(true); // 排除侧滑触发下拉刷新
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_xwmusic_albumlist;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The same intent extra is used by the album screen that a row opens.
        deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        getDataNet();
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public void onClickView(View v) {

    }

    /**
     * ThreadMode.MAIN makes EventBus deliver each DeviceEvent on the main thread, whatever thread
     * posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent deviceEvent) {

    }

    private void getDataNet() {
        // The pull-to-refresh flag only suppresses the dialog for this one call, because it is
        // reset right away.
        if (!isPullToRefresh)
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        isPullToRefresh = false;
        // Requests 20 albums from the page currently held in page.
        MusicApiUnit.getInstance().getAlbumList(deviceId, 20, page, new CommonApiListener<AlbumListBean>() {
            @Override
            public void onSuccess(AlbumListBean data) {
                // The first page replaces the list; later pages append.
                if (page == FIRST_PAGE)
                    dataList.clear();
                if (data.albums != null && data.albums.size() > 0) {
                    dataList.addAll(data.albums);
                    canLoadMore = true;
                    // The next page is the server's page plus one: a response with pageNum 1 sets
                    // page to 2. An empty response leaves page unchanged and stops automatic
                    // loading.
                    page = data.pageNum + 1;
                } else {
                    canLoadMore = false;
                }
                adapter.notifyDataSetChanged();
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int code, String msg) {
                // On failure page is unchanged, so the next load at the end of the list retries
                // the same page.
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    private void toAlbum(Album album) {
        // The album screen is started from the parent fragment; without a parent, a tap does
        // nothing.
        BaseSupportFragment parentFragment = (BaseSupportFragment) getParentFragment();
        if (parentFragment != null) {
            XWMusicAlbumFragment xWMusicAlbumFragment = new XWMusicAlbumFragment();
            Bundle bundle = new Bundle();
            bundle.putString("albumName", album.albumName);
            xWMusicAlbumFragment.setArguments(bundle);
            parentFragment.start(xWMusicAlbumFragment);
        }
    }

    public class AlbumListAdapter extends RecyclerView.Adapter<AlbumViewHolder> {

        @NonNull
        @Override
        public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_xwmusic_album, parent, false);
            AlbumViewHolder vh = new AlbumViewHolder(itemView);
            // 对列表项目的点击动作
            vh.item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set in onBindViewHolder holds the bound position, so this listener,
                    // created once per holder, still resolves the row currently shown.
                    int position = (Integer) v.getTag();
                    Album album = dataList.get(position);
                    toAlbum(album);
                }
            });

            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull AlbumViewHolder viewHolder, int position) {
            viewHolder.item_content.setTag(position);
            Album album = dataList.get(position);
            viewHolder.tv_name.setText(album.albumName);
            // Shows the album's song count, formatted with the device's default locale.
            viewHolder.tv_status.setText(String.format(Locale.getDefault(), "%d首歌曲", album.musicNum));
            GlideUtil.loadMusicPlayerDiskImage(viewHolder.iv_icon.getContext(), album.albumImage, viewHolder.iv_icon);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        public View item_content;
        public TextView tv_name;
        public TextView tv_status;
        public ImageView iv_icon;

        /**
         * Looks up the row's views once, so binding does not search the view tree again.
         */
        public AlbumViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
        }
    }
}
