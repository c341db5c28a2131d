/*
 * Splits Device objects by platform into two sets that are created only by the first add.
 * Duplicates are judged by Device's equals and hashCode.
 */
package com.alvavia.xpush.service.notification.type;

import java.util.HashSet;
import java.util.Set;

/**
 * 각 OS 타입별 Device 들을 분류
 *
 */
public class DeviceSet {

	private Set<Device> iosDevices;
	private Set<Device> androidDevices;
	public boolean addIosDevice(Device device) {
		if(iosDevices == null) iosDevices = new HashSet<Device>();
		return iosDevices.add(device);
	}
	/**
	 * Throws NullPointerException if no iOS device was ever added, so callers should check
	 * hasIosDevices first.
	 */
	public Device[] getIosDevices() {
		return iosDevices.toArray(new Device[]{});
	}
	public boolean hasIosDevices() {
		if(iosDevices == null || iosDevices.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
	public boolean addAndroidDevice(Device device) {
		if(androidDevices == null) androidDevices = new HashSet<Device>();
		return androidDevices.add(device);
	}
	/**
	 * Throws NullPointerException before any Android add, as getIosDevices does for iOS.
	 */
	public Device[] getAndroidDevices() {
		return androidDevices.toArray(new Device[]{});
	}
	public boolean hasAndroidDevices() {
		if(androidDevices == null || androidDevices.isEmpty()) {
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
}
