package com.alvavia.xpush.fw.service.publish;

/**
 * Management view of one container: throughput, delays, queue, servant and thread-pool figures.
 */
public interface TobePublishContainerServiceMBean {

	//push 처리 tps
	float getPushTps();

	//평균 push 처리 시간
	float getAverageDelay();
	
	//최대 queue 크기 -- Queue 각각 개수 확인 용도
	int getMaxCapacity();

	//최대 push 처리 시간
	float getMaxDelay();
	
	//하나의 Queue에서 처리하지 못한 item의 개수
	int getCountInQueue();

	int getMaxServantNum();

	int getServantNum();

	long getPushCount();

	long getReliCount();

	int getQueueCurrentCount();
	  
	int getQueueMaxSize();

	//QueueDelay의 평균 값의 합산값
	float getQueueAverageDelay();

	float getQueueMaxDelay();

	int getThreadPoolCurrentSize();

	int getThreadPoolSetMinSize();

	int getThreadPoolSetMaxSize();

	
}
