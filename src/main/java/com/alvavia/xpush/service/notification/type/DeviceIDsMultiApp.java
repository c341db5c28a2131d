/*
 * Keeps, for each platform, a map from device ID to the app identifier that device belongs to.
 * Because these are maps, adding the same device ID again replaces its earlier identifier instead
 * of adding a second entry. isEmpty is true only when both maps are empty.
 */
package com.alvavia.xpush.service.notification.type;

import java.util.HashMap;
import java.util.Map;

public class DeviceIDsMultiApp {
    Map<String, String> iosDevicesMap = new HashMap<String, String>();
    Map<String, String> androidDevicesMap = new HashMap<String, String>();

    @Override
    public String toString() {
        return "DeviceIDs [iosDevicesSet=" + iosDevicesMap + ", androidDevicesSet=" + androidDevicesMap + "]";
    }

    /**
     * A repeated deviceId overwrites the stored bundle_id; put does not keep both.
     */
    public void addIosDevice(String deviceId, String 	bundle_id) {
        if(getIosDevicesMap() == null)
            setIosDevicesMap(new HashMap<String, String>());
        getIosDevicesMap().put(deviceId, bundle_id);
    }

    /**
     * Returns the field itself, a live raw Map, and skips the on-demand creation in
     * getIosDevicesMap; after setIosDevicesMap(null) it returns null.
     */
    public Map getIosDevices() {
        return iosDevicesMap;
    }

    public boolean hasIosDevices() {
        if(getIosDevicesMap()== null || getIosDevicesMap().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same replace-on-duplicate rule as addIosDevice, keyed by deviceId.
     */
    public void addAndroidDevice(String deviceId, String app_id) {
        if(getAndroidDevicesMap() == null)
            setAndroidDevicesMap(new HashMap<String,String>());
        getAndroidDevicesMap().put(deviceId, app_id);
    }

    /**
     * Like getIosDevices, returns the live field and can be null after setAndroidDevicesMap(null).
     */
    public Map getAndroidDevices() {
        return androidDevicesMap;
    }

    public boolean hasAndroidDevices() {
        if(getAndroidDevicesMap() == null || getAndroidDevicesMap().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public boolean isEmpty() {
        if(!hasIosDevices() && !hasAndroidDevices()) {
            return true;
        } else {
            return false;
        }
    }

    public Map<String, String> getIosDevicesMap() {
        if(iosDevicesMap == null) iosDevicesMap = new HashMap<String,String>();
        return iosDevicesMap;
    }

    public void setIosDevicesMap(Map<String, String> iosDevicesMap) {
        this.iosDevicesMap = iosDevicesMap;
    }

    public Map<String, String> getAndroidDevicesMap() {
        if(androidDevicesMap == null) androidDevicesMap = new HashMap<String,String>();
        return androidDevicesMap;
    }

    public void setAndroidDevicesMap(Map<String, String> androidDevicesMap) {
        this.androidDevicesMap = androidDevicesMap;
    }
}
