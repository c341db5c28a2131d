/*
 * Declares the metrics a publish container exposes for monitoring: average and maximum delay, push
 * TPS, queue size and publish count. It also offers a count reset, servant delay and access to its
 * servants.
 */
package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.service.publish.MonitorablePublishServant;

/**
 * 모니터링 가능한 발송 컨테이너의 인터페이스를 정의한다.
 * @see com.alvavia.xpush.fw.service.publish.PublishContainer
 */
public interface MonitorablePublishContainer{

	public float getAverageDelay();

	public float getMaxDelay();

	public float getPushTps();

	public int getCountInQueue();

	public void resetPublishCount();

	public long getPublishCount();

	public MonitorablePublishServant[] getMonitorablePublishServants();
	
	public float getServantDelay();
}
