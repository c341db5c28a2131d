package com.alvavia.xpush.service.notification;

/**
 * ApnsNotifierService의 각종 운영 정보를 관찰하기 위한 인터페이스 MBean .
 */
public interface ApnsNotifierServiceMBean {

	/**
	 * 키스토어 파일 위치 얻기
	 * 
	 * @return Keystore 파일 위치
	 */
	public String getKeystorePath();

	
	/**
	 * 재시도 횟수.
	 * @return
	 */
	public int getRetries();
}
