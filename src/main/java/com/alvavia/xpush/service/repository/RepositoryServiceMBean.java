/*
 * Read-only getters for monitoring: capacity, size and state of the insert, update and select
 * queues; maximum sizes of four handler thread pools; a failure count and its limit; a database
 * retry period in milliseconds; and active, idle and maximum counts of the DBCP connection pool.
 */
package com.alvavia.xpush.service.repository;

public interface RepositoryServiceMBean {
	public int getInsertMsgQueueMaxCapacity();
	public int getInsertMsgQueueSize();
	public int getInsertMsgQueueState();

	public int getUpdateMsgQueueMaxCapacity();
	public int getUpdateMsgQueueSize();
	public int getUpdateMsgQueueState();

	public int getSelectMsgQueueMaxCapacity();
	public int getSelectMsgQueueSize();
	public int getSelectMsgQueueState();
	
	public int getProviderHandlerThreadPoolMax();
	public int getRequestHandlerThreadPoolMax();
	public int getResponseHandlerThreadPoolMax();
	public int getTopicHandlerThreadPoolMax();
	
	public int getFailCount();
	public int getFailCountLimit();
	
	public long getTimeRetryDBPeriodMillis();
	
	public int getDbcpConnectionPoolActiveCount();
	public int getDbcpConnectionPoolIdleCount();
	public int getDbcpConnectionPoolMaxCount();
	
}
