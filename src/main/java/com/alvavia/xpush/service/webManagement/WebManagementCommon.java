/*
 * Holds the SQL text shared by the web managers for topics, user messages, mobile devices and
 * notifications, plus helpers to run it and to answer with an error. Each '%s' template goes
 * through prepare, which turns every quoted '%s' into a JDBC parameter and binds the given strings
 * in order. errorMessageSend writes a failure reply to the client and then commits and closes the
 * caller's connection, so it ends that request's database work.
 */
package com.alvavia.xpush.service.webManagement;

import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.Variable;
import com.nexacro.xapi.data.VariableList;
import com.nexacro.xapi.tx.HttpPlatformResponse;
import com.nexacro.xapi.tx.PlatformException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

import jp.ossc.nimbus.service.log.Logger;

/**
 * <pre>
 * <b>Manager중 같은 부분들을 정의해놓은 클래스이다.</b>
 * </pre> 
 *
 */
public class WebManagementCommon {
	
	/*
	 * 토픽 관련 쿼리문
	 */	
	public static String T_TOPIC_COUNT_SELECT_SQL = "select count(*) from t_topic ";
	/**
	 * Column order here is the order callers read from the result set.
	 */
	public static String T_TOPIC_DATA_SELECT_SQL = "select ID, USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, Active from t_topic";
	/**
	 * The five values bind in column order: user, type, topic, register date, active.
	 */
	public static String T_TOPIC_INSERT_SQL = "insert into T_TOPIC (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE) values ('%s', '%s', '%s', '%s', '%s')";
	public static String T_TOPIC_DELETE_SQL = "delete from t_topic where ID='%s'";
	/**
	 * Six values bind in order, with the row ID last for the where clause.
	 */
	public static String T_TOPIC_UPDATE_SQL = "update t_topic set user_id='%s', topic_type='%s', topic_id='%s', register_date='%s', active='%s' where ID='%s'";
	
		

	/*
	 * 메세지 관련 쿼리문
	 */
	public static String MESSAGE_COUNT_SELECT_SQL = "select count(*) from t_message  message, "
																										+ "  t_user_message usermessage where message.message_id = usermessage.message_id ";
	
	/**
	 * Ends with the join condition and a space, so further conditions can be appended starting
	 * with "and".
	 */
	public static String MESSAGE_DATA_SELECT_SQL = "select usermessage.id, usermessage.user_id, message.topic_type, message.topic_id, message.message_body, "
																											+ "message.register_date, usermessage.message_state, usermessage.check_date from t_message  message, "
																											+ "t_user_message  usermessage where message.message_id = usermessage.message_id ";
	
	public static String MESSAGE_INSERT_SQL = "insert into T_TOPIC (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE) values ('%s', '%s', '%s', '%s')";
	/**
	 * Binds state first, then the t_user_message ID.
	 */
	public static String MESSAGE_UPDATE_SQL = "update t_user_message set MESSAGE_STATE='%s' where ID='%s'";
	public static String MESSAGE_DELETE_SQL = "delete from t_user_message where ID='%s'";
	
	
	/*
	 * Mobile Device 관련 쿼리문
	 */
	public static String T_MOBILE_COUNT_SELECT_SQL = "select count(*) from t_mobile";
	public static String T_MOBILE_DATA_SELECT_SQL = "select ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE from t_mobile";	
	/**
	 * Six values bind in column order, from user ID through active.
	 */
	public static String T_MOBILE_INSERT_SQL = "insert into T_MOBILE (USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE) values ('%s', '%s', '%s', '%s', '%s', '%s')";
	/**
	 * Seven values: the six column values, then the row ID.
	 */
	public static String T_MOBILE_UPDATE_SQL = "update t_mobile set USER_ID='%s', DEVICE_TOKEN='%s', OS='%s', OS_VERSION='%s', REGISTER='%s', ACTIVE='%s' where ID='%s'";
	public static String T_MOBILE_DELETE_SQL = "delete from t_mobile where ID='%s'";
	
	
	
	/*
	 * Notification 관련 쿼리문
	 */
	public static String NOTIFICATION_COUNT_SELECT_SQL = "select count(*) from t_mobile mobile, t_notification notification "
																													+ "where mobile.DEVICE_TOKEN = notification.DEVICE_TOKEN ";
	
	/**
	 * Joins notifications to devices by device token, so a notification whose token has no
	 * t_mobile row is not returned.
	 */
	public static String NOTIFICATION_DATA_SELECT_SQL = "select notification.id, mobile.user_id, notification.topic_type, notification.topic_id, "
																												+ "notification.message, notification.check_date, mobile.DEVICE_TOKEN, mobile.os, mobile.os_version, "
																												+ "mobile.REGISTER, mobile.active, notification.result from t_mobile mobile, t_notification notification "
																												+ "where mobile.DEVICE_TOKEN = notification.DEVICE_TOKEN ";
	
	
	/**
	 * Binds result first, then the notification ID.
	 */
	public static String NOTIFICATION_UPDATE_SQL = "update t_notification set result='%s' where ID='%s'";
	public static String NOTIFICATION_DELETE_SQL = "delete from t_notification where ID='%s'";
			
	
	
	
	// doubles single quotes so a value cannot end its SQL string literal
	static String escapeSql(String value) {
		// For example O'Brien becomes O''Brien; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	// the statement of one of the SQL above, with each '%s' bound in turn to a value
	static PreparedStatement prepare(Connection conn, String sql, String... values) throws SQLException {
		// Only quoted '%s' is replaced, so T_TOPIC_DELETE_SQL becomes "delete from t_topic where
		// ID=?"; a bare %s would stay in the text.
		PreparedStatement stmt = conn.prepareStatement(sql.replace("'%s'", "?"));
		// JDBC parameters count from 1, so values[0] fills the first placeholder; the caller must
		// pass values in the template's placeholder order.
		for (int i = 0; i < values.length; i++) {
			stmt.setString(i + 1, values[i]);
		}
		return stmt;
	}

public static void errorMessageSend(Logger logger, String strIPAddress, String strCaptionID, HttpServletResponse response, Connection con, String strMessage){		
		
		PlatformData platformData			= new PlatformData();
		VariableList resultVarList 			= platformData.getVariableList();
		
		// ErrorCode takes WebLogin.FAIL_CODE, so the client reads this reply the same way as a
		// failed login.
		resultVarList.add(Variable.createVariable("ErrorCode",WebLogin.FAIL_CODE)); 
		resultVarList.add(Variable.createVariable("ErrorMsg", strMessage)); 
				
		HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
		platformResponse.setData(platformData);
		
		// The whole reply is logged as XML before it is sent, tagged with caption and client IP.
		logger.write("DEBUG", "[WebManager "+strCaptionID+" "+strIPAddress+"] : platformResponse : "+platformData.saveXml());
	
		try {
			// A send failure is only logged, so the connection below is still committed and
			// closed.
			platformResponse.sendData();

		} catch (PlatformException e) {
			logger.write("ERROR", "[WebManager "+strCaptionID+" "+strIPAddress+"] : exception occured."+e);
		}
				
		
		// A null connection is allowed when no database work was started.
		if(con !=null){
			try {
				// Committing before closing keeps whatever the caller already did on this
				// connection, even though an error is being reported.
				con.commit();
				con.close();							
			} catch (SQLException e) {				
				logger.write("ERROR", "[WebManager "+strCaptionID+" "+strIPAddress+"] : exception occured."+e);				
			}
		}
	
		
	}
	
	
	
	

}
