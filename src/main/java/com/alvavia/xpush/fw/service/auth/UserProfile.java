package com.alvavia.xpush.fw.service.auth;

/**
 * The user a client signed in as: id and password.
 */
public class UserProfile {

	private String id;
	private String password;

	public UserProfile() {
	}

	public UserProfile(String id, String password) {
		this.id = id;
		this.password = password;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
