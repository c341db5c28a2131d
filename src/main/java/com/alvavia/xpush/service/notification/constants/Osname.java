/*
 * Maps the two mobile platforms to fixed integer codes and back; valueOf(int) returns null for any
 * code other than 0x01 or 0x02.
 */
package com.alvavia.xpush.service.notification.constants;

public enum Osname {
	iOS(0x01), Android(0x02);
	private int value;

	private Osname(int value) {
		this.value = value;
	}

	public static Osname valueOf(int val) {
		switch (val) {
		case 0x01:
			return iOS;
		case 0x02:
			return Android;
		}
		return null;
	}

	public int intValue() {
		return value;
	}
}
