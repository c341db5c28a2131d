/*
 * Sorts device IDs by platform into two sets, so an ID added twice to the same platform is stored
 * once. Both sets are created on first use, and isEmpty is true only when both are empty.
 */
package com.alvavia.xpush.service.notification.type;

import java.util.HashSet;
import java.util.Set;

public class DeviceIDs {
	private Set<String> iosDevicesSet;
	private Set<String> androidDevicesSet;

	@Override
	public String toString() {
		return "DeviceIDs [iosDevicesSet=" + iosDevicesSet + ", androidDevicesSet=" + androidDevicesSet + "]";
	}

	/**
	 * Returns false when the ID is already in the set, for example when the same token is added
	 * twice.
	 */
	public boolean addIosDevice(String deviceId) {
		if(getIosDevicesSet() == null) setIosDevicesSet(new HashSet<String>());
		return getIosDevicesSet().add(deviceId);
	}

	/**
	 * Array order follows HashSet iteration, not the order in which IDs were added.
	 */
	public String[] getIosDevices() {
		return getIosDevicesSet().toArray(new String[getIosDevicesSet().size()]);
	}

	/**
	 * The getter creates the set on demand and never returns null, so only emptiness decides the
	 * result.
	 */
	public boolean hasIosDevices() {
		if(getIosDevicesSet()== null || getIosDevicesSet().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	public boolean addAndroidDevice(String deviceId) {
		if(getAndroidDevicesSet() == null) setAndroidDevicesSet(new HashSet<String>());
		return getAndroidDevicesSet().add(deviceId);
	}

	public String[] getAndroidDevices() {
		return getAndroidDevicesSet().toArray(new String[getAndroidDevicesSet().size()]);
	}

	public boolean hasAndroidDevices() {
		if(getAndroidDevicesSet() == null || getAndroidDevicesSet().isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * True when neither platform has an ID, including before anything was added.
	 */
	public boolean isEmpty() {
		if(!hasIosDevices() && !hasAndroidDevices()) {
			return true;
		} else {
			return false;
		}
	}

	public Set<String> getIosDevicesSet() {
		if(iosDevicesSet == null) iosDevicesSet = new HashSet<String>();
		return iosDevicesSet;
	}

	public void setIosDevicesSet(Set<String> iosDevicesSet) {
		this.iosDevicesSet = iosDevicesSet;
	}

	public Set<String> getAndroidDevicesSet() {
		if(androidDevicesSet == null) androidDevicesSet = new HashSet<String>();
		return androidDevicesSet;
	}

	public void setAndroidDevicesSet(Set<String> androidDevicesSet) {
		this.androidDevicesSet = androidDevicesSet;
	}
}
