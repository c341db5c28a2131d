package com.alvavia.xpush.fw.service.publish;

import java.util.Date;

/**
 * XpushPublishService의 MBean 인터페이스
 * 
 */
public interface XpushPublishServiceMBean
{
    /**
     * 클라이언트 수를 구하기 위한 함수
     * @return 클라이언트 수
     */
    public int getTotalClientCount();
    
    /**
     * 전송한 총 메시지 수대한 접근자
     * @return 총 전송 메시지 수
     */
    public long getTotalPushedCount();
    
    /**
     * 시작 날짜에 대한 접근자
     * @return 시작 날짜
     */
    public Date getTimeStart();
    
    /**
     * 초기화 날짜에 대한 접근자
     * @return 초기화 날짜
     */
    public Date getTimeReset();
    
    /**
     * 현재 날짜에 대한 접근자
     * @return 현재 날짜
     */
    public Date getTimeCurrent();
 
    /**
     * 최대 메모리 크기에 대한 접근자
     * @return 최대 메모리 크기
     */
    public long getMemoryMax();
    
    /**
     * Total Heap 크기에 대한 접근자
     * @return 총 heap 크기
     */
    public long getMemoryTotalHeap();
    
    /**
     * Free Heap 크기에 대한 접근자
     * @return free heap 크기
     */
    public long getMemoryFreeHeap();
    
    /**
     * Used Heap 크기에 대한 접근자
     * @return used heap 크기
     */
    public long getMemoryUsedHeap();
    
    /**
     * 메인 queue에 담긴 메시지 수
     * @return 메인 queue에 담긴 메시지 수
     */
    public int getMainCountInQueue();
    
    /**
     * 메인 큐에 담긴 평균 메시지 수
     * @return 메인 큐에 담긴 평균 메시지 수
     */
    public float getMainQueueAverageMessageInQueue();
    
    /**
     * 메인 큐 대기 비율(백분율)
     * @return 메인 큐 대기 비율(백분율)
     */
    public float getMainQueueWaitingRatio();
	
	/**
	 * Xpush Container 개수
	 * <p>이 값은 하나의 퍼블리시 서비스에 대한 Container 개수이다.</p>	 
	 * @return Xpush Container 개수
	 */
	public int getXpushContainerCount();
	
	/**
	 * 퍼블리시 Container 팩토리에 설정된 최대 Servant 개수
	 * @return 최대 Servant 개수
	 */
	public int getXpushServantCount();
}
