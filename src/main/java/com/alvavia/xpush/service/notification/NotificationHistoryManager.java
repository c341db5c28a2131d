/*
 * Writes and updates notification history through database queries. Each public operation borrows
 * a connection from the DBCPService, fetches a QuerySet from the RepositoryService, makes one
 * QuerySet call and closes the connection in finally. SQLException and any other Exception are
 * caught and written to the logger at ERROR. The find methods signal failure by returning -1. The
 * DBCP service, repository service and logger are injected through setters before use.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.apns.type.Result;
import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.notification.type.ApnsResult;
import com.alvavia.xpush.service.notification.type.GcmResult;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationMultiApp;
import com.alvavia.xpush.service.repository.RepositoryService;
import com.alvavia.xpush.service.repository.job.sql.QuerySet;

import java.sql.Connection;
import java.sql.SQLException;

import jp.ossc.nimbus.service.log.Logger;

/**
 * 이력에 대한 처리 작업을 담당 <br> 
 * NotificationBuilder로부터 전달받은 '디바이스와 메시지의 매핑정보'를 DB에 기록하는 역할을 수행.
 * 전송결과의 업데이트, 전송실패했던 메시지를 찾는 등의 작업을 수행
 * 
 *
 */
public class NotificationHistoryManager {
	
	public static final String REGISTERED = "Y";
	public static final String NOT_REGISTERED = "N";
	public static final String RESULT_DEFAULT = "0";
	public static final String RESULT_SUCCESS = "2";

	private DBCPService dbcpService;
	private RepositoryService repositoryService;
	
	private Logger logger;
	/**
	 * Passed unchanged into both unreceived-message queries; it stays false unless
	 * setIsBadgeOnlyStateZero is called.
	 */
	private boolean isBadgeOnlyStateZero;

	public NotificationHistoryManager()  {
		super();
	}
	
	/**
	 * Records a single-app notification against its topic; a missing DBCP or repository service
	 * shows up as the NullPointerException thrown by the getters, which the generic catch logs,
	 * with conn left null so closing is skipped.
	 */
	public void recordMessageToDb(Notification notification, Topic publicationMessage){
		Connection conn = null;
		
		try {
			conn = openDbConnection();
			takeQueryset().recordNotification(conn, notification, publicationMessage);
		} catch (SQLException e) {
			// Only the error code and the cause are logged, not the exception message or stack
			// trace.
			logger.write("ERROR", String.format("SQLException occured while record Notification[%s]. Error code:[%s]. cause:[%s]", notification, e.getErrorCode(), e.getCause()));
		} catch(Exception e) {
			logger.write("ERROR", String.format("Exception [%s] occured while record Notification[%s].", e, notification));
		} finally {
			closeDbConnection(conn);
		}
	}
	
	/**
	 * Same flow as recordMessageToDb for the multi-app notification type, with the same log texts.
	 */
	public void recordMessageToDbMultiApp(NotificationMultiApp notificationMultiApp, Topic publicationMessage){
		Connection conn = null;
		
		try {
			conn = openDbConnection();
			takeQueryset().recordNotificationMultiApp(conn, notificationMultiApp, publicationMessage);
		} catch (SQLException e) {
			logger.write("ERROR", String.format("SQLException occured while record Notification[%s]. Error code:[%s]. cause:[%s]", notificationMultiApp, e.getErrorCode(), e.getCause()));
		} catch(Exception e) {
			logger.write("ERROR", String.format("Exception [%s] occured while record Notification[%s].", e, notificationMultiApp));
		} finally {
			closeDbConnection(conn);
		}
	}
	
	/**
	 * Updates the stored result for one notification from a provider Result; the three
	 * updateResult overloads differ in how the row is identified and which values reach the
	 * QuerySet.
	 */
	public void updateResult(Notification notification, Result result){
		Connection conn = null;
		
		try {
			
			conn = openDbConnection();
			
			QuerySet queryset = takeQueryset();
			
			queryset.updateResult(conn, notification, result);
			
		} catch (SQLException e) {
			logger.write("ERROR", String.format("SQLException occured while update Result[%s]. Error code:[%s]. cause:[%s]", result, e.getErrorCode(), e.getCause()));
		} catch(Exception e) {
			logger.write("ERROR", String.format("Exception [%s] occured while update Result[%s].", e, result));
		} finally {
			closeDbConnection(conn);
		}

	}
	
	/**
	 * Identifies the record by deviceId and md5Hash and passes the result string as given.
	 */
	public void updateResult(String deviceId, String md5Hash, String result) {
		Connection conn = null;
		
		try {
			
			conn = openDbConnection();
			
			QuerySet queryset = takeQueryset();
			
			queryset.updateResult(conn, deviceId, md5Hash, result);
			
		} catch (SQLException e) {
			logger.write("ERROR", String.format("SQLException occured while update Result[%s]. Error code:[%s]. cause:[%s]", result, e.getErrorCode(), e.getCause()));
		} catch(Exception e) {
			logger.write("ERROR", String.format("Error [%s] occured while update Result[%s].", e, result));
		} finally {
			closeDbConnection(conn);
		}
	}

	
	/**
	 * Same as the three-argument overload but also passes a result time, still as a string, so its
	 * format is whatever the QuerySet expects.
	 */
	public void updateResult(String deviceId, String md5Hash, String result, String strResultTime) {
		Connection conn = null;
		
		try {
			
			conn = openDbConnection();
			
			QuerySet queryset = takeQueryset();
			
			queryset.updateResult(conn, deviceId, md5Hash, result, strResultTime);
			
		} catch (SQLException e) {
			logger.write("ERROR", String.format("SQLException occured while update Result[%s]. Error code:[%s]. cause:[%s]", result, e.getErrorCode(), e.getCause()));
		} catch(Exception e) {
			logger.write("ERROR", String.format("Error [%s] occured while update Result[%s].", e, result));
		} finally {
			closeDbConnection(conn);
		}
	}

	
	/**
	 * Applies a whole batch of APNs results in one QuerySet call over a single connection, and
	 * hands the logger to the QuerySet as well.
	 */
	public void updateHistory(ApnsResult[] apnsResults){
		Connection conn = null;
		
		try {
			
			conn = openDbConnection();
			
			QuerySet queryset = takeQueryset();
			
			queryset.updateHistory(conn, apnsResults, logger);
			
		} catch (SQLException e) {
			logger.write("ERROR", String.format("SQLException occured while update History. Error code:[%s]. cause:[%s]", e.getErrorCode(), e.getCause()));
		} catch(Exception e) {
			logger.write("ERROR", String.format("Error [%s] occured while update History.", e));
		} finally {
			closeDbConnection(conn);
		}
	}
	
	/**
	 * GCM counterpart of the batch update, which also passes a workspaceId to the QuerySet.
	 */
	public void updateHistory(GcmResult[] gcmResults, String workspaceId){
		Connection conn = null;
		
		try {
			
			conn = openDbConnection();
			
			QuerySet queryset = takeQueryset();
			
			queryset.updateHistory(conn, gcmResults, workspaceId, logger);
			
		} catch (SQLException e) {
			logger.write("ERROR", String.format("SQLException occured while update History. Error code:[%s]. cause:[%s]", e.getErrorCode(), e.getCause()));
		} catch(Exception e) {
			logger.write("ERROR", String.format("Error [%s] occured while update History.", e));
		} finally {
			closeDbConnection(conn);
		}
	}
	
	
	
	/**
	 * isInvalid is forwarded as is; the QuerySet decides what it changes for the device.
	 */
	public void updateDeviceInfo(String deviceId, boolean isInvalid){
		Connection conn = null;
		
		try {
			
			conn = openDbConnection();
			
			QuerySet queryset = takeQueryset();
			
			queryset.updateDeviceInfo(conn, deviceId, isInvalid);
			
		} catch (SQLException e) {
			logger.write("ERROR", String.format("SQLException occured while update Device info[%s]. Error code:[%s]. cause:[%s]", deviceId, e.getErrorCode(), e.getCause()));
		} catch(Exception e) {
			logger.write("ERROR", String.format("Error [%s] occured while update Device info[%s].", e, deviceId));
		} finally {
			closeDbConnection(conn);
		}
	}
	
	public int findUnreceivedMessage(String deviceId){
		Connection conn = null;
		// The value stays -1 when opening the connection, fetching the QuerySet or running the
		// query throws, so callers can tell a failure from a count of 0.
		int failedCount = -1;
		
		try {
			
			conn = openDbConnection();
			
			QuerySet queryset = takeQueryset();
			
			failedCount = queryset.findUnreceivedMessage(conn, deviceId, isBadgeOnlyStateZero);
		
		} catch (SQLException e) {
			logger.write("ERROR", String.format("SQLException occured while find unreceived message. Device:[%s], Error code:[%s]. cause:[%s]", deviceId, e.getErrorCode(), e.getCause()));
		} catch(Exception e) {
			logger.write("ERROR", String.format("Error [%s] occured while find unreceived message. Device:[%s].", e, deviceId));
		} finally {
			// Closes inline with the same null check and printStackTrace handling as
			// closeDbConnection.
			try {
				if(conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return failedCount;
	}
	
	
	/**
	 * Multi-app variant that narrows the count by workspaceId; a failure also yields -1, and the
	 * error logs name only the device.
	 */
	public int findUnreceivedMessageMultiApp(String deviceId, String workspaceId) {
		Connection conn = null;
		int failedCount = -1;
		
		try {
			
			conn = openDbConnection();
			
			QuerySet queryset = takeQueryset();
			
			failedCount = queryset.findUnreceivedMessageMultiApp(conn, deviceId, workspaceId, isBadgeOnlyStateZero) ;
		
		} catch (SQLException e) {
			logger.write("ERROR", String.format("SQLException occured while find unreceived message. Device:[%s], Error code:[%s]. cause:[%s]", deviceId, e.getErrorCode(), e.getCause()));
		} catch(Exception e) {
			logger.write("ERROR", String.format("Error [%s] occured while find unreceived message. Device:[%s].", e, deviceId));
		} finally {
			try {
				if(conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return failedCount;
		
	}

	
	/**
	 * Declares Exception so that pool failures of any kind reach the generic catch blocks of the
	 * callers.
	 */
	public Connection openDbConnection() throws SQLException,Exception{
		return getDbcpService().getConnection();
	}
	
	public void closeDbConnection(Connection conn){
		try {
			// Null-safe because a failed open leaves conn null; close failures go to standard
			// error through printStackTrace, not to the logger.
			if(conn != null) conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A QuerySet is requested from the repository on every operation rather than kept here.
	 */
	public QuerySet takeQueryset(){
		return getRepositoryService().getQuerySet();
	}
	

	public DBCPService getDbcpService() {
		if(dbcpService == null){
			// A named NullPointerException makes an unconfigured dependency identifiable in the
			// ERROR entry written by the caller's catch.
			throw new NullPointerException("DbcpService");
		}
		return dbcpService;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Must be set before any failure occurs, since every catch block writes through this logger
	 * without a null check.
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public RepositoryService getRepositoryService() {
		if(repositoryService == null){
			throw new NullPointerException("RepositoryService");
		}
		return repositoryService;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}
	
	public void setIsBadgeOnlyStateZero(boolean isBadgeOnlyStateZero) {
		this.isBadgeOnlyStateZero = isBadgeOnlyStateZero;
	}
	
	public boolean getIsBadgeOnlyStateZero() {
		return this.isBadgeOnlyStateZero;
	}

}
