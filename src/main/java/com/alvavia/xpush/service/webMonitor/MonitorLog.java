/*
 * Serves a monitoring client's log-viewer requests. It first requires the XPUSHID session
 * attribute that MonitorLogin sets, then branches on the "command" request parameter. Commands 0
 * and 2 return one page of a log file: they read the file once to count lines and build
 * "pageCount", then rewind and read again to collect the lines of the requested page. Command 1
 * lists the log directory with file sizes, command 3 sends one log file as a download, and any
 * other value gets ErrorCode -1. The page size is shared instance state set once in init.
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

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MonitorLog extends HttpServlet {
	
	/**
	 * Lines per page, used as the divisor when pageCount is computed, so it must be nonzero before
	 * any paging command runs.
	 */
	int logFixLineCount = 0;
	
	/**
	 * @see Servlet#init(ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Unboxes a context attribute that must already be stored as an Integer; a missing
		// attribute makes this cast throw, and init fails.
		logFixLineCount = (int)config.getServletContext().getAttribute("logFixLineCount");
	}

	/**
	 * Returns true only for a non-null, visible, existing and readable file; command 3 calls it
	 * before reading any bytes.
	 */
	public static boolean isFileUsed(File file)
	{
		if (file == null)
			return false;
		if (file.isHidden())
			return false;
		if (!file.exists())
			return false;
		if (!file.canRead())
			return false;

		return true;
	}
	
	/**
	 * Sizes the buffer from file.length() and fills it with one read. A failure while opening or
	 * reading is rethrown as an IOException with a fixed message, and a failure while closing is
	 * rethrown the same way.
	 */
	public static byte[] getBytes(File file) throws IOException
	{
		int byteLength = (int)file.length();
		byte[] bs  = new byte[byteLength];
		InputStream inputs = null;
		try
		{
			inputs = new BufferedInputStream(new FileInputStream(file));
			inputs.read(bs);
		}
		catch (FileNotFoundException fe)
		{
			throw new IOException("Byte in the file can not read.");
		}
		catch (IOException ioe)
		{
			throw new IOException("Byte in the file can not read.");
		}
		finally
		{
			if (inputs != null)
			{
				try
				{
					inputs.close();
				}
				catch (IOException e)
				{
					throw new IOException("failed close inputStream");
				}
			}
		}
		return bs;
	}
	
	/**
	 * Turns a level name into a numeric id (DEBUG 40, TRACE 30, INFO 20, WARN 10, ERROR 0). The
	 * match is exact and case-sensitive, so "info" or any other text gives -1.
	 */
	public static int changeValueId(String level) {
		
		if(level.equals("DEBUG")) {
			return 40;
		}else if(level.equals("TRACE")) {
			return 30;
		}else if(level.equals("INFO")) {
			return 20;
		}else if(level.equals("WARN")) {
			return 10;
		}else if(level.equals("ERROR")) {
			return 0;
		}else {
			return -1;
		}
	}

	/**
	 * @see Servlet#service(ServletRequest, ServletResponse)
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response) {
	
		String JMXPORT = (String)request.getSession().getAttribute("JMXPORT");
		String JMXID = (String)request.getSession().getAttribute("JMXID");
		String JMXPASSWD = (String)request.getSession().getAttribute("JMXPASSWD");
		String XPUSHID = (String)request.getSession().getAttribute("XPUSHID");
		String XPUSHPASSWD = (String)request.getSession().getAttribute("XPUSHPASSWD");
		// The login servlet sets XPUSHID. Without it the client gets ErrorCode 9 and none of the
		// commands run.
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
		
		int page = logFixLineCount;
		// If the request body cannot be parsed, the error is only printed and the request goes on.
		HttpPlatformRequest reqData = new HttpPlatformRequest(request, "PlatformXml");
		
		try {
			reqData.receiveData();
		} catch (PlatformException e) {
			e.printStackTrace();
		}
		
		// The command comes from a plain request parameter, not from the platform dataset.
		String command = request.getParameter("command");
		PlatformData sData = new PlatformData();
		VariableList sVarList = sData.getVariableList();
		String errorMsg = null;
		// Success values are added first and the response is bound to sData, so the variables and
		// datasets the branches add later go out in the same reply.
		sVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE,
				PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.ZERO));
		sVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG,
				errorMsg));
		HttpPlatformResponse sData_res = new HttpPlatformResponse(response);

		sData_res.setData(sData);
		
		sData.getDataSetList();
		int curRow=0;
		// Command 0 always reads log/xpush.log under the xpush.home property. The zero-based page
		// index comes from the "page" column of row 0.
		if(command.equals("0")) {
			int todayIndex = Integer.parseInt(reqData.getData().getDataSet("IN_XPUSH_LOGFILENAME_DS").getString(0, "page"));
			String logPath = System.getProperty("xpush.home")+System.getProperty("file.separator")+"log"+System.getProperty("file.separator")+"xpush.log";
			DataSet result = new DataSet();
			result.setName("OUT_XPUSH_LOG_DS");
			result.addColumn("id", PlatformDataType.STRING);
			result.addColumn("description", PlatformDataType.STRING);
			result.addColumn("description2", PlatformDataType.STRING);
			
			RandomAccessFile inLog = null;
			try {
				inLog = new RandomAccessFile(new File(logPath), "r");
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			int LineNum=0;
			StringBuffer ssb = null;
			String level = null;
			String line = null;
			int lineCount = 0;
			
			try {
				while((line = inLog.readLine())!= null) {
					lineCount++;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Page count is rounded up, for example 250 lines with 100 per page gives 2 with
			// remainder 50, so 3 pages.
			int pValue = lineCount/page;
			if (lineCount % page > 0) {
				pValue = pValue + 1;
			}
			Variable ret = new Variable("pageCount", PlatformDataType.STRING);
			ret.set(pValue);
			sData.addVariable(ret);
			
			try {
				// Rewinds for the second pass, after the counting loop has reached end of file.
				inLog.seek(0);	
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				while((line = inLog.readLine())!= null) {		
					if((page * todayIndex <= LineNum) && ((page * (todayIndex+1)) > LineNum)) {																														
						// A line starting with "[" begins a new entry. It gets a new row and a
						// fresh buffer for the lines that follow it.
						if(line.startsWith("[")){	
							ssb = new StringBuffer();
							// the second bracketed field holds the log level
							StringTokenizer stringTokenizer = new StringTokenizer(line,"][");
							// The delimiters are the characters ']' and '[', and the loop stops at
							// the second token. For example, "[main][INFO] started" yields "main"
							// and then "INFO", which maps to 20.
							int a = 0;
							while(stringTokenizer.hasMoreTokens())
				            {
								level = stringTokenizer.nextToken();			            	
								if(a==1) {
			            			break;
			            		}
			            		a++;
				            }	
							
							curRow = result.newRow();
							result.set(curRow, "id", changeValueId(level));
							result.set(curRow, "description", line);
						}else if (ssb != null) {
							ssb.append("\n" + line);
						}	
						// Set again after every line in the window, so the current row ends up
						// with all continuation text of its entry, which is empty for a one-line
						// entry.
						if (ssb != null) result.set(curRow, "description2", ssb);
					}
					// Counts every physical line, inside the window or not, so reading continues
					// to end of file after the page is filled.
					LineNum++;
				}
			}catch (IOException e) {
				e.printStackTrace();
			}	

			try {
				inLog.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sData.addDataSet(result);

			try {
				sData_res.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}
			return; 
		}
		else if(command.equals("1")) {
			
			// Command 1 lists every name in the log directory. If that path is not a directory,
			// the branch ends without sending a reply.
			String logPath = System.getProperty("xpush.home")+System.getProperty("file.separator")+"log";
			
			File filename = new File(logPath);			
			String [] fileList;
			if (filename.isDirectory()) {
				
				fileList = filename.list();
				DataSet fileList_ds = new DataSet();
				fileList_ds.setName("OUT_XPUSH_LOGFILELIST_DS");
				fileList_ds.addColumn("filename", PlatformDataType.STRING);
				fileList_ds.addColumn("filesize", PlatformDataType.STRING);
				
				
				for(int a = 0;a < fileList.length; a++) {

					int row = fileList_ds.newRow();
					fileList_ds.set(row, "filename", fileList[a]);
					
					String logPath1 = System.getProperty("xpush.home")+System.getProperty("file.separator")+"log"+System.getProperty("file.separator")+fileList[a];
					File file = new File(logPath1);
					// Formats the length with grouping, for example 1234567 becomes "1,234,567
					// byte".
					fileList_ds.set(row, "filesize", new DecimalFormat("#,###,###,### byte").format(file.length()));				
				}	
				sData.addDataSet(fileList_ds);

				try {
					sData_res.sendData();
				} catch (PlatformException e) {
					e.printStackTrace();
				}
				return; 
			} 
		
		}else if(command.equals("2")) {	
			// Command 2 pages through a file chosen by the client, using the same two-pass
			// counting and windowing as command 0.
			DataSet logFile_ds = reqData.getData().getDataSet("IN_XPUSH_LOGFILENAME_DS");	    	
			String filename = logFile_ds.getString(0, "filename");
			// keep only the name so the path stays inside the log directory
			if (filename != null) {
				// For example, "../conf/user.properties" becomes "user.properties".
				filename = new File(filename).getName();
			}
			int todayIndex = Integer.parseInt(logFile_ds.getString(0, "page"));
			String logPath = System.getProperty("xpush.home")+System.getProperty("file.separator")+"log"+System.getProperty("file.separator")+filename;
			DataSet result = new DataSet();
			result.setName("OUT_XPUSH_LOGNAME_DS");
			result.addColumn("id", PlatformDataType.STRING);
			result.addColumn("description", PlatformDataType.STRING);
			result.addColumn("description2", PlatformDataType.STRING);
			
			RandomAccessFile inLog = null;
			try {
				inLog = new RandomAccessFile(new File(logPath), "r");
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			int LineNum=0;
			StringBuffer ssb = null;
			String level = null;
			String line = null;
			int lineCount = 0;
			try {
				while((line = inLog.readLine())!= null) {
					lineCount++;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Same rounded-up page count as command 0.
			int pValue = lineCount/page;
			if (lineCount % page > 0) {
				pValue = pValue + 1;
			}
			Variable ret = new Variable("pageCount", PlatformDataType.STRING);
			ret.set(pValue);
			sData.addVariable(ret);
			
			try {
				inLog.seek(0);	
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				while((line = inLog.readLine())!= null) {		
					// Same half-open line window and entry grouping as command 0.
					if((page * todayIndex <= LineNum) && ((page * (todayIndex+1)) > LineNum)) {																														
						if(line.startsWith("[")){	
							ssb = new StringBuffer();
							// the second bracketed field holds the log level
							StringTokenizer stringTokenizer = new StringTokenizer(line,"][");
							int a = 0;
							while(stringTokenizer.hasMoreTokens())
				            {
								level = stringTokenizer.nextToken();			            	
								if(a==1) {
			            			break;
			            		}
			            		a++;
				            }	
							
							curRow = result.newRow();
							result.set(curRow, "id", changeValueId(level));
							result.set(curRow, "description", line);
						}else if (ssb != null) {
							ssb.append("\n" + line);
						}	
						if (ssb != null) result.set(curRow, "description2", ssb);
					}
					LineNum++;
				}
			}catch (IOException e) {
				e.printStackTrace();
			}	
			try {
				inLog.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sData.addDataSet(result);

			try {
				sData_res.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}
			return; 
		}
		else if(command.equals("3")) { 
			// Command 3 reads the file name from a request parameter, not from the platform
			// dataset.
			String fname = request.getParameter("filename");
			// keep only the name so the path stays inside the log directory
			if (fname != null) {
				fname = new File(fname).getName();
			}
			String logPath = System.getProperty("xpush.home")+System.getProperty("file.separator")+"log"+System.getProperty("file.separator")+fname;
			
			File file = new File(logPath);
			// An unusable file is only reported on the console, and the client gets an empty
			// reply.
			if (!isFileUsed(file))
			{
				System.out.println("send response failed. " + fname + " can not be used.");
				return;
			}

			byte[] bytes = null;
			try
			{
				bytes = getBytes(file);
			}
			catch (IOException ioe)
			{
				System.out.println("send response failed.");
			}

			
			String RequestURI = null;

			// These headers make the client save the bytes as an attachment. The size in
			// Content-Disposition is the length of the array that was read.
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Transfer-Encoding", "binary");
			response.setHeader("Content-Disposition", "attachment; filename=" + file.getName() +"; size=" + bytes.length);
			response.setHeader("Content-Description", "X-PUSH Generated Data");
			response.setHeader("Pragma","no-cache");
			response.setHeader("Expires","-1");
			try {
				response.getOutputStream().write(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				response.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return;
			
		}
		else{
			// Builds a separate PlatformData, so the earlier success variables are not part of
			// this reply.
			PlatformData pData = null;

			
			pData = new PlatformData();
			String errMsg = null;
			
			VariableList plVarList = pData.getVariableList();
			plVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_CODE, PLATFORM_DATA_VARIABLE.ERROR_CODE_VALUE.MINUS_ONE));
			plVarList.add(Variable.createVariable(PLATFORM_DATA_VARIABLE.ERROR_MSG, "JMX Port, JMX ID, Passwd connection false"));
	
			HttpPlatformResponse platformRes = null;
	
			platformRes = new HttpPlatformResponse(response);
			platformRes.setData(pData);
				
			try {
				platformRes.sendData();
			} catch (PlatformException e) {
				e.printStackTrace();
			}
	
			return;
		}
	}
		
    /**
     * Names and values of the status variables in every reply.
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
