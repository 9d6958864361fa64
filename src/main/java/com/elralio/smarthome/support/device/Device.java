/*
 * Holds one device, mapped from JSON where thingId becomes deviceId and productCode becomes type.
 * The fields data, cacheData and thingData are left out when it is serialized. The shown name
 * comes from DeviceInfoMap using type and alias, and sortStr keeps the lower-case pinyin of that
 * name as a sort key. relationFlag decides whether the device counts as shared or owned.
 */
package com.elralio.smarthome.support.device;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;
import com.elralio.smarthome.support.device.bean.ThingData;
import com.elralio.smarthome.support.util.Trans2PinYin;

public class Device {

    // 设备id
    @JSONField(name = "thingId")
    public String deviceId;

    // 设备产品码
    @JSONField(name = "productCode")
    public String type;

    public String shareSource;
    public String softVersion;
    public String protocolVersion;
    public String password;
    public String relationFlag;
    public String parentThing;

    public String gwID;

    // 设备的名称
    public String alias;

    // 0表示离线，其它表示在线
    public int status = 1;

    public int cat=0;

    /**
     * status starts at 1, so a device is online unless it is set to exactly 0.
     */
    public boolean isOnLine() {
        return status != 0;
    }

    // 区域ID
    public String areaCode;

    // 区域名称
    public String areaName;

    public int inner;

    public String extData;

    // 时间
    public String time;

    @JSONField(serialize = false)
    public String data;
    public String version;

    @JSONField(serialize = false)
    public Object cacheData;// 缓存不是json数据，可能是其它对象

    @JSONField(serialize = false)
    public ThingData thingData;

    /**
     * Created on first access, so this never returns null.
     */
    public ThingData getThingData() {
        if (thingData == null) {
            thingData = new ThingData();
        }
        return thingData;
    }

    /**
     * sortStr is built from the resolved name that getAlias returns, not from the raw value passed
     * in.
     */
    public void setAlias(String name) {
        alias = name;
        if(name == null) {
            sortStr = "";
        }else {
            sortStr = Trans2PinYin.trans2PinYin(getAlias().trim()).toLowerCase();
        }
    }

    public String getAlias(){
        return DeviceInfoMap.getNameByTypeAndName(type,alias);
    }

    public String getAreaName(){
        if(TextUtils.isEmpty(areaName)) return MainApplication.getApplication().getString(R.string.no_area);
        return areaName;
    }

    public String sortStr = "";

    /**
     * Only rebuilt when null. The field starts as "", so that happens only after something sets it
     * to null.
     */
    public String getSortStr(){
        if(sortStr == null){
            if(alias==null){
                sortStr="";
            }else {
                sortStr = Trans2PinYin.trans2PinYin(getAlias().trim()).toLowerCase();
            }
        }
        return sortStr;
    }

    /**
     * Any value other than "1", including null, counts as shared.
     */
    public boolean isShared(){
        return !TextUtils.equals("1", relationFlag);
    }

    /**
     * Null counts as not owned, and any value other than "0" counts as owned.
     */
    public boolean isHad(){
        if(relationFlag==null)
            return false;
        return !TextUtils.equals("0", relationFlag);
    }
}
