/*
 * Starts the server with IsSystemMonitor switched on and polls the X-PUSH:name=System MBean on the
 * platform MBean server until a network reading appears, then checks that CPU, memory and process
 * values are there. The server is stopped whether or not the checks pass.
 */
package com.alvavia.xpush.service.monitor;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import com.alvavia.xpush.TestServer;

import org.junit.Test;

/** The Publisher's IsSystemMonitor: CPU, memory and network through Sigar into the System MBean. */
public class SystemMonitorTest {

	@Test
	public void cpuMemoryAndNetworkReachTheSystemMBean() throws Exception {
		// The arguments form a pair of text and replacement: the WebPort attribute is kept and
		// IsSystemMonitor set to true right after it.
		TestServer.start("<attribute name=\"WebPort\">10084</attribute>",
				"<attribute name=\"WebPort\">10084</attribute><attribute name=\"IsSystemMonitor\">true</attribute>");
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName system = new ObjectName("X-PUSH:name=System");
			long end = System.currentTimeMillis() + 10000;
			// The attribute stays null until the monitor has taken a reading; the loop polls every
			// 200 ms and fails the test once 10 s have passed.
			while (server.getAttribute(system, "SystemNetworkTotalrx") == null) {
				assertTrue("no reading within 10 s", System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
			assertNotNull(server.getAttribute(system, "CpuUser"));
			assertNotNull(server.getAttribute(system, "SystemMemoryTotal"));
			assertNotNull(server.getAttribute(system, "ProcessCpu"));
		} finally {
			TestServer.stop();
		}
	}
}
