/*
 * Immutable key and value pair attached to a notification, both fixed at construction.
 */
package com.alvavia.xpush.service.notification.type;

/**
 * Notification에 덧붙이는 사용자 파라미터(key, value)
 *
 */
public class UserParam {
	private final String key;
	private final String value;

	public UserParam(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
