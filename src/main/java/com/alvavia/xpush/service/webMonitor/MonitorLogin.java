/*
 * Logs a monitoring client in by comparing the submitted XPUSHID and XPUSHPASSWD with the
 * id=password pair read from conf/user.properties under xpush.home. On a match it stores all five
 * submitted values in the HTTP session, sets the session timeout, and replies ErrorCode 0.
 * MonitorLog and MonitorLogout check the stored XPUSHID. A mismatch replies -1 and stores nothing
 * in the session.
 */
package com.alvavia.xpush.service.webMonitor;

import com.nexacro.xapi.data.DataSet;
import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.Variable;
import com.nexacro.xapi.data.VariableList;
import com.nexacro.xapi.tx.HttpPlatformRequest;
import com.nexacro.xapi.tx.HttpPlatformResponse;
import com.nexacro.xapi.tx.PlatformException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MonitorLogin extends HttpServlet {
	
    /**
     * Inactivity timeout in seconds, passed to setMaxInactiveInterval and read once from the
     * servlet context in init.
     */
    int sessionTime=0;
	/**
	 * @see Servlet#init(ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		sessionTime = (int) config.getServletContext().getAttribute("sessionTime");
	}

	/**
	 * @see Servlet#service(ServletRequest, ServletResponse)
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) {
		
		HttpPlatformRequest reqData = new HttpPlatformRequest(request, "PlatformXml");
		
		try {
			reqData.receiveData();
		} catch (PlatformException e) {
			e.printStackTrace();
		}

		PlatformData pData = reqData.getData();
		String JMXPORT = null;
		String JMXID = null;
		String JMXPASSWD = null;
		String XPUSHID = null;
		String XPUSHPASSWD = null;
		DataSet set = pData.getDataSet("IN_XPUSH_LOGIN_SERVER_DS");
		// Each row overwrites the previous values, so only the last row counts. An empty dataset
		// leaves all five values null.
		for(int i = 0; i < set.getRowCount(); i++){
			JMXPORT = set.getString(i,"JMXPORT");
			JMXID = set.getString(i,"JMXID");
			JMXPASSWD = set.getString(i,"JMXPASSWD");
			XPUSHID = set.getString(i,"XPUSHID");
			XPUSHPASSWD = set.getString(i,"XPUSHPASSWD");
		}
		
		String path = System.getProperty("xpush.home")+System.getProperty("file.separator")+"conf"+System.getProperty("file.separator")+"user.properties";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(path));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		String str = null;		
		String tmpId = null;
		String tmpPasswd = null;
	    try {
			while((str = br.readLine())!= null) {
				// Lines without '=' are skipped. The split is at the last '=', so "a=b=c" gives id
				// "a=b" and password "c". Each line overwrites the pair, so only the last line
				// with '=' is compared.
				if (str.lastIndexOf('=') < 0) {
					continue;
				}
				tmpId =str.substring(0, str.lastIndexOf('='));
				tmpPasswd =str.substring(str.lastIndexOf('=')+1);
	            
			}
			
			try {
				br.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			// Both values must match exactly, including case. Otherwise the client gets -1 and no
			// session attributes are set.
			if( !(XPUSHID.equals(tmpId) & XPUSHPASSWD.equals(tmpPasswd)) ) { //ID PassWord Check 틀린경우			
				PlatformData responseData = null;
				
				responseData = new PlatformData();
				
				VariableList plVarList = responseData.getVariableList();
				plVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.MINUS_ONE));
				plVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG,"xpush id password false"));
		
				HttpPlatformResponse platformRes = null;
		
				platformRes = new HttpPlatformResponse(response);
				platformRes.setData(responseData);
					
				try {
					platformRes.sendData();
				} catch (PlatformException e) {
					e.printStackTrace();
				}
		
				return;
			}
	    } catch (IOException e) {
			e.printStackTrace();
		}
	    
	    // Creates the session if none exists. The other monitor servlets read these attributes.
	    HttpSession session = request.getSession();
	    session.setAttribute("JMXPORT", JMXPORT);
	    session.setAttribute("JMXID", JMXID);
	    session.setAttribute("JMXPASSWD", JMXPASSWD);
	    session.setAttribute("XPUSHID", XPUSHID);
	    session.setAttribute("XPUSHPASSWD", XPUSHPASSWD);
	    session.setMaxInactiveInterval(sessionTime);
	    
		PlatformData responseData = null;
		
		responseData = new PlatformData();
		String errMsg = null;
		
		VariableList plVarList = responseData.getVariableList();
		// Sent only after the session has been filled in.
		plVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.ZERO));
		plVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG,"login success"));

		HttpPlatformResponse platformRes = null;

		platformRes = new HttpPlatformResponse(response);
		platformRes.setData(responseData);
			
		try {
			platformRes.sendData();
		} catch (PlatformException e) {
			e.printStackTrace();
		}

		return;
	};
		
    static class PLATFORM_DATA_VARIABLE {
        public static final String ERROR_CODE = "ErrorCode";
        public static final String ERROR_MSG = "ErrorMsg";

        public static class ERROR_CODE_VALUE {
            public static final String MINUS_ONE = "-1";
            public static final String ZERO = "0";
        }

    }

};
