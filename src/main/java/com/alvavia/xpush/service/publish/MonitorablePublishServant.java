package com.alvavia.xpush.service.publish;

import com.alvavia.xpush.fw.service.publish.MonitorableServant;

/**
 * Servant Monitor를 통해 모니터링 가공을 할 수 있도록 하는 인터페이스
 * 
 */
public interface MonitorablePublishServant extends MonitorableServant {

	/**
	 * 현재 메시지 전송 횟수
	 * 
	 * @return	메시지 전송 횟수
	 */
	public long getPublishCount();
	
	/**
	 * 구독 정보를 획득한다.
	 * 
	 * @return	구독정보
	 */
	public String getSubscriptionReport(int maxMessageID);
	
}
