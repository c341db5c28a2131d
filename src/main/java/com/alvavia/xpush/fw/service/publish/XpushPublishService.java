/*
 * Exposes a publisher service's runtime statistics as an MBean: client and pushed-message totals
 * summed over its containers, start and reset dates, JVM heap figures and main-queue metrics.
 * Every getter recomputes its value on each call, from tobepublisherService or Runtime, and stores
 * it in the matching field before returning it. Those fields therefore hold only the last value
 * read, never a live one. The publisher-backed getters dereference tobepublisherService, so
 * same-package code must assign it before they run.
 */
package com.alvavia.xpush.fw.service.publish;

import java.util.Date;

import jp.ossc.nimbus.core.ServiceManagerFactory;

public class XpushPublishService implements XpushPublishServiceMBean 
{
	/**
	 * MBean 프로퍼티 Implements
	 */
	@Override
	public int getTotalClientCount()
	{
	    // Sums getServantNum over containers 0 to getXpushContainerCount()-1. For example, three
	    // containers with 2, 5 and 0 servants give 7. The field is zeroed first so repeated calls
	    // do not add onto the previous total.
	    int tempCount = 0;
        totalClientCount = 0; // totalClientCount를 초기화한다.

        for (int i = 0; i < getXpushContainerCount(); i++)
        {
            tempCount = tobepublisherService.containerList.get(i).getServantNum();
            totalClientCount += tempCount;
        }

        return totalClientCount;
	}
	
	@Override
	public long getTotalPushedCount() 
	{
	    long tempCount = 0;
	    totalPushedCount = 0; // 이제부터 계산한다.

        for (int i = 0; i < getXpushContainerCount(); i++)
        {
            // Each container is cast to MonitorablePublishContainer to read its publish count, so
            // every entry in containerList must be of that type or the call throws
            // ClassCastException.
            tempCount = ((MonitorablePublishContainer) tobepublisherService.containerList.get(i)).getPublishCount();
            totalPushedCount += tempCount;
        }
        
		return totalPushedCount;
	}
	
	@Override
	public Date getTimeStart()
	{
        timeStart = tobepublisherService.getStartDate();
        return timeStart;
	}

	@Override
	public Date getTimeReset() {
	    timeReset = tobepublisherService.getStatusResetDate();
	    return timeReset;
	}

	@Override
	public Date getTimeCurrent() {
	    timeCurrent = new Date();
	    return timeCurrent;
	}

	@Override
	public long getMemoryMax() {
	    memoryMax = Runtime.getRuntime().maxMemory();
		return memoryMax;
	}

	@Override
	public long getMemoryTotalHeap() {
	    memoryTotalHeap = Runtime.getRuntime().totalMemory();
		return memoryTotalHeap;
	}

	@Override
	public long getMemoryFreeHeap() {
	    memoryFreeHeap = Runtime.getRuntime().freeMemory();
		return memoryFreeHeap;
	}

	@Override
	public long getMemoryUsedHeap() {
	    // Total and free are read by two separate Runtime calls. For example, a 256 MB total with
	    // 100 MB free gives 156 MB used.
	    memoryUsedHeap = getMemoryTotalHeap() - getMemoryFreeHeap();
		return memoryUsedHeap;
	}

    /**
     * @see com.alvavia.xpush.fw.service.publish.XpushPublishServiceMBean#getMainCountInQueue()
     */
    public int getMainCountInQueue()
    {
        mainCountInQueue = tobepublisherService.queues.getCountInQueue();
        return mainCountInQueue;
    }

    /**
     * @see com.alvavia.xpush.fw.service.publish.XpushPublishServiceMBean#getMainQueueAverageMessageInQueue()
     */
    public float getMainQueueAverageMessageInQueue()
    {
        mainQueueAverageMessageInQueue = tobepublisherService.getQueueStatusCollector().getAverageCountInQueue();
        return mainQueueAverageMessageInQueue;
    }

    /**
     * @see com.alvavia.xpush.fw.service.publish.XpushPublishServiceMBean#getMainQueueWaitingRatio()
     */
    public float getMainQueueWaitingRatio()
    {
        // Scales the collector's ratio to a percentage, so 0.25 becomes 25.0.
        mainQueueWaitingRatio = tobepublisherService.getQueueStatusCollector().getWaitingRatio()*100;
        return mainQueueWaitingRatio;
    }

	@Override
	public int getXpushContainerCount() {
	    xpushContainerCount = tobepublisherService.containerNum;
		return xpushContainerCount;
	}

	@Override
	public int getXpushServantCount() {
        // Looks up the container factory by the service name the publisher holds, through Nimbus
        // ServiceManagerFactory, and reports the maximum configured on the factory rather than a
        // live count.
        TobePublishContainerFactoryService publishContainerFactoryService = (TobePublishContainerFactoryService)ServiceManagerFactory.getServiceObject(tobepublisherService.getPublishContainerFactoryServiceName());
        xpushServantCount = publishContainerFactoryService.getMaxServantNum();
		return xpushServantCount;
	}
	
	
	/**
	 * Package-private with no setter in this class; it is the source of every client, message,
	 * date and queue figure.
	 */
	TobePublisherService tobepublisherService;
	

    // < MBean 특성 >
	// < Client Status >
    int xpushContainerCount;
    int xpushServantCount;
    int totalClientCount;
	
    // < Message Status >
    long totalPushedCount;

    // < Running Status >
    Date timeStart;
    Date timeReset;
    Date timeCurrent;
    long memoryMax;
    long memoryTotalHeap;
    long memoryFreeHeap;
    long memoryUsedHeap;	

    // < Main Queue Status >
    int mainCountInQueue;
    float mainQueueAverageMessageInQueue;
    float mainQueueWaitingRatio;
    
    public XpushPublishService()
    {
        
    }
    
    boolean xpushReload;

}
