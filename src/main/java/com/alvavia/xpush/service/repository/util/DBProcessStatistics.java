/*
 * Accumulates timing figures for database work: a call count, a total duration, the smallest and
 * largest durations, and a gauge of threads in progress. Every figure is held in an atomic field.
 * addTime feeds the timing figures, and the increase and decrease methods move the gauge. An
 * average can be derived as getSumTookTime divided by getCount.
 */
package com.alvavia.xpush.service.repository.util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DBProcessStatistics {
	private AtomicInteger activeThreadCount;
	private String        name;
	private AtomicInteger count;
    private AtomicLong    sumTookTime;
    private AtomicLong    maxValue;
    private AtomicLong    minValue;
	
    public DBProcessStatistics() {
    	// inital is public, so the same call that sets up the counters can also be used later to
    	// reset every statistic.
    	inital();
    }
    
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
   public long getMaxValue() {
		return maxValue.get();
   }
   public long getMinValue() {
		return minValue.get();
   }
	public int getCount() {
		return count.get();
	} 
	public void setCount(int count) {
		this.count.set(count);
	}
	public long getSumTookTime() {
		return sumTookTime.get();
	}	
	public int increaseActiveThreadCount(){
		return activeThreadCount.incrementAndGet();		
	}
	public int decreaseActiveThreadCount(){
		return activeThreadCount.decrementAndGet();		
	}	
	public int getActiveThreadCount(){
		return activeThreadCount.get();
	}
	public void setActiveThreadCount(int value){
		activeThreadCount.getAndSet(value);
	}
	public void addTime(long time) {
		// Resets the count and the sum when either would overflow: when the count reaches
		// Integer.MAX_VALUE, or when the sum is Long.MAX_VALUE-5 and time is 10. The minimum and
		// maximum are not reset here.
		if(count.get() >= Integer.MAX_VALUE || (Long.MAX_VALUE - sumTookTime.get() < time )){
			count.set(0);
			sumTookTime.set(0);
		}
		count.incrementAndGet();
		sumTookTime.addAndGet(time);
		if (time < minValue.get()) minValue.set(time);
		if (time > maxValue.get()) maxValue.set(time);
	}
	public void inital(){
		activeThreadCount = new AtomicInteger();
		activeThreadCount.getAndSet(0);		
		count             = new AtomicInteger();
		count.set(0);
		sumTookTime       = new AtomicLong();
		sumTookTime.set(0L);
		maxValue          = new AtomicLong();
		// The extremes start at opposite ends, so the first addTime sets both. Before any addTime,
		// getMaxValue returns Long.MIN_VALUE and getMinValue returns Long.MAX_VALUE.
		maxValue.set(Long.MIN_VALUE);
		minValue          = new AtomicLong();
		minValue.set(Long.MAX_VALUE);
	}
}
