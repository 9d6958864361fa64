/*
 * Turns the share user list into three kinds of rows. The first entry is the device manager, shown
 * as a header. The rest are shared users, each with a stop-share button. One extra row at the end
 * holds an add-share button. The row kind depends only on position in getItemViewType, and the
 * same numbers drive onCreateViewHolder and onBindViewHolder. Clicks go back through
 * ShareUsersAdapterListener, and the stop button finds its user through the position stored in its
 * tag at bind time. The owning fragment sets isShowBottom from layout measurements, and that flag
 * decides whether the bottom button is visible.
 */
package com.elralio.smarthome.ui.share;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.ShareUserBean;
import com.elralio.smarthome.support.image.GlideUtil;

import java.util.ArrayList;
import java.util.List;

public class ShareUsersAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * Header entry at index 0 followed by the shared users, and the caller puts the manager first.
     */
    private ArrayList<ShareUserBean>dataList = new ArrayList<>();

    private ShareUsersAdapterListener shareUsersAdapterListener;

    /**
     * Whether the add button in the last row is visible, shown by default until the owner decides
     * after layout.
     */
    private boolean isShowBottom = true;

    public ShareUsersAdapter(ShareUsersAdapterListener shareUsersAdapterListener) {
        this.shareUsersAdapterListener = shareUsersAdapterListener;
    }

    /**
     * Null is ignored, and callers must notify the adapter afterwards.
     */
    public void setData(List<ShareUserBean>data){
        if (data!=null){
            dataList.clear();
            dataList.addAll(data);
        }
    }

    public void setIsShowBottom(boolean isShowBottom) {
        this.isShowBottom = isShowBottom;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType==1){ //1.管理员
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_user_manager_header, parent, false);
            viewHolder = new ManagerViewHolder(v);
        }else if (viewType==0){ //2.普通用户
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_user, parent, false);
            viewHolder = new UserViewHolder(v);
        }else { //3.底部按钮
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_bottom, parent, false);
            viewHolder = new BottomViewHolder(v);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Stays null for the last row, whose position equals the data size, and only the bottom
        // branch is reached in that case.
        ShareUserBean shareUserBean = null;
        if(position < dataList.size()){
            shareUserBean = dataList.get(position);
        }

        int itemViewType = holder.getItemViewType();
        if (itemViewType ==1){ //1.管理员
            ManagerViewHolder managerViewHolder = (ManagerViewHolder)holder;
            GlideUtil.loadAvatar(managerViewHolder.iv_avatar.getContext(), shareUserBean.avatar,managerViewHolder.iv_avatar);
            managerViewHolder.tv_name.setText(shareUserBean.getNickname());
            // When the only entry is the manager, the header shows its empty-state layout.
            managerViewHolder.layout_item_nodata.setVisibility(dataList.size()==1? View.VISIBLE : View.GONE);
        }else if (itemViewType ==0){ //2.普通用户
            UserViewHolder userViewHolder = (UserViewHolder)holder;
            GlideUtil.loadAvatar(userViewHolder.iv_avatar.getContext(), shareUserBean.avatar,userViewHolder.iv_avatar);
            userViewHolder.tv_name.setText(shareUserBean.getNickname());
            // The last user row hides its divider, so with a data size of 3 the row at position 2
            // has no divider.
            userViewHolder.line_divider.setVisibility(position==dataList.size()-1? View.GONE : View.VISIBLE);
            // Read back by the stop button's listener in UserViewHolder.
            userViewHolder.btn_stop_share.setTag(position);
        }else if (itemViewType == 2){
            BottomViewHolder bottomViewHolder = (BottomViewHolder)holder;
            bottomViewHolder.btn_share_add.setVisibility( isShowBottom?View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the bottom button, so even an empty list shows one row.
        return dataList.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in this order so the bottom row wins. With an empty list, position 0 is
        // the bottom row (2), not the header. With a data size of 3, positions 0 to 3 give 1, 0, 0
        // and 2.
        if(position==dataList.size()){
            return 2;
        }else if (position==0){
            return 1;
        }
        return 0;
    }

    //1.管理员
    public class ManagerViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout_item_nodata;
        public TextView tv_name;
        public ImageView iv_avatar;

        public ManagerViewHolder(@NonNull View itemView) {
            super(itemView);
            layout_item_nodata = itemView.findViewById(R.id.layout_item_nodata);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_avatar = itemView.findViewById(R.id.iv_avatar);
        }
    }

    //2.普通用户
    public class UserViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_name;
        public ImageView iv_avatar;
        public TextView btn_stop_share;
        public View line_divider;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_avatar = itemView.findViewById(R.id.iv_avatar);
            btn_stop_share = itemView.findViewById(R.id.btn_stop_share);
            line_divider = itemView.findViewById(R.id.line_divider);
            // The listener is attached once per holder and finds the user from the tag, so the tag
            // must be set by a bind before any click.
            btn_stop_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    ShareUserBean shareUserBean = dataList.get(position);
                    if (shareUsersAdapterListener!=null){
                        shareUsersAdapterListener.onStopShare(shareUserBean);
                    }
                }
            });
        }
    }


    //3.底部按钮
    public class BottomViewHolder extends RecyclerView.ViewHolder {
        public TextView btn_share_add;
        public BottomViewHolder(@NonNull View itemView) {
            super(itemView);
            btn_share_add = itemView.findViewById(R.id.btn_share_add);
            btn_share_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shareUsersAdapterListener!=null){
                        shareUsersAdapterListener.onBottomButtonClick();
                    }
                }
            });
        }
    }

    /**
     * Callbacks from the row buttons, and both calls are skipped when no listener was given.
     */
    public interface ShareUsersAdapterListener {
        void onStopShare(ShareUserBean shareUserBean);     //取消分享
        void onBottomButtonClick();
    }
}
