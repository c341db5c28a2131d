/*
 * Gathers GCM results for one send and builds a list of registration IDs that GCM reported as
 * NotRegistered as they are added. Both addGcmResult and addAllGcmResult check each result's error
 * code before storing it. The inactive list can also be filled directly without any check.
 */
package com.alvavia.xpush.service.notification.type;

import com.alvavia.xpush.service.notification.constants.GcmErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GcmResultSet은 Gcm Response를 추상화 한 객체입니다.
 */
public class GcmResultSet {
	private List<GcmResult> resultList;
	private List<String> inactiveRegistraionIds;
	private String messageID;
	
	/**
	 * The inactive check runs first, so a NotRegistered result puts its ID in both lists.
	 */
	public boolean addGcmResult(GcmResult gcmResult) {
		addInactiveRegistrationIds(gcmResult);
		return getResultList().add(gcmResult);
	}
	
	public boolean addAllGcmResult(GcmResult[] gcmResults) {
	    // For results with error codes [null, NotRegistered, Unavailable], only the second adds
	    // its ID to the inactive list; a null array throws here.
	    for(GcmResult gcmResult : gcmResults) {
            addInactiveRegistrationIds(gcmResult);
        }
		return getResultList().addAll(Arrays.asList(gcmResults));
	}
	
	public GcmResult[] getAllGcmResult() {
		return getResultList().toArray(new GcmResult[]{});
	}

	public void addInactiveRegistrationIds(GcmResult gcmResult) {
		GcmErrorCode errorCode = gcmResult.getErrorCode();
		
		// A null error code is skipped; only NotRegistered marks an ID as inactive.
		if(errorCode != null && errorCode.equals(GcmErrorCode.NotRegistered)) {
			addInactiveRegistraionIds(gcmResult.getRegistraionId());
		}
	}
	
	/**
	 * The list keeps duplicates, so the same ID reported twice appears twice.
	 */
	public boolean addInactiveRegistraionIds(String inactiveRegistraionId) {
		return getInactiveRegistraionIds().add(inactiveRegistraionId);
	}
	
	/**
	 * Adds the IDs as given, with no error code check.
	 */
	public boolean addAllInactiveRegistraionIds(String[] inactiveRegistraionIds) {
		return getInactiveRegistraionIds().addAll(Arrays.asList(inactiveRegistraionIds));
	}
	
	public String[] getAllInactiveRegistraionIds() {
		return getInactiveRegistraionIds().toArray(new String[]{});
	}

	public List<GcmResult> getResultList() {
		if(resultList == null) resultList = new ArrayList<GcmResult>();
		return resultList;
	}

	public void setResultList(List<GcmResult> resultList) {
		this.resultList = resultList;
	}

	public List<String> getInactiveRegistraionIds() {
		if(inactiveRegistraionIds == null) inactiveRegistraionIds = new ArrayList<String>();
		return inactiveRegistraionIds;
	}

	public void setInactiveRegistraionIds(List<String> inactiveRegistraionIds) {
		this.inactiveRegistraionIds = inactiveRegistraionIds;
	}

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	@Override
	public String toString() {
		return "GcmResultSet [messageID=" + messageID + ", inactiveRegistraionIds=" + inactiveRegistraionIds + ", resultList="
				+ resultList + "]";
	}
}
