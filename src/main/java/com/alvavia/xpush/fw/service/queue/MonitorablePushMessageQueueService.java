/*
 * A blocking FIFO message queue run as a Nimbus service that also records how long each message
 * waited and how many pushes were attempted, for a monitor to read. startService must run before
 * push or get, because it creates the LinkedBlockingQueue, bounded only when maxCapacity is
 * positive. push starts the timer on TimeCheckable messages and get stops it, writing the elapsed
 * time into a ring buffer that getDelays copies out. The push counter and the ring position are
 * cleared separately, by resetMonitorStatus and resetQueueStatistics.
 */
package com.alvavia.xpush.fw.service.queue;

import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.service.monitor.Monitor;
import com.alvavia.xpush.fw.service.monitor.Monitorable;
import com.alvavia.xpush.fw.service.monitor.TimeCheckable;

import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.core.ServiceBase;

public class MonitorablePushMessageQueueService extends ServiceBase implements Monitorable {

	/** 처리시간을 보관할 갯수 */
	public static int MAX_CHECK_TIME_COUNT = 10000;

    // 메시지를 보관하는 LinkedBlockingQueue
    // maxCapacity가 0보다 크면 그 크기로 제한하고, 아니면 크기 제한 없이 생성한다
	public LinkedBlockingQueue queue = null;
    /**
     * The default -1, like any value of 0 or below, leaves the queue unbounded and disables the
     * drop check in push.
     */
    public int maxCapacity = -1;

	/**
	 * Next slot of checkTimes to write; it wraps to 0 after MAX_CHECK_TIME_COUNT entries.
	 */
	private int checkTimeIndex = 0;
    /**
     * Set once the buffer has filled at least once, telling getDelays that every slot holds a
     * recorded time.
     */
    private boolean isCheckTimeIndexRotated = false;

	long[] checkTimes = new long[MAX_CHECK_TIME_COUNT];
    
    // push 명령어 호출 건수를 카운트하기 위한 카운터 변수
	public long count = 0;
    
    /**
     * Queue의 최대 용량을 설정한다. <br>
     * @param maxCapacity 설정할 Queue의 최대 용량
     */
    public void setMaxCapacity(int maxCapacity)
    {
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
    
    /**
     * 메시지를 Queue에 입력한다.<br>
     * 
     * @param obj
     *            입력할 메시지 객체
     */	
	public boolean push(Object obj) {
        if ((this.maxCapacity > 0) && (queue.size() >= this.maxCapacity)) 
        {
            getLogger().write("INFO", "queue is full. message dropped. queue max capacity is " + this.maxCapacity);
            
            // With maxCapacity 100 and 100 queued messages, the message is dropped, the timer is
            // not started and count is not incremented.
            return false;
        }

        if (obj instanceof TimeCheckable)
        {
            ((TimeCheckable)obj).startTimeCheck();
        }

        // offer does not block; count grows on every call that reaches this point, whatever offer
        // returns.
        boolean result = this.queue.offer(obj);
        this.count++;

        return result;
	}

    /**
     * 메시지를 Queue로부터 추출하고 대기 시간을 기록한다.<br>
     */
	public Object get() 
	{
        // Blocks until a message arrives; an interrupt yields null, which fails the instanceof
        // check and is returned without recording a time.
        Object element = pull();
        
        if ((element instanceof TimeCheckable))
        {
        	((TimeCheckable)element).finishTimeCheck();
            this.checkTimes[this.checkTimeIndex] = ((TimeCheckable)element).getCheckedTime();
            this.checkTimeIndex += 1;
            // At index 9999 the write fills the last slot, the index becomes 10000 and wraps to 0,
            // and the flag is set so later writes overwrite the oldest times.
            if (this.checkTimeIndex >= MAX_CHECK_TIME_COUNT)
            {
                this.checkTimeIndex = 0;
                this.isCheckTimeIndexRotated = true;
            }
        }

        return element;
    }
	
	/**
	 * 메시지를 추출한다. 인터럽트되면 null을 반환한다.<br>
	 */
	public Object pull() 
	{
		try 
		{
			Object message = this.queue.take();
			return message;
		}
        catch (InterruptedException e) 
        {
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

	public long getCount() {
		return count;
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
    
    // 모니터 관련
    private final int MONITOR_REPORT_ORDER = 30;
    private String monitorTargetName;
    
    public void acceptMonitorer(Monitor monitor)
    {
        monitor.registerMonitorable(this);
    }

    public void setMonitorTargetName(String monitorTargetName)
    {
        this.monitorTargetName = monitorTargetName;
    }
    
    public String getMonitorTargetName()
    {
        return monitorTargetName;
    }

    public int getMonitorReportOrder()
    {
        return this.MONITOR_REPORT_ORDER;
    }

    public int getCheckTimeIndex()
    {
        return this.checkTimeIndex;
    }
    
    public boolean getIsCheckTimeIndexRotated()
    {
        return this.isCheckTimeIndexRotated;
    }
    
    public long[] getDelays()
    {
        // 마지막으로 기록된 위치
        int index = this.checkTimeIndex - 1;
        // After a wrap, all slots are copied in array order, not oldest-first. Before a wrap, only
        // slots 0 to checkTimeIndex-1 are copied, so three gets give a length-3 array. Null means
        // nothing has been recorded yet.
        if (this.isCheckTimeIndexRotated)
        {
            index = this.checkTimes.length - 1;
        }
        else if (index < 0)
        {
            return null;
        }
        
        long[] delay = new long[index + 1];
        for (int i = 0; i <= index; i++)
        {
            delay[i] = this.checkTimes[i];
        }
        
        return delay;
    }
    
    public void resetQueueStatistics()
    {
        // Only the position and the flag are cleared; old values stay in checkTimes but getDelays
        // ignores them until they are overwritten. The push count is untouched.
        this.checkTimeIndex = 0;
        this.isCheckTimeIndexRotated = false;
    }
    
    public int getCountInQueue()
	{
	    return this.getSize();
	}
    
    public StringBuffer getMonitorReport(int level)
    {
        StringBuffer sb = new StringBuffer();
        
        // A negative level yields an empty buffer.
        if(level < 0) return sb;
        
        sb.append("MODULE : ").append(this.getMonitorTargetName()).append(IOUtil.LFCR);
        sb.append("\tPush Count = ").append(this.getCount()).append(IOUtil.LFCR);
        
        return sb;
    }

    public void resetMonitorStatus()
    {
        // Clears the push counter only; recorded waiting times are kept.
        this.count = 0;        
    }
}
