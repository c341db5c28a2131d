package com.alvavia.xpush.service.connection;

import java.io.Serializable;

/**
 * XPush Cluster의 공유 자료구조(MultiMap)의 키로 사용되는 사용자 정보로,
 * 사용자 ID만으로 비교된다.
 */
public class User implements Serializable {
	private static final long serialVersionUID = -2905405815307744514L;
	private String userID;
	
	/**
	 * 사용자 ID를 반환한다.
	 * 
	 * @return 사용자 ID
	 */
	public String getUserID() {
		return userID;
	}
	
	/**
	 * 사용자 ID를 전달한다.
	 * 
	 * @param userID 사용자 ID
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	@Override
	public int hashCode() {
		return (userID == null) ? 0 : userID.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof User)) return false;
		User other = (User)obj;
		
		if (userID == null) return other.userID == null;
		return userID.equals(other.userID);
	}

	@Override
	public String toString() {
		return "User [userID=" + userID + "]";
	}
}
