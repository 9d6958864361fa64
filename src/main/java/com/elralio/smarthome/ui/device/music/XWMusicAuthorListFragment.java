/*
 * Pages through the author list of the device named in the activity intent, 20 authors per
 * request, one row per author. A request is made on first data init, on pull-to-refresh (which
 * restarts at the first page), and when scrolling settles with the last row visible while more
 * pages may exist. Each request takes a sequence number, and only the newest request's success is
 * applied. Tapping a row asks the parent fragment to start an XWMusicAuthorFragment carrying that
 * author's name.
 */
package com.elralio.smarthome.ui.device.music;

import android.content.Intent;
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
import com.elralio.smarthome.support.api.bean.music.Author;
import com.elralio.smarthome.support.api.bean.music.AuthorListBean;
import com.elralio.smarthome.support.event.DeviceEvent;
import com.elralio.smarthome.support.image.GlideUtil;
import com.elralio.smarthome.support.util.ToastUtil;
import com.elralio.smarthome.support.view.PtrLayout;
import com.elralio.smarthome.support.view.dialog.DialogUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XWMusicAuthorListFragment extends BaseSupportFragment {

    /**
     * The same tag is used to show and to dismiss one loading dialog.
     */
    private static final String GET_DATA = "get_data";
    private static final int FIRST_PAGE = 1;
    private String deviceId;
    private PtrLayout ptr_layout;
    private RecyclerView rv_list;
    private LinearLayoutManager linearLayoutManager;
    private AuthorListAdapter adapter;
    private ArrayList<Author> dataList = new ArrayList<>();
    /**
     * The next page to request. After a non-empty response it becomes the server's pageNum + 1.
     */
    private int page = 1;
    /**
     * Turns false once a response holds no authors, which stops scroll-triggered loading. Any
     * non-empty response sets it back to true.
     */
    private boolean canLoadMore = true;
    /**
     * Set by the refresh listener so getDataNet skips the loading dialog while the pull indicator
     * is showing. It is reset on every call.
     */
    private boolean isPullToRefresh = false;
    /**
     * Bumped on every list request; only the response of the latest request is applied.
     */
    private int requestSeq = 0;

    @Override
    public void initView() {
        rv_list = rootView.findViewById(R.id.rv_list);
        linearLayoutManager = new LinearLayoutManager(_mActivity);
        rv_list.setLayoutManager(linearLayoutManager);
        adapter = new AuthorListAdapter();
        rv_list.setAdapter(adapter);
        rv_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (canLoadMore) {
                        // For example, with 20 rows loaded, settling with position 19 visible
                        // requests the next page.
                        if (linearLayoutManager.findLastVisibleItemPosition() == dataList.size() - 1) {
                            getDataNet();
                        }
                    }
                }
            }
        });

        ptr_layout = rootView.findViewById(R.id.ptr_layout);
        ptr_layout.setOnRefreshListener(new PtrLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh ignores canLoadMore and always asks for page 1 again.
                page = FIRST_PAGE;
                isPullToRefresh = true;
                getDataNet();
            }
        });
        ptr_layout.disableWhenHorizontalMove(true);
    }

    @Override
    public void initData(Bundle args) {
        Intent intent = _mActivity.getIntent();
        deviceId = intent.getStringExtra("deviceId");
        getDataNet();
    }

    private void getDataNet() {
        if (!isPullToRefresh) {
            DialogUtil.showLoadingDialog(_mActivity, GET_DATA);
        }
        isPullToRefresh = false;
        // Example: a page-2 load takes seq 2, then a refresh takes seq 3. When seq 2's answer
        // arrives, 2 != 3, so it is dropped and cannot append stale rows to the refreshed list.
        final int seq = ++requestSeq;
        // The page is captured at send time, so whether to clear the list depends on the page this
        // request asked for, not on what page holds on arrival.
        final int requestPage = page;
        MusicApiUnit.getInstance().getAuthorList(deviceId, 20, page, new CommonApiListener<AuthorListBean>() {
            @Override
            public void onSuccess(AuthorListBean bean) {
                if (seq != requestSeq) {
                    return;
                }
                // A first-page answer replaces the list instead of appending to it.
                if (requestPage == FIRST_PAGE) {
                    dataList.clear();
                }
                if (bean.authors != null && bean.authors.size() > 0) {
                    dataList.addAll(bean.authors);
                    canLoadMore = true;
                    // Example: the server answers pageNum 2, so the next scroll load asks for page
                    // 3.
                    page = bean.pageNum + 1;
                } else {
                    canLoadMore = false;
                }

                adapter.notifyDataSetChanged();

                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ptr_layout.setRefreshing(false);
            }

            @Override
            public void onFail(int ret, String msg) {
                DialogUtil.dismissDialog(_mActivity, GET_DATA);
                ToastUtil.show(msg);
                ptr_layout.setRefreshing(false);
            }
        });
    }

    private void toAuthor(Author author) {
        // Without a parent fragment, the tap does nothing.
        BaseSupportFragment parent = (BaseSupportFragment) getParentFragment();
        if (parent != null) {
            XWMusicAuthorFragment authorFragment = new XWMusicAuthorFragment();
            Bundle bundle = new Bundle();
            bundle.putString("authorName", author.authorName);
            authorFragment.setArguments(bundle);
            parent.start(authorFragment);
        }
    }

    @Override
    public void onClickView(View v) {
    }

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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DeviceEvent event) {
    }

    public class AuthorListAdapter extends RecyclerView.Adapter<AuthorViewHolder> {

        @NonNull
        @Override
        public AuthorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_xwmusic_album, parent, false);
            AuthorViewHolder holder = new AuthorViewHolder(itemView);

            // The listener is attached once per holder. It reads the row index from the tag that
            // onBindViewHolder sets, so a recycled holder opens the row it currently shows.
            holder.item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    toAuthor(dataList.get(position));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull AuthorViewHolder holder, int position) {
            holder.item_content.setTag(position);
            Author author = dataList.get(position);
            holder.tv_name.setText(author.authorName);
            // The row's status line shows the author's musicNum formatted with the default locale.
            holder.tv_status.setText(String.format(Locale.getDefault(), "%d首歌曲", author.musicNum));
            GlideUtil.loadMusicPlayerDiskImage(holder.iv_icon.getContext(), author.authorImage, holder.iv_icon);

        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    public class AuthorViewHolder extends RecyclerView.ViewHolder {
        public View item_content;
        public TextView tv_name;
        public TextView tv_status;
        public ImageView iv_icon;

        public AuthorViewHolder(@NonNull View itemView) {
            super(itemView);
            item_content = itemView.findViewById(R.id.item_content);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_status = itemView.findViewById(R.id.tv_status);
            iv_icon = itemView.findViewById(R.id.iv_icon);
        }
    }
}
