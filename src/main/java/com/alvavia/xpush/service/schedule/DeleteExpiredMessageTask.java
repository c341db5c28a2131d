/*
 * Scheduled cron4j task that removes messages whose expiration date is at or before the start of
 * today. It deletes each message's T_USER_MESSAGE rows before its T_MESSAGE row. execute borrows a
 * pooled connection, stores it in conn and builds the cutoff, then passes the cutoff to
 * deleteExpiredMessage, which works through conn. Errors are logged and not rethrown, and the
 * connection is closed in the finally block.
 */
package com.alvavia.xpush.service.schedule;

import com.alvavia.xpush.service.dbConPool.DBCPService;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

public class DeleteExpiredMessageTask extends Task {
	private DBCPService dbcpService;
	/**
	 * Holds the connection for the current run. deleteExpiredMessage reads it, so that method
	 * depends on execute having set it first.
	 */
	private Connection conn;
	private Logger logger = ServiceManagerFactory.getLogger();
	
	public DBCPService getDbcpService() {
		return dbcpService;
	}
	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}
	
	public void execute(TaskExecutionContext context) throws RuntimeException{
		logger.write("DEBUG", "DeleteExpiredMessageTask Start : " + Thread.currentThread().getName());
		try{
			this.conn = dbcpService.getConnection();
			Calendar cal = Calendar.getInstance();
	    	// The literal zeros in the pattern fix the time part, so the cutoff is always the
	    	// start of the current day in 14-digit yyyyMMddHHmmss form, ending in 000000.
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd000000");
			deleteExpiredMessage(sdf.format(cal.getTime()));
		}catch(SQLException e){
			logger.write("ERROR", "DeleteMessageTask.excute() SQLExeption", e);
		}catch(Exception e){
			logger.write("ERROR", "DeleteMessageTask.excute() Exception", e);
		}finally{
			try{
				if(this.conn != null) this.conn.close();
			}catch(SQLException e){
				
			}
		}
	}
	
	public void deleteExpiredMessage(String expireDate)throws SQLException{
		// The cutoff is bound as a string, so a row matches when its EXPIRATION_DATE compares less
		// than or equal to the midnight value.
		String selectSql = "select MESSAGE_ID from T_MESSAGE where EXPIRATION_DATE <=?";
		PreparedStatement selectPstmt = null;
		selectPstmt = conn.prepareStatement(selectSql);
		
		String deleteUserMessageSql = "delete from T_USER_MESSAGE where MESSAGE_ID=?";
		PreparedStatement deleteUserMessagePstmt = null;
		deleteUserMessagePstmt = conn.prepareStatement(deleteUserMessageSql);
		
		String deleteMessageSql = "delete from T_MESSAGE where MESSAGE_ID=?";
		PreparedStatement deleteMessagePstmt = null;
		deleteMessagePstmt = conn.prepareStatement(deleteMessageSql);
		
		// All three statements are prepared once and reused for every message id in the loop, with
		// only the bound parameter changing.
		int result = 0;
		selectPstmt.setString(1, expireDate);
		ResultSet rs = selectPstmt.executeQuery();
		while(rs.next()){
			String messageId = rs.getString(1);
			//T_USER_MESSAGE에서 해당 MESSAGE를 삭제함
			deleteUserMessagePstmt.setString(1, messageId);
			// User rows are deleted before the message row, so no T_USER_MESSAGE row is left
			// pointing at a removed message. The count may be 0 when the message had no user rows.
			result = deleteUserMessagePstmt.executeUpdate();
			logger.write("DEBUG", "delete " + result +" message("+ messageId + ") in T_USER_MESSAGE Table");
			//T_MESSAGE에서 해당 MESSAGE를 삭제함
			deleteMessagePstmt.setString(1, messageId);
			result = deleteMessagePstmt.executeUpdate();
			logger.write("DEBUG", "delete " + result +" message("+ messageId + ") in T_MESSAGE Table");
		}
		// Closing selectPstmt also closes rs, the result set it produced.
		if(selectPstmt != null) selectPstmt.close();
		if(deleteUserMessagePstmt != null) deleteUserMessagePstmt.close();
		if(deleteMessagePstmt != null) deleteMessagePstmt.close();
	}
}
