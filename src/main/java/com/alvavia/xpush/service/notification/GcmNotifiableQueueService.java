/*
 * Extends the Nimbus default queue with an optional size cap and per-message latency sampling.
 * push starts a timer on TimeCheckable items and drops the item once a non-negative cap is
 * reached. getQueueElement stops the timer when an item is taken out and stores the elapsed time
 * in a ring of MAX_CHECK_TIME_COUNT slots. getDelays copies the filled part of that ring and
 * resetQueueStatistics rewinds it. The Monitorable methods supply the push-count report.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.service.monitor.Monitor;
import com.alvavia.xpush.fw.service.monitor.Monitorable;
import com.alvavia.xpush.fw.service.monitor.TimeCheckable;

import jp.ossc.nimbus.service.queue.DefaultQueueService;

public class GcmNotifiableQueueService extends DefaultQueueService implements Monitorable{
	
	private static final long	serialVersionUID		= -8394759993340117959L;
	
	public static int MAX_CHECK_TIME_COUNT = 10000;
	private int checkTimeIndex = 0;
	private boolean isCheckTimeIndexRotated = false;
	/**
	 * A value of -1 or any other negative value disables the cap, and 0 makes push drop every
	 * item.
	 */
	private int maxCapacity = -1;
	
	long[] checkTimes = new long[MAX_CHECK_TIME_COUNT];
	
	private final int MONITOR_REPORT_ORDER = 30;
	private String monitorTargetName;
	
	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}
	
	public int getMaxCapacity() {
		return this.maxCapacity;
	}
	
	@Override
	public void push(Object obj) {
		
		// The timer starts before the capacity check, so the timer of a dropped item has also been
		// started.
		if (obj instanceof TimeCheckable) {
			((TimeCheckable) obj).startTimeCheck();
		}
		
		if(this.maxCapacity >= 0 && queueElements.size() >= this.maxCapacity) {
			getLogger().write("INFO", "queue is full. message dropped. queue max capacity is " + this.maxCapacity);
			return;
		}
		
		super.push(obj);		
	}

	@Override
	protected Object getQueueElement(long timeout, boolean isDestroying) {
		
		Object element = super.getQueueElement(timeout, isDestroying);
		
		if (element instanceof TimeCheckable) {
			((TimeCheckable) element).finishTimeCheck();
			
			// After slot 9999 the index wraps to 0 and the rotated flag is set, so later samples
			// overwrite the oldest ones.
			checkTimes[this.checkTimeIndex] = ((TimeCheckable) element).getCheckedTime();
			this.checkTimeIndex++;
			
			if (this.checkTimeIndex >= MAX_CHECK_TIME_COUNT) {
				this.checkTimeIndex = 0;
				this.isCheckTimeIndexRotated = true;
			}
		}
		
		return element;
	}

	@Override
	public void acceptMonitorer(Monitor monitor) {

		monitor.registerMonitorable(this);
	}

	@Override
	public void setMonitorTargetName(String targetName) {

		this.monitorTargetName = targetName;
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
	 * 주기 마다 지연시간을 담고있는 배열을 반환
	 * @return
	 */
	public long[] getDelays() {
		
		// With 3 samples and no wrap, lastIndex is 2 and a 3-element copy is returned. With no
		// samples, lastIndex is -1 and the result is empty. After a wrap, all 10000 slots are
		// returned.
		int lastIndex = this.checkTimeIndex - 1;
		
		if (this.isCheckTimeIndexRotated) {
			lastIndex = this.checkTimes.length - 1;
		}
		
		long[] v = new long[lastIndex + 1];
		
		for (int i = 0; i <= lastIndex; i++) {
			v[i] = this.checkTimes[i];
		}
		
		return v;
	}
	
	/**
	 * 기타 큐 관련 정보(현재는 delay) 리셋 
	 */
	public void resetQueueStatistics() {
		// Old samples stay in the array but are no longer reported, because getDelays reads only
		// up to the rewound index.
		this.checkTimeIndex			= 0;
		this.isCheckTimeIndexRotated= false;
	}
	
	/**
	 * 큐내 잔여 메시지 갯수를 제공한다. 
	 * @return
	 */
	public int getCountInQueue() {	
		return queueElements.size();
	}
	
	@Override
	public StringBuffer getMonitorReport(int indent) {

		// A negative indent yields an empty report.
		if (indent < 0){
			return new StringBuffer();
		}

		StringBuffer buf = new StringBuffer();

		buf.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
		buf.append("\tPush Count = ").append(getCount()).append(IOUtil.LFCR);

		return buf;
	}

	@Override
	public void resetMonitorStatus() {
		
		// Only the inherited count field is zeroed, and queued items stay in place.
		count = 0;
	}

}
