/*
 * Receives a Nexacro platform request, reads the dataset RELI_DATASET_SEARCH_MESSAGE and writes
 * its edits to the message table in one database transaction. Rows marked as inserted become
 * inserts, rows marked as updated become updates, and removed rows become deletes, always in that
 * order. The connection comes from DBCPService with auto-commit off, and it is committed only
 * after every row succeeds. Any failure sends an error reply through
 * WebManagementCommon.errorMessageSend and stops the request. On success the client receives
 * ErrorCode "0" and "Save Success".
 */
package com.alvavia.xpush.service.webManagement;

import com.nexacro.xapi.data.DataSet;
import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.Variable;
import com.nexacro.xapi.data.VariableList;
import com.nexacro.xapi.tx.HttpPlatformRequest;
import com.nexacro.xapi.tx.HttpPlatformResponse;
import com.nexacro.xapi.tx.PlatformException;
import com.alvavia.xpush.service.dbConPool.DBCPService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ossc.nimbus.service.log.Logger;

/**
 * Built with a DBCPService, which supplies both the database connections and the logger used in
 * every log line.
 */
public class ReliableMessageSave extends HttpServlet {
	DBCPService dbcpService = null;
	Logger logger = null;
	String remoteAddrPort = null;
	
	public ReliableMessageSave(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
		logger = dbcpService.getLogger();
	}
	
	
	/**
	 * Handles any HTTP method. It parses the request, opens a transaction, applies the dataset
	 * edits, then commits and replies. An error at any step returns at once without sending the
	 * success reply.
	 */
	protected void service(HttpServletRequest req, HttpServletResponse res) {
		
		/*********************************** 
		 * Request
		 ***********************************/
		/**
		 * Request to Platform
		 */
		remoteAddrPort = req.getRemoteAddr() + ":" + req.getRemotePort();
		
		Connection conn = null;
			
		HttpPlatformRequest platformRequest = new HttpPlatformRequest(req);
		try {
			// Parses the request body into platform data; if parsing fails, the error reply is
			// sent while conn is still null.
			platformRequest.receiveData();
		} catch (PlatformException e) {
			logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "PlatformException");

			return;
		}
		
		/**
		 * Request Variable
		 */
		PlatformData reqPlatformData = platformRequest.getData();
		logger.write("DEBUG", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : reqPlatformData : " + reqPlatformData.saveXml());
		
		VariableList reqVariableList = reqPlatformData.getVariableList();
			
		/*********************************** 
		 * Response
		 ***********************************/

		//DB Connection 
		try {
			conn = dbcpService.getConnection();
			
			// With auto-commit off, all inserts, updates and deletes form one unit that is
			// committed only in the commit step below. Otherwise each statement would commit on
			// its own, and a failure partway through would leave earlier rows saved.
			if(conn.getAutoCommit()) {
		        conn.setAutoCommit(false);
			}
			
		} catch (SQLException e) {
			logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");
			
			return;
		} catch (Exception e) {
			logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "Exception");

			return;
		} 
	
		// The dataset name must match the one the client sends; each of its rows carries a row
		// type that records how the client edited it.
		DataSet ds = reqPlatformData.getDataSet("RELI_DATASET_SEARCH_MESSAGE");
		
		for(int i = 0; i < ds.getRowCount(); i++) {
			// Row type 1 is handled as an inserted row and type 2 as an updated row; rows of any
			// other type are skipped.
			int index = ds.getRowType(i);
			
			// inserted row
			if(index == 1) {
				ds.getString(i, 0);
				// The insert uses only columns 1, 2 and 3, which hold the user id, the type and
				// the message; the current timestamp is added as the fourth parameter.
				String userId = ds.getString(i, 1);
				String type = ds.getString(i, 2);
				String message = ds.getString(i, 3);
				ds.getString(i, 4);
				ds.getString(i, 5);
				ds.getString(i, 6);
				ds.getString(i, 7);
			
				try {
					// makeInsertValueQueur builds the prepared statement, and runInsertQuery
					// executes it and then closes it.
					runInsertQuery(conn, makeInsertValueQueur(conn, userId, type, message));
				} catch (SQLException e) {
					logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");

					return;
				}
				
				logger.write("INFO", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : T_USER_MESSAGE insert");
			// updated row
			} else if(index == 2) {
				// The update finds the row by column 0 and writes column 6 as the new value; the
				// debug log labels that value MESSAGE_STATE.
				String indexNum = ds.getString(i, 0);
				String androidCount = ds.getString(i, 6);
				
				try {
					runUpdateQuery(conn, indexNum, androidCount);
				} catch (SQLException e) {
					logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");

					return;
				}
				
				logger.write("INFO", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : T_USER_MESSAGE update");
			}
		}
		
		// Removed rows are not counted by getRowCount, so deletes run after all inserts and
		// updates and take their id from column 0 of the removed data.
		for(int i = 0; i < ds.getRemovedRowCount(); i++) {
			String index = ds.getRemovedStringData(i, 0);
			try {
				runDeleteQuery(conn, index);
			} catch (SQLException e) {
				logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");

				return;
			}
			logger.write("INFO", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : T_USER_MESSAGE delete");
		}
		
  		// This step is reached only if every row succeeded; the commit runs before the close.
  		try {
  			if(conn != null) {
  				conn.commit();
  				conn.close();
  			}
			
		} catch (SQLException e) {
			logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");

			return;
		}
		
		// Builds the success reply: ErrorCode "0" plus a text message.
		PlatformData platformData = new PlatformData();
		// 변수 리스트 선언
		VariableList varList = platformData.getVariableList();
		// 변수 추가
		varList.add(Variable.createVariable("ErrorCode", "0"));
		varList.add(Variable.createVariable("ErrorMsg", "Save Success"));
		// set
		HttpPlatformResponse platformResponse = new HttpPlatformResponse(res);
		platformResponse.setData(platformData);
		
		logger.write("DEBUG", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : platformResponse : " + platformData.saveXml());
			
		//response
	    try {
			// If sending fails, the error is only logged, because no reply can reach the client
			// anymore.
			platformResponse.sendData();
		} catch (PlatformException e) {
			logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
		}
	}
	
	/**
	 * Binds userId, type, message and the current timestamp in that order into MESSAGE_INSERT_SQL;
	 * this order must match the placeholders in that SQL.
	 */
	PreparedStatement makeInsertValueQueur(Connection conn, String userId, String type, String message) throws SQLException {
		String[] values = new String[3];
		values[0] = userId;
		values[1] = type;
		values[2] = message;
		
		return WebManagementCommon.prepare(conn, WebManagementCommon.MESSAGE_INSERT_SQL, values[0], values[1], values[2], getToDayDate());
	}
	
	
	/**
	 * Executes the given statement and always closes it in finally, so the caller cannot reuse it.
	 * An SQLException passes up to service, which sends the error reply.
	 */
	public void runInsertQuery(Connection conn, PreparedStatement stmt) throws SQLException {
	    		
    	ResultSet rs = null;
    	List<String[]> list = new ArrayList<String[]>();
    	
    	try {
			int count = stmt.executeUpdate();
				
    	} catch (SQLException e) { 	
    		throw e; 
    	} finally {
        	try {
        		if (rs != null) rs.close();
        		if (stmt != null) stmt.close();
			} catch (SQLException e) {
				throw e;
			}
    	}	
    }
	
	
	/**
	 * Deletes by id and returns the affected count as text, for example "1 row deleted"; service
	 * does not use the returned value.
	 */
	public String runDeleteQuery(Connection conn, String index) throws SQLException {
	    
		String delete_sql = null;
		String result = null;
		delete_sql = WebManagementCommon.MESSAGE_DELETE_SQL;
		
		logger.write("DEBUG", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : delete sql : " + delete_sql + " ID=" + index);
		
    	ResultSet rs = null;
    	PreparedStatement stmt = null;
    	List<String[]> list = new ArrayList<String[]>();
    	
    	try {
			stmt = WebManagementCommon.prepare(conn, delete_sql, index);
			int count = stmt.executeUpdate();
			
			result = count + "";
				
    	} catch (SQLException e) { 	
    		throw e; 
    	} finally {
        	try {
        		if (rs != null) rs.close();
        		if (stmt != null) stmt.close();
			} catch (SQLException e) {
				throw e;
			}
    	}
    	
    	return result+" row deleted" ;
    }
	
	
	/**
	 * Formats the current time as fourteen digits with no separators: four-digit year, month, day,
	 * 24-hour hour, minutes and seconds. It uses the JVM default time zone.
	 */
	String getToDayDate() {
		
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		SimpleDateFormat fmt = new SimpleDateFormat();
	    fmt.applyPattern("yyyyMMddHHmmss");
		 
		return fmt.format(date);
    }
	

	/**
	 * Binds value first and index second into MESSAGE_UPDATE_SQL. It returns true whenever no
	 * exception is thrown, whatever the affected count. An SQLException passes up to the caller.
	 */
	boolean runUpdateQuery(Connection conn, String index, String value) throws SQLException {
	    
		String update_sql = null;
		String result = null;
		
		update_sql = WebManagementCommon.MESSAGE_UPDATE_SQL;
		
		logger.write("DEBUG", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : update sql : " + update_sql + " MESSAGE_STATE=" + value + ", ID=" + index);
		
		
    	ResultSet rs = null;
    	PreparedStatement stmt = null;
    	List<String[]> list = new ArrayList<String[]>();
    	
    	try {
			stmt = WebManagementCommon.prepare(conn, update_sql, value, index);
			int count = stmt.executeUpdate();
			
			result = count + "";
				
    	} catch (SQLException e) { 	
    		throw e; 
    	} finally {
        	try {
        		if (rs != null) rs.close();
        		if (stmt != null) stmt.close();
			} catch (SQLException e) {
				throw e;
			}
    	}
    	
    	result = result+" row deleted" ;
    	return true;
    }
}
