/*
 * Maps record view types to a row layout and the holder class that binds it, built once in a
 * static block from a table of type, layout and class rows. Lookups for any type not in the table
 * fall back to the common layout and HomeCommonViewHolder.
 */
package com.elralio.smarthome.ui.record.home;

import android.util.SparseArray;

import com.elralio.smarthome.R;
import com.elralio.smarthome.ui.record.RecordViewHolder;

/**
 * 所有类型Record ViewHolder不同布局ViewType映射
 */
public class HomeViewHolderMap {

    private static final Object[][] data;

    private static final SparseArray<ViewHolderBean> dataMap;

    static {
        // Each row needs an int type, a layout id and a RecordViewHolder subclass; a later row
        // with the same type replaces an earlier one in dataMap.
        data = new Object[][]{
                {1, R.layout.item_home_record_unlock, HomeUnlockViewHolder.class},
                {2, R.layout.item_home_record_common, HomeCurtainViewHolder.class},
                {3, R.layout.item_home_record_unlock, HomeSceneViewHolder.class},
        };

        dataMap = new SparseArray<>();

        for (Object[] each : data) {
            dataMap.put((int) each[0], new ViewHolderBean(each));
        }
    }

    public static int getViewHolderResId(int viewType) {
        ViewHolderBean bean = dataMap.get(viewType);
        if (bean != null) {
            return bean.resId;
        } else {
            return R.layout.item_home_record_common;
        }
    }

    public static Class<? extends RecordViewHolder> getViewHolderClass(int viewType) {
        ViewHolderBean bean = dataMap.get(viewType);
        if (bean != null) {
            return bean.clazz;
        } else {
            return HomeCommonViewHolder.class;
        }
    }

    public static class ViewHolderBean {
        public int viewType;
        int resId;
        Class clazz;

        ViewHolderBean(Object[] each) {
            viewType = (int) each[0];
            resId = (int) each[1];
            clazz = (Class) each[2];
        }
    }
}
