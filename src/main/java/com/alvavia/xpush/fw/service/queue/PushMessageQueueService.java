package com.alvavia.xpush.fw.service.queue;

import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.core.ServiceBase;

/**
 * Plain push queue without capacity logging or wait-time tracking.
 */
public class PushMessageQueueService extends ServiceBase {
    // 메시지를 보관하는 LinkedBlockingQueue
    // maxCapacity가 0보다 크면 그 크기로 제한하고, 아니면 크기 제한 없이 생성한다
	public LinkedBlockingQueue queue = null;
    public int maxCapacity = -1;
    
    /**
     * Queue의 최대 용량을 설정한다. <br>
     * @param maxCapacity 설정할 Queue의 최대 용량
     */
    public void setMaxCapacity(int maxCapacity)
    {
        // The value is read only in startService, so a change after start does not resize the
        // existing queue.
        this.maxCapacity = maxCapacity;
    }
    
    /**
     * Queue의 최대 용량을 반환한다.
     * @return Queue의 최대 용량
     */
    public int getMaxCapacity()
    {
        return (this.maxCapacity);
    }
    
    public void createService()
    throws Exception {
    }
    
    public void startService()
    throws Exception {
 	   if (this.maxCapacity > 0)
 	   {
 	     this.queue = new LinkedBlockingQueue(this.maxCapacity);
 	   }
 	   else 
 	   {
 		   this.queue = new LinkedBlockingQueue();
 	   }
    }
    
    public void stopService()
    throws Exception {
    }
    
    public void destroyService() {
    }
    
    /**
     * Queue에 들어 있는 메시지 수를 반환한다. <br>
     * @return Queue에 들어 있는 메시지 수
     */
    public int getSize()
    {
    	return queue.size();
    }
    
    /**
     * Queue를 초기화한다. <br>
     */
    public void setClear()
    {
    	this.queue.clear();
    }
    
    /**
     * 메시지를 Queue에 입력한다.<br>
     * 
     * @param obj
     *            입력할 메시지 객체
     */	
	public boolean push(Object obj) 
	{
		// This returns false at once when a bounded queue is full and never blocks.
		return this.queue.offer(obj);
	}
	
    /**
     * 메시지를 Queue로부터 추출한다.<br>
     */
	public Object get() 
	{
		return pull();
	}
	
	/**
	 * 메시지를 추출한다. 인터럽트되면 null을 반환한다.<br>
	 */
	public Object pull() 
	{
		try 
		{
			// This blocks until a message arrives.
			Object message = this.queue.take();
			return message;
		}
        catch (InterruptedException e) 
        {
            // The interrupt status is cleared once the exception is caught, so callers see only
            // null.
            return null;
        }
	}
    
    /**
     * Queue에서 Integer 0과 같은 요소를 제거한다.<br>
     */
	public void remove() 
	{
		this.queue.remove(0);
	}
}
