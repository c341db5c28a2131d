/*
 * Extends Nimbus DefaultQueueService with a capacity limit, per-message waiting-time recording and
 * monitor reporting. push starts the timer on TimeCheckable messages and drops the message once
 * the inherited queueElements reaches maxCapacity; otherwise it delegates to the superclass.
 * Elements handed out through the overridden getQueueElement hook have their timers stopped and
 * written into a ring buffer of MAX_CHECK_TIME_COUNT slots. Reports and resets use the inherited
 * count.
 */
package com.alvavia.xpush.fw.service.queue;

import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.service.monitor.Monitor;
import com.alvavia.xpush.fw.service.monitor.Monitorable;
import com.alvavia.xpush.fw.service.monitor.TimeCheckable;

import jp.ossc.nimbus.service.queue.DefaultQueueService;

public class MonitorableQueueService extends DefaultQueueService implements Monitorable {

	/** 처리시간을 보관할 갯수 */
	public static int MAX_CHECK_TIME_COUNT = 10000;
    
    private int checkTimeIndex = 0;
    private boolean isCheckTimeIndexRotated = false;
    
    private int maxCapacity = -1;
    
    long[] checkTimes = new long[MAX_CHECK_TIME_COUNT];

    public void setMaxCapacity(int maxCapacity)
    {
        this.maxCapacity = maxCapacity;
    }
    
    public int getMaxCapacity()
    {
        return (this.maxCapacity);
    }
    
    public void push(Object obj)
    {
        if (obj instanceof TimeCheckable)
        {
            ((TimeCheckable)obj).startTimeCheck();
        }

        // The timer was already started above, even for a message dropped here. The default -1
        // disables the limit, while any value of 0 or above caps the size. With maxCapacity 50 and
        // 50 queued elements, the message is logged and super.push is never called.
        if ((this.maxCapacity >= 0) && (this.queueElements.size() >= this.maxCapacity)) 
        {
            getLogger().write("INFO", "queue is full. message dropped. queue max capacity is " + this.maxCapacity);
            return;
        }
        
        super.push(obj);
    }
    
    protected Object getQueueElement(long pWaitTime, boolean pIsNonBlock)
    {
        // A null result fails the instanceof check and is returned without recording a time.
        Object obj = super.getQueueElement(pWaitTime, pIsNonBlock);
        
        if ((obj instanceof TimeCheckable))
        {
            ((TimeCheckable)obj).finishTimeCheck();
            this.checkTimes[this.checkTimeIndex] = ((TimeCheckable)obj).getCheckedTime();
            this.checkTimeIndex += 1;
            // Same wrap as the index: after 10000 recordings, writing restarts at slot 0 and the
            // rotated flag marks every slot as filled.
            if (this.checkTimeIndex >= MAX_CHECK_TIME_COUNT)
            {
                this.checkTimeIndex = 0;
                this.isCheckTimeIndexRotated = true;
            }
        }

        return obj;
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
    
    public long[] getDelays()
    {
        // With nothing recorded, index is -1 and an empty array is returned. After a wrap, all
        // slots are copied in array order.
        int index = this.checkTimeIndex - 1;
        if (this.isCheckTimeIndexRotated)
        {
            index = this.checkTimes.length - 1;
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
        // Resets only the write position and the flag; the inherited push count is cleared
        // separately by resetMonitorStatus.
        this.checkTimeIndex = 0;
        this.isCheckTimeIndexRotated = false;
    }
    
    public int getCountInQueue()
    {
        // Reads the inherited element list directly, the same list push compares against
        // maxCapacity.
        return this.queueElements.size();
    }
    
    public StringBuffer getMonitorReport(int level)
    {
        StringBuffer sb = new StringBuffer();
        
        if(level < 0) return sb;
        
        sb.append("MODULE : ").append(this.getMonitorTargetName()).append(IOUtil.LFCR);
        // getCount and count are inherited from DefaultQueueService, so this counter is the one
        // resetMonitorStatus zeroes.
        sb.append("\tPush Count = ").append(this.getCount()).append(IOUtil.LFCR);
        
        return sb;
    }

    public void resetMonitorStatus()
    {
        this.count = 0;        
    }
}
