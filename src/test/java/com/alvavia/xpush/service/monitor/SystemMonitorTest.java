package com.alvavia.xpush.service.monitor;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.alvavia.xpush.TestServer;

import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.junit.Assume;
import org.junit.Test;

/** The Publisher's IsSystemMonitor: CPU, memory and network through Sigar into the System MBean. */
public class SystemMonitorTest {

	@Test
	public void cpuMemoryAndNetworkReachTheSystemMBean() throws Exception {
		try {
			Sigar.load();
		} catch (SigarException e) {
			Assume.assumeNoException("Sigar's native library is not loadable here", e);
		}
		TestServer.start("<attribute name=\"WebPort\">0</attribute>",
				"<attribute name=\"WebPort\">0</attribute><attribute name=\"IsSystemMonitor\">true</attribute>");
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName system = new ObjectName("X-PUSH:name=System");
			long end = System.currentTimeMillis() + 10000;
			while (server.getAttribute(system, "SystemNetworkTotalrx") == null) {
				assertTrue("no reading within 10 s", System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
			assertNotNull(server.getAttribute(system, "CpuUser"));
			assertNotNull(server.getAttribute(system, "SystemMemoryTotal"));
		} finally {
			TestServer.stop();
		}
	}
}
