/*
 * Applies the added, edited and deleted rows of the client's MOBILE_DATASET_USER dataset to the
 * mobile table in one database transaction. service reads the Nexacro request and takes a pooled
 * connection with auto-commit off, then walks the live rows. Insert rows are null-checked and
 * their Active and Removed values validated before makeInsertValueQueur and runInsertQuery run,
 * and update rows go to runUpdateQuery. After that, each removed row's id goes to runDeleteQuery.
 * The first failing row sends an error response and returns without a commit; only a full pass
 * commits and sends ErrorCode 0. The helpers log with remoteAddrPort, so service must set it
 * before calling them.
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
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ossc.nimbus.service.log.Logger;

public class MobileUserSave extends HttpServlet {
	DBCPService dbcpService = null;
	Logger logger = null;
	/**
	 * Client "addr:port", set at the start of each service call; runDeleteQuery and runUpdateQuery
	 * also use it in their log lines.
	 */
	String remoteAddrPort = null;

	public MobileUserSave(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
		this.logger = dbcpService.getLogger();
	}
	
	protected void service(HttpServletRequest request, HttpServletResponse response) {
		String remoteAdd = request.getRemoteAddr();
		int remotePort = request.getRemotePort();
		remoteAddrPort = remoteAdd+":"+remotePort;
		Connection conn = null;
		HttpPlatformRequest req = new HttpPlatformRequest(request);
		
		try {
			// Parses the platform payload from the request body; a parse failure is answered
			// before any connection is taken, so conn is still null there.
			req.receiveData();
		} catch (PlatformException e1) {
			logger.write("ERROR", "[WebManager MobileUserSave "+remoteAddrPort+"] : exception occured."+e1);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "PlatformException");

			return;
		}
		
		PlatformData reqPdata = req.getData();
		
		logger.write("DEBUG", "[WebManager MobileUserSave "+remoteAddrPort+"] : reqPlatformData : "+reqPdata.saveXml());
		VariableList vl = reqPdata.getVariableList();

		try {
			conn = dbcpService.getConnection();
			// With auto-commit off, every insert, update and delete of this request falls into one
			// transaction, committed at the end of service.
			if (conn.getAutoCommit())
				conn.setAutoCommit(false);
		}
		catch(SQLException sqle) {
			logger.write("ERROR", "[WebManager MobileUserSave "+remoteAddrPort+"] : exception occured."+sqle);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "PlatformException");

			return;
		}
		catch(Exception ex) {
			logger.write("ERROR", "[WebManager MobileUserSave "+remoteAddrPort+"] : exception occured."+ex);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "PlatformException");

			
			return;
		}
		
		// Columns are read by index: 0 id, 1 user id, 2 device id, 3 OS, 4 OS version, 5 removed
		// flag, 6 active flag.
		DataSet ds_mobileUser = reqPdata.getDataSet("MOBILE_DATASET_USER");
		
		// Only live rows are visited here; rows of any type other than 1 or 2 are skipped, and
		// deleted rows are handled by the second loop.
		for(int i = 0; i < ds_mobileUser.getRowCount(); i++) {
			int rowType = ds_mobileUser.getRowType(i);
			
			if(rowType == 1) { //insert
				String id = ds_mobileUser.getString(i, 0);
				String userId = ds_mobileUser.getString(i, 1);
				String deviceId = ds_mobileUser.getString(i, 2);
				String os = ds_mobileUser.getString(i, 3);
				String osVersion = ds_mobileUser.getString(i, 4);
				String removed = ds_mobileUser.getString(i, 5);
				String active = ds_mobileUser.getString(i, 6);
				
				// The id column is not required on insert, since the insert statement is bound
				// with only the six other values.
				if(userId == null || deviceId == null || os == null || osVersion == null || removed == null || active == null) {
					// The error text lists every field so the null ones show, e.g. "UserID:u1,
					// DeviceId:null, ...".
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "UserID:"+userId+", DeviceId:"+deviceId+", OS:"+os+", OS_Version:"+osVersion+", Removed:"+removed+", Active:"+active);

					return;
				}
				
				boolean activeParamCheck = false;
				// Active must be exactly "Y" or "N"; equals is case-sensitive, so "y" is rejected.
				if(active.equals("Y") || active.equals("N"))
					activeParamCheck = true;
				if(activeParamCheck == false) {
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "Active:"+active);

					return;
				}
				
				boolean removedParamCheck = false;
				if(removed.equals("Y") || removed.equals("N"))
					removedParamCheck = true;
				if(removedParamCheck == false) {
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "Removed:"+removed);

					return;
				}
				
				try {
					logger.write("DEBUG", "[WebManager MobileUserSave "+remoteAddrPort+"] : insert sql : "+WebManagementCommon.T_MOBILE_INSERT_SQL);
					// makeInsertValueQueur creates the statement, and runInsertQuery executes it
					// and closes it.
					runInsertQuery(conn, makeInsertValueQueur(conn, userId, deviceId, os, osVersion, removed, active));
				} catch(SQLException sqle) {
					logger.write("ERROR", "[WebManager MobileUserSave "+remoteAddrPort+"] : exception occured."+sqle);
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "SQLException");

					return;
				}
				logger.write("INFO", "[WebManager MobileUserSave "+remoteAddrPort+"] : T_MOBILE insert");
			} else if(rowType == 2) { //update
				String id = ds_mobileUser.getString(i, 0);
				String userId = ds_mobileUser.getString(i, 1);
				String deviceId = ds_mobileUser.getString(i, 2);
				String os = ds_mobileUser.getString(i, 3);
				String osVersion = ds_mobileUser.getString(i, 4);
				String removed = ds_mobileUser.getString(i, 5);
				String active = ds_mobileUser.getString(i, 6);
				
				// Update also requires the id, since it is bound as the row key; unlike insert,
				// only nulls are checked here, not the Y/N values.
				if(id == null || userId == null || deviceId == null || os == null || osVersion == null || removed == null || active == null) {
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "Id:"+id+", UserID:"+userId+", DeviceId:"+deviceId+", OS:"+os+", OS_Version:"+osVersion+", Removed:"+removed+", Active:"+active);

					return;
				}
				
				try {
					runUpdateQuery(conn, id, userId, deviceId, os, osVersion, removed, active);
				} catch(SQLException sqle) {
					logger.write("ERROR", "[WebManager MobileUserSave "+remoteAddrPort+"] : exception occured."+sqle);
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "SQLException");

					return;
				}
				logger.write("INFO", "[WebManager MobileUserSave "+remoteAddrPort+"] : T_MOBILE update");
			}
		}
		
		// Deletes run after all inserts and updates; only the id column of each removed row is
		// used as the key, and the other columns are read but not passed on.
		for(int i = 0; i < ds_mobileUser.getRemovedRowCount(); i++) { //delete
			String id = ds_mobileUser.getRemovedStringData(i, 0);
			String userId = ds_mobileUser.getRemovedStringData(i, 1);
			String deviceId = ds_mobileUser.getRemovedStringData(i, 2);
			String os = ds_mobileUser.getRemovedStringData(i, 3);
			String osVersion = ds_mobileUser.getRemovedStringData(i, 4);
			String removed = ds_mobileUser.getRemovedStringData(i, 5);
			String active = ds_mobileUser.getRemovedStringData(i, 6);
			
			String queryString = id;

			try {
				runDeleteQuery(conn, queryString);
			} catch(SQLException sqle) {
				logger.write("ERROR", "[WebManager MobileUserSave "+remoteAddrPort+"] : exception occured."+sqle);
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "SQLException");

				return;
			}
			logger.write("INFO", "[WebManager MobileUserSave "+remoteAddrPort+"] : T_MOBILE delete");
		}
		
		if(conn != null) {
			try {
				// Reached only when every row succeeded, so the commit covers the whole dataset at
				// once.
				conn.commit();
				conn.close();
			}
			catch(SQLException sqle) {
				logger.write("ERROR", "[WebManager MobileUserSave "+remoteAddrPort+"] : exception occured."+sqle);
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "SQLException");

				return;
			}
		}
		
		PlatformData pdata = new PlatformData();
		// vl is reused for the response's variables, because the request's list is no longer
		// needed.
		vl = pdata.getVariableList();

		// ErrorCode "0" with "Save Success" signals success to the client; error paths answer
		// through WebManagementCommon.errorMessageSend instead.
		vl.add(Variable.createVariable("ErrorCode", "0"));
		vl.add(Variable.createVariable("ErrorMsg", "Save Success"));
		
		HttpPlatformResponse res = new HttpPlatformResponse(response);

		res.setData(pdata);
		
		logger.write("DEBUG", "[WebManager MobileUserSave "+remoteAddrPort+"] : platformResponse : "+pdata.saveXml());
		
		try {
			// A failure while writing the response is only logged, because the changes are already
			// committed.
			res.sendData();
		} catch (PlatformException e1) {
			logger.write("ERROR", "[WebManager MobileUserSave "+remoteAddrPort+"] : exception occured."+e1);
		}
	}
	
	/**
	 * Binds the six values in the insert statement's parameter order; runInsertQuery later takes
	 * the returned statement and closes it.
	 */
	PreparedStatement makeInsertValueQueur(Connection conn, String userId, String deviceId, String os, String osVersion, String removed, String active) throws SQLException {
		return WebManagementCommon.prepare(conn, WebManagementCommon.T_MOBILE_INSERT_SQL, userId, deviceId, os, osVersion, removed, active);
	}
	
	/**
	 * Executes the given statement and closes it in every case, so the statement cannot be reused
	 * after this call; a close failure is rethrown.
	 */
	public void runInsertQuery(Connection conn, PreparedStatement stmt) throws SQLException {
		ResultSet rs = null;
		

	    List group = new ArrayList();
	    List item = null;

	    try {
	      stmt.executeUpdate();
	      
	    } catch (SQLException sqle) {
	      throw sqle;
	    } finally {
	      try {
	        if (rs != null)
	          rs.close();
	        if (stmt != null)
	          stmt.close();
	      }
	      catch (SQLException ignored) {
	        throw ignored;
	      }
	    }

		return;
	}
	
	/**
	 * Binds the id to the delete statement and returns the affected count as text, e.g. "1 row
	 * deleted", or "0 row deleted" when no row had that id.
	 */
	public String runDeleteQuery(Connection conn, String id) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = null;

	    List group = new ArrayList();
	    List tmpResult = null;
	    String queryString = null;
	    
	    queryString = WebManagementCommon.T_MOBILE_DELETE_SQL;
	    logger.write("DEBUG", "[WebManager MobileUserSave "+remoteAddrPort+"] : delete sql : "+queryString+" ID="+id);

	    try {
	      stmt = WebManagementCommon.prepare(conn, queryString, id);
	      result = ""+stmt.executeUpdate();
	    } catch (SQLException sqle) {
	      throw sqle;
	    } finally {
	      try {
	        if (rs != null)
	          rs.close();
	        if (stmt != null)
	          stmt.close();
	      }
	      catch (SQLException ignored) {
	        throw ignored;
	      }
	    }

		return result+" row deleted";
	}
	
	/**
	 * Returns true whenever executeUpdate succeeds; any SQLException from preparing, executing or
	 * closing goes to the caller, which aborts the save.
	 */
	boolean runUpdateQuery(Connection conn, String id, String userId, String deviceId, String os, String osVersion, String removed, String active) throws SQLException{
		PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String result = null;
	    String queryString = null;
	    
	    List group = new ArrayList();
	    List tmpResult = null;
	    
	    queryString = WebManagementCommon.T_MOBILE_UPDATE_SQL;
	    logger.write("DEBUG", "[WebManager MobileUserSave "+remoteAddrPort+"] : update sql : "+queryString+" ID="+id);
	    
	    try {
	      // The six new values are bound first and the id last, as the seventh parameter, matching
	      // the update statement's placeholders.
	      stmt = WebManagementCommon.prepare(conn, queryString, userId, deviceId, os, osVersion, removed, active, id);

	      result = ""+stmt.executeUpdate();
	    } catch (SQLException sqle) {
	      throw sqle;
	    } finally {
	      try {
	        if (rs != null)
	          rs.close();
	        if (stmt != null)
	          stmt.close();
	      }
	      catch (SQLException ignored) {
	        throw ignored;
	      }

	    }
	    result += " row deleted";
	    
	    return true;
	}
}
