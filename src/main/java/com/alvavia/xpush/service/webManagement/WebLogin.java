/*
 * Checks a web manager login against an id and password pair read from conf/user.properties under
 * the xpush.home directory, and replies with a Nexacro PlatformData carrying ErrorCode and
 * ErrorMsg. service parses the request, takes the id and pw variables, loads the file, compares
 * the values, then sends the reply in a separate step. The reply is sent whether the check
 * succeeds, fails or throws one of the caught exceptions. All logging goes through the logger
 * taken from the DBCPService handed to the constructor.
 */
package com.alvavia.xpush.service.webManagement;

import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.Variable;
import com.nexacro.xapi.data.VariableList;
import com.nexacro.xapi.tx.HttpPlatformRequest;
import com.nexacro.xapi.tx.HttpPlatformResponse;
import com.nexacro.xapi.tx.PlatformException;
import com.alvavia.xpush.service.dbConPool.DBCPService;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ossc.nimbus.service.log.Logger;

public class WebLogin extends HttpServlet {
	DBCPService dbcpService = null;
	Logger logger = null;
	
	/**
	 * Reply variable names and result codes; WebManagementCommon reuses FAIL_CODE for its own
	 * error replies.
	 */
	public static final String ERROR_CODE 	= "ErrorCode";
	public static final String ERROR_MSG	= "ErrorMsg";
	
	public static final String SUCCESS_CODE 	= "0";
	public static final String FAIL_CODE	= "-1";
	
	
	/**
	 * The logger is taken from dbcpservice here, so dbcpservice must be non-null and every log
	 * line of this servlet goes through that logger.
	 */
	public WebLogin(DBCPService dbcpservice) {		
		this.dbcpService = dbcpservice;	
		this.logger = this.dbcpService.getLogger();
	}
	

	protected void service(HttpServletRequest request, HttpServletResponse response) {
		
		// Address and port joined by a colon, used only to tag log lines.
		String strIPAddress = request.getRemoteAddr()+":"+request.getRemotePort();

		boolean isSuccess	= false;
		@SuppressWarnings("unused")
		int iFailureCnt 	= 0;
		
		
		
		// Built before the try so the catch blocks and the final send share one variable list;
		// each caught path adds one ErrorCode and one ErrorMsg.
		PlatformData platformData	= new PlatformData();
		VariableList varList 		= platformData.getVariableList();
				
		
		HttpPlatformRequest req = new HttpPlatformRequest(request);
		
		try {
			req.receiveData();  //data parsing
			PlatformData reqPlatformData	= req.getData();
			
			logger.write("DEBUG", "[WebManager Login "+strIPAddress+"] : reqPlatformData received");
		
			VariableList reqvarList			= reqPlatformData.getVariableList();
						
			String strId	= reqvarList.getString("id");
			String strPw	= reqvarList.getString("pw");
						
			String strConfPath = System.getProperty("xpush.home");
			String strSep =System.getProperty("file.separator");
			
			// With xpush.home set to /opt/xpush and '/' as separator, this gives
			// /opt/xpush/conf/user.properties.
			String strFile = strConfPath+strSep+"conf"+strSep+"user.properties";					
			String strRead = null;
			BufferedReader inFile =null;
			
			String strLoadId = null;
			String strLoadPw = null;
			
			// each line is "id=password"; the last line read wins
			inFile = new BufferedReader(new FileReader(strFile));
			String str ="";		
			while ((str = inFile.readLine()) != null) {
				// Lines without '=' are skipped and keep the pair loaded so far.
				if (str.lastIndexOf('=') < 0) {
					continue;
				}
				// Splitting at the last '=' lets the id contain '=' but not the password: the line
				// a=b=c loads id a=b and password c.
				strLoadId = str.substring(0, str.lastIndexOf('='));
				strLoadPw = str.substring(str.lastIndexOf('=')+1);				
			}
			inFile.close();
			
			
			// If the file had no line with '=', strLoadId stays null and equals returns false, so
			// the login fails.
			if(strId.equals(strLoadId) && strPw.equals(strLoadPw) ){
				isSuccess = true;
			}
		
			
			if(isSuccess){
				logger.write("INFO", "[WebManager Login "+strIPAddress+"] : login success");
				varList.add(Variable.createVariable(ERROR_CODE,SUCCESS_CODE));
				varList.add(Variable.createVariable(ERROR_MSG, "id password success"));
			}else{
				logger.write("INFO", "[WebManager Login "+strIPAddress+"] : login fail");
				varList.add(Variable.createVariable(ERROR_CODE,FAIL_CODE));
				varList.add(Variable.createVariable(ERROR_MSG, "id password false"));
			}


		} catch (PlatformException e) {
			logger.write("ERROR", "[WebManager Login "+strIPAddress+"] : exception occured."+e);			
			varList.add(Variable.createVariable(ERROR_CODE,FAIL_CODE));
			varList.add(Variable.createVariable(ERROR_MSG, "PlatformException"));
		} catch (FileNotFoundException e) {
			logger.write("ERROR", "[WebManager Login "+strIPAddress+"] : exception occured."+e);		
			varList.add(Variable.createVariable(ERROR_CODE,FAIL_CODE));
			varList.add(Variable.createVariable(ERROR_MSG, "FileNotFoundException"));
		} catch (IOException e) {
			logger.write("ERROR", "[WebManager Login "+strIPAddress+"] : exception occured."+e);			
			varList.add(Variable.createVariable(ERROR_CODE,FAIL_CODE));
			varList.add(Variable.createVariable(ERROR_MSG, "IOException"));		
		} 
		
		
		// Sending has its own try so the reply still goes out after any error caught above; a send
		// failure is only logged.
		try {
			HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
			platformResponse.setData(platformData);
			
			logger.write("DEBUG", "[WebManager Login "+strIPAddress+"] : platformResponse : "+platformData.saveXml());
		
			platformResponse.sendData();
			
		} catch (PlatformException e) {			
			logger.write("ERROR", "[WebManager Login "+strIPAddress+"] : exception occured."+e);			
		}
		
	}


}
