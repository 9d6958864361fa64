/*
 * Holds a static table of home widgets, each row giving a code, a type id, a name string resource
 * and a widget class, and indexes it by code when the class loads. Lookups by code fall back to a
 * default name or to null. getDefaultData builds a fresh list in table order.
 */
package com.elralio.smarthome.ui.home;

import com.elralio.smarthome.R;
import com.elralio.smarthome.support.api.bean.HomeWidgetInfoBean;
import com.elralio.smarthome.ui.home.widget.HomeWidgetAdv;
import com.elralio.smarthome.ui.home.widget.HomeWidgetHotDevices;
import com.elralio.smarthome.ui.home.widget.HomeWidgetHotScenes;
import com.elralio.smarthome.ui.home.widget.HomeWidgetRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeWidgetInfoMap {

    public static class HomeWidgetInfoDataBean {
        public String code;
        public int typeId;
        public int nameRes;
        public Class widgetClass;

        /**
         * The row is read by position as code, type id, name resource, widget class. A row of any
         * other shape throws ClassCastException during class initialization.
         */
        HomeWidgetInfoDataBean(Object[] data) {
            this.code = (String) data[0];
            this.typeId = (int) data[1];
            this.nameRes = (int) data[2];
            this.widgetClass = (Class) data[3];
        }
    }

    /**
     * Row order is the default order, and row 0 is the entry that HomeWidgetConfigActivity keeps
     * fixed at the front.
     */
    static final Object[][] WIDGET_DATA = {
            {"HW_AD", 0, R.string.add, HomeWidgetAdv.class},
            {"HW_HD", 1, R.string.hot_devices, HomeWidgetHotDevices.class},
            {"HW_HS", 2, R.string.hot_scenes, HomeWidgetHotScenes.class},
            {"HW_RC", 3, R.string.family_record, HomeWidgetRecord.class},
    };

    /**
     * The map is filled once in the static block below; for a duplicate code, only the last row is
     * kept.
     */
    private static final HashMap<String, HomeWidgetInfoDataBean> widgetDataMap = new HashMap<>();

    static {
        for (Object[] item : WIDGET_DATA) {
            widgetDataMap.put((String) item[0], new HomeWidgetInfoDataBean(item));
        }
    }

    public static int getWidgetNameByCode(String code) {
        // Returns a string resource id; null or unknown codes give R.string.app_name.
        if (code == null) {
            return R.string.app_name;
        }
        HomeWidgetInfoDataBean b = widgetDataMap.get(code);
        if (b == null) {
            return R.string.app_name;
        }
        return b.nameRes;
    }

    public static Class getWidgetClassByCode(String code) {
        // Null or unknown codes give null, so callers must check the result.
        if (code == null) {
            return null;
        }
        HomeWidgetInfoDataBean b = widgetDataMap.get(code);
        if (b == null) {
            return null;
        }
        return b.widgetClass;
    }

    /**
     * New beans are created on each call, with sortNum equal to the row index, so callers' edits
     * never reach the table.
     */
    public static List<HomeWidgetInfoBean> getDefaultData() {
        List<HomeWidgetInfoBean> list = new ArrayList<>();
        for (int i = 0; i < WIDGET_DATA.length; i++) {
            Object[] item = WIDGET_DATA[i];
            HomeWidgetInfoBean homeWidgetInfoBean = new HomeWidgetInfoBean();
            homeWidgetInfoBean.code = (String) item[0];
            homeWidgetInfoBean.sortNum = i;
            list.add(homeWidgetInfoBean);
        }
        return list;
    }

}
