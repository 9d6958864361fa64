/*
 * Flattens a lock's keys into one RecyclerView list of section headers and key rows, grouped as
 * manager, normal and temporary users. setData rebuilds the flat list and gives each header an
 * itemType, so getItemViewType and onCreateViewHolder pick a header holder for it, while key beans
 * render as key rows under viewType 0. Clicks on key rows and on the normal and temporary add
 * buttons go to the KeysAdapterListener passed to the constructor. The list returned by getData is
 * the live backing list, so a caller that edits its beans must notify the adapter itself.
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

public class LSLockKeysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Flat row list in display order: headers (keyRole -1, itemType 1 to 3) placed before the key
     * beans that belong under them.
     */
    private ArrayList<LockKeyBean> dataList = new ArrayList<>();

    /**
     * May be null; each click handler checks it before forwarding.
     */
    private KeysAdapterListener keysAdapterListener;

    /**
     * Returns the backing list itself rather than a copy, with the header rows included.
     */
    public List<LockKeyBean> getData() {
        return dataList;
    }

    /**
     * A null list is ignored and leaves the current rows in place. An empty list leaves
     * only the temporary header. Callers must notify the adapter themselves. Input beans are
     * changed in place: keyName and showUnderline are overwritten. Keys with any other keyRole are
     * dropped.
     */
    public void setData(List<LockKeyBean> dataList) {
        if (dataList == null) {
            return;
        }
        // Keys are bucketed first so each group can be added as one block after its header,
        // whatever the input order. Example: roles [1, 2, 4, 1] become manager header, manager
        // key, normal header, the two normal keys, temporary header, temporary key.
        ArrayList<LockKeyBean> managerKeys = new ArrayList<>();
        ArrayList<LockKeyBean> normalKeys = new ArrayList<>();
        ArrayList<LockKeyBean> tempKeys = new ArrayList<>();
        // keyRole: 2 = manager, 1 = normal user, 4 = temporary user
        for (LockKeyBean keyBean : dataList) {
            // Every key starts with a divider; the last key of each group has it turned off below,
            // so no divider sits directly above the next header.
            keyBean.showUnderline = true;
            if (keyBean.keyRole == 2) {
                keyBean.keyName = "管理员用户" + keyBean.keyId;
                managerKeys.add(keyBean);
            } else if (keyBean.keyRole == 1) {
                keyBean.keyName = "用户" + keyBean.keyId;
                normalKeys.add(keyBean);
            } else if (keyBean.keyRole == 4) {
                keyBean.keyName = "用户" + keyBean.keyId;
                tempKeys.add(keyBean);
            }
        }
        // The list is cleared only after the loop has read the input, so the list from getData can
        // be passed back in. Its old header beans have keyRole -1, fail every role check and are
        // dropped.
        this.dataList.clear();
        // Manager and normal headers appear only when their group has keys, so their showNoData is
        // always false.
        if (managerKeys.size() > 0) {
            LockKeyBean header_item = new LockKeyBean();
            header_item.itemType = 1;
            header_item.keyRole = -1;
            this.dataList.add(header_item);
            header_item.showNoData = false;
            LockKeyBean last_manager_item = managerKeys.get(managerKeys.size() - 1);
            last_manager_item.showUnderline = false;
            this.dataList.addAll(managerKeys);
        }
        if (normalKeys.size() > 0) {
            LockKeyBean header_item = new LockKeyBean();
            header_item.itemType = 2;
            header_item.keyRole = -1;
            this.dataList.add(header_item);
            header_item.showNoData = false;
            LockKeyBean last_manager_item = normalKeys.get(normalKeys.size() - 1);
            last_manager_item.showUnderline = false;
            this.dataList.addAll(normalKeys);
        }
        // The temporary header is always shown: its add entry is the only way to add a
        // temporary user.
        LockKeyBean temp_header_item = new LockKeyBean();
        temp_header_item.itemType = 3;
        temp_header_item.keyRole = -1;
        this.dataList.add(temp_header_item);
        // The temporary section's no-data placeholder is shown exactly when there are no temporary
        // keys.
        temp_header_item.showNoData = tempKeys.isEmpty();
        if (tempKeys.size() > 0) {
            LockKeyBean last_manager_item = tempKeys.get(tempKeys.size() - 1);
            last_manager_item.showUnderline = false;
            this.dataList.addAll(tempKeys);
        }
    }

    public LSLockKeysAdapter(KeysAdapterListener keysAdapterListener) {
        this.keysAdapterListener = keysAdapterListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // viewType is the row's itemType: 0 is a key row, 1 and 2 are the manager and normal
        // headers, and any other value gets the temporary header. All three headers share one
        // layout and differ only in how their holders set it up.
        if (viewType == 0) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_key, parent, false);
            holder = new KeyViewHolder(item);
        } else if (viewType == 1) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_key_header, parent, false);
            holder = new ManagerHeaderViewHolder(item);
        } else if (viewType == 2) {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_key_header, parent, false);
            holder = new NormalViewHolder(item);
        } else {
            View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_key_header, parent, false);
            holder = new TempViewHolder(item);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header beans carry no key data; only their showNoData is used.
        LockKeyBean keyBean = dataList.get(position);
        int itemType = holder.getItemViewType();
        if (itemType == 0) {
            KeyViewHolder keyViewHolder = (KeyViewHolder) holder;
            GlideUtil.loadLockKeyAvatar(keyViewHolder.iv_avatar.getContext(), keyBean.avatar, keyViewHolder.iv_avatar);
            // The fallback name is written back into the bean, so it stays in the data for later
            // binds and for the click handler.
            if (TextUtils.isEmpty(keyBean.name)) {
                keyBean.name = keyViewHolder.tv_name.getContext().getString(R.string.user) + keyBean.keyId;
            }
            keyViewHolder.tv_name.setText(keyBean.name);
            // Only temporary keys show a validity remark; other roles clear the text because the
            // view may be recycled from a temporary row.
            if (keyBean.keyRole == 4) {
                boolean isKeyInValidTime = getIsKeyInValidTime(keyBean);
                keyViewHolder.tv_remark.setText(isKeyInValidTime ? R.string.valid : R.string.invalid);
            } else {
                keyViewHolder.tv_remark.setText("");
            }
            keyViewHolder.line_divider.setVisibility(keyBean.showUnderline ? View.VISIBLE : View.GONE);
            // The click listener in KeyViewHolder reads this tag to find the bean, so it is set
            // again on every bind as the holder moves between positions.
            keyViewHolder.item_content.setTag(position);
        } else if (itemType == 1) {
            ManagerHeaderViewHolder headerViewHolder = (ManagerHeaderViewHolder) holder;
            headerViewHolder.layout_nodata.setVisibility(keyBean.showNoData ? View.VISIBLE : View.GONE);
        } else if (itemType == 2) {
            NormalViewHolder headerViewHolder = (NormalViewHolder) holder;
            headerViewHolder.layout_nodata.setVisibility(keyBean.showNoData ? View.VISIBLE : View.GONE);
        } else if (itemType == 3) {
            TempViewHolder headerViewHolder = (TempViewHolder) holder;
            headerViewHolder.layout_nodata.setVisibility(keyBean.showNoData ? View.VISIBLE : View.GONE);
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

    /**
     * Compares startTime and endTime as epoch seconds with the current time, both bounds
     * inclusive. Example: startTime 1000 and endTime 2000 give valid at 2000 and invalid at 2001.
     */
    private boolean getIsKeyInValidTime(LockKeyBean keyBean) {
        boolean isKeyInValidTime = false;
        long timeStamp = System.currentTimeMillis() / 1000;
        if ((keyBean.startTime <= timeStamp) && (keyBean.endTime >= timeStamp)) {
            isKeyInValidTime = true;
        }
        return isKeyInValidTime;
    }

    /**
     * Key row; it is an inner class so its click listener can reach dataList and the adapter's
     * listener.
     */
    public class KeyViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_name;
        public ImageView iv_avatar;
        public TextView tv_remark;
        public View line_divider;
        public View item_content;

        public KeyViewHolder(@NonNull View itemView) {
            super(itemView);
            this.tv_name = itemView.findViewById(R.id.tv_name);
            this.iv_avatar = itemView.findViewById(R.id.iv_avatar);
            this.tv_remark = itemView.findViewById(R.id.tv_remark);
            this.line_divider = itemView.findViewById(R.id.line_divider);
            this.item_content = itemView.findViewById(R.id.item_content);
            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set in onBindViewHolder holds the row's position in dataList at bind
                    // time.
                    int position = (Integer) v.getTag();
                    LockKeyBean lockKeyBean = dataList.get(position);
                    if (keysAdapterListener != null) {
                        keysAdapterListener.onItemClick(lockKeyBean);
                    }
                }
            });
        }
    }

    /**
     * Header for the manager section; its add button is hidden, so there is no add entry for
     * manager keys in this list.
     */
    public class ManagerHeaderViewHolder extends RecyclerView.ViewHolder {

        View layout_nodata;

        public ManagerHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            TextView tv_remark = itemView.findViewById(R.id.tv_remark);
            tv_remark.setText("管理员");
            TextView tv_add = itemView.findViewById(R.id.tv_add);
            tv_add.setVisibility(View.GONE);
            layout_nodata = itemView.findViewById(R.id.layout_nodata);
        }
    }

    /**
     * Header for the normal-user section; its add button calls onNormalKeyAdd.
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
                public void onClick(View v) {
                    if (keysAdapterListener != null) {
                        keysAdapterListener.onNormalKeyAdd();
                    }
                }
            });
            layout_nodata = itemView.findViewById(R.id.layout_nodata);
        }
    }

    /**
     * Header for the temporary-user section; it hides the top margin view, and its add button
     * calls onTempKeyAdd.
     */
    public class TempViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_add;
        public View layout_nodata;

        public TempViewHolder(@NonNull View itemView) {
            super(itemView);
            TextView tv_remark = itemView.findViewById(R.id.tv_remark);
            tv_remark.setText("临时用户");
            View view_margin_top = itemView.findViewById(R.id.view_margin_top);
            view_margin_top.setVisibility(View.GONE);
            tv_add = itemView.findViewById(R.id.tv_add);
            tv_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (keysAdapterListener != null) {
                        keysAdapterListener.onTempKeyAdd();
                    }
                }
            });
            layout_nodata = itemView.findViewById(R.id.layout_nodata);
        }
    }

    /**
     * Callbacks from the list: the bean behind a clicked key row, or a request to add a normal or
     * a temporary key.
     */
    public interface KeysAdapterListener {
        void onItemClick(LockKeyBean lockKeyBean);

        void onNormalKeyAdd();

        void onTempKeyAdd();
    }

}
