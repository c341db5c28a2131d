package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.service.notification.constants.GcmErrorCode;
import com.alvavia.xpush.service.notification.type.GcmResult;
import com.alvavia.xpush.service.notification.type.GcmResultSet;

import java.util.concurrent.atomic.AtomicLong;

import jp.ossc.nimbus.service.log.Logger;

/**
 * <pre>
 * GCM Server로 부터 푸시메시지를 전송한 후, 받은 결과를 처리하는 프로세서
 *  
 * Title            : GcmResultProcessor  
 * Description      : GCM Server로 부터 푸시메시지를 전송한 후, 받은 결과를 처리한다.
 * </pre>
 */
public class GcmResultProcessor {

    /**
     * History result codes: "2" is written only when a result has no error code, and "0" in every
     * other case.
     */
    private static final String SUCCESS = "2";
    private static final String DEFAULT = "0";

    private NotificationHistoryManager notificationHistoryManager;
    
    private AtomicLong successCount;
    private AtomicLong failureCount;
    
    private Logger logger;
    
    /**
     * <pre>
     * GCM Server로 부터 푸시메시지를 전송한 후, 받은 결과를 처리한다.
     * 
     * 1. 받은 결과로 history를 업데이트한다.
     * 2. 받은 결과 중 새로운 RegistraionId를 받은 경우, 기존 RegistraionId를 비활성 목록에 저장한다.
     * 3. 비활성 목록의 RegistraionId에 대해 DeviceInfo 테이블을 업데이트한다.
     * </pre>
     * @param result GCM Server로 부터 받은 푸시메시지 결과
     */
    public void processResult(GcmResultSet result) {
        // The result set must not be null. Every GcmResult in it is written to history before any
        // inactive ids are collected, so a row is recorded even for a token that is deactivated
        // below.
        GcmResult[] gcmResults = result.getAllGcmResult();
        
        getLogger().write("DEBUG", getClass().getSimpleName()+": "+result);
        
        String messageId = result.getMessageID();
        
        // 1. history 기본값 업데이트
        getNotificationHistoryManager().updateHistory(gcmResults, messageId);
        
        // 2. 예외상황 처리
        for (GcmResult gcmResult : gcmResults) {
            // 새로운 등록아이디를 받은 경우 기존 등록아이디를 비활성 목록에 추가
            if (gcmResult.getUpdatedRegistraionId() != null) {
                getLogger().write("TRACE", getClass().getSimpleName()+": RegistraionId:"+gcmResult.getRegistraionId()+", UpdatedRegistraionId:"+gcmResult.getUpdatedRegistraionId());
                // The old registration id is marked inactive, not the updated one. The new id is
                // only logged here.
                result.addInactiveRegistraionIds(gcmResult.getRegistraionId());
            }
        }
        
        // 비활성 등록아이디의 디바이스정보 업데이트
        for (String registraionId : result.getAllInactiveRegistraionIds()) {
            this.updateDeviceInfo(registraionId);
        }
    }
    
    /**
     * <pre>
     * GCM Server로 부터 받은 푸시메시지 전송 결과를 history 테이블에 업데이트한다.
     * </pre>
     * @param gcmResult 결과
     * @param messageId 결과의 메세지 아이디
     */
    private void updateHistory(GcmResult gcmResult, String messageId) {
        String deviceToken = gcmResult.getRegistraionId();
        // Starts as "0". Only a null error code turns it into "2". Example: a result carrying an
        // error code is stored as result "0" with the code's toString() as the error text.
        String result = DEFAULT;
        String error = null;
        GcmErrorCode errorCode = gcmResult.getErrorCode();
        
        if (gcmResult.getErrorCode() == null) {
            result = SUCCESS;
        } else {
            error = errorCode.toString();
        }
        getNotificationHistoryManager().updateResult(messageId, deviceToken, result, error);
        getLogger().write("TRACE", getClass().getSimpleName()+": "+gcmResult);
    }

    /**
     * <pre>
     * RegistraionId값을 받았지만, 사용할수 없는 결과인경우, DeviceInfo 테이블을 업데이트한다.
     * </pre>
     * @param registraionId 업데이트할 RegistraionId
     *
     */
    public void updateDeviceInfo(String registraionId) {
        // Always passes true, so this method only ever applies the unusable-id update and never
        // reverses it.
        getNotificationHistoryManager().updateDeviceInfo(registraionId, true);
    }

    /**
     * {@link NotificationHistoryManager}을 반환한다.
     * 
     * @return notificationHistoryManager
     */
    public NotificationHistoryManager getNotificationHistoryManager() {
        return notificationHistoryManager;
    }

    /**
     * {@link NotificationHistoryManager}을 설정한다.
     * 
     * @param notificationHistoryManager
     */
    public void setNotificationHistoryManager(NotificationHistoryManager notificationHistoryManager) {
        this.notificationHistoryManager = notificationHistoryManager;
    }
    
    /**
     * {@link Logger}을 반환한다.
     * 
     * @return logger
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * {@link Logger}을 설정한다.
     * 
     * @param logger
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * {@link AtomicLong}를 반환한다.
     * 
     * @return successCount
     */
    public AtomicLong getSuccessCount() {
        // Created on first access when no counter was injected. Calling the setter later replaces
        // the counter, and counts held by the old instance are not carried over.
        if (this.successCount == null) {
            this.successCount = new AtomicLong();
        }
        return this.successCount;
    }

    /**
     * {@link AtomicLong}를 설정한다.
     * 
     * @param successCount
     */
    public void setSuccessCount(AtomicLong successCount) {
        this.successCount = successCount;
    }

    /**
     * {@link AtomicLong}를 반환한다.
     * 
     * @return failureCount
     */
    public AtomicLong getFailureCount() {
        if (this.failureCount == null) {
            this.failureCount = new AtomicLong();
        }
        return this.failureCount;
    }

    /**
     * {@link AtomicLong}를 설정한다.
     * 
     * @param failureCount
     */
    public void setFailureCount(AtomicLong failureCount) {
        this.failureCount = failureCount;
    }
    
}
