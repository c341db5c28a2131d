/*
 * Serves a Nexacro client that views and edits the xpush service definition file,
 * conf/xpush_config.xml under the xpush.home system property, and can also ask for that file to be
 * reloaded. Each request first checks the session for XPUSHID, then parses the platform XML body
 * and branches on the "command" request parameter. Command "1" parses the file and returns two
 * datasets: a flattened tree of every service, and a short list of selected tunable values.
 * Command "2" applies rows from IN_XPUSH_CONF_SIMPLE_SAVE_DS to the parsed model and writes the
 * file back. Command "3" reloads the file through the Nimbus ServiceManagerFactory, and every
 * branch answers with the ErrorCode and ErrorMsg variables.
 */
package com.alvavia.xpush.service.webMonitor;

import com.nexacro.xapi.data.DataSet;
import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.Variable;
import com.nexacro.xapi.data.VariableList;
import com.nexacro.xapi.data.datatype.PlatformDataType;
import com.nexacro.xapi.tx.HttpPlatformRequest;
import com.nexacro.xapi.tx.HttpPlatformResponse;
import com.nexacro.xapi.tx.PlatformException;
import com.alvavia.xpush.fw.service.publish.XpushPublishServiceMBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;

import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import rei.demo.xstream.ReadNWriteXml;
import rei.demo.xstream.model.Server;
import rei.demo.xstream.model.manager.Manager;
import rei.demo.xstream.model.service.Attribute;
import rei.demo.xstream.model.service.Depends;
import rei.demo.xstream.model.service.Service;

/**
 * Keeps no instance fields, so each request builds its own response objects inside service and
 * nothing is shared between concurrent requests.
 */
public class MonitorConfiguration extends HttpServlet {

	/**
	 * Holds the names of the two variables that every response from this servlet carries, so the
	 * client can read the outcome the same way for every command.
	 */
	static class PLATFORM_DATA_VARIABLE{
		public static final String ERROR_CODE	= "ErrorCode";
		public static final String ERROR_MSG		= "ErrorMsg";
		
		/**
		 * "0" is written before any command runs and "-1" is added when a file write or a reload
		 * fails; the session check further down sends its own literal code instead.
		 */
		public static class ERROR_CODE_VALUE{
			public static final String MINUS_ONE		= "-1";
			public static final String ZERO					= "0";
		}
	}
	
	/**
	 * Overrides service rather than doGet or doPost, so GET, POST and every other HTTP method
	 * reach the same command dispatch.
	 */
	protected void service(HttpServletRequest request,
            HttpServletResponse response) {
		String jmxPort = (String)request.getSession().getAttribute("JMXPORT");
		String jmxID = (String)request.getSession().getAttribute("JMXID");
		String jmxPW = (String)request.getSession().getAttribute("JMXPASSWD");
		// XPUSHID is the only one of these session values that decides anything here: when it is
		// null the request is turned away before the body is parsed.
		String xpushID = (String)request.getSession().getAttribute("XPUSHID");
		String xpushPW = (String)request.getSession().getAttribute("XPUSHPASSWD");
			
		
			/***********************************
			 * as session watcher
			 ***********************************/
			if(xpushID == null){
				// Builds a separate response carrying only the two error variables and no
				// datasets, so the client sees the session failure instead of configuration data.
				PlatformData inDataset = new PlatformData();
				VariableList varList = inDataset.getVariableList();
				varList.add( Variable.createVariable(
						PLATFORM_DATA_VARIABLE.ERROR_CODE, "9"));
				varList.add( Variable.createVariable(
						PLATFORM_DATA_VARIABLE.ERROR_MSG, "session invalidated."));
				
				/***********************************
				 * return outData to Nexacro platform
				 ***********************************/
				HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
				// The servlet response is wrapped in a new platform response for this early reply;
				// the main path below wraps the same servlet response again.
				platformResponse.setData(inDataset);

				try {
					// A send failure is only printed, and the method still returns below.
					platformResponse.sendData();
				} catch (PlatformException e) {
					e.printStackTrace();
				}

				// Returning here means no command runs and the configuration file is not touched
				// for a request without a session.
				return;
			}
			
			
			// HttpServletRequest 데이터 파싱 
			HttpPlatformRequest platformRequest = new HttpPlatformRequest ( request,"PlatformXml");
			// Parses the request body as platform XML; a parse failure is only printed and
			// processing goes on, so commands that do not read the body still run.
			try {
				platformRequest.receiveData();
 			} catch (PlatformException e) {
				e.printStackTrace();
			} 
			
			
			// Taken from the plain request parameter, not from the parsed platform data. Only "1",
			// "2" and "3" lead to a reply; for any other value no branch matches and no platform
			// data is sent.
			String command = request.getParameter("command");
			
			// receive Data 
			PlatformData receiveData = platformRequest.getData();
	
			/***********************************
			 * make data to send to Nexacro platform
			 **********************************/
			PlatformData outData = new PlatformData();
			int varCountInReceivedDataset 	= 1;
			VariableList varList = outData.getVariableList();
			
			// Example: with xpush.home set to /opt/xpush and separator "/", the path becomes
			// /opt/xpush/conf/xpush_config.xml. If the property is unset, the concatenation starts
			// with the text "null".
			String xpushHome = System.getProperty("xpush.home");
			String fs = System.getProperty("file.separator");
			String serviceDefinePath = xpushHome+fs+"conf"+fs+"xpush_config.xml";
			String errorMsg = null;
			
			// Success values are written first, and each branch adds failure values on top of them
			// when something goes wrong, so the client gets "0" whenever no branch reports an
			// error.
			varList.add(Variable.createVariable(
					PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.ZERO));
			varList.add(Variable.createVariable(
					PLATFORM_DATA_VARIABLE.ERROR_MSG, errorMsg));
			
			/***********************************
			 * create outData from inData 
			 * and return outData to Nexacro platform
			 ***********************************/
			HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
			// One response object serves all three commands; each branch fills outData and then
			// calls sendData on this object.
			platformResponse.setData(outData);

			outData.getDataSetList();
			
			// Data 목록 동적으로 가져오기
			if (command.equals("1")){
				int simpleRow = 0;
				
				// ds_config_total 데이터셋 선언
				DataSet ds_config_total = new DataSet();
				
				// Each row of this dataset is one node of the configuration tree. "level" is its
				// depth, from 1 to 6. "select" is its kind: service, attribute or depends. "name"
				// and "value" carry the node's text.
				ds_config_total.setName("OUT_XPUSH_CONF_TOTAL_DS");
				
				ds_config_total.addColumn("level",PlatformDataType.STRING);
				ds_config_total.addColumn("select", PlatformDataType.STRING);
				ds_config_total.addColumn("name", PlatformDataType.STRING);
				ds_config_total.addColumn("value", PlatformDataType.STRING);
				// xpush_config.xml 파일 읽어 오기

				ReadNWriteXml serverConfig = ReadNWriteXml.getInstance();
				Server xpushServer = null;
				
				try {
					// Loads the whole xpush_config.xml into a Server model through the
					// ReadNWriteXml singleton; an IOException is only printed.
					xpushServer = serverConfig.read(serviceDefinePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				try {
					xpushServer = serverConfig.read(serviceDefinePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The root Manager holds the top-level services; the walk below starts from that
				// list.
				Manager rootManager = xpushServer.getManager();
				ArrayList serviceList = (ArrayList)rootManager.getServiceList();
				
				// Rows are added in a depth-first order, so a row's parent is the closest earlier
				// row with a lower level. Example: service A with attributes x and y, plus one
				// depends that nests service B with attribute z, gives these rows: (1,service,A),
				// (2,attribute,x), (2,attribute,y), (2,depends), (3,service,B), (4,attribute,z).
				for(int i=0; i<serviceList.size(); i++){
					Service tempService = (Service)serviceList.get(i);
					int firstRow = ds_config_total.newRow();
					
					// 첫번째 레벨
					ds_config_total.set(firstRow, "level","1");
					ds_config_total.set(firstRow, "select", "service");
					ds_config_total.set(firstRow, "name", tempService.getName());
					// For service rows the "value" column carries the service code rather than an
					// attribute value.
					ds_config_total.set(firstRow, "value", tempService.getCode());
					
					// All attributes of a service are added before its depends, so in the output a
					// service's attributes always come before its nested services.
					ArrayList attributeList = (ArrayList)tempService.getAttributeList();
					for(int j=0; j<attributeList.size(); j++){
						Attribute tempAttribute = (Attribute)attributeList.get(j);
						int secondrow = ds_config_total.newRow();
						
						// 두번째 레벨
						ds_config_total.set(secondrow, "level","2");
						ds_config_total.set(secondrow, "select", "attribute");
						ds_config_total.set(secondrow, "name", tempAttribute.getName());
						ds_config_total.set(secondrow, "value", tempAttribute.getValue());					
					}
					
					ArrayList dependsList =	(ArrayList)tempService.getDependsList();
					for(int k=0; k<dependsList.size(); k++){
						Depends tempDepends = (Depends)dependsList.get(k);
						int secondrow=0;
						ArrayList twoService = (ArrayList)tempDepends.getServiceList();
						int twoSize = twoService.size();
						// A depends entry with no nested services is written as one leaf row whose
						// name is the depends element's own value text.
						if(twoSize==0){
							int twoRow = ds_config_total.newRow();
							
							// 두번째 레벨
							ds_config_total.set(twoRow, "level","2");
							ds_config_total.set(twoRow, "select", "depends");
							ds_config_total.set(twoRow, "name", tempDepends.getValue());
						}else{
							// When services are nested in the depends, the depends row is given no
							// name or value; it only groups the level-3 service rows that follow
							// it.
							int twoRow = ds_config_total.newRow();
							
							// 두번째 레벨
							ds_config_total.set(twoRow, "level","2");
							ds_config_total.set(twoRow, "select", "depends");
							
							for(int twoI=0; twoI<twoSize; twoI++) {	
								// Each nested service is written one level below its depends row,
								// with its code in "value", and its own attributes and depends
								// come right after it.
								int thirdRow = ds_config_total.newRow();
								
								//세번째 레벨
								ds_config_total.set(thirdRow, "level", "3");
								ds_config_total.set(thirdRow, "select", "service");
								ds_config_total.set(thirdRow, "name",((Service)twoService.get(twoI)).getName());			
							
								ds_config_total.set(thirdRow, "value", ((Service)twoService.get(twoI)).getCode());
								
								// 세번째 레벨 서비스의 attribute
								int twoAttributeSize = ((Service)twoService.get(twoI)).getAttributeList().size();
								if(twoAttributeSize == 0){
									
								}
								else{
									for(int twoAttributeI = 0; twoAttributeI<twoAttributeSize; twoAttributeI++){
										int fourthRow = ds_config_total.newRow();
										
										//네번째 레벨
										ds_config_total.set(fourthRow, "level", "4");
										ds_config_total.set(fourthRow, "select", "attribute");
										ds_config_total.set(fourthRow, "name",((Attribute)((Service)twoService.get(twoI)).getAttributeList().get(twoAttributeI)).getName());
										ds_config_total.set(fourthRow, "value", ((Attribute)((Service)twoService.get(twoI)).getAttributeList().get(twoAttributeI)).getValue());
									}
								}
								// 세번째 레벨 서비스의 depends
								int threeSize = ((Service)twoService.get(twoI)).getDependsList().size();
								if(threeSize==0){
									
								}
								else{
									for(int threeI = 0; threeI<threeSize; threeI++){
										ArrayList threeService = (ArrayList)((Depends)((Service)twoService.get(twoI)).getDependsList().get(threeI)).getServiceList();
										// Builds the Depends list lookup anew for each index;
										// threeService holds the services nested in the depends at
										// position threeI.
										if(threeService.size()==0){
											int fourthRow = ds_config_total.newRow();
											ds_config_total.set(fourthRow,"level", "4");
											ds_config_total.set(fourthRow,"select", "depends");
											ds_config_total.set(fourthRow, "name", ((Depends)((Service)twoService.get(twoI)).getDependsList().get(threeI)).getValue());
										}else{
											int fourthRow= ds_config_total.newRow();
											
											ds_config_total.set(fourthRow, "level", "4");
											ds_config_total.set(fourthRow, "select", "depends");
											for(int threeK= 0; threeK<threeService.size(); threeK++){
												// Level-5 services get their attributes at level 6,
												// but their own depends are not walked, so the tree
												// in this dataset goes no deeper than six levels.
												int fiveRow = ds_config_total.newRow();
												
												ds_config_total.set(fiveRow, "level", "5");
												ds_config_total.set(fiveRow, "select", "service");
												ds_config_total.set(fiveRow, "name", ((Service)threeService.get(threeK)).getName());
												ds_config_total.set(fiveRow, "value", ((Service)threeService.get(threeK)).getCode());
												
												if(((Service)threeService.get(threeK)).getAttributeList().size()==0){
													
												}else{
													// The attribute list size is read again on each pass
													// of this loop.
													for(int threeL =0; threeL<((Service)threeService.get(threeK)).getAttributeList().size(); threeL++){
														int sixRow = ds_config_total.newRow();
														
														ds_config_total.set(sixRow, "level", "6");
														ds_config_total.set(sixRow, "select", "attribute");
														ds_config_total.set(sixRow, "name", ((Attribute)((Service)threeService.get(threeK)).getAttributeList().get(threeL)).getName());
														ds_config_total.set(sixRow, "value", ((Attribute)((Service)threeService.get(threeK)).getAttributeList().get(threeL)).getValue());
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				
				//ds_config_simple에 저장하기
				DataSet ds_config_simple = new DataSet();
				
				// 데이터셋 이름 
				ds_config_simple.setName("OUT_XPUSH_CONF_SIMPLE_DS");
				
				//컬럼 생성
				ds_config_simple.addColumn("serviceName", PlatformDataType.STRING);
				// Each row here is one of two shapes. Either a service's own attribute, with the
				// three depends columns left empty. Or an attribute of a service nested in that
				// service's depends, with attributeName and attributeValue left empty. Command "2"
				// reads this same layout back and tells the two shapes apart by the empty
				// attributeName.
				ds_config_simple.addColumn("attributeName", PlatformDataType.STRING);
				ds_config_simple.addColumn("attributeValue", PlatformDataType.STRING);
				ds_config_simple.addColumn("dependsServiceName", PlatformDataType.STRING);
				ds_config_simple.addColumn("dependsAttributeName", PlatformDataType.STRING);
				ds_config_simple.addColumn("dependsAttributeValue", PlatformDataType.STRING);
				
				// The file is parsed again for this dataset, so these rows come from their own
				// read of the file and not from the tree built above.
				serverConfig = ReadNWriteXml.getInstance();
				xpushServer = null;
				
				try {
					xpushServer = serverConfig.read(serviceDefinePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				try {
					xpushServer = serverConfig.read(serviceDefinePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				rootManager = xpushServer.getManager();
				serviceList = (ArrayList)rootManager.getServiceList();
				
				// For each top-level service, every attribute is checked against a fixed list of
				// names for that service name. Each match adds one row, so an attribute name that
				// appears twice in the file gives two rows. The service-name tests are separate
				// ifs, but the names differ, so at most one block matches a given service.
				for(int s=0; s<serviceList.size(); s++){
					Service tempService = (Service)serviceList.get(s);
					ArrayList attributeList = (ArrayList)tempService.getAttributeList();
					
					// value 결정하기 위해
					for(int a=0; a<attributeList.size(); a++){
						Attribute tempAttribute = (Attribute)attributeList.get(a);
						
						// 내부서버 설정
						if(tempService.getName().equals("Publisher")){
							// Keeps Port, ContainerNum, ServantGarbageInterval and the three
							// thread-pool settings of the Publisher service; its other attributes
							// are left out of this dataset.
							if(tempAttribute.getName().equals("Port")){
								int newRow = ds_config_simple.newRow();
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("ContainerNum")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("ServantGarbageInterval")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("ThreadPoolCoreSize")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("ThreadPoolMaxSize")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("ThreadPoolKeepAliveTime")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
						// 푸시큐 설정
						}if(tempService.getName().equals("PublisherPushMessageQueue")){
							// Only MaxCapacity is exposed for the push message queue.
							if(tempAttribute.getName().equals("MaxCapacity")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
						// MiPlatform 프로토콜 설정
						}if(tempService.getName().equals("MiPlatformProtocol")){
							// MiPlatformProtocol and MiPlatformProtocol2 expose the same four
							// attributes: KeepAlive, TimeOut, bufferingMaxDelay and
							// bufferingMaxCount.
							if(tempAttribute.getName().equals("KeepAlive")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("TimeOut")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("bufferingMaxDelay")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("bufferingMaxCount")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
						}if(tempService.getName().equals("MiPlatformProtocol2")){
							// Same four names as the block above, checked against the second
							// protocol service.
							if(tempAttribute.getName().equals("KeepAlive")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("TimeOut")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("bufferingMaxDelay")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("bufferingMaxCount")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
						}
						
						// 컨테이너 설정
						if(tempService.getName().equals("PublishContainerFactory")){
							// PublishContainerFactory exposes MaxServantNum and the thread-pool
							// settings; its queue capacity is picked up separately from its
							// depends further below.
							if(tempAttribute.getName().equals("MaxServantNum")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("ThreadPoolCoreSize")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("ThreadPoolMaxSize")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("ThreadPoolKeepAliveTime")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
						// 푸시 서버 설정
						}if(tempService.getName().equals("SocketPushMessageProvider")){
							// Only the listening Port of SocketPushMessageProvider is exposed.
							if(tempAttribute.getName().equals("Port")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
						}if(tempService.getName().equals("SocketProviderProtocol")){
							// Same KeepAlive and TimeOut pair as the MiPlatform protocol services,
							// for the socket provider protocol.
							if(tempAttribute.getName().equals("KeepAlive")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
							if(tempAttribute.getName().equals("TimeOut")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
						// 모니터 서버 설정
						}if(tempService.getName().equals("PushMonitor")){
							// Only the Port of PushMonitor is exposed.
							if(tempAttribute.getName().equals("Port")){
								int newRow = ds_config_simple.newRow();				 	
								ds_config_simple.set(newRow, "serviceName", tempService.getName());
								ds_config_simple.set(newRow, "attributeName", tempAttribute.getName());
								ds_config_simple.set(newRow, "attributeValue", tempAttribute.getValue());
								ds_config_simple.set(newRow, "dependsServiceName", "");
								ds_config_simple.set(newRow, "dependsAttributeName", "");
								ds_config_simple.set(newRow, "dependsAttributeValue", "");
							}
						}
					}
						
					// depends에서 attribute  찾기 
					if(tempService.getName().equals("PublishContainerFactory")){
						// Searches the services nested in PublishContainerFactory's depends for an
						// attribute named MaxCapacity, whatever the nested service is called. Each
						// hit becomes a depends-shaped row naming the factory as serviceName and
						// the nested service as dependsServiceName.
						ArrayList dependsList = (ArrayList)tempService.getDependsList();
						for(int d=0; d<dependsList.size(); d++){
							Depends tempDepends = (Depends)dependsList.get(d);							
							ArrayList dependsService = (ArrayList)tempDepends.getServiceList();						
							int dependsSize = dependsService.size();
							if(dependsSize==0){

							}else{
								for(int dS=0; dS<dependsSize; dS++){
									int depApSize = ((Service)dependsService.get(dS)).getAttributeList().size();
									if(depApSize==0){
										
									}else{
										for(int dAP = 0; dAP<depApSize; dAP++){
											// The nested service and its attribute list are looked
											// up by index again on each pass, rather than kept in
											// locals as the Log block below does.
											if(((Attribute)((Service)dependsService.get(dS)).getAttributeList().get(dAP)).getName().equals("MaxCapacity")){
												int newRow = ds_config_simple.newRow();				 	
												ds_config_simple.set(newRow, "serviceName", tempService.getName());
												ds_config_simple.set(newRow, "attributeName", "");
												ds_config_simple.set(newRow, "attributeValue", "");
												ds_config_simple.set(newRow, "dependsServiceName", ((Service)dependsService.get(dS)).getName());
												ds_config_simple.set(newRow, "dependsAttributeName", ((Attribute)((Service)dependsService.get(dS)).getAttributeList().get(dAP)).getName());
												ds_config_simple.set(newRow, "dependsAttributeValue", ((Attribute)((Service)dependsService.get(dS)).getAttributeList().get(dAP)).getValue());
											}
										}
									}
								}
								
							}
						}
					}
					if(tempService.getName().equals("Log")){
						// For the Log service, only PriorityRange on the nested services
						// ConsoleLogger, FileLogger and LogDispatcher is exposed; other nested
						// services and attributes are skipped.
						ArrayList dependsList = (ArrayList)tempService.getDependsList();
						for(int d=0; d<dependsList.size(); d++){
							Depends tempDepends = (Depends)dependsList.get(d);							
							ArrayList dependsService = (ArrayList)tempDepends.getServiceList();						
							int dependsSize = dependsService.size();
							if(dependsSize==0){

							}else{
								for(int dS=0; dS<dependsSize; dS++){
									Service dsService = (Service)dependsService.get(dS);
									int depApSize = dsService.getAttributeList().size();
									if(depApSize==0){
										
									}else{
										for(int dAP = 0; dAP<depApSize; dAP++){
											// The three name checks are separate ifs, but the
											// names differ, so one attribute adds at most one row.
											if(dsService.getName().equals("ConsoleLogger")&&((Attribute)dsService.getAttributeList().get(dAP)).getName().equals("PriorityRange")){
												int newRow = ds_config_simple.newRow();				 	
												ds_config_simple.set(newRow, "serviceName", tempService.getName());
												ds_config_simple.set(newRow, "attributeName", "");
												ds_config_simple.set(newRow, "attributeValue", "");
												ds_config_simple.set(newRow, "dependsServiceName", dsService.getName());
												ds_config_simple.set(newRow, "dependsAttributeName", ((Attribute)dsService.getAttributeList().get(dAP)).getName());
												ds_config_simple.set(newRow, "dependsAttributeValue", ((Attribute)dsService.getAttributeList().get(dAP)).getValue());						
											}if(dsService.getName().equals("FileLogger")&&((Attribute)dsService.getAttributeList().get(dAP)).getName().equals("PriorityRange")){
												int newRow = ds_config_simple.newRow();				 	
												ds_config_simple.set(newRow, "serviceName", tempService.getName());
												ds_config_simple.set(newRow, "attributeName", "");
												ds_config_simple.set(newRow, "attributeValue", "");
												ds_config_simple.set(newRow, "dependsServiceName", dsService.getName());
												ds_config_simple.set(newRow, "dependsAttributeName", ((Attribute)dsService.getAttributeList().get(dAP)).getName());
												ds_config_simple.set(newRow, "dependsAttributeValue", ((Attribute)dsService.getAttributeList().get(dAP)).getValue());			
											}if(dsService.getName().equals("LogDispatcher")&&((Attribute)dsService.getAttributeList().get(dAP)).getName().equals("PriorityRange")){
												int newRow = ds_config_simple.newRow();				 	
												ds_config_simple.set(newRow, "serviceName", tempService.getName());
												ds_config_simple.set(newRow, "attributeName", "");
												ds_config_simple.set(newRow, "attributeValue", "");
												ds_config_simple.set(newRow, "dependsServiceName", dsService.getName());
												ds_config_simple.set(newRow, "dependsAttributeName", ((Attribute)dsService.getAttributeList().get(dAP)).getName());
												ds_config_simple.set(newRow, "dependsAttributeValue", ((Attribute)dsService.getAttributeList().get(dAP)).getValue());			
											}
										}
									}
								}
								
							}
						}
				
					}
					
				}
				
				// Both datasets are attached only after both walks finish, so the client gets the
				// tree and the simple list in a single reply.
				outData.addDataSet(ds_config_total);
				outData.addDataSet(ds_config_simple);
	
				try {
					platformResponse.sendData();
				} catch (PlatformException e) {
					e.printStackTrace();
				}
				
			}
			// xpush_config.xml 파일 업데이트
			else if (command.equals("2")){
				
				// update에 사용할 ReadNWriteXml 선언
				ReadNWriteXml update_serverConfig = ReadNWriteXml.getInstance();
				
				// update에 사용할 서버 Server 초기화				
				Server update_xpushServer = null;
				
				try {
					// Command "2" parses the current file, changes values in memory and then
					// writes the whole model back in one go, so attributes not named in the
					// request keep their values from the file.
					update_xpushServer = update_serverConfig.read(serviceDefinePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// update에 사용할 rootManager 선언 및 초기화
				Manager update_rootManager = update_xpushServer.getManager();
				
				// Data 업데이트하기
				int i=0;
				
				String updateService="";
				String updateAttribute="";
				String updateAttributeValue="";
				String updateDepends="";
				String updateDependsAttribute="";
				String updateDependsAttributeValue="";
	
				// The client is expected to send back rows with the same six columns as
				// OUT_XPUSH_CONF_SIMPLE_DS.
				DataSet ds_save_simple = receiveData.getDataSet("IN_XPUSH_CONF_SIMPLE_SAVE_DS");
				
				// Each row is matched against the top-level services by exact name. A row that
				// matches no service, or no attribute, changes nothing and is not reported. Every
				// service and every attribute that carries the matching name is updated.
				for(i=0; i<ds_save_simple.getRowCount(); i++){
					updateService = ds_save_simple.getString(i, "serviceName");
					updateAttribute = ds_save_simple.getString(i, "attributeName");
					updateAttributeValue = ds_save_simple.getString(i, "attributeValue");
					updateDepends = ds_save_simple.getString(i, "dependsServiceName");
					updateDependsAttribute = ds_save_simple.getString(i, "dependsAttributeName");
					updateDependsAttributeValue =ds_save_simple.getString(i, "dependsAttributeValue");
					
					// 해당하는 서비스 찾기 
					ArrayList temp_serviceList = (ArrayList)update_rootManager.getServiceList();
					
					
					for(int tempI=0; tempI<temp_serviceList.size(); tempI++){
						Service update_tempService = (Service)temp_serviceList.get(tempI);
						String tempService_name = update_tempService.getName();

						if (tempService_name.equals(updateService)){
							// attributeName이 비어 있으면 depends 서비스의 attribute, 아니면 해당 서비스의 attribute 수정하기
							if (updateAttribute.equals("")){
								// An empty attributeName selects the depends path. Example: the
								// row (Log, "", "", FileLogger, PriorityRange, v) finds top-level
								// Log, scans each of its depends for a nested service named
								// FileLogger, and sets that service's PriorityRange to v. Only
								// services one level deep in the depends are searched.
								ArrayList update_topDepends = (ArrayList)update_tempService.getDependsList();
								
								for(int topDI=0; topDI<update_topDepends.size(); topDI++){
									Depends update_topDepend = (Depends)update_topDepends.get(topDI);
									ArrayList update_twoS = (ArrayList)update_topDepend.getServiceList();
									int update_twoSize = update_twoS.size();
									
									if(update_twoSize==0){

									}else{
										for(int twoI=0; twoI<update_twoSize; twoI++){
											Service update_two = (Service)update_twoS.get(twoI);
											
											// The nested service has to match dependsServiceName
											// exactly; only then are its attributes compared with
											// dependsAttributeName.
											if(update_two.getName().equals(updateDepends)){
												
												int update_twoApSize = update_two.getAttributeList().size();
												if(update_twoApSize==0){
													
												}else{
													for(int twoApI=0; twoApI<update_twoApSize; twoApI++){
														Attribute tempAttribute = (Attribute)update_two.getAttributeList().get(twoApI);
														if(tempAttribute.getName().equals(updateDependsAttribute)){
															tempAttribute.setValue(updateDependsAttributeValue);
														}
													}
												}
											}
										}
									}
								}
							}
							else{
								// With a non-empty attributeName, the row updates the service's
								// own attribute, and the depends columns of that row are ignored.
								ArrayList update_tempAttributeList =(ArrayList)update_tempService.getAttributeList();
								
								for(int ATL = 0; ATL<update_tempAttributeList.size(); ATL++){
									Attribute update_tempAttribute = (Attribute)update_tempAttributeList.get(ATL);
									String tempAttribute_name = update_tempAttribute.getName();
									
									if(tempAttribute_name.equals(updateAttribute)){
										update_tempAttribute.setValue(updateAttributeValue);
									}
								}	
							}
						}
					}
				}
				
				//파일 업데이트하기
				try {
					// Written once, after all rows are applied; the values of all rows reach the
					// file together or not at all.
					update_serverConfig.write(update_xpushServer, serviceDefinePath);
				} catch (IOException e) {
					e.printStackTrace();
					// The failure is reported by adding the "-1" code and a message naming the
					// path to the variable list of outData, which is sent below.
					varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.MINUS_ONE));
					varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG,"Fail to write service definition file "+ serviceDefinePath));
				}
				
				/***********************************
				 * return outData to Nexacro platform
				 ***********************************/
				try {
					// Command "2" replies with the two variables only; no dataset is sent back.
					platformResponse.sendData();
				} catch (PlatformException e) {
					e.printStackTrace();
				}
			
			}
			// 서비스 정의 파일 다시 로드
			else if (command.equals("3")){
				// Looks up the publish service registered in this JVM's platform MBean server
				// under the object name below; lookup errors are only printed.
				MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
				ObjectName mxbeanName = null;
				MBeanInfo info = null;
				try {
			      // The ObjectName constructor throws MalformedObjectNameException on a badly
			      // formed name, and the catch only prints it.
			      mxbeanName = new ObjectName("xpush:type=xpushPublishService");
			    } catch (MalformedObjectNameException e) {
			    	e.printStackTrace();
			    } catch (NullPointerException e) {
			       e.printStackTrace();
			    }
			    try {
					// getMBeanInfo throws InstanceNotFoundException when nothing is registered
					// under that name; the catch only prints it and the command goes on.
					info = mbs.getMBeanInfo(mxbeanName);
				} catch (IntrospectionException e) {
					e.printStackTrace();
				} catch (InstanceNotFoundException e) {
					e.printStackTrace();
				} catch (ReflectionException e) {
					e.printStackTrace();
				}
			    
				// The proxy is typed to XpushPublishServiceMBean, and the false argument makes it
				// a plain MBean proxy rather than an MXBean or notification proxy.
				XpushPublishServiceMBean MBean = MBeanServerInvocationHandler.newProxyInstance(mbs, mxbeanName, XpushPublishServiceMBean.class, false);

				// The reload reads the same file path that commands "1" and "2" read and write; it
				// returns false when loading fails.
				if(ServiceManagerFactory.loadManager(serviceDefinePath,true)){
					
				}else{
					// On a failed load, "-1" and a message naming the path are added to the
					// variables already on outData.
					varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.MINUS_ONE));
					varList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG,"Fail to load service definition file "+ serviceDefinePath));
					
					/***********************************
					 * return outData to Nexacro platform
					 ***********************************/
					platformResponse.setData(outData);

					try {
						platformResponse.sendData();
					} catch (PlatformException e) {
						e.printStackTrace();
					}
					// Returning here keeps the success send below from running, so a failed reload
					// sends only one reply.
					return;
				}
				
				try {
						// A successful reload replies with the default "0" code and no datasets.
						platformResponse.sendData();
					} catch (PlatformException e) {
						e.printStackTrace();
				}
				
			}
	}	
}
