/*
 * Feeds a RecyclerView with a lock's keys grouped by kind, each group led by a header row. setData
 * sorts the incoming LockKeyBean list into password, fingerprint, card and realkey groups and
 * gives each key a display name. It then flattens them into dataList with added header beans,
 * whose itemType drives getItemViewType and onCreateViewHolder. Key rows report taps through
 * onItemClick, and the fingerprint and card headers report their add buttons through the other two
 * callbacks.
 */
package com.elralio.smarthome.ui.device.wozailock.manage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.api.bean.lock.LockKeyBean;
import com.elralio.smarthome.support.image.GlideUtil;

import java.util.ArrayList;
import java.util.List;

public class WozailockKeysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types stored in each bean's itemType. Headers get 1 to 4, and key beans from the caller
     * render as ITEM_KEY only when their itemType is 0.
     */
    private static final int ITEM_KEY = 0;
    private static final int ITEM_HEADER_PASSWORD = 1;
    private static final int ITEM_HEADER_FINGERPRINT = 2;
    private static final int ITEM_HEADER_CARD = 3;
    private static final int ITEM_HEADER_REALKEY = 4;

    private KeysAdapterListener keysAdapterListener;
    /**
     * Flattened rows in display order: a header, then that group's keys. getData returns this same
     * list object.
     */
    private ArrayList<LockKeyBean> dataList = new ArrayList<>();

    public WozailockKeysAdapter(KeysAdapterListener keysAdapterListener) {
        this.keysAdapterListener = keysAdapterListener;
    }

    public List<LockKeyBean> getData() {
        return dataList;
    }

    /**
     * A null list leaves the current rows untouched. Beans are edited in place (keyName,
     * showUnderline), and this method does not notify the RecyclerView.
     */
    public void setData(List<LockKeyBean> list) {
        if (list != null) {
            Context context = MainApplication.getApplication();
            ArrayList<LockKeyBean> keyList_password = new ArrayList<>();
            ArrayList<LockKeyBean> keyList_fingerprint = new ArrayList<>();
            ArrayList<LockKeyBean> keyList_card = new ArrayList<>();
            ArrayList<LockKeyBean> keyList_realkey = new ArrayList<>();
            for (LockKeyBean keyBean : list) {
                keyBean.showUnderline = true;
                // keyType 1 to 4 picks the group; a key with any other keyType is left out of the
                // rows.
                if (keyBean.keyType == 1) {
                    // Role 2 gets the fixed admin label with no id. Other passwords get the label
                    // with keyId appended, so keyId "3" shows the key_password text followed by
                    // "3".
                    if (keyBean.keyRole == 2) { // 管理员密码
                        String name = context.getString(R.string.admin_password);
                        keyBean.keyName = name;
                    } else {
                        String name = context.getString(R.string.key_password);
                        name += keyBean.keyId;
                        keyBean.keyName = name;
                    }
                    keyList_password.add(keyBean);
                } else if (keyBean.keyType == 2) {
                    String name = context.getString(R.string.key_fingerprint);
                    name += keyBean.keyId;
                    keyBean.keyName = name;
                    keyList_fingerprint.add(keyBean);
                } else if (keyBean.keyType == 3) {
                    String name = context.getString(R.string.key_card);
                    name += keyBean.keyId;
                    keyBean.keyName = name;
                    keyList_card.add(keyBean);
                } else if (keyBean.keyType == 4) {
                    String name = context.getString(R.string.key_realkey);
                    name += keyBean.keyId;
                    keyBean.keyName = name;
                    keyList_realkey.add(keyBean);
                }
            }
            // Groups are appended in a fixed order: password, fingerprint, card, realkey, and an
            // empty group gets no header. For example, an admin password, password "3" and
            // fingerprint "5" give five rows: password header, admin, password 3, fingerprint
            // header, fingerprint 5.
            dataList.clear();
            if (keyList_password.size() > 0) {
                // The last key of each group hides its divider; every other key had showUnderline
                // set true in the loop above.
                LockKeyBean keyBean = keyList_password.get(keyList_password.size() - 1);
                keyBean.showUnderline = false;
                // Header rows are new beans marked only by itemType; onBindViewHolder reads
                // nothing else from them.
                LockKeyBean keyBeanHeader = new LockKeyBean();
                keyBeanHeader.itemType = ITEM_HEADER_PASSWORD;
                dataList.add(keyBeanHeader);
                dataList.addAll(keyList_password);
            }
            if (keyList_fingerprint.size() > 0) {
                LockKeyBean keyBean = keyList_fingerprint.get(keyList_fingerprint.size() - 1);
                keyBean.showUnderline = false;
                LockKeyBean keyBeanHeader = new LockKeyBean();
                keyBeanHeader.itemType = ITEM_HEADER_FINGERPRINT;
                dataList.add(keyBeanHeader);
                dataList.addAll(keyList_fingerprint);
            }
            if (keyList_card.size() > 0) {
                LockKeyBean keyBean = keyList_card.get(keyList_card.size() - 1);
                keyBean.showUnderline = false;
                LockKeyBean keyBeanHeader = new LockKeyBean();
                keyBeanHeader.itemType = ITEM_HEADER_CARD;
                dataList.add(keyBeanHeader);
                dataList.addAll(keyList_card);
            }
            if (keyList_realkey.size() > 0) {
                LockKeyBean keyBean = keyList_realkey.get(keyList_realkey.size() - 1);
                keyBean.showUnderline = false;
                LockKeyBean keyBeanHeader = new LockKeyBean();
                keyBeanHeader.itemType = ITEM_HEADER_REALKEY;
                dataList.add(keyBeanHeader);
                dataList.addAll(keyList_realkey);
            }

        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than 0, 1, 2 and 4 falls through to the card header layout, which is
        // how ITEM_HEADER_CARD (3) rows are built.
        if (viewType == ITEM_KEY) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_key, parent, false);
            return new KeyViewHolder(itemView);
        } else if (viewType == ITEM_HEADER_PASSWORD) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_header_password, parent, false);
            return new PasswordHeaderViewHolder(itemView);
        } else if (viewType == ITEM_HEADER_FINGERPRINT) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_header_fingerprint, parent, false);
            return new FingerprintViewHolder(itemView);
        } else if (viewType == ITEM_HEADER_REALKEY) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_header_realkey, parent, false);
            return new RealkeyHeaderViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lock_header_card, parent, false);
            return new CardViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LockKeyBean keyBean = dataList.get(position);
        // Only key rows are bound; header rows show their static layout plus listeners set in
        // their holders.
        if (holder.getItemViewType() == ITEM_KEY) {
            KeyViewHolder keyViewHolder = (KeyViewHolder) holder;
            GlideUtil.loadLockKeyAvatar(keyViewHolder.iv_avatar.getContext(), keyBean.avatar, keyViewHolder.iv_avatar);
            keyViewHolder.tv_name.setText(keyBean.keyName);
            // An empty remark shows the add-remark prompt instead.
            if (TextUtils.isEmpty(keyBean.name)) {
                keyViewHolder.tv_remark.setText(R.string.add_remark);
            } else {
                keyViewHolder.tv_remark.setText(keyBean.name);
            }
            keyViewHolder.line_divider.setVisibility(keyBean.showUnderline ? View.VISIBLE : View.GONE);
            // Stores the bound position on the clickable view, so the listener, created once per
            // holder, can find the bean for whichever row it currently shows.
            keyViewHolder.item_content.setTag(position);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the bean's own itemType, which links setData's header markers to
        // onCreateViewHolder.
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
            item_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position saved at bind time and looks up that bean in dataList;
                    // with a null listener the tap does nothing.
                    int pos = (int) v.getTag();
                    LockKeyBean keyBean = dataList.get(pos);
                    if (keysAdapterListener != null) {
                        keysAdapterListener.onItemClick(keyBean);
                    }
                }
            });
        }
    }

    /**
     * Card header whose add button triggers onCardKeyAdd.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_add;

        public CardViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_add = itemView.findViewById(R.id.tv_add);
            tv_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (keysAdapterListener != null) {
                        keysAdapterListener.onCardKeyAdd();
                    }
                }
            });
        }
    }

    /**
     * Fingerprint header whose add button triggers onFingerprintKeyAdd.
     */
    public class FingerprintViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_add;

        public FingerprintViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_add = itemView.findViewById(R.id.tv_add);
            tv_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (keysAdapterListener != null) {
                        keysAdapterListener.onFingerprintKeyAdd();
                    }
                }
            });
        }
    }

    /**
     * Password and realkey headers have no add button, so their holders only keep the view.
     */
    public class PasswordHeaderViewHolder extends RecyclerView.ViewHolder {

        public PasswordHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class RealkeyHeaderViewHolder extends RecyclerView.ViewHolder {

        public RealkeyHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Callbacks for key-row taps and the two header add buttons; each call site checks for a null
     * listener first.
     */
    public interface KeysAdapterListener {
        public void onCardKeyAdd();

        public void onFingerprintKeyAdd();

        public void onItemClick(LockKeyBean keyBean);
    }

}
