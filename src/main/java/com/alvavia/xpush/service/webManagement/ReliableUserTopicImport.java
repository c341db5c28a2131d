/*
 * Imports an uploaded comma-separated file by inserting one row per line through the shared topic
 * insert SQL, all in one database transaction. The service method takes a pooled connection and
 * turns off auto-commit. It then reads the uploaded file line by line, building a five-value
 * parameter array with makeInsertValueQueur and executing it with runInsertQuery. The transaction
 * is committed only when every line was inserted. Otherwise it is rolled back, and the outcome
 * goes back to the client as ErrorCode and ErrorMsg platform variables.
 */
package com.alvavia.xpush.service.webManagement;

import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.Variable;
import com.nexacro.xapi.data.VariableList;
import com.nexacro.xapi.tx.HttpPlatformResponse;
import com.nexacro.xapi.tx.PlatformException;
import com.alvavia.xpush.service.dbConPool.DBCPService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ossc.nimbus.service.log.Logger;

public class ReliableUserTopicImport extends HttpServlet {
	DBCPService dbcpService = null;
	Logger logger = null;
	/**
	 * Overwritten at the start of each request with the client's address and port; it is used only
	 * as a prefix in log lines.
	 */
	String remoteAddrPort = null;
	
	public ReliableUserTopicImport(DBCPService dbcpService){
		this.dbcpService = dbcpService;
		// The logger comes from the pool service, so dbcpService must be non-null here.
		this.logger = this.dbcpService.getLogger();
	}
	
	protected void service(HttpServletRequest req, HttpServletResponse res){
		remoteAddrPort = req.getRemoteAddr()+":"+req.getRemotePort();
		boolean isErr = true;
		Connection con = null;
		
		PlatformData platformData = new PlatformData();
		VariableList varList = platformData.getVariableList();
		HttpPlatformResponse pResponse = new HttpPlatformResponse(res);
		try{
			con = dbcpService.getConnection();
			// Auto-commit is turned off so that all inserts from the file succeed or fail
			// together.
			if(con.getAutoCommit()){
				con.setAutoCommit(false);
			}
			
			StringBuffer buff = new StringBuffer();
			// The upload step exposes the stored file as this request attribute, while the
			// same-named parameter carries the client's file name.
			File file = (File) req.getAttribute("upfile0");
		    	      
		    if(file != null && file.exists()){
		      	if(file.isDirectory()){
		      	   buff.append("File is a directory");
		      	   
		      	}else{
		      		// getName keeps only the last path element of the client-supplied name, so the
		      		// renamed file stays in the upload's directory.
		      		File newFile = new File(file.getParentFile(), new File(req.getParameter("upfile0")).getName());
		      		file.renameTo(newFile);
		
		      		buff.append("File successfully uploaded.");
		      		BufferedReader br = null;
		      		FileReader fr = null;
		      		
		    		fr = new FileReader(newFile);
		    		br = new BufferedReader(fr);
		    		
		    		String sCurrentLine ;
		    		
		    		try{
		    		while ((sCurrentLine = br.readLine()) != null) {
		    			// Each line must have at least four comma-separated fields. A shorter line
		    			// throws out of the loop into the generic Exception handler, and the whole
		    			// import is rolled back.
		    			String[] insertQurey = makeInsertValueQueur(sCurrentLine,",");
		    			logger.write("DEBUG","[WebManager "+ReliableUserTopicImport.class.getSimpleName()+" "+remoteAddrPort+"] : update sql : " +WebManagementCommon.T_TOPIC_INSERT_SQL+" : "+sCurrentLine);
		    			runInsertQuery(con,insertQurey);
		    		}
		    		}finally{
		    			br.close();
		    		}
		    		
		    		// Reached only after every line was inserted without an exception. The
		    		// directory and missing-file branches leave isErr true.
		    		isErr = false;
		      	}
		    }else{
		    	buff.append( "File does not exist");
		    }
		    if(!isErr){
		    	varList.add(Variable.createVariable("ErrorCode", "0"));
				varList.add(Variable.createVariable("ErrorMsg", "Import Success"));
		    }else{
		    	varList.add(Variable.createVariable("ErrorCode", "-1"));
				varList.add(Variable.createVariable("ErrorMsg", "Import fail"));
		    }
		    
		}catch(FileNotFoundException fe){
			logger.write("ERROR","[WebManager "+ReliableUserTopicImport.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+fe);
			varList.add(Variable.createVariable("ErrorCode", "-1"));
			varList.add(Variable.createVariable("ErrorMsg", "FileNotFoundException"));
		}catch(IOException ioe){
			logger.write("ERROR","[WebManager "+ReliableUserTopicImport.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+ioe);
			varList.add(Variable.createVariable("ErrorCode", "-1"));
			varList.add(Variable.createVariable("ErrorMsg", "IOException"));
		}catch(SQLException se){
			logger.write("ERROR","[WebManager "+ReliableUserTopicImport.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+se);
			varList.add(Variable.createVariable("ErrorCode", "-1"));
			varList.add(Variable.createVariable("ErrorMsg", "SQLException"));
		}catch(Exception e){
			logger.write("ERROR","[WebManager "+ReliableUserTopicImport.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+e);
			varList.add(Variable.createVariable("ErrorCode", "-1"));
			varList.add(Variable.createVariable("ErrorMsg", "Exception"));
		}
		// Commit or rollback follows isErr, so a failure on any line undoes the earlier lines of
		// the same file.
		if(con != null){
        	try{
        		if(!isErr){
        			con.commit();
        		}else{
        			con.rollback();
        		}
        		con.close();
        	}catch(SQLException se){
        		logger.write("ERROR","[WebManager "+ReliableUserTopicImport.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+se);
        		// A failed commit or close appends a second ErrorCode and ErrorMsg pair after the
        		// ones already added.
        		varList.add(Variable.createVariable("ErrorCode", "-1"));
    			varList.add(Variable.createVariable("ErrorMsg", "SQLException"));
        	}
    	}
		
		pResponse.setData(platformData);
	    logger.write("DEBUG","[WebManager "+ReliableUserTopicImport.class.getSimpleName()+" "+remoteAddrPort+"] : platformResponse : " + platformData.saveXml());
		try {
			pResponse.sendData();
		} catch (PlatformException pe) {
			logger.write("ERROR","[WebManager "+ReliableUserTopicImport.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+pe);
		}
		logger.write("INFO","[WebManager "+ReliableUserTopicImport.class.getSimpleName()+" "+remoteAddrPort+"] : T_TOPIC File Import");
      		
	    
	}
	
	/**
	 * The string passed as split is used as a regular expression. For example, "a,b,c,d" becomes
	 * {a, b, c, timestamp, d}: the current time is inserted as the fourth bind value, and the
	 * file's fourth field moves to fifth place.
	 */
	String[] makeInsertValueQueur(String str, String split){
		String[] tokens = str.split(split);
		
		String[] insertQueur = null;
		
		insertQueur = new String[] {tokens[0],tokens[1],tokens[2],getToDayDate(),tokens[3]};
		
		return insertQueur;
		
	}
	/**
	 * Binds the five values to the topic insert statement and runs it on the caller's connection
	 * without committing. SQL errors are rethrown to the caller, and the statement is closed in
	 * every case.
	 */
	public void runInsertQuery(Connection con, String[] update) throws SQLException{
        ResultSet rs = null;
        PreparedStatement stmt = null;
        
        try {
        	stmt = WebManagementCommon.prepare(con, WebManagementCommon.T_TOPIC_INSERT_SQL, update);
        	stmt.executeUpdate();
        } catch (SQLException e) {
        	throw e;
        } finally {
            try{
            	if (rs != null){
            		rs.close();
            	}
            	if (stmt != null){
            		stmt.close();
            	}
            }catch (SQLException e){
            	throw e;
            }
        }
    }
	
	/**
	 * Returns the current local time as a 14-digit string: a four-digit year followed by two-digit
	 * month, day, hour, minute and second.
	 */
	String getToDayDate(){
		java.util.Date date = new java.util.Date();
		long lTime = date.getTime();
		Date today = new Date(lTime);
		SimpleDateFormat sdf = new SimpleDateFormat();
		String format = "yyyyMMddHHmmss";
		sdf.applyPattern(format);
		String dateStr = sdf.format(today);
		
		return dateStr;
	}
	    
}
