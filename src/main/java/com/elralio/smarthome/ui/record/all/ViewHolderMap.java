/*
 * Maps a record view type to its row layout and view holder class. Each row of the static table
 * becomes a ViewHolderBean keyed by type in a SparseArray when the class loads. Unknown types fall
 * back to item_record_common with CommonViewHolder.
 */
package com.elralio.smarthome.ui.record.all;

import android.util.SparseArray;

import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.record.RecordViewHolder;

public class ViewHolderMap {
    /**
     * Each row is {view type, layout id, holder class}, read by position in ViewHolderBean. For
     * example, type 3 yields item_record_unlock and SceneViewHolder, so types 1 and 3 share one
     * layout.
     */
    private static final Object[][] data = {
            {1, R.layout.item_record_unlock, UnlockViewHolder.class},
            {2, R.layout.item_record_common, CurtainViewHolder.class},
            {3, R.layout.item_record_unlock, SceneViewHolder.class}
    };

    private static final SparseArray<ViewHolderBean> dataMap = new SparseArray<>();

    static {
        for (Object[] bean : data) {
            dataMap.put((Integer) bean[0], new ViewHolderBean(bean));
        }
    }

    public static int getViewHolderResId(int viewType) {
        ViewHolderBean bean = dataMap.get(viewType);
        if (bean != null) {
            return bean.resId;
        }
        return R.layout.item_record_common;
    }

    public static Class<? extends RecordViewHolder> getViewHolderClass(int viewType) {
        ViewHolderBean bean = dataMap.get(viewType);
        if (bean != null) {
            return bean.clazz;
        }
        return CommonViewHolder.class;
    }

    public static class ViewHolderBean {
        public int viewType;
        int resId;
        Class clazz;

        /**
         * Casts the row's entries by index, so a row of any other shape fails with a
         * ClassCastException during class initialisation.
         */
        ViewHolderBean(Object[] bean) {
            this.viewType = (int) bean[0];
            this.resId = (int) bean[1];
            this.clazz = (Class) bean[2];
        }
    }
}
