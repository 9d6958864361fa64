/*
 * Keeps devices in memory, keyed by deviceId. Adding a device stores it the first time and, after
 * that, merges chosen fields into the stored object. The database methods have empty bodies, so
 * nothing is written to or read from storage. Reads and removals work on the same table, and
 * getDevices exposes it directly.
 */
package com.elralio.smarthome.support.device;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.elralio.smarthome.support.util.Trans2PinYin;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class DeviceCache {
    /**
     * Static, so every DeviceCache instance shares one table. Hashtable locks each call on its
     * own, but not a whole iteration.
     */
    private static Hashtable<String, Device> hashTable = new Hashtable<>();

    public void add(@NonNull Device deviceInfoBean) {
        // Devices without an id are ignored, since the id is the key.
        if (TextUtils.isEmpty(deviceInfoBean.deviceId)) {
            return;
        }
        Device device = hashTable.get(deviceInfoBean.deviceId);
        // The first time, the given object itself is stored. Later adds copy fields into that
        // stored object, so references held elsewhere see the change.
        if (device == null) {
            device = deviceInfoBean;
            hashTable.put(deviceInfoBean.deviceId, device);
            if (deviceInfoBean.getAlias() != null) {
                deviceInfoBean.sortStr = Trans2PinYin.trans2PinYin(deviceInfoBean.getAlias().trim()).toLowerCase();
            } else {
                deviceInfoBean.sortStr = "";
            }
        } else {
            mergeDeviceInfo(device, deviceInfoBean);
        }
        // Device starts with cat 0, so the category is looked up only when the caller set cat to
        // -1.
        if(device.cat == -1){
            device.cat = DeviceInfoMap.getCategoryByType(device.type);
        }
    }

    /**
     * Only these fields are copied. type, password, versions, relationFlag and data keep their
     * stored values, and setAlias also rebuilds sortStr.
     */
    private void mergeDeviceInfo(Device orgi, Device newin) {
        orgi.setAlias(newin.getAlias());
        orgi.gwID = newin.gwID;
        orgi.areaName = newin.areaName;
        orgi.areaCode = newin.areaCode;
        orgi.status = newin.status;
        orgi.inner = newin.inner;
        orgi.extData = newin.extData;
    }

    public void addDatabaseCache(Device device) {
    }

    public void deleteDatabaseCache(Device device) {
    }

    public void clearDatabaseCache(String accountId) {
    }



    public void saveDatabaseCache() {
    }

    public void loadDatabaseCache(String accountId, String gateId) {
    }

    public void remove(@NonNull Device device) {
        if(device != null && device.deviceId != null){
            remove(device.deviceId);
        }
    }

    public void remove(@NonNull String deviceId) {
        Device device = hashTable.get(deviceId);
        deleteDatabaseCache(device);
        hashTable.remove(deviceId);
    }

    public void romoveByGatewayID(@NonNull String gatewayId){
        // The values view is backed by the table, so iterator.remove deletes those devices from
        // the cache.
        Iterator<Device> iterator = getDevices().iterator();
        while (iterator.hasNext()) {
            Device device = iterator.next();
            if (TextUtils.equals(device.gwID, gatewayId)) {
                iterator.remove();
            }
        }

    }

    public Device get(@NonNull String deviceId) {
        // Returns null itself for a null id, since Hashtable.get would throw.
        if(deviceId == null){
            return null;
        }
        return hashTable.get(deviceId);
    }

    public Collection<Device> getDevices() {
        // A live view, not a copy, so it changes as devices are added or removed.
        return hashTable.values();
    }

    public boolean contains(String device_id){
        return get(device_id) != null;
    }

    public void clear(){
        hashTable.clear();
    }

}
