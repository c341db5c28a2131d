/*
 * Queue service that drops pushes once a size limit is reached and times how long each
 * time-checkable element waits. A push starts the element's timer. Taking the element out stops
 * the timer and writes the measured time into a fixed ring buffer, which getDelays copies out and
 * resetQueueStatistics rewinds. It also registers with a monitor and reports the module name and
 * push count.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.service.monitor.Monitor;
import com.alvavia.xpush.fw.service.monitor.Monitorable;
import com.alvavia.xpush.fw.service.monitor.TimeCheckable;

import jp.ossc.nimbus.service.queue.DefaultQueueService;

public class ApnsNotifiableQueueService extends DefaultQueueService implements Monitorable{
    private static final long serialVersionUID = -2925385975316677282L;
    /**
     * Size of the delay ring buffer; checkTimes is allocated with this value when an instance is
     * created.
     */
    public static int MAX_CHECK_TIME_COUNT = 10000;
    
    private int checkTimeIndex = 0;
    /**
     * Set once the buffer has wrapped, meaning every slot holds a recorded time.
     */
    private boolean isCheckTimeIndexRotated = false;
    /**
     * A negative value means no limit, and 0 makes every push be dropped.
     */
    private int maxCapacity=-1;
    long[] checkTimes = new long[MAX_CHECK_TIME_COUNT];
    
    private final int MONITOR_REPORT_ORDER = 30;
	private String monitorTargetName;
    
    public void setMaxCapacity(int maxCapacity){
        this.maxCapacity = maxCapacity;
    }

    public int getMaxCapacity() {
        return this.maxCapacity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void push(Object obj){
        // The timer starts before the capacity check, so a dropped element has still begun its
        // check.
        if (obj instanceof TimeCheckable) {
            ((TimeCheckable) obj).startTimeCheck();
        }
        // With maxCapacity 5 and five elements queued, the sixth push is logged and discarded.
        if (maxCapacity >= 0 && queueElements.size() >= maxCapacity) {
            getLogger().write("INFO", "queue is full. message dropped. queue max capacity is "+maxCapacity);
            return;
        }
        super.push(obj);
    }
    
    
    @Override
    protected Object getQueueElement(long timeout, boolean isPushStackOnFail) {
        Object obj = super.getQueueElement(timeout, isPushStackOnFail);
        if (obj instanceof TimeCheckable) {
            ((TimeCheckable) obj).finishTimeCheck();
            checkTimes[checkTimeIndex] = ((TimeCheckable) obj).getCheckedTime();
            checkTimeIndex ++;
            if (checkTimeIndex >= MAX_CHECK_TIME_COUNT) {
                checkTimeIndex = 0;
                isCheckTimeIndexRotated = true;
            }
        }
        return obj;
    }
        
	@Override
	public void acceptMonitorer(Monitor monitorer) {
		monitorer.registerMonitorable(this);
	}

	@Override
	public void setMonitorTargetName(String name) {
		monitorTargetName = name;
	}

	@Override
	public String getMonitorTargetName() {
		return monitorTargetName;
	}

	@Override
	public int getMonitorReportOrder() {
		return MONITOR_REPORT_ORDER;
	}
    
    /**
     * Copies times in slot order, not arrival order. After three timed takes checkTimeIndex is 3,
     * size becomes 2 and three values are copied. With no takes size is -1 and an empty array is
     * returned, and once wrapped every slot is copied.
     */
    public long[] getDelays() {
        int size = checkTimeIndex;
        if (isCheckTimeIndexRotated == true) {
            size = checkTimes.length - 1;
        } else {
            size = size - 1;
        }
        long[] delays = new long[size + 1];
        for (int i = 0; i <= size; i++) {
            delays[i] = checkTimes[i];
        }
        return delays;
    }
    
    public void resetQueueStatistics() {
    	// Only the write position and wrap flag are cleared, and old values left in the array are
    	// no longer read.
    	checkTimeIndex=0;
    	isCheckTimeIndexRotated=false;
    }
    
    public int getCountInQueue() {
    	return queueElements.size();
    }
    
    @Override
    public StringBuffer getMonitorReport(int level) {
        // A negative level yields an empty report.
        if(level < 0) return new StringBuffer();
        StringBuffer buf = new StringBuffer();
        buf.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
        //Push count을 위해서 supper Override한다.
        buf.append("\tPush Count = ").append(getCount()).append(IOUtil.LFCR);
        return buf;
    }
    
    @Override
    public void resetMonitorStatus() {
    	// Zeroes the count field inherited from DefaultQueueService.
    	this.count = 0;
    }
     

}
