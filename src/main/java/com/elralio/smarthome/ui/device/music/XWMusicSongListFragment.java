/*
 * Shows a device's songs as a paged list, with the source chosen from the fragment arguments: an
 * author's songs, an album's songs, the list fetched with category 1, or the general list, twenty
 * per page. Loads start from initData, pull-to-refresh and scrolling to the bottom, and every one
 * reports to apiListener, which either replaces or extends dataList. A header row sits above the
 * songs. Tapping a song or the play-all button goes through playApiListener, which stores the
 * returned player info in the device's cached MusicData. It then posts a DeviceEvent that this
 * fragment's own subscriber turns into a redraw.
 */
package com.elralio.smarthome.ui.device.music;

import android.os.Bundle;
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
import com.elralio.smarthome.base.BaseSupportFragment;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.CommonApiListener;
import com.elralio.smarthome.support.api.MusicApiUnit;
import com.elralio.smarthome.support.api.bean.music.Music;
import com.elralio.smarthome.support.api.bean.music.MusicListBean;
import com.elralio.smarthome.support.api.bean.music.PlayerInfoBean;
import com.elralio.smarthome.support.device.Device;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.event.music.MusicEvent;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.dialog.DialogUtil;
import com.elralio.smarthome.ui.device.music.data.MusicData;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XWMusicSongListFragment extends BaseSupportFragment {

    /**
     * Tag that pairs showing and dismissing the same loading dialog.
     */
    private static final String GET_DATA = "get_data";
    private static final int FIRST_PAGE = 1;
    private String deviceId;
    private String authorName;
    private String albumName;
    /**
     * Starts at 1, so a fragment with no arguments loads through getPlayMusicList. initData sets
     * it to -1 when arguments exist but lack the key, which routes to getMusicList.
     */
    private int sheetCata = 1;

    private RecyclerView rv_list;
    private LinearLayoutManager linearLayoutManager;
    private SongListAdapter adapter;
    private PtrLayout ptr_layout;

    /**
     * Songs loaded so far. Adapter position p shows dataList.get(p - 1) because position 0 is the
     * header.
     */
    private ArrayList<Music> dataList = new ArrayList<>();
    /**
     * Next page to request. It is reset to FIRST_PAGE on refresh and set to the response's pageNum
     * + 1 after a non-empty page.
     */
    private int page = FIRST_PAGE;
    /**
     * Cleared once a page comes back empty, which stops the scroll listener from loading more
     * until a refresh returns songs.
     */
    private boolean canLoadMore = true;
    /**
     * Set by pull-to-refresh so the next getDataNet skips the loading dialog while the refresh
     * indicator shows progress. getDataNet clears it at once, so later loads show the dialog
     * again.
     */
    private boolean isPullToRefresh = false;

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_xwmusic_albumlist;
    }

    @Override
    public boolean isEventBusEnable() {
        return true;
    }

    @Override
    public boolean isTopPaddingEnable() {
        return false;
    }

    @Override
    public void initView() {
        rv_list = rootView.findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(_mActivity);
        rv_list.setLayoutManager(linearLayoutManager);
        adapter = new SongListAdapter();
        rv_list.setAdapter(adapter);
        rv_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // 加载更多
                if (newState == RecyclerView.SCROLL_STATE_IDLE && canLoadMore
                        && linearLayoutManager.findLastVisibleItemPosition() == dataList.size()) {
                    // The item count is dataList.size() + 1, so the last adapter position equals
                    // dataList.size(). With 20 songs loaded, the header is 0 and the last song is
                    // 20, and stopping with that row visible fetches the next page.
                    getDataNet();
                }
            }
        });
        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the page makes apiListener clear dataList before adding the result, so
                // the list is replaced instead of appended to.
                page = FIRST_PAGE;
                isPullToRefresh = true;
                getDataNet();
            }
        });
        ptr_layout.disableWhenHorizontalMove(true);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null){
            sheetCata = bundle.getInt("sheetCata", -1);
            authorName = bundle.getString("authorName");
            albumName = bundle.getString("albumName");
        }
        // The device id comes from the hosting activity's intent, not from the arguments; every
        // request and cache lookup in this fragment uses it.
        deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        getDataNet();
    }

    /**
     * Requests the current page with a page size of 20. Author wins over album and album over
     * sheetCata; sheetCata 1 uses getPlayMusicList, and any other value uses getMusicList.
     */
    private void getDataNet() {
        if (!isPullToRefresh){
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        isPullToRefresh = false;
        if (authorName != null){
            MusicApiUnit.getInstance().getAuthorMusicList(deviceId, authorName, 20, page, apiListener);
        } else if (albumName != null){
            MusicApiUnit.getInstance().getAlbumMusicList(deviceId, albumName, 20, page, apiListener);
        } else {
            if (sheetCata == 1){
                MusicApiUnit.getInstance().getPlayMusicList(deviceId, sheetCata, 20, page, apiListener);
            } else {
                MusicApiUnit.getInstance().getMusicList(deviceId, 20, page, apiListener);
            }
        }

    }

    /**
     * Looks the device up in the app-wide cache on each tap and does nothing if it is absent. The
     * result arrives in playApiListener.
     */
    private void play(Music music){
        String deviceId = _mActivity.getIntent().getStringExtra("deviceId");
        Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device != null) {
            MusicApiUnit.getInstance().musicPlay(device.deviceId, music, playApiListener);
        }
    }

    @Override
    public void onClickView(View view) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
        // A device missing from the cache closes the hosting activity, whatever the event's
        // action.
        Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
        if (device == null){
            _mActivity.finish();
            return;
        }
        // Action 0 redraws unconditionally. Action 1 redraws only for this fragment's device,
        // which is the event playApiListener posts after a play or play-all.
        if (event.action == 0) {
            adapter.notifyDataSetChanged();
        } else if (event.action == 1) {
            if (event.device != null && TextUtils.equals(device.deviceId, event.device.deviceId)){
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MusicEvent event) {
        // Only the favorite flag of the first song with the same musicId is copied. The adapter is
        // not notified, so the change appears when that row is next bound.
        if (event.music != null && event.action == 0) {
            for (Music music : dataList) {
                if (TextUtils.equals(music.musicId, event.music.musicId)) {
                    music.favorite = event.music.favorite;
                    break;
                }
            }
        }
    }

    private CommonApiListener<MusicListBean> apiListener = new CommonApiListener<MusicListBean>() {
        @Override
        public void onSuccess(MusicListBean musicListBean) {
            // On the first page the old rows are dropped, so a refresh replaces the list; later
            // pages append.
            if (page == FIRST_PAGE) {
                dataList.clear();
            }
            if (musicListBean.musics != null && musicListBean.musics.size() > 0) {
                dataList.addAll(musicListBean.musics);
                canLoadMore = true;
                // The next page follows the page number the server reports, not a local counter: a
                // response with pageNum 3 sets page to 4.
                page = musicListBean.pageNum + 1;
            } else {
                // An empty or missing song list leaves page unchanged and turns off load-more.
                canLoadMore = false;
            }
            adapter.notifyDataSetChanged();
            //隐藏加载弹窗
            DialogUtil.dismissDialog(_mActivity, GET_DATA);
            ptr_layout.setRefreshing(false);
        }

        @Override
        public void onFail(int code, String msg) {
            // A failure leaves dataList, page and canLoadMore as they were, so the next trigger
            // asks for the same page again.
            DialogUtil.dismissDialog(_mActivity, GET_DATA);
            ToastUtil.show(msg);
            ptr_layout.setRefreshing(false);
        }
    };

    private CommonApiListener<PlayerInfoBean> playApiListener = new CommonApiListener<PlayerInfoBean>() {
        @Override
        public void onSuccess(PlayerInfoBean playerInfoBean) {
            String deviceId = _mActivity.getIntent().getStringExtra("deviceId");
            Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
            if (device != null) {
                // The device's cacheData is created on first use and shared with the header binder
                // and the mode button, which read playerInfo from it.
                MusicData musicData = (MusicData) device.cacheData;
                if (musicData == null){
                    musicData = new MusicData();
                    device.cacheData = musicData;
                }
                musicData.playerInfo = playerInfoBean;
                // Action 1 with this device makes onEvent(DeviceEvent) redraw the list, including
                // the header's play-mode icon.
                EventBus.getDefault().post(new DeviceEvent(1, device));
            }
        }

        @Override
        public void onFail(int code, String msg) {
            ToastUtil.show(msg);
        }
    };

    public class SongListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header; every other position is a song row.
            return position == 0 ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 0){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_xwmusic_song_header, parent, false);
                return new HeaderViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_xwmusic_song, parent, false);
            SongViewHolder holder = new SongViewHolder(view);
            // Each holder gets one listener that reads the index from the view's tag at click
            // time, so a recycled holder plays the song it was last bound to.
            holder.item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int) view.getTag();
                    play(dataList.get(position));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0){
                // The header reads the play mode from the device's cached player info. Without a
                // device, MusicData or player info, the icon keeps whatever it showed before.
                Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
                if (device != null){
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    MusicData musicData = (MusicData) device.cacheData;
                    if (musicData != null){
                        PlayerInfoBean playerInfoBean = musicData.playerInfo;
                        if (playerInfoBean != null){
                            if (playerInfoBean.playMode == 1){
                                // 1.随机
                                headerViewHolder.iv_mode.setImageResource(R.mipmap.icon_xwmusic_mode_random);
                            } else if (playerInfoBean.playMode == 2){
                                // 2.循环
                                headerViewHolder.iv_mode.setImageResource(R.mipmap.icon_xwmusic_mode_recycle);
                            } else if (playerInfoBean.playMode == 3){
                                // 3.单曲
                                headerViewHolder.iv_mode.setImageResource(R.mipmap.icon_xwmusic_mode_one);
                            } else {
                                // 4.列表循环
                                headerViewHolder.iv_mode.setImageResource(R.mipmap.icon_xwmusic_mode_list);
                            }
                        }
                    }
                }
            } else {
                SongViewHolder songViewHolder = (SongViewHolder) holder;
                // The tag stores the dataList index, one less than the adapter position, for the
                // click listener.
                songViewHolder.item_content.setTag(position - 1);
                Music music = dataList.get(position - 1);
                songViewHolder.tv_name.setText(music.musicName);
                songViewHolder.tv_status.setText(String.format("%s-%s", music.authorName, music.albumName));
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot holds the header, so the header shows even when the list is empty.
            return dataList.size() + 1;
        }
    }

    /**
     * Song row: item_content takes the click, and tv_status shows "author-album".
     */
    public class SongViewHolder extends RecyclerView.ViewHolder {

        public View item_content;
        public TextView tv_name;
        public TextView tv_status;

        public SongViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_status = itemView.findViewById(R.id.tv_status);
        }
    }

    /**
     * Header row with the play-all and play-mode buttons. Both act on the fragment's current
     * dataList and cached device state.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        public ImageView iv_play_all;
        public ImageView iv_mode;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            iv_play_all = itemView.findViewById(R.id.iv_play_all);
            iv_play_all.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Play-all does nothing until songs are loaded. It starts from the first
                    // loaded song and passes the category the list was fetched with, checked in
                    // the same author, album, sheetCata order as getDataNet.
                    if (dataList.size() > 0){
                        if (authorName != null){
                            MusicApiUnit.getInstance().musicPlayAllByCata(deviceId, dataList.get(0), null,
                                    authorName, null, null, playApiListener);
                        } else if (albumName != null){
                            MusicApiUnit.getInstance().musicPlayAllByCata(deviceId, dataList.get(0), albumName,
                                    null, null, null, playApiListener);
                        } else if (sheetCata == 1){
                            MusicApiUnit.getInstance().musicPlayAllByCata(deviceId, dataList.get(0), null,
                                    null, 1, null, playApiListener);
                        } else {
                            MusicApiUnit.getInstance().musicPlayAllByCata(deviceId, dataList.get(0), null,
                                    null, null, true, playApiListener);
                        }
                    }
                }
            });
            iv_mode = itemView.findViewById(R.id.iv_mode);
            iv_mode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Device device = MainApplication.getApplication().getDeviceCache().get(deviceId);
                    if (device != null){
                        MusicData musicData = (MusicData) device.cacheData;
                        if (musicData != null){
                            PlayerInfoBean playerInfoBean = musicData.playerInfo;
                            if (playerInfoBean != null){
                                // Cycles modes 1 → 2 → 3 → 4 → 1. For example, 4 % 4 + 1 = 1 and 3
                                // % 4 + 1 = 4.
                                int playMode = playerInfoBean.playMode % 4 + 1;
                                MusicApiUnit.getInstance().modifyPlayerPlayMode(device.deviceId, playMode, new CommonApiListener<Object>() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        // The cached mode changes only after the request succeeds,
                                        // and then only the header row is rebound.
                                        playerInfoBean.playMode = playMode;
                                        adapter.notifyItemChanged(0);
                                    }

                                    @Override
                                    public void onFail(int code, String msg) {
                                        ToastUtil.show(msg);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }
}
