/*
 * Wraps a LinkedBlockingDeque as a Nimbus service shared by producers and consumers. The deque is
 * built in startService, bounded by maxCapacity when that is positive, so capacity must be set
 * before start and the other methods used only after it. queueState gates only offer and
 * remainingCapacity, which give false and 0 when blocked; put, putFirst, take and drainTo ignore
 * the flag. Stopping blocks the queue and writes each queued message with action RELI or RECT to a
 * recover file through RecoverFile.
 */
package com.alvavia.xpush.service.repository;

import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.recover.RecoverFile;
import java.util.concurrent.LinkedBlockingDeque;

import java.util.Iterator;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.service.log.Logger;

public class RepositoryQueueService extends ServiceBase{
	private Logger logger = this.getLogger();

	LinkedBlockingDeque<Object> queue;
	/**
	 * Zero or below means an unbounded deque.
	 */
	int maxCapacity = -1;
	int queueState = QUEUE_OPEN;

	public static final int QUEUE_OPEN = 0;
	public static final int QUEUE_BLOCK = 1;
	
	/**
	 * Stored for other code; only the accessors read or set these, with defaults true and 100.
	 */
	boolean isRequestOnlyStateZero = true;
	int responseHandlerBatchAtOnceCount = 100;
	
	@Override
	public void createService() throws Exception {}

	@Override
	public void startService() throws Exception {
		if (maxCapacity > 0) {
			queue = new LinkedBlockingDeque<Object>(maxCapacity);
		} else {
			queue = new LinkedBlockingDeque<Object>();

		}
		queueState = QUEUE_OPEN;
	}

	@Override
	public void stopService() throws Exception 
	{
		queueState = QUEUE_BLOCK;		
	    // The messages stay in the deque after being written; entries that are not
	    // PublishableMessage are ignored.
	    Iterator<Object> iter = queue.iterator();
	    while( iter.hasNext()) 
	    {
	    	Object data = iter.next();
	    	if ( data instanceof PublishableMessage )
	    	{
	    		XPMessageData xPmessage = ((PublishableMessage) data).getData();
	    		if ( xPmessage.getAction() == Constants.Action.RELI || xPmessage.getAction() == Constants.Action.RECT)
	    		{
	    			RecoverFile recover = new RecoverFile();
	    			recover.makeRecoverFile(xPmessage);
	    		}
	    	}
	    }
	}

	@Override
	public void destroyService() throws Exception {
		// After this, every method that touches queue throws NullPointerException until
		// startService runs again.
		queue.clear();
		queue = null;
	}
	

	public int  getMaxCapacity()
	{
		return maxCapacity;
	}

	public void setMaxCapacity(int maxCapacity)
	{
		this.maxCapacity = maxCapacity;
	}

	public int remainingCapacity()
	{
		int ret = 0;
		// Reports 0 while blocked, so callers such as putQueue treat a blocked queue as full.
		if ( queueState == QUEUE_OPEN ) ret = queue.remainingCapacity();
		return 	ret;
	}
	
	public void drainTo(List c)
	{
		queue.drainTo(c);
	}

	public void drainTo(List c, int maxElements)
	{
		queue.drainTo(c,maxElements);
	}

	public boolean offer(Object o)
	{
		boolean ret = false;
		if ( queueState == QUEUE_OPEN )
		{
			// Does not block; returns false when the deque is full.
			ret = queue.offer(o);
		}
		return ret;
	}

	public void put(Object o)
	{
		try {
			// Blocks while full. On interrupt the object is logged and not queued.
			queue.put(o);
		} catch (InterruptedException e) {
			logger.write("ERROR",e);
			logger.write("ERROR","message="+o);
		}
	}

	public Object peek()
	{
		return queue.peek();
	}

	public void putFirst(Object o)
	{
		try {
			// Puts the object at the head, so the next take returns it.
			queue.putFirst(o);
		} catch (InterruptedException e) {
			logger.write("ERROR",e);
			logger.write("ERROR","obejct="+o);
		}
	}

	public Object take() throws InterruptedException
	{
		Object data=null;
		data = queue.take();
		return data;
	}
	
	public int size()
	{
		return queue.size();
	}
	
	
	public int getQueueState() {
		return queueState;
	}

	public void setQueueState(int queueState) {
		this.queueState = queueState;
	}

	public void setIsRequestOnlyStateZero(boolean isRequestOnlyStateZero)
	{
		this.isRequestOnlyStateZero = isRequestOnlyStateZero;
	}
	
	public boolean getIsRequestOnlyStateZero()
	{
		return this.isRequestOnlyStateZero;
	}

	public void setResponseHandlerBatchAtOnceCount(int responseHandlerBatchAtOnceCount)
	{
		this.responseHandlerBatchAtOnceCount = responseHandlerBatchAtOnceCount;
	}
	
	public int getResponseHandlerBatchAtOnceCount()
	{
		return this.responseHandlerBatchAtOnceCount;
	}
}
