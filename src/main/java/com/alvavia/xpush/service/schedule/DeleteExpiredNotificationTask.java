/*
 * Scheduled task that prunes T_NOTIFICATION. For each notification's message id it looks up the
 * expiration date in T_MESSAGE and deletes the notification when that date is on or before the
 * start of today, or when no message row exists. findExpiredNotification runs the whole scan on
 * one pooled connection and calls deleteNotification for each matching id. deleteNotification adds
 * to deleteCount, which findExpiredNotification logs and resets in its finally block. Failures are
 * printed or logged and are not rethrown.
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

public class DeleteExpiredNotificationTask extends Task {

	private DBCPService dbcpService;
	private Logger logger = ServiceManagerFactory.getLogger();
	/**
	 * Running total for one scan. deleteNotification only adds to it, and findExpiredNotification
	 * zeroes it after logging.
	 */
	private int deleteCount = 0;

	public DBCPService getDbcpService() {
		return dbcpService;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}

	@Override
	public void execute(TaskExecutionContext executioncontext) throws RuntimeException {
		logger.write("INFO", "Start " + getClass().getName());
		try{
			Calendar cal = Calendar.getInstance();
			// The zeros in the pattern make the cutoff the start of the current day, as a 14-digit
			// number string.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd000000");
			findExpiredNotification(sdf.format(cal.getTime()));
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void findExpiredNotification(String currentDate) {

		String selSQL = " SELECT MESSAGE_ID FROM T_NOTIFICATION ";
		String selSQL2 = "SELECT EXPIRATION_DATE FROM T_MESSAGE WHERE MESSAGE_ID = ?  ";
		Connection conn = null;
		PreparedStatement pstmt = null;
		PreparedStatement pstmt2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;

		try {
			conn = dbcpService.getConnection();

			pstmt = conn.prepareStatement(selSQL);
			rs = pstmt.executeQuery();

			while(rs.next()) {
				String messageId = rs.getString(1);

				// A new statement is prepared for each notification row, and close(pstmt2, rs2)
				// releases it before the next row.
				pstmt2 = conn.prepareStatement(selSQL2);
				pstmt2.setString(1, messageId);
				rs2 = pstmt2.executeQuery();

				if(rs2.next()) {
					String expirationDate = rs2.getString(1);
					if(expirationDate != null) {
						// Both values are parsed as longs, so they must be all-digit strings. A
						// non-numeric value throws NumberFormatException, which ends the whole
						// scan through the outer Exception handler.
						if(Long.parseLong(expirationDate) <= Long.parseLong(currentDate)) {
							// The lookup is closed before the delete. The later close calls close
							// it again, which is a no-op for an already-closed JDBC statement.
							close(pstmt2, rs2);
							deleteNotification(conn, messageId);
						}
					}
				}else {
					// With no T_MESSAGE row for the id, the notification is deleted without any
					// date check.
					close(pstmt2, rs2);
					deleteNotification(conn, messageId);
				}
				close(pstmt2, rs2);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			logger.write("INFO", "Delete Expire Notification Count = " + deleteCount);
			deleteCount = 0;
			// pstmt2 and rs2 still refer to the last row's objects, so this closes them if the
			// loop ended early.
			close(pstmt2, rs2);
			close(conn, pstmt, rs);
		}
	}

	public void deleteNotification(Connection conn, String messageId) {

		PreparedStatement pstmt = null;
		String delSQL = " DELETE FROM T_NOTIFICATION WHERE MESSAGE_ID = ? ";

		try {
			pstmt = conn.prepareStatement(delSQL);
			pstmt.setString(1, messageId);
			int deleteRows = pstmt.executeUpdate();
			// Only a positive row count is added. Several notifications sharing one message id all
			// go in one delete, and all of them are counted.
			if (deleteRows > 0) {
				deleteCount += deleteRows;
			}
		} catch (SQLException e) {
			logger.write("ERROR", "SQL = " + delSQL + ", Message: " + e.getMessage());
			try {
				// In auto-commit mode JDBC rollback throws, and that exception is ignored here.
				conn.rollback();
			} catch (SQLException e1) {
			}
		} finally {
			close(pstmt, null);
		}
	}

	/**
	 * The statement is closed before its result set. In both overloads the first SQLException is
	 * printed and skips the remaining closes.
	 */
	public void close(PreparedStatement pstmt, ResultSet rs) {
		
		try {
			if (pstmt != null) pstmt.close();
			if (rs != null) rs.close();
		}catch(SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void close(Connection conn, PreparedStatement pstmt, ResultSet rs) {

		try {
			if (rs != null) rs.close();
			if (pstmt != null) pstmt.close();
			if (conn != null) conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
