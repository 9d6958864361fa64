/*
 * Turns a flat list of lock keys into a sectioned RecyclerView list of administrators, normal
 * users and temporary users, each section introduced by a header row. setData sorts the keys by
 * keyRole, names them, and rebuilds the single backing list with the three headers.
 * getItemViewType reads each row's itemType, so onCreateViewHolder and onBindViewHolder pick the
 * matching holder. Taps on key rows and on the header add buttons go to a KeysAdapterListener
 * supplied by the host. setData does not notify the RecyclerView, so the caller must call a notify
 * method after it.
 */
package com.elralio.smarthome.ui.device.lock.manage;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.image.GlideUtil;

import java.util.ArrayList;
import java.util.List;

public class DTLockKeysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes stored in each bean's itemType. Key rows use 0, and each header kind has its
     * own code so it gets the holder with the right title and add action.
     */
    private final static int ITEM_TYPE_KEY = 0;
    private final static int ITEM_TYPE_HEADER_MANAGER = 1;
    private final static int ITEM_TYPE_HEADER_NORMAL = 2;
    private final static int ITEM_TYPE_HEADER_TEMP = 3;

    private KeysAdapterListener keysAdapterListener;
    /**
     * Rows in display order, headers included. getData returns this same list, so a caller that
     * edits it changes what the adapter shows.
     */
    private ArrayList<LockKeyBean> dataList;

    public DTLockKeysAdapter(KeysAdapterListener keysAdapterListener) {
        this.dataList = new ArrayList<>();
        this.keysAdapterListener = keysAdapterListener;
    }

    public List<LockKeyBean> getData() {
        return dataList;
    }
    /**
     * Rebuilds dataList in this order: manager header, admin keys, normal header, normal keys,
     * temp header, temp keys, keeping each group's input order. A null argument leaves the list
     * untouched. Keys whose keyRole is not 2, 1 or 4 are dropped, and this includes header beans
     * (keyRole -1), so the current getData() list can be passed back in without doubling the
     * headers. Example: roles [2, 1, 1] give six rows: header, admin, header, user, user, header,
     * and the temp header shows its empty notice.
     */
    public void setData(List<LockKeyBean> lockKeyBeans) {
        if (lockKeyBeans != null) {
            ArrayList<LockKeyBean> managerArray = new ArrayList<>();
            ArrayList<LockKeyBean> normalArray = new ArrayList<>();
            ArrayList<LockKeyBean> tempArray = new ArrayList<>();
            for (LockKeyBean bean : lockKeyBeans) {
                // Every key starts with a divider; below, only the last key of each group loses
                // it, so no line sits directly above the next header.
                bean.showUnderline = true;
                if (bean.keyRole == 2) { //管理员
                    // keyName is rebuilt from keyId on every pass, so any name set earlier is
                    // replaced; normal and temporary keys get the same label form.
                    bean.keyName = "管理员用户" + bean.keyId;
                    managerArray.add(bean);
                } else if (bean.keyRole == 1) { //普通用户
                    bean.keyName = "用户" + bean.keyId;
                    normalArray.add(bean);
                } else if (bean.keyRole == 4) { //临时用户
                    bean.keyName = "用户" + bean.keyId;
                    tempArray.add(bean);
                }
            }
            // Cleared only after sorting, because the input may be this same list.
            dataList.clear();
            //添加管理员
            LockKeyBean headerManager = new LockKeyBean();
            // Headers are fresh beans on every call. keyRole -1 keeps them out of the role groups
            // when the list is sorted again.
            headerManager.itemType = DTLockKeysAdapter.ITEM_TYPE_HEADER_MANAGER;
            headerManager.keyRole = -1;
            dataList.add(headerManager);
            if (managerArray.size() > 0) {
                // showNoData tells onBindViewHolder whether this header shows its empty-section
                // view.
                headerManager.showNoData = false;
                managerArray.get(managerArray.size() - 1).showUnderline = false;
                dataList.addAll(managerArray);
            }
            else {
                headerManager.showNoData = true;
            }
            //添加普通用户
            LockKeyBean headerNormal = new LockKeyBean();
            headerNormal.itemType = DTLockKeysAdapter.ITEM_TYPE_HEADER_NORMAL;
            headerNormal.keyRole = -1;
            dataList.add(headerNormal);
            if (normalArray.size() > 0) {
                headerNormal.showNoData = false;
                normalArray.get(normalArray.size() - 1).showUnderline = false;
                dataList.addAll(normalArray);
            }
            else {
                headerNormal.showNoData = true;
            }
            //添加临时用户
            LockKeyBean headerTemp = new LockKeyBean();
            headerTemp.itemType = DTLockKeysAdapter.ITEM_TYPE_HEADER_TEMP;
            headerTemp.keyRole = -1;
            dataList.add(headerTemp);
            if (tempArray.size() > 0) {
                headerTemp.showNoData = false;
                tempArray.get(tempArray.size() - 1).showUnderline = false;
                dataList.addAll(tempArray);
            }
            else {
                headerTemp.showNoData = true;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // All three header kinds share item_lock_key_header, and the holder class sets the title
        // and add action. Any type other than the first three falls to the temp header branch.
        if (viewType == DTLockKeysAdapter.ITEM_TYPE_KEY) {
            View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_lock_key, viewGroup, false);
            return new DTLockKeysAdapter.KeyViewHolder(rootView);
        }
        else if (viewType == DTLockKeysAdapter.ITEM_TYPE_HEADER_MANAGER) {
            View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_lock_key_header, viewGroup, false);
            return new DTLockKeysAdapter.ManagerHeaderViewHolder(rootView);
        }
        else if (viewType == DTLockKeysAdapter.ITEM_TYPE_HEADER_NORMAL) {
            View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_lock_key_header, viewGroup, false);
            return new DTLockKeysAdapter.NormalViewHolder(rootView);
        }
        else { // viewType == DTLockKeysAdapter.ITEM_TYPE_HEADER_TEMP
            View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_lock_key_header, viewGroup, false);
            return new DTLockKeysAdapter.TempViewHolder(rootView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The holder's type picks the branch. It agrees with the bean because getItemViewType
        // reads this same row's itemType.
        LockKeyBean lockKeyBean = dataList.get(position);
        int itemViewType = viewHolder.getItemViewType();
        if (itemViewType == DTLockKeysAdapter.ITEM_TYPE_KEY) {
            KeyViewHolder viewHolderKey = (KeyViewHolder) viewHolder;
            GlideUtil.loadLockKeyAvatar(viewHolderKey.iv_avatar.getContext(), lockKeyBean.avatar, viewHolderKey.iv_avatar);
            viewHolderKey.tv_name.setText(lockKeyBean.keyName);
            // An empty name shows the add-remark prompt instead.
            if (TextUtils.isEmpty(lockKeyBean.name)) {
                viewHolderKey.tv_remark.setText(R.string.add_remark);
            } else {
                viewHolderKey.tv_remark.setText(lockKeyBean.name);
            }
            viewHolderKey.line_divider.setVisibility(lockKeyBean.showUnderline ? View.VISIBLE : View.GONE);
            // The position at this bind is stored on the clickable view so the click listener can
            // find the bean. It stays correct only because the fragment rebinds rows after each
            // data change.
            viewHolderKey.item_content.setTag(position);
        }
        else if (itemViewType == DTLockKeysAdapter.ITEM_TYPE_HEADER_MANAGER) {
            DTLockKeysAdapter.ManagerHeaderViewHolder managerHeaderViewHolder = (DTLockKeysAdapter.ManagerHeaderViewHolder) viewHolder;
            managerHeaderViewHolder.layout_nodata.setVisibility(lockKeyBean.showNoData ? View.VISIBLE : View.GONE);
        }
        else if (itemViewType == DTLockKeysAdapter.ITEM_TYPE_HEADER_NORMAL) {
            DTLockKeysAdapter.NormalViewHolder normalViewHolder = (DTLockKeysAdapter.NormalViewHolder) viewHolder;
            normalViewHolder.layout_nodata.setVisibility(lockKeyBean.showNoData ? View.VISIBLE : View.GONE);
        }
        else if (itemViewType == DTLockKeysAdapter.ITEM_TYPE_HEADER_TEMP) {
            DTLockKeysAdapter.TempViewHolder tempViewHolder = (DTLockKeysAdapter.TempViewHolder) viewHolder;
            tempViewHolder.layout_nodata.setVisibility(lockKeyBean.showNoData ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return dataList.get(position).itemType;
    }

    public class KeyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_name;
        public ImageView iv_avatar;
        public TextView tv_remark;
        public View line_divider;
        public View item_content;
        public KeyViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            iv_avatar = itemView.findViewById(R.id.iv_avatar);
            tv_remark = itemView.findViewById(R.id.tv_remark);
            line_divider = itemView.findViewById(R.id.line_divider);
            item_content = itemView.findViewById(R.id.item_content);
            // The listener is set once per holder and reads the tag on each click, so a recycled
            // holder reports the bean it is currently bound to.
            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();
                    LockKeyBean lockKeyBean = dataList.get(position);
                    if (keysAdapterListener != null) {
                        keysAdapterListener.onItemClick(lockKeyBean);
                    }
                }
            });
        }
    }

    /**
     * Header for admins. Its add button calls onNormalKeyAdd, and its top margin view is hidden
     * because it is the first row.
     */
    public class ManagerHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_add;
        View layout_nodata;
        public ManagerHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            TextView tv_remark = itemView.findViewById(R.id.tv_remark);
            tv_remark.setText("管理员");
            tv_add = itemView.findViewById(R.id.tv_add);
            tv_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keysAdapterListener != null) {
                        keysAdapterListener.onNormalKeyAdd();
                    }
                }
            });
            View topMarginView = itemView.findViewById(R.id.view_margin_top);
            topMarginView.setVisibility(View.GONE);
            layout_nodata = itemView.findViewById(R.id.layout_nodata);
        }
    }
    /**
     * Header for normal users; its add button also goes to onNormalKeyAdd.
     */
    public class NormalViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_add;
        public View layout_nodata;
        public NormalViewHolder(@NonNull View itemView) {
            super(itemView);
            TextView tv_remark = itemView.findViewById(R.id.tv_remark);
            tv_remark.setText("普通用户");
            tv_add = itemView.findViewById(R.id.tv_add);
            tv_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keysAdapterListener != null) {
                        keysAdapterListener.onNormalKeyAdd();
                    }
                }
            });
            layout_nodata = itemView.findViewById(R.id.layout_nodata);
        }
    }
    /**
     * Header for temporary users; this is the only add button that calls onTempKeyAdd.
     */
    public class TempViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_add;
        public View layout_nodata;
        public TempViewHolder(@NonNull View itemView) {
            super(itemView);
            TextView tv_remark = itemView.findViewById(R.id.tv_remark);
            tv_remark.setText("临时用户");
            tv_add = itemView.findViewById(R.id.tv_add);
            tv_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (keysAdapterListener != null) {
                        keysAdapterListener.onTempKeyAdd();
                    }
                }
            });
            layout_nodata = itemView.findViewById(R.id.layout_nodata);
        }
    }

    /**
     * Callbacks to the host. With a null listener every tap does nothing.
     */
    public interface KeysAdapterListener {
        void onItemClick(LockKeyBean lockKeyBean);
        void onNormalKeyAdd();
        void onTempKeyAdd();
    }

}
