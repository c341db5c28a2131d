/*
 * Wraps the Nimbus DefaultQueueService with a capacity cap, per-element latency sampling and a
 * monitor report. push starts the timer on each TimeCheckable element and drops the element once a
 * non-negative maxCapacity is reached. getQueueElement stops the timer on the element it takes out
 * and stores that element's checked time in a fixed ring of samples. getDelays reads that ring,
 * resetQueueStatistics clears it, and the monitor methods register the queue with a Monitor and
 * report the inherited count.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.service.monitor.Monitor;
import com.alvavia.xpush.fw.service.monitor.Monitorable;
import com.alvavia.xpush.fw.service.monitor.TimeCheckable;

import jp.ossc.nimbus.service.queue.DefaultQueueService;

/**
 * Message Queuing Service
 */
public class NotificationQueueService extends DefaultQueueService implements
		Monitorable {

	private static final long serialVersionUID = -6665800291379301754L;
	
	/**
	 * Read when each instance is created to size checkTimes, so changing it later does not resize
	 * existing buffers.
	 */
	public static int MAX_CHECK_TIME_COUNT = 10000;
	
	private int checkTimeIndex = 0;
	private boolean isCheckTimeIndexRotated = false;
	/**
	 * A negative value means no cap, and 0 drops every push.
	 */
	private int maxCapacity = -1;
	
	/**
	 * Ring of the most recent checked times. checkTimeIndex is the next slot to write, and
	 * isCheckTimeIndexRotated records that the ring has wrapped at least once.
	 */
	long[] checkTimes = new long[MAX_CHECK_TIME_COUNT];
	
    private final int MONITOR_REPORT_ORDER = 30;
    private String monitorTargetName;

	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}
	
	public int getMaxCapacity() {
		return maxCapacity;
	}
	
	@Override
	public void push(Object object) {
		// The timer starts even when the element is then dropped because the queue is full.
		if( object instanceof TimeCheckable ) {
			((TimeCheckable)object).startTimeCheck();
		}
		
		if( maxCapacity >= 0 && queueElements.size() >= maxCapacity ) {
			this.getLogger().write("INFO", "queue is full. message dropped. queue max capacity is "+maxCapacity);
			return;
		} else {
			super.push(object);
		}
	}
	
	@Override
	protected Object getQueueElement(long timeout, boolean doWait) {
		Object result = super.getQueueElement(timeout, doWait);
		if( result instanceof TimeCheckable ) {
			((TimeCheckable)result).finishTimeCheck();
			checkTimes[checkTimeIndex] = ((TimeCheckable)result).getCheckedTime();
			checkTimeIndex++;
			if( checkTimeIndex >= MAX_CHECK_TIME_COUNT ) {
				checkTimeIndex = 0;
				isCheckTimeIndexRotated = true;
			}
		}
		return result;
	}
	
    public void acceptMonitorer(Monitor monitor) {
        monitor.registerMonitorable(this);
    }

    public void setMonitorTargetName(String name) {
        monitorTargetName = name;
    }

    public String getMonitorTargetName() {
        return monitorTargetName;
    }

    public int getMonitorReportOrder() {
        return MONITOR_REPORT_ORDER;
    }
    
    /**
     * Before a wrap it returns only the filled slots; for example, three samples give a length-3
     * array and none gives an empty array. After a wrap it returns the whole ring in slot order,
     * not time order.
     */
    public long[] getDelays() {
    	int lastIndex = checkTimeIndex - 1;
    	if( isCheckTimeIndexRotated ) lastIndex = checkTimes.length - 1;
    	
    	long[] delays = new long[lastIndex + 1];
    	for( int i = 0; i <= lastIndex; i++ ) {
    		delays[i] = checkTimes[i];
    	}

    	return delays;
    }
    
    public void resetQueueStatistics() {
    	checkTimeIndex = 0;
    	isCheckTimeIndexRotated = false;
    }
    
    public int getCountInQueue() {
    	return queueElements.size();
    }
    
    @Override
    public StringBuffer getMonitorReport(int detailLevel) {
    	
    	if( detailLevel< 0 ) {
    		return new StringBuffer();
    	}
    	
		StringBuffer report = new StringBuffer();
		
		// 이 모듈 이름 
		report.append("MODULE : ").append(this.getMonitorTargetName()).append(IOUtil.LFCR);

		report.append("\tPush Count = ").append(getCount()).append(IOUtil.LFCR);
		
		return report;
    }
    
    public void resetMonitorStatus() {
        // Clears the inherited counter that getMonitorReport prints as Push Count.
        count = 0L;
    }
}
