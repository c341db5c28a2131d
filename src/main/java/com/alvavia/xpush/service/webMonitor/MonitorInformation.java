/*
 * Answers a monitoring request with three name and description DataSets about the running server:
 * version, times and local IP from the xpush publish service MBean and version.properties,
 * operating system figures, and JVM runtime and heap figures. A request whose session lacks
 * XPUSHID gets only ErrorCode 9 with a session message. Otherwise ErrorCode 0 is set first, then
 * each group of lookups runs in its own try. A failure there prints a stack trace and leaves that
 * group's fields null or zero while the rest is still built and sent. All MBean data comes from
 * the platform MBean server of the same JVM.
 */
package com.alvavia.xpush.service.webMonitor;

import com.nexacro.xapi.data.DataSet;
import com.nexacro.xapi.data.DataSetList;
import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.Variable;
import com.nexacro.xapi.data.VariableList;
import com.nexacro.xapi.data.datatype.PlatformDataType;
import com.nexacro.xapi.tx.HttpPlatformResponse;
import com.nexacro.xapi.tx.PlatformException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorInformation extends HttpServlet {
	/**
	 * Reply variable names and the two codes used here; an invalid session gets the literal code 9
	 * instead.
	 */
	static class PLATFORM_DATA_VARIABLE {
		public static final String ERROR_CODE = "ErrorCode";
		public static final String ERROR_MSG = "ErrorMsg";

		public static class ERROR_CODE_VALUE {
			public static final String MINUS_ONE = "-1";
			public static final String ZERO = "0";
		}
	}

	/**
	 * Builds the whole reply per request; the class has no fields, so nothing is kept between
	 * calls beyond the session.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) {
		//session invalidated.
		String 	strJMXPort	= null;
		String strJMXId			= null;
		String strJMXPasswd	= null;

		String strXPushId = null;
		String strXPushPasswd = null;

		// getSession() creates a session when none exists, so a request without one reaches the
		// XPUSHID check with null and gets the invalid-session reply.
		strJMXPort = (String)request.getSession().getAttribute("JMXPORT");
		strJMXId = (String)request.getSession().getAttribute("JMXID");
		strJMXPasswd = (String)request.getSession().getAttribute("JMXPASSWD");

		strXPushId = (String)request.getSession().getAttribute("XPUSHID");
		strXPushPasswd = (String)request.getSession().getAttribute("XPUSHPASSWD");

		// Only XPUSHID decides whether the monitor data is built.
		if(strXPushId == null){
			PlatformData platformData = new PlatformData();
			VariableList resultVarList = platformData.getVariableList();
			resultVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, "9"));
			resultVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG, "session invalidated."));

			HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
			platformResponse.setData(platformData);

			try {
				platformResponse.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}
		} else{

			PlatformData platformData = new PlatformData();
			VariableList resultVarList = platformData.getVariableList();

			String strErrMessage	= null;

			// ErrorCode 0 and a null ErrorMsg are set before any lookup and not changed
			// afterwards, so the reply carries 0 even when a lookup below printed an exception.
			resultVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.ZERO)); 
			resultVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG,strErrMessage)); 

			HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
			// The datasets are attached to this same platformData near the end, before sendData,
			// so setting it on the response here is enough.
			platformResponse.setData(platformData);

			DataSetList resultDatSetList = platformData.getDataSetList();

			MBeanServer mbsc = ManagementFactory.getPlatformMBeanServer();

			ObjectName on = null;
			ObjectInstance oi = null;

			try {
				// The publish service MBean is looked up by this fixed name in the JVM's platform
				// MBean server.
				on = new ObjectName("xpush:type=xpushPublishService");
			} catch (MalformedObjectNameException e1) {
				e1.printStackTrace();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			}
			try {
				// The returned info is not kept; a missing MBean only prints a stack trace, and
				// the attribute reads below then fail into their own catch.
				mbsc.getMBeanInfo(on);
			} catch (IntrospectionException e1) {
				e1.printStackTrace();
			} catch (InstanceNotFoundException e1) {
				e1.printStackTrace();
			} catch (ReflectionException e1) {
				e1.printStackTrace();
			}
			//xpushPublishService

			StringBuffer sbVersion 	= new StringBuffer();
			Date dTimeStart 				= null;
			Date dTimeCurrent 			= null;
			Date dTimeReset 				= null;
			InetAddress ia 					= null;

			try{



				String strConfPath = System.getProperty("xpush.home");
				String strSep =System.getProperty("file.separator");

				String strFile = strConfPath+strSep+"version.properties";
				String str=null;
				BufferedReader inFile = new BufferedReader(new FileReader(strFile));
				while ((str = inFile.readLine()) != null) {
					// Each line adds its text after the last '=' and a dot: lines major=1 and
					// minor=2 give 1.2. with a trailing dot; a line without '=' is added whole
					// because lastIndexOf returns -1.
					sbVersion.append(str.substring(str.lastIndexOf('=')+1));   
					sbVersion.append(".");	      	
				}   		

				inFile.close();


				// These reads share the try with the file read, so an unreadable
				// version.properties also leaves the three times and the IP null, and a failed
				// TimeStart skips the IP.
				dTimeStart 		= (Date)mbsc.getAttribute(on,"TimeStart");
				dTimeCurrent	= (Date)mbsc.getAttribute(on,"TimeCurrent");
				dTimeReset		= (Date)mbsc.getAttribute(on,"TimeReset");

				// getLocalHost throws UnknownHostException, an IOException, which the last catch
				// takes.
				ia = InetAddress.getLocalHost();

			} catch (AttributeNotFoundException e1) {
				e1.printStackTrace();
			} catch (InstanceNotFoundException e1) {
				e1.printStackTrace();
			} catch (MBeanException e1) {
				e1.printStackTrace();
			} catch (ReflectionException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			int iRow = 0;	

			// Five fixed rows in this order, each a name and a description string.
			DataSet ds = new DataSet();
			ds.setName("OUT_XPUSH_INFORMATION_SERVER_DS");
			ds.addColumn("name", PlatformDataType.STRING);
			ds.addColumn("description", PlatformDataType.STRING);

			iRow = ds.newRow();
			ds.set(iRow, "name", "Version" ); 
			ds.set(iRow, "description",sbVersion ); 


			iRow = ds.newRow();
			ds.set(iRow, "name", "Timer start" ); 
			// Each time is null-checked, so a failed lookup gives a null description instead of
			// stopping the reply.
			ds.set(iRow, "description",dTimeStart == null ? null : dTimeStart.toString() ); 

			iRow = ds.newRow();
			ds.set(iRow, "name", "Time Reset" ); 
			ds.set(iRow, "description",dTimeReset == null ? null : dTimeReset.toString() ); 

			iRow = ds.newRow();
			ds.set(iRow, "name", "Time Current" ); 
			ds.set(iRow, "description",dTimeCurrent == null ? null : dTimeCurrent.toString() ); 


			iRow = ds.newRow();
			ds.set(iRow, "name", "IP" ); 
			ds.set(iRow, "description",  ia == null ? null : ia.getHostAddress()); 

			ObjectName osName = null;
			ObjectInstance osInstance = null;

			try {
				// Standard operating system MBean of the JVM.
				osName = new ObjectName("java.lang:type=OperatingSystem");
			} catch (MalformedObjectNameException e1) {
				e1.printStackTrace();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			}
			try {
				mbsc.getMBeanInfo(osName);
			} catch (IntrospectionException e1) {
				e1.printStackTrace();
			} catch (InstanceNotFoundException e1) {
				e1.printStackTrace();
			} catch (ReflectionException e1) {
				e1.printStackTrace();
			}

			String sArch					= null;
			// These defaults stay in the reply when the reads fail: zero processors and 0 byte for
			// each memory size.
			int	   iCvail					= 0;
			String sName					= null;
			String sVersion 				= null;
			long   lTotalPhySize 		= 0;
			long   lTotalSwpSize 		= 0;    
			long   lFreePhySize  		= 0;    
			long   lFreeSwpSize  		= 0;


			try {
				// Reads run in order and the first failure skips the rest; a missing Version
				// attribute leaves all four memory sizes at 0.
				sArch				=	(String)mbsc.getAttribute(osName,"Arch");
				iCvail			=	(Integer)mbsc.getAttribute(osName,"AvailableProcessors");
				sName				=	(String)mbsc.getAttribute(osName,"Name");
				sVersion 		=	(String)mbsc.getAttribute(osName,"Version");
				lTotalPhySize 	=	(Long)mbsc.getAttribute(osName,"TotalPhysicalMemorySize");
				lTotalSwpSize 	=	(Long)mbsc.getAttribute(osName,"TotalSwapSpaceSize");
				lFreePhySize  	=	(Long)mbsc.getAttribute(osName,"FreePhysicalMemorySize");
				lFreeSwpSize  	=	(Long)mbsc.getAttribute(osName,"FreeSwapSpaceSize");

			} catch (AttributeNotFoundException e1) {
				e1.printStackTrace();
			} catch (InstanceNotFoundException e1) {
				e1.printStackTrace();
			} catch (MBeanException e1) {
				e1.printStackTrace();
			} catch (ReflectionException e1) {
				e1.printStackTrace();
			}

			DataSet ds2 = new DataSet();
			ds2.setName("OUT_XPUSH_INFORMATION_OPERATING_DS");
			ds2.addColumn("name", PlatformDataType.STRING);
			ds2.addColumn("description", PlatformDataType.STRING);


			iRow = ds2.newRow();
			ds2.set(iRow, "name", "Architecture" ); 
			ds2.set(iRow, "description",sArch ); 

			iRow = ds2.newRow();
			ds2.set(iRow, "name", "Number of Processors" ); 
			ds2.set(iRow, "description",iCvail ); 

			iRow = ds2.newRow();
			ds2.set(iRow, "name", "Name" ); 
			ds2.set(iRow, "description",sName ); 

			iRow = ds2.newRow();
			ds2.set(iRow, "name", "Version" ); 
			ds2.set(iRow, "description",sVersion ); 

			// The pattern groups by three digits and appends the literal byte: 8589934592 becomes
			// 8,589,934,592 byte.
			NumberFormat format1 = new DecimalFormat("#,###,###,### byte"); 	

			String strTotalPhySize = format1.format(lTotalPhySize ); 
			String strTotalSwpSize = format1.format(lTotalSwpSize); 
			String strFreePhySize  = format1.format(lFreePhySize);  	
			String strFreeSwpSize  = format1.format(lFreeSwpSize);


			iRow = ds2.newRow();
			ds2.set(iRow, "name", "TotalPhysicalMemorySize" ); 
			ds2.set(iRow, "description",strTotalPhySize ); 

			iRow = ds2.newRow();
			ds2.set(iRow, "name", "TotalSwapSpaceSize" ); 
			ds2.set(iRow, "description",strTotalSwpSize ); 

			iRow = ds2.newRow();
			ds2.set(iRow, "name", "FreePhsicalMemorySize" ); 
			ds2.set(iRow, "description",strFreePhySize ); 

			iRow = ds2.newRow();
			ds2.set(iRow, "name", "FreeSwapSpaceSize" ); 
			ds2.set(iRow, "description",strFreeSwpSize ); 


			ObjectName rtName = null;
			ObjectInstance rtInstance = null;

			try {
				// Standard runtime MBean, read the same way as the operating system one.
				rtName = new ObjectName("java.lang:type=Runtime");
			} catch (MalformedObjectNameException e1) {
				e1.printStackTrace();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			}
			try {
				mbsc.getMBeanInfo(rtName);
			} catch (IntrospectionException e1) {
				e1.printStackTrace();
			} catch (InstanceNotFoundException e1) {
				e1.printStackTrace();
			} catch (ReflectionException e1) {
				e1.printStackTrace();
			}




			String sSpecName 			= null;
			String sSpecVendor 			= null;
			String sSpecVersion 		= null;
			String sVmName 				= null;
			String sVmVendor 			= null;
			String sVmVersion 			= null;
			String sBootClassPath 		= null;
			String sClassPath 			= null;
			String sLbraryPath 			= null;

			try {

				sSpecName 				=	(String)mbsc.getAttribute(rtName,"SpecName");
				sSpecVendor 			=	(String)mbsc.getAttribute(rtName,"SpecVendor");
				sSpecVersion 			=	(String)mbsc.getAttribute(rtName,"SpecVersion");
				sVmName 					=	(String)mbsc.getAttribute(rtName,"VmName");
				sVmVendor 				=	(String)mbsc.getAttribute(rtName,"VmVendor");
				sVmVersion 				=	(String)mbsc.getAttribute(rtName,"VmVersion");
				// BootClassPath is read only when BootClassPathSupported is true, since the
				// runtime bean throws for it otherwise; the row then holds null.
				sBootClassPath 		=	(Boolean)mbsc.getAttribute(rtName,"BootClassPathSupported") ? (String)mbsc.getAttribute(rtName,"BootClassPath") : null;
				sClassPath 				=	(String)mbsc.getAttribute(rtName,"ClassPath");
				sLbraryPath 			=	(String)mbsc.getAttribute(rtName,"LibraryPath");

			} catch (AttributeNotFoundException e1) {
				e1.printStackTrace();
			} catch (InstanceNotFoundException e1) {
				e1.printStackTrace();
			} catch (MBeanException e1) {
				e1.printStackTrace();
			} catch (ReflectionException e1) {
				e1.printStackTrace();
			}


			DataSet ds3 = new DataSet();
			ds3.setName("OUT_XPUSH_INFORMATION_JVM_DS");
			ds3.addColumn("name", PlatformDataType.STRING);
			ds3.addColumn("description", PlatformDataType.STRING);


			iRow = ds3.newRow();
			ds3.set(iRow, "name", "SpecName" ); 
			ds3.set(iRow, "description",sSpecName); 

			iRow = ds3.newRow();
			ds3.set(iRow, "name", "SpecVendor" ); 
			ds3.set(iRow, "description",sSpecVendor); 

			iRow = ds3.newRow();
			ds3.set(iRow, "name", "SpecVersion" ); 
			ds3.set(iRow, "description",sSpecVersion); 

			iRow = ds3.newRow();
			ds3.set(iRow, "name", "VmName" ); 
			ds3.set(iRow, "description",sVmName ); 

			iRow = ds3.newRow();
			ds3.set(iRow, "name", "VmVendor" ); 
			ds3.set(iRow, "description",sVmVendor); 

			iRow = ds3.newRow();
			ds3.set(iRow, "name", "VmVersion" ); 
			ds3.set(iRow, "description",sVmVersion ); 


			iRow = ds3.newRow();
			ds3.set(iRow, "name", "BootClassPath" ); 
			ds3.set(iRow, "description",sBootClassPath); 

			iRow = ds3.newRow();
			ds3.set(iRow, "name", "ClassPath" ); 
			ds3.set(iRow, "description",sClassPath); 

			iRow = ds3.newRow();
			ds3.set(iRow, "name", "LibraryPath" ); 
			ds3.set(iRow, "description",sLbraryPath ); 



			// Heap figures come from Runtime directly rather than the MBean server, so they are
			// always filled; maxMemory is Long.MAX_VALUE when the heap has no limit.
			long 		lMaximumHeapMemory		= Runtime.getRuntime().maxMemory();
			long 		lTotalHeapMemory		= Runtime.getRuntime().totalMemory();
			long 		lFreeHeapMemory			= Runtime.getRuntime().freeMemory();
			// Used is derived: total 268,435,456 minus free 58,720,256 gives 209,715,200.
			long 		lUsedHeapMemory			= lTotalHeapMemory - lFreeHeapMemory;

			NumberFormat format2 = new DecimalFormat("#,###,###,### byte"); 	

			String strMaximumHeapMemory	=	format2.format(lMaximumHeapMemory);
			String strTotalHeapMemory			=	format2.format(lTotalHeapMemory); 	
			String strUsedHeapMemory			= format2.format(lUsedHeapMemory); 
			String strFreeHeapMemory			= format2.format(lFreeHeapMemory); 


			// These four heap rows follow the nine runtime rows, giving ds3 thirteen rows.
			iRow = ds3.newRow();
			ds3.set(iRow, "name", "maxMemory" ); 
			ds3.set(iRow, "description",strMaximumHeapMemory); 

			iRow = ds3.newRow();
			ds3.set(iRow, "name", "totalHeapMemory" ); 
			ds3.set(iRow, "description",strTotalHeapMemory); 

			iRow = ds3.newRow();
			ds3.set(iRow, "name", "freeHeapMemory" ); 
			ds3.set(iRow, "description",strFreeHeapMemory); 

			iRow = ds3.newRow();
			ds3.set(iRow, "name", "usedHeapMemory" ); 
			ds3.set(iRow, "description",strUsedHeapMemory ); 


			// Datasets are added in server, operating system, JVM order to the PlatformData
			// already set on the response.
			platformData.addDataSet(ds);
			platformData.addDataSet(ds2);
			platformData.addDataSet(ds3);

			try {
				// A send failure is only printed; nothing else is written to the response.
				platformResponse.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}
		}
	}
}
