package com.alvavia.xpush.service.notification;

import jp.ossc.nimbus.core.ServiceBase;

/**
 * Holds shared notification settings. Values are set only through the setters, with no validation.
 */
public class NotificationAttributeCommonService extends ServiceBase {

    /*
     * 멀티앱 여부
     *  - true : 다중 앱을 제공 서비스
     *  - false : 단일 앱을 제공 서비스
     */
    boolean isMultiApp = false;

    /*
     * Apns badge 사용 여부
     */
    boolean badge = false;
    
    /*
     * badge를 0 상태로만 유지할지 여부
     */
    boolean isBadgeOnlyStateZero = false;

    /*
     * Apns or Gcm 통신 실패시 재전송하는 전송 회수
     */
    int retries = 3;

    /**
     * {@link boolean}를 설정한다.
     * 
     * @param isMultiApp
     */
    public void setIsMultiApp(boolean isMultiApp) {
        this.isMultiApp = isMultiApp;
    }

    /**
     * {@link boolean}를 반환한다.
     * 
     * @return isMultiApp
     */
    public boolean getIsMultiApp() {
        return isMultiApp;
    }

    /**
     * {@link boolean}를 설정한다.
     * 
     * @param badge
     */
    public void setBadge(boolean badge) {
        this.badge = badge;
    }

    /**
     * {@link boolean}를 반환한다.
     * 
     * @return badge
     */
    public boolean getBadge() {
        return this.badge;
    }

    /**
     * {@link boolean}를 설정한다.
     * 
     * @param isBadgeOnlyStateZero
     */
    public void setIsBadgeOnlyStateZero(boolean isBadgeOnlyStateZero) {
        this.isBadgeOnlyStateZero = isBadgeOnlyStateZero;
    }

    /**
     * {@link boolean}를 반환한다.
     * 
     * @return isBadgeOnlyStateZero
     */
    public boolean getIsBadgeOnlyStateZero() {
        return this.isBadgeOnlyStateZero;
    }

    /**
     * {@link int}를 설정한다.
     * 
     * @param retries
     */
    public void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * {@link int}를 반환한다.
     * 
     * @return retries
     */
    public int getRetries() {
        return this.retries;
    }

}
