/*
 * Applies the edits a Nexacro client made to the RELI_DATASET_SEARCH_MESSAGE dataset to the
 * message table in one transaction. The service method walks the live rows by row type, inserting
 * new rows and updating changed ones, then deletes each removed row by its key in column 0. The
 * insert, update and delete helpers each run one statement on the shared connection built from
 * WebManagementCommon SQL templates with escaped values. The first failing statement logs, calls
 * WebManagementCommon.errorMessageSend and returns without reaching the commit; only after a
 * successful commit does the client get ErrorCode 0.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ossc.nimbus.service.log.Logger;

public class ReliableMessageSave extends HttpServlet {
	DBCPService dbcpService = null;
	Logger logger = null;
	/**
	 * Client address and port in "addr:port" form, set at the start of each service call and used
	 * as the log prefix by the helpers.
	 */
	String remoteAddrPort = null;
	
	public ReliableMessageSave(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
		logger = dbcpService.getLogger();
	}
	
	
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
			platformRequest.receiveData();
		} catch (PlatformException e) {
			logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
			// Unlike the search servlet, a receive failure here ends the request with an error
			// reply.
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
			
			if(conn.getAutoCommit()) {
		        // Auto-commit is turned off so all inserts, updates and deletes of one request are
		        // committed together at the end.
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
	
		// Column 0 holds the message key used by update and delete; only columns 1 to 3 feed an
		// insert and only column 6 an update.
		DataSet ds = reqPlatformData.getDataSet("RELI_DATASET_SEARCH_MESSAGE");
		
		for(int i = 0; i < ds.getRowCount(); i++) {
			// The row type decides the statement: 1 leads to an insert, 2 to an update, and any
			// other type is skipped in this loop.
			int index = ds.getRowType(i);
			
			// inserted row
			if(index == 1) {
				ds.getString(i, 0);
				String userId = ds.getString(i, 1);
				String type = ds.getString(i, 2);
				String message = ds.getString(i, 3);
				ds.getString(i, 4);
				ds.getString(i, 5);
				ds.getString(i, 6);
				ds.getString(i, 7);
			
				try {
					// The key in column 0 is not passed; the insert carries only user, type,
					// message and the current time stamp.
					runInsertQuery(conn, makeInsertValueQueur(userId, type, message));
				} catch (SQLException e) {
					logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");

					return;
				}
				
				logger.write("INFO", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : T_USER_MESSAGE insert");
			// updated row
			} else if(index == 2) {
				String indexNum = ds.getString(i, 0);
				String androidCount = ds.getString(i, 6);
				
				try {
					// Column 6 becomes the new value and column 0 selects the row; see
					// runUpdateQuery for the order.
					runUpdateQuery(conn, indexNum, androidCount);
				} catch (SQLException e) {
					logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");

					return;
				}
				
				logger.write("INFO", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : T_USER_MESSAGE update");
			}
		}
		
		// Removed rows are not in getRowCount, so they are read separately through the removed-row
		// accessors and deleted after all inserts and updates.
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
		
  		try {
  			if(conn != null) {
  				// The commit comes before the reply, so the client sees success only after the
  				// changes are stored.
  				conn.commit();
  				conn.close();
  			}
			
		} catch (SQLException e) {
			logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");

			return;
		}
		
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
			platformResponse.sendData();
		} catch (PlatformException e) {
			logger.write("ERROR", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : exception occured." + e);
		}
	}
	
	/**
	 * Fills MESSAGE_INSERT_SQL with four arguments in this order: escaped user id, escaped type,
	 * escaped message, and the current time stamp from getToDayDate.
	 */
	String makeInsertValueQueur(String userId, String type, String message) {
		String[] values = new String[3];
		values[0] = userId;
		values[1] = type;
		values[2] = message;
		String value = null;
		
		value = String.format(WebManagementCommon.MESSAGE_INSERT_SQL, WebManagementCommon.escapeSql(values[0]), WebManagementCommon.escapeSql(values[1]), WebManagementCommon.escapeSql(values[2]), getToDayDate());
		
		return value;
	}
	
	
	/**
	 * Runs one statement with executeUpdate and closes the statement in finally; any SQLException,
	 * including one from closing, reaches the caller.
	 */
	public void runInsertQuery(Connection conn, String insertQuery) throws SQLException {
	    		
    	ResultSet rs = null;
    	Statement stmt = null;
    	List<String[]> list = new ArrayList<String[]>();
    	
    	try {
			stmt = conn.createStatement();
			int count = stmt.executeUpdate(insertQuery);
				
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
	 * Builds the delete from MESSAGE_DELETE_SQL with the escaped key and returns the affected
	 * count as text, for example "1 row deleted" when one row matched.
	 */
	public String runDeleteQuery(Connection conn, String index) throws SQLException {
	    
		String delete_sql = null;
		String result = null;
		delete_sql = String.format(WebManagementCommon.MESSAGE_DELETE_SQL, WebManagementCommon.escapeSql(index));
		
		logger.write("DEBUG", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : delete sql : " + delete_sql);
		
    	ResultSet rs = null;
    	Statement stmt = null;
    	List<String[]> list = new ArrayList<String[]>();
    	
    	try {
			stmt = conn.createStatement();
			int count = stmt.executeUpdate(delete_sql);
			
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
	 * Formats the current local time as a 14-digit stamp of year, month, day, hour on the 24-hour
	 * clock, minute and second.
	 */
	String getToDayDate() {
		
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		SimpleDateFormat fmt = new SimpleDateFormat();
	    fmt.applyPattern("yyyyMMddHHmmss");
		 
		return fmt.format(date);
    }
	

	/**
	 * Formats MESSAGE_UPDATE_SQL with the escaped new value first and the escaped key second, so
	 * the template's placeholders must follow that order. It returns true whenever the statement
	 * ran without an exception, whatever the row count.
	 */
	boolean runUpdateQuery(Connection conn, String index, String value) throws SQLException {
	    
		String update_sql = null;
		String result = null;
		
		update_sql = String.format(WebManagementCommon.MESSAGE_UPDATE_SQL, WebManagementCommon.escapeSql(value), WebManagementCommon.escapeSql(index));
		
		logger.write("DEBUG", "[WebManager ReliableMessageSave " + remoteAddrPort + "] : update sql : " + update_sql);
		
		
    	ResultSet rs = null;
    	Statement stmt = null;
    	List<String[]> list = new ArrayList<String[]>();
    	
    	try {
			stmt = conn.createStatement();
			// The count of changed rows is not used to decide the result.
			int count = stmt.executeUpdate(update_sql);
			
			result = count + "";
				
    	} catch (SQLException e) { 	
    		throw e; 
    	} finally {
        	try {
        		// Closing happens in finally so the statement is released on both the normal and
        		// the exception path.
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
