package com.alvavia.xpush.fw.service.publish;

import static org.junit.Assert.*;

import com.alvavia.xpush.TestServer;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

/** The Publisher's JMX settings switched on in a copy of the shipped definition: a JMX client reads the MBeans. */
public class PublisherJmxTest {

	/**
	 * Replacement pair for TestServer.start: the first text in the shipped definition is replaced
	 * by the second.
	 */
	private static final String JMX_OFF = "<attribute name=\"IsJMX\">false</attribute>";
	private static final String JMX_ON = "<attribute name=\"IsJMX\">true</attribute>";

	private static void readMBeans() throws Exception {
		// The RMI connector that the definition's JMX settings open at port 10085, reached through
		// the registry name jmxrmi.
		JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:10085/jmxrmi"));
		try {
			MBeanServerConnection mbeans = connector.getMBeanServerConnection();
			assertNotNull(mbeans.getAttribute(new ObjectName("java.lang:type=OperatingSystem"), "Arch"));
			// The definition's two containers; container#2's MaxServantNum of 1000 is read below.
			assertEquals(2, mbeans.getAttribute(new ObjectName("xpush:type=xpushPublishService"), "XpushContainerCount"));
			assertEquals(1000, mbeans.getAttribute(new ObjectName("xpush:type=xpush_Container_monitor,name=container#2"), "MaxServantNum"));
			// No provider is connected in this test, so the count is 0.
			assertEquals(0, mbeans.getAttribute(new ObjectName("xpush:type=xpushProviderService"), "ProviderCount"));
			// what JMX_Get_Value reads besides the operating-system values
			assertEquals(0, mbeans.getAttribute(new ObjectName("X-PUSH:name=RepositoryService"), "InsertMsgQueueSize"));
		} finally {
			connector.close();
		}
	}

	/** Stopping and starting again in the same process is what the web monitor's reload does. */
	@Test
	public void rmiConnectorServesTheMBeansAlsoAfterARestart() throws Exception {
		TestServer.start(JMX_OFF, JMX_ON);
		try {
			readMBeans();
		} finally {
			TestServer.stop();
		}
		// The second start needs port 10085 again, so this also fails if the first stop left the
		// connector or its registry behind.
		TestServer.start(JMX_OFF, JMX_ON);
		try {
			readMBeans();
		} finally {
			TestServer.stop();
		}
	}
}
