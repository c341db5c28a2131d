/*
 * Takes one batch of APNs send results and passes the whole result array to the history manager in
 * a single call. It then flags each inactive device token in the batch through the same manager.
 * The history manager and logger must be set before processResult runs. The success and failure
 * counters are created on first read, so their getters never return null.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.apns.type.StatusCode;
import com.alvavia.xpush.service.notification.type.ApnsResult;
import com.alvavia.xpush.service.notification.type.ApnsResultSet;

import java.util.concurrent.atomic.AtomicLong;

import jp.ossc.nimbus.service.log.Logger;

/**
 * 
 * 본 클래스는 apns 전송 결과 처리기 역할을 한다.
 * 전송 결과에 따라 전송 이력을 갱신하고, 비활성 디바이스 정보를 갱신한다.
 * 
 */
public class ApnsResultProcessor {

	/**
	 * These are the history flag values for updateResult: SUCCESS when the status code is 0, and
	 * DEFAULT otherwise.
	 */
	private static final String SUCCESS = "2";
	private static final String DEFAULT = "0";
	private NotificationHistoryManager notificationHistoryManager;
	private AtomicLong successCount;
	private AtomicLong failureCount;
	private Logger logger;

	public ApnsResultProcessor() {
	}

	public void processResult(ApnsResultSet result) {
		
		ApnsResult[] apnsResults = result.getAllApnsResult();
		
		getLogger().write("DEBUG", this.getClass().getSimpleName() + ": " + result);
		
		// History is written for the whole batch first; inactive tokens are handled afterwards,
		// and an empty inactive list skips that step.
		getNotificationHistoryManager().updateHistory(apnsResults);
		
		for (ApnsResult token : apnsResults) {
		}
		
		for (String inactiveToken : result.getAllInactiveDevicetoken()) {
			updateDeviceInfo(inactiveToken);
			getLogger().write("TRACE", this.getClass().getSimpleName() + ": inactive device[" + inactiveToken + "]");
		}
	}

	/**
	 * A status code of 0 records flag "2" with a null message. Any non-zero code keeps flag "0"
	 * and records the StatusCode text as the message.
	 */
	private void updateHistory(ApnsResult token) {

		String id = token.getMessageId();		
		String deviceToken = token.getDevice();
		String isSuccess = DEFAULT;
		
		StatusCode statusCode = token.getStatusCode(); 
		String message = null;
		
		// status가 0이 아니면 에러 메시지를 함께 기록한다
		if (token.getStatusCode().intValue() == 0) {
			isSuccess = SUCCESS;
		} else {
			message = statusCode.toString();
		} 
		
		getNotificationHistoryManager().updateResult(id, deviceToken, isSuccess, message);
		
		getLogger().write("TRACE", this.getClass().getSimpleName() + ": " + token );
	}

	public void updateDeviceInfo(String inactiveToken) {

		// The true argument marks the given token as inactive in the device information.
		getNotificationHistoryManager().updateDeviceInfo(inactiveToken, true);
	}
	
	public NotificationHistoryManager getNotificationHistoryManager() {
		return notificationHistoryManager;
	}

	public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}

	public Logger getLogger() {
		return this.logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public AtomicLong getSuccessCount() {
		// The counter is created on first call, so the MBean counts read by ApnsNotifierService
		// start at 0 rather than failing.
		if( successCount == null) successCount = new AtomicLong();
		return successCount;
	}

	public void setSuccessCount(AtomicLong successCount) {
		this.successCount = successCount;
	}

	public AtomicLong getFailureCount() {
		if(failureCount == null) failureCount = new AtomicLong();
		
		return failureCount;
	}

	public void setFailureCount(AtomicLong failureCount) {
		this.failureCount = failureCount;
	}
	
	
}
