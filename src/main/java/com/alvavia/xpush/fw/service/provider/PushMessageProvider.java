package com.alvavia.xpush.fw.service.provider;

import com.alvavia.xpush.fw.service.publish.Publishable;
import com.alvavia.xpush.fw.service.queue.MonitorablePushMessageQueueService;

/**
 * 메시지를 푸시하는데 사용되는 기본적인 메소드들을 정의하는 인터페이스.
 *
 */
public interface PushMessageProvider {
	/**
	 * PushMessageQueueService를 PushMessageProvider에 설정한다.
	 * @param queueService PushMessageProvider에 설정 할 PushMessageQueueService
	 */
	void setQueues(MonitorablePushMessageQueueService queueService);
	
	/**
	 * PushMessageProvider에 설정한 PushMessageQueueService를 반환한다.
	 * @return 설정한 PushMessageQueueService
	 */
	MonitorablePushMessageQueueService getQueues();
	
	/**
	 * 하나의 메시지를 서비스 메시지로부터 수신한다.
	 * @param message 관리자가 전송할 메시지
	 */
	void receiveMessage(Publishable message);

	/**
	 * 여러개의 메시지를 서비스 메시지로부터 수신한다.
	 * @param messages 관리자가 전송할 메시지들
	 */
	void receiveMessage(Publishable[] messages);
}
