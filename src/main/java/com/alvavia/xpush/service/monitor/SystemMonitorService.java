/*
 * Exposes JVM heap sizes, two system properties, and the latest sampled host, process and network
 * figures as read-only management attributes. The heap figures are read live from Runtime on each
 * call, while the sampled getters only read the SystemMonitorData the handler fills, so they show
 * what the most recent completed round wrote.
 */
package com.alvavia.xpush.service.monitor;

public class SystemMonitorService implements SystemMonitorServiceMBean {
	
	
	SystemMonitorData systemMonitorData = null;
	
	@Override
	public long getMemoryMaxHeap() {
		// maxMemory is the upper heap limit, while totalMemory is what the JVM has currently
		// reserved and can grow toward that limit.
		return Runtime.getRuntime().maxMemory(); 
	}

	@Override
	public long getMemoryCommittedHeap() {
		return Runtime.getRuntime().totalMemory();
	}

	@Override
	public long getMemoryFreeHeap() {
		return Runtime.getRuntime().freeMemory();
	}

	@Override
	public long getMemoryUsedHeap() {
		// Derived from two separate reads: 256 MB committed and 100 MB free give 156 MB.
		return getMemoryCommittedHeap() - getMemoryFreeHeap();
	}
	
	@Override
	public String getJavaHome() {
		return System.getProperty("java.home");
	}

	@Override
	public String getXpushHome() {
		// Returns null when the JVM was started without that property.
		return System.getProperty("xpush.home");
	}
	
	
	/**
	 * Leaves systemMonitorData null, so only the heap and property getters can be used on an
	 * instance built this way.
	 */
	public SystemMonitorService() {
		
	}
	
	/**
	 * System 모니터링을 위한 Bean 생성자
	 * @param systemMonitorData - System Data 정보를 가지고 있는 Model Object
	 */
	public SystemMonitorService(SystemMonitorData systemMonitorData) {
		this.systemMonitorData = systemMonitorData;
	}

	@Override
	public String getCpuUser() {
		return systemMonitorData.getCpuUser();
	}

	@Override
	public String getCpuSys() {
		return systemMonitorData.getCpuSys();
	}

	@Override
	public String getCpuIdle() {
		return systemMonitorData.getCpuIdle();
	}

	@Override
	public String getSystemMemoryTotal() {
		return systemMonitorData.getMemoryTotal();
	}

	@Override
	public String getSystemMemoryUsed() {
		return systemMonitorData.getMemoryUsed();
	}

	@Override
	public String getSystemMemroyFree() {
		return systemMonitorData.getMemroyFree();
	}

	@Override
	public String getSystemSwapTotal() {
		return systemMonitorData.getSwapTotal();
	}

	@Override
	public String getSystemSwapUsed() {
		return systemMonitorData.getSwapUsed();
	}

	@Override
	public String getSystemSwapFree() {
		return systemMonitorData.getSwapFree();
	}

	@Override
	public String getProcessName() {
		return systemMonitorData.getProcessName();

	}

	@Override
	public long getProcessPid() {
		return systemMonitorData.getProcessPid();
	}

	@Override
	public String getProcessSize() {
		return systemMonitorData.getProcessSize();
	}

	@Override
	public String getProcessRss() {
		return systemMonitorData.getProcessRss();
	}

	@Override
	public String getProcessCpu() {
		return systemMonitorData.getProcessCpu();
	}


	@Override
	public String getSystemNetworkTotalrx() {
		return systemMonitorData.getTotalrx();
	}


	@Override
	public String getSystemNetworkTotaltx() {
		return systemMonitorData.getTotaltx();
	}

}
