/*
 * Connects to a remote JMX agent over RMI with a user name and password, prints four attributes of
 * the standard OperatingSystem MXBean once, then polls the InsertMsgQueueSize attribute of the
 * X-PUSH RepositoryService MBean every second. The polling loop has no exit condition, so the
 * program ends only when one of the caught exceptions leaves the try block, after its stack trace
 * is printed.
 */
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMX_Get_Value {

	public static void main(String[] args) {
		
		// Hello World
		System.out.println("Hello World JMX getValue");
		try {
			// The first command-line argument, if present, replaces the default host; the port
			// stays fixed at 10085 and the registry name at jmxrmi.
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + (args.length > 0 ? args[0] : "203.0.113.10") + ":10085/jmxrmi");
			Map<String, Object> environment = new HashMap<String, Object>();
			
			String[] credentials = new String[] { "sampleuser", "your-password" };
			// The String array of user and password is the credentials form the standard JMX
			// remote authenticator expects; the two java.naming properties pass the same pair in
			// JNDI form.
			environment.put("jmx.remote.credentials", credentials);
			environment.put("java.naming.security.principal", "sampleuser");
			environment.put("java.naming.security.credentials", "your-password");
			
			JMXConnector connector = JMXConnectorFactory.connect(url, environment);

			MBeanServerConnection mbeanServerConnection = connector.getMBeanServerConnection();
			System.out.println("ok");

			ObjectName name = new ObjectName("java.lang:type=OperatingSystem");
			
			System.out.println("System Arch = " + mbeanServerConnection.getAttribute(name, "Arch"));
			System.out.println("Number of Processors = " + mbeanServerConnection.getAttribute(name, "AvailableProcessors"));
			System.out.println("OS Name = " + mbeanServerConnection.getAttribute(name, "Name"));
			System.out.println("OS Version = " + mbeanServerConnection.getAttribute(name, "Version"));

			while(true) {				
				// Sleeping before the read means the first queue-size value appears one second
				// after the OS attributes.
				Thread.sleep(1000);
				ObjectName name1 = new ObjectName("X-PUSH:name=RepositoryService");
				
				System.out.println("InsertMsgQueueSize = " + mbeanServerConnection.getAttribute(name1, "InsertMsgQueueSize"));	
			}
		
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MalformedObjectNameException e) {
			e.printStackTrace();
		} catch (AttributeNotFoundException e) {
			e.printStackTrace();
		} catch (InstanceNotFoundException e) {
			e.printStackTrace();
		} catch (MBeanException e) {
			e.printStackTrace();
		} catch (ReflectionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
}
