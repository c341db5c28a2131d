/*
 * Collects host and process metrics on a fixed cadence for a daemon loop and writes them as
 * formatted strings into a shared SystemMonitorData. provide blocks five seconds and returns
 * nothing; consume then reads CPU, memory, swap, this process's memory and CPU, and network byte
 * totals through a Sigar proxy that caches readings for 5000 ms. Network figures come from
 * getMetric, which keeps counter readings in static maps between calls, so each round reports the
 * bytes moved since the previous round. The cache is cleared at the end of each consume so the
 * next round reads fresh values.
 */
package com.alvavia.xpush.service.monitor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.NetInterfaceConfig;
import org.hyperic.sigar.NetInterfaceStat;
import org.hyperic.sigar.ProcUtil;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.SigarProxyCache;

/***************************************
 * 시스템 모니터링을 위한 Daemon Handler
 *************************************** 
 */
public class SystemMonitorHandler implements Serializable, DaemonRunnable {

	
	/**
	 * Static, so all instances share one Sigar and one proxy, and each new handler replaces both.
	 */
	static Sigar sigarImpl = null;
	static SigarProxy sigar = null;
	SystemMonitorData systemMonitorData = null;
	
	/**
	 * Last raw counter per interface name, kept across calls; saveChange reads it to compute the
	 * next delta.
	 */
	static Map<String, Long> rxCurrentMap =  new HashMap<String, Long>();
	/**
	 * Deltas per hardware address gathered during the current getMetric call; emptied at the end
	 * of every call.
	 */
	static Map<String, List<Long>> rxChangeMap= new HashMap<String, List<Long>>();
	static Map<String, Long> txCurrentMap = new HashMap<String, Long>();
	static Map<String, List<Long>> txChangeMap= new HashMap<String, List<Long>>();
	
	public SystemMonitorHandler(SystemMonitorData sdata) {
		sigarImpl = new Sigar();
	    sigar = SigarProxyCache.newInstance(sigarImpl, 5000);
	    this.systemMonitorData = sdata;
	}


	@Override
	public boolean onStart() {
		return true;
	}

	@Override
	public boolean onStop() {
		return true;
	}

	@Override
	public boolean onSuspend() {
		return true;
	}

	@Override
	public boolean onResume() {
		return true;
	}

	@Override
	public Object provide(DaemonControl startEvent) throws Throwable {
		// Paces the loop at roughly one sample every five seconds; consume does not use the object
		// returned here.
		Thread.sleep(5000);
		return null;
	}

	@Override
	public void consume(Object o, DaemonControl startEvent) {
		try {
        	// Repeated proxy calls within a round are answered from the 5000 ms cache, so user,
        	// sys and idle come from one reading.
        	systemMonitorData.cpuUser = CpuPerc.format(sigar.getCpuPerc().getUser());
        	systemMonitorData.cpuSys = CpuPerc.format(sigar.getCpuPerc().getSys());
        	systemMonitorData.cpuIdle = CpuPerc.format(sigar.getCpuPerc().getIdle());
        	systemMonitorData.memoryTotal = Sigar.formatSize(sigar.getMem().getTotal());
        	systemMonitorData.memoryUsed = Sigar.formatSize(sigar.getMem().getUsed());
        	systemMonitorData.memroyFree = Sigar.formatSize(sigar.getMem().getFree());
        	systemMonitorData.swapTotal = Sigar.formatSize(sigar.getSwap().getTotal());
        	systemMonitorData.swapUsed = Sigar.formatSize(sigar.getSwap().getUsed());
        	systemMonitorData.swapFree = Sigar.formatSize(sigar.getSwap().getFree());
        	
        	//프로세스 정보 PID , MEMORY
        	long[] pids = { sigar.getPid() };
        	long pid = pids[0];
            
        	systemMonitorData.processName = ProcUtil.getDescription(sigar, pid);
        	systemMonitorData.processPid = pid;
        	systemMonitorData.processSize = Sigar.formatSize(sigar.getProcMem(pid).getSize());
        	systemMonitorData.processRss = Sigar.formatSize(sigar.getProcMem(pid).getRss());
        	systemMonitorData.ProcessCpu = CpuPerc.format(sigar.getProcCpu(pid).getPercent());
        	
        	//Network Total 정보 
        	Long[] dt = getMetric();
        	// Index 0 is received bytes and 1 is sent bytes; on the first call no earlier counters
        	// exist, so both totals are 0.
        	long internetTotalrx = dt[0].longValue();
        	long internetTotaltx = dt[1].longValue();
        	systemMonitorData.totalrx = Sigar.formatSize(internetTotalrx);
        	systemMonitorData.totaltx = Sigar.formatSize(internetTotaltx);
        	
        	// Drops cached readings so the next round, five seconds later, is not served the
        	// values read here.
        	SigarProxyCache.clear(sigar);
        } catch (final SigarException e) {
        	// A Sigar failure leaves the fields from earlier rounds in place, and the cache clear
        	// above is skipped.
        	e.printStackTrace();
        }
	}

	@Override
	public void garbage() {
	}

	
	/**
	 * Sigar Api를 이용한 네트워크 정보 조회 Method
	 * @return  Long [0]=네트워크 RX , Long[1]=네트워크 TX
	 * @throws SigarException
	 */
	public static Long[] getMetric() throws SigarException {
		final String[] nets = sigar.getNetInterfaceList();
		for (final String net : nets) {
			final NetInterfaceStat ifstat = sigar.getNetInterfaceStat(net);
			final NetInterfaceConfig ifconfig = sigar.getNetInterfaceConfig(net);
			String hwaddr = null;
			// Interfaces whose hardware address reads as all zeros get no hwaddr and are left out
			// of the totals.
			if (!"00:00:00:00:00:00".equals(ifconfig.getHwaddr())) {
				hwaddr = ifconfig.getHwaddr();
			}
			if (hwaddr != null) {
				final long rx = ifstat.getRxBytes();
				saveChange(rxCurrentMap, rxChangeMap, hwaddr, rx, net);
				final long tx = ifstat.getTxBytes();
				saveChange(txCurrentMap, txChangeMap, hwaddr, tx, net);
			}
		}
		
		final long rx = getMetricData(rxChangeMap);
		final long tx = getMetricData(txChangeMap);
		// Lists are cleared rather than removed, so a hardware address not seen next round keeps
		// an empty list, which getMetricData skips.
		for (final List<Long> c : rxChangeMap.values()) {
			c.clear();
		}
		for (final List<Long> c : txChangeMap.values()) {
			c.clear();
		}
		return new Long[] { rx, tx };
	}

	private static void saveChange(final Map<String, Long> m, final Map<String, List<Long>> cm, final String hwaddr,
			final long cv, final String net) {
		// Nothing is recorded the first time an interface name is seen; readings of 1000 then 1600
		// store a delta of 600 on the second call.
		final Long b = m.get(net);
		if (b != null) {
			List<Long> c = cm.get(hwaddr);
			if (c == null) {
				c = new LinkedList<Long>();
				cm.put(hwaddr, c);
			}
			c.add(Long.valueOf(cv - b.longValue()));
		}
		// The stored reading is replaced every time, so the next delta starts from here.
		m.put(net, Long.valueOf(cv));
	}
    
	private static long getMetricData(final Map<String, List<Long>> cm) {
		long result = 0L;
		for (final Map.Entry<String, List<Long>> me : cm.entrySet()) {
			// 사라진 인터페이스는 값이 없으므로 건너뜀
			if (me.getValue().isEmpty()) {
				continue;
			}
			int sum = 0;
			for (final Long v : me.getValue()) {
				sum += v.longValue();
			}
			// Interfaces sharing one hardware address are averaged, not added: deltas 100 and 300
			// under one address give 200, and the per-address results are then summed.
			result += sum / me.getValue().size();
		}
		return result;
	}    



}
