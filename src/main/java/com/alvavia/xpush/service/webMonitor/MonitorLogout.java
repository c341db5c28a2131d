/*
 * Ends a monitoring client's login. A client whose session has no XPUSHID attribute gets ErrorCode
 * 9 "session invalidated.". Otherwise the session is invalidated, which removes every stored
 * attribute, and the reply is ErrorCode 0 "logout success".
 */
package com.alvavia.xpush.service.webMonitor;

import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.Variable;
import com.nexacro.xapi.data.VariableList;
import com.nexacro.xapi.tx.HttpPlatformResponse;
import com.nexacro.xapi.tx.PlatformException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorLogout extends HttpServlet {
	
	
	/**
	 * @see Servlet#service(ServletRequest, ServletResponse)
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) {
	
		// getSession() creates a session if there is none, so the login test rests on the XPUSHID
		// attribute, not on whether a session exists.
		String JMXPORT = (String)request.getSession().getAttribute("JMXPORT");
		String JMXID = (String)request.getSession().getAttribute("JMXID");
		String JMXPASSWD = (String)request.getSession().getAttribute("JMXPASSWD");
		String XPUSHID = (String)request.getSession().getAttribute("XPUSHID");
		String XPUSHPASSWD = (String)request.getSession().getAttribute("XPUSHPASSWD");
		if(XPUSHID == null) {
			PlatformData sData = new PlatformData();
			VariableList sVarList = sData.getVariableList();
			sVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, "9"));
			sVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG, "session invalidated."));
			HttpPlatformResponse sPlatformResponse = new HttpPlatformResponse(response);
			sPlatformResponse.setData(sData);
			try {
				sPlatformResponse.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}
			
			return;
		}
		
	    // After this, MonitorLog requests in the same browser session find no XPUSHID and get
	    // ErrorCode 9.
	    request.getSession().invalidate();
	    
		PlatformData responseData = null;
		
		responseData = new PlatformData();
		
		VariableList plVarList = responseData.getVariableList();
		plVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.ZERO));
		plVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG,"logout success"));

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
		
    /**
     * Status variable names and values, the same as in the other monitor servlets.
     */
    static class PLATFORM_DATA_VARIABLE {
        public static final String ERROR_CODE = "ErrorCode";
        public static final String ERROR_MSG = "ErrorMsg";

        public static class ERROR_CODE_VALUE {
            public static final String MINUS_ONE = "-1";
            public static final String ZERO = "0";
        }

    }

};
