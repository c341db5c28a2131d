/*
 * Handles a Nexacro platform request that carries a dataset of mobile notification messages and
 * saves its changes to the database. It reads the request and opens one pooled connection with
 * autocommit off. It runs an update for each row marked updated and a delete for each removed row,
 * then commits once and replies with ErrorCode 0. On a platform or SQL failure it logs, hands the
 * response to WebManagementCommon.errorMessageSend and returns without the success reply. The two
 * query helpers share the caller's connection, so every change in one request lands in a single
 * transaction.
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

public class MobileMessageSave extends HttpServlet {

	DBCPService dbcpService = null;
	Logger logger = null;
	/**
	 * Client address and port as ip:port, overwritten at the start of each service call and read
	 * by both query helpers for their log prefixes.
	 */
	String remoteAddrPort = null;

	/**
	 * The logger comes from the DBCPService passed in, so that service must be non-null here; the
	 * same service later supplies the pooled connections.
	 */
	public MobileMessageSave(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
		this.logger = this.dbcpService.getLogger();
	}
	
	protected void service(HttpServletRequest req, HttpServletResponse res) {
		
		remoteAddrPort = req.getRemoteAddr() + ":" + req.getRemotePort();
		Connection conn = null;

		HttpPlatformRequest platformReq = new HttpPlatformRequest(req);
		try {
			// receiveData parses the request body into PlatformData; if it throws, conn is still
			// null when handed to the error helper.
			platformReq.receiveData();

		} catch(PlatformException pe) {
			logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + pe);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "PlatformException");
			return;
		}
		
		PlatformData reqPlatformData = platformReq.getData();
		logger.write("DEBUG" , "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : reqPlatformData : " + reqPlatformData.saveXml());

		reqPlatformData.getVariableList();
	
		
		try {

			conn = dbcpService.getConnection();
			// Autocommit is turned off so each update and delete below stays uncommitted until the
			// single commit after both loops.
			if (conn.getAutoCommit()) conn.setAutoCommit(false);

		}catch(SQLException se){
			logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + se);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");
			return;

		} catch(Exception e){
			logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "Exception");
			return;

		}
		
		
		DataSet ds = reqPlatformData.getDataSet("MOBILE_DATASET_MESSAGE");
		int rowCount = ds.getRowCount();
		int rowType;
		String reqId = null, reqResult = null;
		for(int i=0; i<rowCount; i++) {
			rowType = ds.getRowType(i);
			// Only row type 2, updated, is written; type 0, normal, and type 1, inserted, are
			// skipped without any database work.
			switch(rowType) {
				case 0: // normal
					break;
				case 1: // inserted
					break;
				case 2: // updated
					// Column 0 is taken as the notification id and column 11 as the new result
					// value passed to the update.
					reqId = ds.getString(i, 0);
					reqResult = ds.getString(i, 11);
				    try {
				    	// The first failing row ends the whole request; updates already run in
				    	// this loop are never committed by this method.
				    	runUpdateQuery(conn, reqId, reqResult);
				    } catch(SQLException se){
				    	logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + se);
				    	WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");
				    	return;
	
				    }
					logger.write("INFO", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : T_NOTIFICATION update");
					break;
			}
		}

		// Deleted rows are kept apart from the live rows, so they are walked by getRemovedRowCount
		// and read with getRemovedStringData; only column 0, the id, reaches the delete.
		for(int i=0; i<ds.getRemovedRowCount(); i++) {
			String del_str1;
			del_str1 = ds.getRemovedStringData(i, 0);
			ds.getRemovedStringData(i, 1);
			ds.getRemovedStringData(i, 2);
			ds.getRemovedStringData(i, 3);
			ds.getRemovedStringData(i, 4);
			ds.getRemovedStringData(i, 5);
			ds.getRemovedStringData(i, 6);
			ds.getRemovedStringData(i, 7);
			ds.getRemovedStringData(i, 8);
			ds.getRemovedStringData(i, 9);
			ds.getRemovedStringData(i, 10);
			try {
				runDeleteQuery(conn, del_str1);
			} catch(SQLException se){
		    	logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + se);
		    	WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");
		    	return;
			}
			logger.write("INFO", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : T_NOTIFICATION delete");
		}
		
		if (conn != null){
			try{
				// The commit runs only once every update and delete has succeeded, and close then
				// returns the connection.
				conn.commit();
				conn.close(); 
			}catch(SQLException se){
		    	logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + se);
		    	WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");
		    	return;
		    }
		}
		
		PlatformData resPlatformData = new PlatformData();
		VariableList resVarList = resPlatformData.getVariableList();
		
		
		// ErrorCode 0 with ErrorMsg Save Success is the success reply; failure replies are built
		// by errorMessageSend instead.
		resVarList.add(Variable.createVariable("ErrorCode", "0"));
		resVarList.add(Variable.createVariable("ErrorMsg", "Save Success"));

		HttpPlatformResponse platformRes = new HttpPlatformResponse(res);
		platformRes.setData(resPlatformData);

		logger.write("DEBUG" , "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : platformResponse : " + resPlatformData.saveXml());
		
		try { 
			// A send failure is only logged, and no error reply is attempted afterwards.
			platformRes.sendData(); 
		} catch(PlatformException pe) {
			logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + pe);
		}
		
	}
	
    /**
     * Binds reqResult and reqId to NOTIFICATION_UPDATE_SQL and runs it on the caller's connection
     * without committing. It returns true whenever no SQLException is thrown; the affected-row
     * count only ends up in a local string.
     */
    boolean runUpdateQuery(Connection conn, String reqId, String reqResult) throws SQLException {
        boolean ret = true;
        String message = null, updateQuery = null;
        String resultDeleteCount = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;
        
        updateQuery = WebManagementCommon.NOTIFICATION_UPDATE_SQL;

        logger.write("DEBUG", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : update sql : " + updateQuery + " ID=" + reqId);
        
        List<String> queryParameters = new ArrayList<>();
        
        try {
            // reqResult is passed before reqId; keep this order in step with the placeholders of
            // NOTIFICATION_UPDATE_SQL.
            statement = WebManagementCommon.prepare(conn, updateQuery, reqResult, reqId);
        	resultDeleteCount = Integer.toString(statement.executeUpdate());
        } catch (SQLException se) {
			throw se;
		} finally {
			// The statement is closed in finally whether or not executeUpdate threw; resultSet is
			// never assigned, so only the statement close can take effect.
			try{
		        if (resultSet != null) resultSet.close();
		        if (statement != null) statement.close();
        	} catch (SQLException se) {
        		throw se;
		    }
        }
        
        message = resultDeleteCount + " row deleted";
        
        return ret;
        
    }

	
    /**
     * Deletes one notification by id on the caller's connection, leaving the commit to service,
     * and returns the affected count as text; for example, one matching row gives 1 row deleted.
     */
    public String runDeleteQuery(Connection conn, String reqId) throws SQLException {

        String message = null, deleteQuery = null;
        String resultDeleteCount = null;
        ResultSet resultSet = null;
        PreparedStatement statement = null;

        deleteQuery = WebManagementCommon.NOTIFICATION_DELETE_SQL;
	    
        logger.write("DEBUG", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : delete sql : " + deleteQuery + " ID=" + reqId);
        
        List<String> queryParameters = new ArrayList<>();
        
        try {
            // Only the id is bound here, so NOTIFICATION_DELETE_SQL is expected to take a single
            // parameter.
            statement = WebManagementCommon.prepare(conn, deleteQuery, reqId);
        	resultDeleteCount = Integer.toString(statement.executeUpdate());
        } catch (SQLException se) {
			throw se;
		} finally {
			try{
		        if (resultSet != null) resultSet.close();
		        if (statement != null) statement.close();
        	} catch (SQLException se) {
        		throw se;
		    }
        }
        
        message = resultDeleteCount + " row deleted";
        
        return message;
    }
}
