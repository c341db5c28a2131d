/*
 * Declares the attributes the monitor service publishes; under the standard MBean naming rule each
 * getter here becomes a read-only attribute of the implementing class.
 */
package com.alvavia.xpush.service.monitor;

public interface SystemMonitorServiceMBean {

	/**
	 * The four heap values are raw byte counts, unlike the formatted strings below.
	 */
	public long getMemoryMaxHeap();
	public long getMemoryCommittedHeap();
	public long getMemoryFreeHeap() ;
	public long getMemoryUsedHeap() ;
	
	public String getJavaHome();
	public String getXpushHome();
	
	public String getCpuUser();
	public String getCpuSys();
	public String getCpuIdle();
	public String getSystemMemoryTotal();
	public String getSystemMemoryUsed();
	public String getSystemMemroyFree();
	public String getSystemSwapTotal();
	public String getSystemSwapUsed();
	public String getSystemSwapFree();
	
	//process
	public String getProcessName();     
	public long getProcessPid();
	public String getProcessSize();
	public String getProcessRss();
	public String getProcessCpu();
	
	//xpush Total Network
	public String getSystemNetworkTotalrx();
	public String getSystemNetworkTotaltx();
	
}
