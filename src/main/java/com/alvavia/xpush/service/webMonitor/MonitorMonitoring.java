/*
 * Answers a Nexacro platform request with monitoring figures read from JMX MBeans in the server's
 * own JVM. It first checks the session for a login id and, if none is there, replies with error
 * code 9 and stops. Otherwise it prepares a reply with ErrorCode 0. When the request carries
 * eachContainerNumber, it reads one container MBean into a single dataset. Without it, it builds
 * memory, publisher, main-queue and provider datasets. JMX failures are printed and the affected
 * figures keep their 0 or null defaults, so the reply still goes out with ErrorCode 0.
 */
package com.alvavia.xpush.service.webMonitor;

import com.nexacro.xapi.data.DataSet;
import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.Variable;
import com.nexacro.xapi.data.VariableList;
import com.nexacro.xapi.data.datatype.PlatformDataType;
import com.nexacro.xapi.tx.HttpPlatformResponse;
import com.nexacro.xapi.tx.PlatformException;
import com.alvavia.xpush.service.provider.ProviderData;
import com.alvavia.xpush.service.provider.XpushProviderServiceMBean;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorMonitoring extends HttpServlet{

	/**
	 * Names of the reply variables and the string values ErrorCode takes, kept together so the
	 * client and this servlet agree on them.
	 */
	static class PLATFORM_DATA_VARIABLE {
	    public static final String ERROR_MSG = "ErrorMsg";
	    public static final String ERROR_CODE = "ErrorCode";

	    public static class ERROR_CODE_VALUE {
	        public static final String ZERO = "0";
	        public static final String MINUS_ONE = "-1";
	    }
	}
	
	/**
	 * Overriding service means every HTTP method, GET or POST alike, lands here instead of in
	 * doGet or doPost.
	 */
	protected void service(
		HttpServletRequest request,
		HttpServletResponse response) {

        // getSession() creates a new session when none exists, so an unauthenticated caller gets
        // null for all of these attributes.
        String jmxPort = (String) request.getSession().getAttribute("JMXPORT");
        String jmxId = (String) request.getSession().getAttribute("JMXID");
        String jmxPasswd = (String) request.getSession().getAttribute("JMXPASSWD");
        String xpushId = (String) request.getSession().getAttribute("XPUSHID");
        String xpushPasswd = (String) request.getSession().getAttribute("XPUSHPASSWD");
		
        // Only XPUSHID decides whether the session is logged in; a null value sends ErrorCode "9"
        // with a message and returns before any JMX access.
        if( xpushId == null ){
            PlatformData pdata = new PlatformData();
            VariableList varList = pdata.getVariableList();
            varList.add(Variable.createVariable(
                    PLATFORM_DATA_VARIABLE.ERROR_CODE, "9"));
            varList.add(Variable.createVariable(
                    PLATFORM_DATA_VARIABLE.ERROR_MSG, "session invalidated."));

            HttpPlatformResponse pres = new HttpPlatformResponse(response);
            pres.setData(pdata);

            try {
                pres.sendData();
            } catch (PlatformException e) {
                e.printStackTrace();
            }
            return;	       
        }; 

        // The success variables are set before any statistics are gathered, and datasets are added
        // to pdata afterwards but before sendData.
        PlatformData pdata = new PlatformData();
        VariableList varList = pdata.getVariableList();
        varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.ZERO));
        // ErrorMsg is sent as null on the success path.
        varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG, (String) null));
        HttpPlatformResponse pres = new HttpPlatformResponse(response);
        pres.setData(pdata);

        pdata.getDataSetList();

        // initialize variables
		MBeanServer mBeanServer = null;
		ObjectName objInstance = null;
		ObjectName objProviderService = null;
		
		// for container statistics.
		String ser_containerNum;
		// Only the presence of this parameter picks the branch, so any non-null value, even an
		// empty string, selects single-container statistics.
		ser_containerNum = request.getParameter("eachContainerNumber");
		 
		// These defaults are what the client sees for any attribute whose read fails.
		if( ser_containerNum != null){
			int ServantNum = 0;
        	int currentPoolSize = 0;
        	int poolSize = 0;
        	int poolCapacity = 0;
        	long poolKeepAliveTime = 0;
        	int countInQueue = 0;
        	int MaxCapacity = 0;
        	long QueueCount = 0;
        	long pushed = 0;
        	String averageDelay = null;
        	String maxDelay = null;
        	String tps = null;
        	float ServantDelay = 0;

			mBeanServer = ManagementFactory.getPlatformMBeanServer();
			StringBuffer containerProperty = new StringBuffer();
			// The raw parameter is appended to the name, so "3" gives
			// xpush:type=xpush_Container_monitor,name=container#3. A value that is not legal in an
			// ObjectName prints MalformedObjectNameException and leaves objInstance null.
			containerProperty.append("xpush:type=xpush_Container_monitor,name=container#");
			containerProperty.append(ser_containerNum);
			
			
			try {
				objInstance= new ObjectName(containerProperty.toString());
			} catch (MalformedObjectNameException e1) {
				e1.printStackTrace();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			}
			
			try {
				// The returned info is not kept; a missing container shows up only as a printed
				// InstanceNotFoundException, and the code carries on to the attribute reads.
				mBeanServer.getMBeanInfo(objInstance);
			} catch (IntrospectionException e2) {
				e2.printStackTrace();
			} catch (InstanceNotFoundException e2) {
				e2.printStackTrace();
			} catch (ReflectionException e2) {
				e2.printStackTrace();
			}
			
			// read the container attributes.
			try {
				// All reads share one try block, so the first failure skips the remaining reads.
				// Values read before it are kept, and later ones keep their defaults. The casts
				// require the attribute types to be Integer, Long, String and Float exactly as
				// written.
				ServantNum = (Integer) mBeanServer.getAttribute(objInstance, "ServantNum");
				pushed = (Long) mBeanServer.getAttribute(objInstance, "Pushed");
				currentPoolSize = (Integer) mBeanServer.getAttribute(objInstance, "CurrentPoolSize");
				poolCapacity = (Integer) mBeanServer.getAttribute(objInstance, "PoolCoreSize");
				poolSize = (Integer) mBeanServer.getAttribute(objInstance, "PoolMaxSize");
				poolKeepAliveTime = (Long) mBeanServer.getAttribute(objInstance, "PoolKeepAliveTime");
				averageDelay= (String) mBeanServer.getAttribute(objInstance, "AverageDelay");
				countInQueue = (Integer) mBeanServer.getAttribute(objInstance, "CountInQueue");
				ServantDelay = (Float) mBeanServer.getAttribute(objInstance, "ServantDelay");
				tps= (String) mBeanServer.getAttribute(objInstance, "Tps");
				maxDelay= (String) mBeanServer.getAttribute(objInstance, "MaxDelay");
				MaxCapacity = (Integer) mBeanServer.getAttribute(objInstance, "MaxCapacity");
				QueueCount = (Long) mBeanServer.getAttribute(objInstance, "QueueCount");
			} catch (AttributeNotFoundException e) {
				e.printStackTrace();
			} catch (InstanceNotFoundException e) {
				e.printStackTrace();
			} catch (MBeanException e) {
				e.printStackTrace();
			} catch (ReflectionException e) {
				e.printStackTrace();
			}
			
			// make dataset for container statistics.
			DataSet ds1 = new DataSet();
			// Ten name/description rows in a fixed order. The client-facing label "Client Count"
			// carries the ServantNum attribute.
			ds1.setName("OUT_XPUSH_MONITOR_CONTAINER_DS");
			
			ds1.addColumn("name", PlatformDataType.STRING);
			ds1.addColumn("description", PlatformDataType.STRING);

			int n = 0;
			// newRow returns the index of the appended row, and the following set calls write into
			// that row.
			n = ds1.newRow();
			ds1.set(n, "name", "Client Count");
			ds1.set(n, "description", ServantNum);
			
			n = ds1.newRow();
			ds1.set(n, "name", "pushed");
			ds1.set(n, "description", pushed);
			
			n = ds1.newRow();
			ds1.set(n, "name", "currentPoolSize");
			ds1.set(n, "description", currentPoolSize);
			
			n = ds1.newRow();
			ds1.set(n, "name", "poolKeepAliveTime");
			ds1.set(n, "description", poolKeepAliveTime);	
			
			n = ds1.newRow();
			ds1.set(n, "name", "averageDelay");
			ds1.set(n, "description", averageDelay);
				
			n = ds1.newRow();
			ds1.set(n, "name", "countInQueue");
			ds1.set(n, "description", countInQueue);
			
			n = ds1.newRow();
			ds1.set(n, "name", "tps");
			ds1.set(n, "description", tps);		
			
			n = ds1.newRow();
			ds1.set(n, "name", "maxDelay");
			ds1.set(n, "description", maxDelay);
			
			n = ds1.newRow();
			ds1.set(n, "name", "maxCapacity");
			ds1.set(n, "description", MaxCapacity);		
			
			n = ds1.newRow();
			ds1.set(n, "name", "queueCount");
			ds1.set(n, "description", QueueCount);
			
			pdata.addDataSet(ds1);
			  
			// Return received data: pres.sendData()
	        try {
				pres.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}
			// Returning here keeps the shared sendData at the end of the method from running a
			// second time for this request.
			return;
		} else{ 	// for publisher connected with provider
			// connect jmx
			mBeanServer = ManagementFactory.getPlatformMBeanServer();

			// for memory
			long maxMem = Runtime.getRuntime().maxMemory();
			// totalMemory is the heap currently reserved by the JVM and maxMemory is its upper
			// limit. Used memory is the reserved part minus the free part, so 256,000,000 total
			// and 56,000,000 free give 200,000,000 used.
			long totalMem = Runtime.getRuntime().totalMemory();
			long freeMem = Runtime.getRuntime().freeMemory();
			long usedMem = totalMem - freeMem;

			// The pattern groups digits in threes and appends the literal " byte", so 200000000 is
			// formatted as "200,000,000 byte".
			NumberFormat formatter = new DecimalFormat("#,###,###,### byte");
			String ser_maxMemory = formatter.format(maxMem);
			String ser_totalMemory = formatter.format(totalMem);
			String ser_usedMemory = formatter.format(usedMem);
			String ser_freeMemory = formatter.format(freeMem);

			// make data set for memory
			DataSet ds = new DataSet();
			ds.setName("OUT_XPUSH_MONITOR_MEMORY_DS");
			
			ds.addColumn("name", PlatformDataType.STRING);
			ds.addColumn("description", PlatformDataType.STRING);

			// put data in row.
			int n = 0;
			n = ds.newRow();
			ds.set(n, "name", "maxMemory");
			ds.set(n, "description", ser_maxMemory);
			
			n = ds.newRow();
			ds.set(n, "name", "totalHeapMemory");
			ds.set(n, "description", ser_totalMemory);
			
			n = ds.newRow();
			ds.set(n, "name", "freeHeapMemory");
			ds.set(n, "description", ser_freeMemory);
			
			n = ds.newRow();
			ds.set(n, "name", "usedHeapMemory");
			ds.set(n, "description", ser_usedMemory);

			// for publisher
			ObjectName objName = null;

			//object name for publisher
			try {
				// The publisher MBean has a single fixed name, unlike containers, which are
				// addressed by number.
				objName = new ObjectName("xpush:type=xpushPublishService");
			}catch (MalformedObjectNameException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
			try {
				mBeanServer.getMBeanInfo(objName);
			} catch (IntrospectionException e2) {
				e2.printStackTrace();
			} catch (InstanceNotFoundException e2) {
				e2.printStackTrace();
			} catch (ReflectionException e2) {
				e2.printStackTrace();
			}

			// initialize variables for publisher
			int ser_servantNum = 0; 		// client count
			int containerCount = 0; 	// container count
			// ser_pushed holds XpushServantCount and is shown as "Servant Count", while
			// ser_servantNum holds TotalClientCount.
			int ser_pushed = 0; 			// total servant count
			long ser_total_pushed = 0; 	// total pushed

			int mainPushedMessageCountInQueue = 0; // main queue pushed message
			// count in queue
			float mainPushMessageQueueAverageMessageInQueue = 0; // main queue
			// average
			// pushed
			// message
			// count in
			// queue
			float mainPushMessageQueueWaitingRatio = 0; // main queue waiting
			// ratio.
			
			try {
				// As in the container branch, the first failed read skips the rest of this block.
				containerCount = (Integer) mBeanServer.getAttribute(objName, "XpushContainerCount");
				ser_pushed = (Integer) mBeanServer.getAttribute(objName, "XpushServantCount");
				ser_servantNum = (Integer) mBeanServer.getAttribute(objName, "TotalClientCount");
				ser_total_pushed = (Long) mBeanServer.getAttribute(objName, "TotalPushedCount");
			} catch (AttributeNotFoundException e) {
				e.printStackTrace();
			} catch (InstanceNotFoundException e) {
				e.printStackTrace();
			} catch (MBeanException e) {
				e.printStackTrace();
			} catch (ReflectionException e) {
				e.printStackTrace();
			}

			// make dataset for publisher statistics.
			DataSet ds5 = new DataSet();
			ds5.setName("OUT_XPUSH_MONITOR_PUBLISHER_DS");
			
			ds5.addColumn("name", PlatformDataType.STRING);
			ds5.addColumn("description", PlatformDataType.STRING);

			n = ds5.newRow();
			ds5.set(n, "name", "Container Count");
			ds5.set(n, "description", containerCount);
			
			n = ds5.newRow();
			ds5.set(n, "name", "Servant Count");
			ds5.set(n, "description", ser_pushed);
			
			n = ds5.newRow();
			ds5.set(n, "name", "Total Client Count");
			ds5.set(n, "description", ser_servantNum);
			
			n = ds5.newRow();
			ds5.set(n, "name", "Total Pushed Count");
			ds5.set(n, "description", ser_total_pushed);

			// The queue figures are read in their own try block, so a failure among the counters
			// above does not stop these reads.
			try {
				mainPushedMessageCountInQueue = (Integer) mBeanServer.getAttribute(objName, "MainCountInQueue");
				mainPushMessageQueueAverageMessageInQueue = (Float) mBeanServer.getAttribute(objName, "MainQueueAverageMessageInQueue");
				mainPushMessageQueueWaitingRatio = (Float) mBeanServer.getAttribute(objName, "MainQueueWaitingRatio");
			} catch (AttributeNotFoundException e) {
				e.printStackTrace();
			} catch (InstanceNotFoundException e) {
				e.printStackTrace();
			} catch (MBeanException e) {
				e.printStackTrace();
			} catch (ReflectionException e) {
				e.printStackTrace();
			}
			
			// main queue 
			DataSet ds6 = new DataSet();
			ds6.setName("OUT_XPUSH_MONITOR_MAINQUEUE_DS");
			ds6.addColumn("name", PlatformDataType.STRING);
			ds6.addColumn("description", PlatformDataType.STRING);
			
			n = ds6.newRow();
			ds6.set(n, "name", "mainCountInQueue");
			ds6.set(n, "description", mainPushedMessageCountInQueue);
			
			n = ds6.newRow();
			ds6.set(n, "name", "mainQueueAverageMessageInQueue");
			ds6.set(n, "description", mainPushMessageQueueAverageMessageInQueue);

			n = ds6.newRow();
			ds6.set(n, "name", "mainQueueWaitingRatio");
			ds6.set(n, "description", mainPushMessageQueueWaitingRatio);
			
			// bring provider information for publisher
			try {
				// The provider service MBean supplies both the provider count and the per-provider
				// list below.
				objProviderService = new ObjectName("xpush:type=xpushProviderService");
			}catch (MalformedObjectNameException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
			try {
				mBeanServer.getMBeanInfo(objProviderService);
			} catch (IntrospectionException e2) {
				e2.printStackTrace();
			} catch (InstanceNotFoundException e2) {
				e2.printStackTrace();
			} catch (ReflectionException e2) {
				e2.printStackTrace();
			}

			XpushProviderServiceMBean providerInstance = null;

			int ser2_providerNum = 0;
			
			// dataset for provider information
			DataSet ds7 = new DataSet();
			ds7.setName("OUT_XPUSH_MONITOR_PROVIDER_DS");

			ds7.addColumn("ip", PlatformDataType.STRING);
			ds7.addColumn("port", PlatformDataType.STRING);
			ds7.addColumn("count", PlatformDataType.STRING);

			try {
				// ProviderCount is read separately from the list, so a failure here still lets the
				// list be fetched.
				ser2_providerNum = (Integer) mBeanServer.getAttribute(objProviderService, "ProviderCount");
			} catch (AttributeNotFoundException e) {
				e.printStackTrace();
			} catch (InstanceNotFoundException e) {
				e.printStackTrace();
			} catch (MBeanException e) {
				e.printStackTrace();
			} catch (ReflectionException e) {
				e.printStackTrace();
			}

			// The proxy turns interface calls into JMX calls on the MBean registered under
			// objProviderService. The false argument means the proxy does not implement
			// NotificationEmitter.
			providerInstance = (XpushProviderServiceMBean) MBeanServerInvocationHandler
					.newProxyInstance(mBeanServer, objProviderService,
							XpushProviderServiceMBean.class, false);

			// This call is outside any try block, so a failure here propagates out of service and
			// pres.sendData is never reached.
			List<ProviderData> providerData = providerInstance.getProviderData();
			// One row per provider. An empty list leaves the provider dataset with its three
			// columns and no rows.
			for (ProviderData providerDataInfo : providerData) {

				int nIdx = ds7.newRow();
				ds7.set(nIdx, "ip", providerDataInfo.ip);
				ds7.set(nIdx, "port", providerDataInfo.port);
				ds7.set(nIdx, "count", providerDataInfo.provideringCount);
			}
		

			// The four datasets are attached only on this branch, in the order memory, publisher,
			// main queue, provider.
			pdata.addDataSet(ds);
			pdata.addDataSet(ds5);
			pdata.addDataSet(ds6);
			pdata.addDataSet(ds7);

		}

		// Return received data: pres.sendData()
	    try {
			// Sends ErrorCode 0 with whatever datasets this branch attached. Any JMX failures
			// above appear only as zero or null figures.
			pres.sendData();
		} catch (PlatformException e) {
			e.printStackTrace();
		}
	}
}
