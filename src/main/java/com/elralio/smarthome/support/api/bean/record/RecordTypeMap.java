/*
 * Static lookup from an alarm code to a view type number and an argument class. The rows in data
 * become RecordTypeBean entries once, when the class is initialized, keyed by their first column.
 * For a null or unlisted code, the two getters fall back to 0 and String.class.
 */
package com.elralio.smarthome.support.api.bean.record;

import java.util.HashMap;

public class RecordTypeMap {
    public static class RecordTypeBean{
        public String alarmCode;
        public int viewType;
        public Class clazz;
        /**
         * Expects a row of the form code, Integer, Class. A shorter row or other types throw while
         * the class is being initialized.
         */
        public RecordTypeBean(Object[] objects){
            alarmCode = (String) objects[0];
            viewType = (int)objects[1];
            clazz = (Class) objects[2];
        }
    }
    /**
     * Each row gives an alarm code, a view type and the class for its arguments; several codes can
     * share one view type.
     */
    private final static Object [][] data = new Object[][]{
            {"Dev0201",1, UnlockRecordArgs.class},
            {"Dev0202",1, UnlockRecordArgs.class},
            {"Dev0203",1, UnlockRecordArgs.class},
            {"Dev0204",1, UnlockRecordArgs.class},
            {"Dev0503",2, CurtainRecordArgs.class},
            {"SCENE0001",3, String.class},
    };
    private final static HashMap<String, RecordTypeBean> dataMap = new HashMap<>();
    static{
        // A duplicate code in data would keep only its last row, because put overwrites.
        for(int i = 0; i < data.length; i++){
            RecordTypeBean bean = new RecordTypeBean(data[i]);
            dataMap.put((String) data[i][0], bean);
        }
    }
    /**
     * Example: "Dev0503" gives 2, while null or an unlisted code gives 0.
     */
    public static int getViewType(String alarmCode){
        if(alarmCode != null){
            RecordTypeBean bean = dataMap.get(alarmCode);
            if(bean != null){
                return bean.viewType;
            }
        }
        return 0;
    }
    /**
     * Example: "Dev0201" gives UnlockRecordArgs.class. An unknown code gives String.class, the
     * same class that the SCENE0001 row maps to.
     */
    public static Class getClass(String alarmCode){
        if(alarmCode != null){
            RecordTypeBean bean = dataMap.get(alarmCode);
            if(bean != null){
                return bean.clazz;
            }
        }
        return String.class;
    }
}
