/*
 * Maps repository operations for a push-message service onto SQL over the tables t_message,
 * t_user_message, t_topic, T_NOTIFICATION and T_MOBILE, and relies on plainSql for statement
 * execution and row selection. A message is stored once in t_message and fanned out into one
 * t_user_message row per active t_topic subscriber. That row's message_state moves from 0 to 1 on
 * an ACKN response and to 2 on a RECT response, and many queries here filter on those states.
 * Notification history rows start with RESULT '0' and are later rewritten by the updateResult and
 * updateHistory methods. The recordNotification, updateResult, updateHistory, updateDeviceInfo and
 * findUnreceivedMessage families print exceptions instead of throwing them, commit when
 * auto-commit is off, and close the connection they are given. The updateTopicMessage overloads
 * turn auto-commit off, queue state updates in batches and commit each flush through the
 * synchronized executeBatch.
 */
package com.alvavia.xpush.service.repository.job.sql;

import com.alvavia.xpush.apns.type.Result;
import com.alvavia.xpush.apns.type.StatusCode;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.notification.constants.GcmErrorCode;
import com.alvavia.xpush.service.notification.type.ApnsResult;
import com.alvavia.xpush.service.notification.type.GcmResult;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationMultiApp;
import com.alvavia.xpush.service.repository.util.DateUtil;
import com.alvavia.xpush.util.IntArrayUtil;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.ossc.nimbus.service.log.Logger;

/**
 * <p>Title: Repository Service Query Statement SET for Message</p>
 * <p>Description: Query Statement SET Class for Message</p>
 */
public class reliableSql extends plainSql implements QuerySet {

	/**
	 * Inserts one t_message row with no expiration date. Every value, including the register date,
	 * is bound as a string, and the affected-row count comes from plainSql.executeUpdateStatement.
	 */
	@Override
	public int insertMessage(Connection con, String mid, String tt, String ti, String mb, String rd) throws SQLException {
		PreparedStatement ps = con.prepareStatement("insert into t_message (MESSAGE_ID,TOPIC_TYPE,TOPIC_ID,MESSAGE_BODY,REGISTER_DATE) values (?, ?, ?, ?, ?)");
		ps.setString(1, mid);
		ps.setString(2, tt);
		ps.setString(3, ti);
		ps.setString(4, mb);
	   	ps.setString(5, rd);
	   	int result =  super.executeUpdateStatement(con, ps);
	   	ps.close();
		return result;
	}	

	/**
	 * Same insert as the five-argument overload, with EXPIRATION_DATE bound from dd as a sixth
	 * string parameter.
	 */
	@Override
	public int insertMessage(Connection con, String mid, String tt, String ti, String mb, String rd, String dd) throws SQLException{
		String queryString = "insert into t_message (MESSAGE_ID,TOPIC_TYPE,TOPIC_ID,MESSAGE_BODY,REGISTER_DATE, EXPIRATION_DATE) values (?, ?, ?, ?, ?, ?)"; 
		PreparedStatement ps = con.prepareStatement(queryString);
		ps.setString(1, mid);
		ps.setString(2, tt);
		ps.setString(3, ti);
		ps.setString(4, mb);
		ps.setString(5, rd);
		ps.setString(6, dd);
		int result = super.executeUpdateStatement(con, ps);
		ps.close();
		return result;
	}	
	
	/**
	 * Removes only the t_message row. The t_user_message rows for the same MESSAGE_ID are not
	 * touched here; deleteTopicMessage deletes those by id and state.
	 */
	@Override
	public int deleteMessage(Connection con, String mid) throws SQLException{
		String queryString = "delete from t_message where MESSAGE_ID = ?";
		PreparedStatement ps = con.prepareStatement(queryString);
		ps.setString(1, mid);
		int result = super.executeUpdateStatement(con, ps);
		ps.close();
		return result;
	}

	/**
	 * Returns the single matching row as a list of its four columns (id, topic type, topic id,
	 * body) only when exactly one row matches. Zero rows, several rows or a null result from
	 * selectPrepared all yield null.
	 */
	@Override
	public List selectMessage(Connection con, String mid) throws SQLException{
		String queryString = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where t_message.message_id=?";
		List result = selectPrepared(con, queryString, mid);
		if (result != null) {
			if (result.size() == 1) {
				return (List) result.get(0);
			}
		}
		return null;
	}
	
	/**
	 * Returns one single-column row per message whose REGISTER_DATE is at or before rd (inclusive
	 * <=), with rd placed in quotes inside the query text.
	 */
	@Override
	public List<List> selectMessageIDList(Connection con, String rd) throws SQLException{
		String queryString = "select message_id from t_message where REGISTER_DATE <='"+ rd + "'";
		List result = super.selectExecute(con, queryString);
		return result;
	}

	/**
	 * Fans a message out with a single INSERT ... SELECT: one t_user_message row with state '0' is
	 * created for each t_topic row whose topic_type and topic_id match and whose active flag is
	 * 'Y'. The return value is the number of subscribers reached, so 0 means there was no active
	 * subscriber. The binding order mid, tt, ti follows the placeholders: first the select list,
	 * then the where clause.
	 */
	@Override
	public int insertTopicMessage(Connection con, String mid, String tt, String ti) throws SQLException{
		StringBuilder sb = new StringBuilder();
		sb.append("insert into t_user_message(user_id,message_id,message_state) ");
		sb.append("select t_topic.USER_ID, ?, '").append("0").append("'");
		sb.append(" from t_topic").append(" where t_topic.topic_type = ?");
		sb.append(" and t_topic.topic_id = ?").append(" and t_topic.active = '")
			.append("Y").append("'");
		String queryString = sb.toString();
		String taskNameString = "Insert TOPICMESSAGE"; 
		PreparedStatement ps = con.prepareStatement(queryString);
		ps.setString(1, mid);
		ps.setString(2, tt);
		ps.setString(3, ti);
		int result = super.executeUpdateStatement(con, ps);
		ps.close();
		return result;
	}
	
	/**
	 * Applies a list of client responses to t_user_message in batches and returns one update-count
	 * slot per input element. Each element must be a PublishableMessage. ACKN moves state 0 or 1
	 * to 1 and leaves 2 unchanged; RECT moves state 0 or 1 to 2; any other action is only logged.
	 * Auto-commit is switched off and is not restored on return.
	 */
	@Override
	public int[] updateTopicMessage(Connection con, List<Object> arr, Logger logger) {
		String sqlACKN = "update t_user_message set message_state = (case when message_state=0 then 1 when message_state=1 then 1 when message_state=2 then 2 end), check_date=? where user_id=? and message_id=?";
		// Placeholders 5 and 6 restrict the RECT update to rows currently in state 1 or 0, so a
		// row already at 2 reports an update count of 0.
		String sqlRECT = "update t_user_message set message_state =? , check_date=? where user_id=? and message_id=? and message_state in (?, ?)";
		String userID = null;
		String messageID = null;
		PreparedStatement pstmtACKN = null;
		PreparedStatement pstmtRECT = null;
		int[] result = null;
		int cnt = arr.size();
		// Skipped actions add no batch entry, so when some actions are neither ACKN nor RECT the
		// trailing slots of this array stay 0.
		int[] updateCount = new int[cnt];
		int position = 0;
		boolean latestBatch = false;
		XPMessageData data;
		Constants.Action action;
		
		try {
			if(con.getAutoCommit()) {
				con.setAutoCommit(false);
			}			
			pstmtACKN = con.prepareStatement(sqlACKN);
			pstmtRECT = con.prepareStatement(sqlRECT);
			for(int i=0; i < cnt ; i++) {
				data = ((PublishableMessage) arr.get(i)).getData();
				userID = data.getUserId();
				messageID = data.getMessageId();
				action = data.getAction();

				switch( action ) {
					case ACKN :
						// Each ACKN entry gets its own check_date from DateUtil at the moment it
						// is queued, not at flush time.
						pstmtACKN.setString(1, DateUtil.getDateTime());
						pstmtACKN.setString(2, userID);
						pstmtACKN.setString(3, messageID);
						pstmtACKN.addBatch();
						logger.write( "TRACE", "repositry(" + data.getSessionId() + ") : ACKN userID=" + userID + ", messageID=" + messageID);
						break;
					case RECT :
						// Parameters are bound by index, so these out-of-order calls still fill
						// placeholder 1 with the new state 2 and placeholders 5 and 6 with the
						// allowed current states.
						pstmtRECT.setString(1 ,"2" );
						pstmtRECT.setString( 5 ,"1");
						pstmtRECT.setString( 6 ,"0" );
						pstmtRECT.setString(2, DateUtil.getDateTime());
						pstmtRECT.setString(3, userID);
						pstmtRECT.setString(4, messageID);
						pstmtRECT.addBatch();
						logger.write( "TRACE", "repositry(" + data.getSessionId() + ") : RECT userID=" + userID + ", messageID=" + messageID);
						break;
					default :
						logger.write( "WARN" , "Action of Response must be ACKN or RECT.");
						break;
				}
				
				// Execute batch update 
				if(i !=0 && i%10 == 0) {
					// The first flush happens at i=10, with 11 queued entries, and later flushes
					// follow every further 10. Example with 25 items: flushes at i=10 (11 rows)
					// and i=20 (10 rows), then the final flush below sends the remaining 4.
					result = this.executeBatch(con, pstmtACKN, pstmtRECT);

					// Each flush's counts are written contiguously from position, with that
					// flush's ACKN counts before its RECT counts. Slot order therefore follows
					// this grouping rather than input order.
					System.arraycopy(result, 0, updateCount, position, result.length);
					position = position + result.length;
					
					// when last !
					if(cnt == i + 1) {
						// With exactly 11 items, the flush at i=10 already sent everything, so the
						// final flush is skipped.
						latestBatch = true;
					}
				}
			}
			
			// If not last, execute batch update 
			if(!latestBatch) {
				// Sends whatever was queued since the last flush; with 10 items or fewer this is
				// the only flush. position is not advanced because nothing is copied after it.
				result = this.executeBatch(con, pstmtACKN, pstmtRECT);
				System.arraycopy(result, 0, updateCount, position, result.length);
			}
		} catch(BatchUpdateException be) {
			try {
				// Rollback only undoes work since the last commit. Earlier flushes were already
				// committed inside executeBatch and stay in the table.
				con.rollback();
			} catch (SQLException e) {
				logger.write("ERROR", e);
			}
			logger.write("ERROR", be);
			logger.write("ERROR", "SQLState=" + be.getSQLState());
			// The returned array becomes the counts the driver reports for the failing batch,
			// replacing the counts gathered so far.
			updateCount = be.getUpdateCounts();
		} catch(SQLException e) {
			try {
				con.rollback();
			} catch (SQLException ex) {
				logger.write("ERROR", ex);
			}
			logger.write("ERROR", e);
			// Returns the counts of the last successful flush, or null when the failure came
			// before any flush.
			updateCount = result;
		} finally {
			try {
				if(pstmtACKN != null)
					pstmtACKN.close();
				if(pstmtRECT != null) 
					pstmtRECT.close();
			} catch(SQLException e) {
				logger.write("ERROR", e);
			}
		}
		
		return updateCount;
	}
	
	/**
	 * Same processing as the three-argument overload, but the flush interval comes from
	 * commitCount instead of 10. commitCount must be positive: zero makes i % commitCount throw
	 * ArithmeticException, which is not caught here. Example with commitCount 5 and 12 items:
	 * flushes at i=5 (6 rows) and i=10 (5 rows), then a final flush of 1.
	 */
	@Override
	public int[] updateTopicMessage(Connection con, List<Object> arr, Logger logger, int commitCount) {
		String sqlACKN = "update t_user_message set message_state = (case when message_state=0 then 1 when message_state=1 then 1 when message_state=2 then 2 end), check_date=? where user_id=? and message_id=?";
		String sqlRECT = "update t_user_message set message_state =? , check_date=? where user_id=? and message_id=? and message_state in (?, ?)";
		String userID = null;
		String messageID = null;
		PreparedStatement pstmtACKN = null;
		PreparedStatement pstmtRECT = null;
		int[] result = null;
		int cnt = arr.size();
		int[] updateCount = new int[cnt];
		int position = 0;
		boolean latestBatch = false;
		XPMessageData data;
		Constants.Action action;
		
		try {
			if(con.getAutoCommit()) {
				con.setAutoCommit(false);
			}			
			pstmtACKN = con.prepareStatement(sqlACKN);
			pstmtRECT = con.prepareStatement(sqlRECT);
			for(int i=0; i < cnt ; i++) {
				data = ((PublishableMessage) arr.get(i)).getData();
				userID = data.getUserId();
				messageID = data.getMessageId();
				action = data.getAction();

				switch( action ) {
					case ACKN :
						pstmtACKN.setString(1, DateUtil.getDateTime());
						pstmtACKN.setString(2, userID);
						pstmtACKN.setString(3, messageID);
						pstmtACKN.addBatch();
						logger.write( "TRACE", "repositry(" + data.getSessionId() + ") : ACKN userID=" + userID + ", messageID=" + messageID);
						break;
					case RECT :
						pstmtRECT.setString(1 ,"2" );
						pstmtRECT.setString( 5 ,"1");
						pstmtRECT.setString( 6 ,"0" );
						pstmtRECT.setString(2, DateUtil.getDateTime());
						pstmtRECT.setString(3, userID);
						pstmtRECT.setString(4, messageID);
						pstmtRECT.addBatch();
						logger.write( "TRACE", "repositry(" + data.getSessionId() + ") : RECT userID=" + userID + ", messageID=" + messageID);
						break;
					default :
						logger.write( "WARN" , "Action of Response must be ACKN or RECT.");
						break;
				}
				
				// Execute batch update 
				if(i !=0 && i%commitCount == 0) {
					result = this.executeBatch(con, pstmtACKN, pstmtRECT);

					System.arraycopy(result, 0, updateCount, position, result.length);
					position = position + result.length;
					
					// when last !
					if(cnt == i + 1) {
						latestBatch = true;
					}
				}
			}
			
			// If not last, execute batch update 
			if(!latestBatch) {
				result = this.executeBatch(con, pstmtACKN, pstmtRECT);
				System.arraycopy(result, 0, updateCount, position, result.length);
			}
		} catch(BatchUpdateException be) {
			try {
				con.rollback();
			} catch (SQLException e) {
				logger.write("ERROR", e);
			}
			logger.write("ERROR", be);
			logger.write("ERROR", "SQLState=" + be.getSQLState());
			updateCount = be.getUpdateCounts();
		} catch(SQLException e) {
			try {
				con.rollback();
			} catch (SQLException ex) {
				logger.write("ERROR", ex);
			}
			logger.write("ERROR", e);
			updateCount = result;
		} finally {
			try {
				if(pstmtACKN != null)
					pstmtACKN.close();
				if(pstmtRECT != null) 
					pstmtRECT.close();
			} catch(SQLException e) {
				logger.write("ERROR", e);
			}
		}
		
		return updateCount;
	}
	
	/**
	 * Runs the queued ACKN batch and commits when auto-commit is off, then does the same for the
	 * RECT batch. Because of that order, a RECT failure leaves the same flush's ACKN updates
	 * committed. The lock is on this repository instance, so flushes through the same instance run
	 * one at a time.
	 */
	private synchronized int[] executeBatch(Connection con, PreparedStatement pstmtACKN, PreparedStatement pstmtRECT) throws SQLException {
		int[] updateCountACKN = null;
		int[] updateCountRECT = null;
		int[] returnCount = null;
		
		// execute batch update
		updateCountACKN = pstmtACKN.executeBatch();
		if(!con.getAutoCommit()) {
			con.commit();
		}
		
		// execute bath update
		updateCountRECT = pstmtRECT.executeBatch();
		if(!con.getAutoCommit()) {
			con.commit();
		}
		
		// The array from IntArrayUtil.attach is what the caller copies into its update-count
		// array, with the ACKN counts passed first. Clearing both batches afterwards makes the
		// next flush start empty.
		returnCount = IntArrayUtil.attach(updateCountACKN, updateCountRECT);
		pstmtACKN.clearBatch();
		pstmtRECT.clearBatch();
		
		return returnCount;
	}

	/**
	 * Deletes the t_user_message rows of one message that are in state ms, for example "2" to drop
	 * only confirmed deliveries, and returns the number removed.
	 */
	@Override
	public int deleteTopicMessage(Connection con, String mid, String ms) throws SQLException{    
		StringBuilder sb = new StringBuilder();
		sb.append("delete from t_user_message where MESSAGE_ID = ?");
		sb.append(" and MESSAGE_STATE = ?");		
		String queryString = sb.toString(); 
		PreparedStatement ps = con.prepareStatement(queryString);
		ps.setString(1, mid);
		ps.setString(2, ms);
		int result = super.executeUpdateStatement(con, ps);
		ps.close();
		return result;
	}
	
	/**
	 * Returns every message of topic tt/ti still in state '0' for user uid, oldest REGISTER_DATE
	 * first; each row holds id, topic type, topic id and body. The arguments go to selectPrepared
	 * as tt, ti, uid because the outer topic placeholders come before the inner user_id one.
	 */
	@Override
	public List<List> selectNotReceivedMessage(Connection con, String uid, String tt, String ti) throws SQLException{
		StringBuilder sb = new StringBuilder();
		sb.append("select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where t_message.topic_type=?");
		sb.append(" and t_message.topic_id=?");
		sb.append(" and t_message.message_id in (");
		sb.append(" select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='").append("0");
		sb.append("') ORDER BY REGISTER_DATE");
		return selectPrepared(con, sb.toString(), tt, ti, uid);
	}
	
	/**
	 * flag true matches only state '0'. flag false matches every state except '2', so messages
	 * already acknowledged (state 1) but not confirmed are returned as well.
	 */
	@Override
	public List<List> selectNotReceivedMessage(Connection con,String uid, String tt, String ti, boolean flag) throws SQLException{
		String queryString = null;
		StringBuilder sb = new StringBuilder();
		if (flag) { // NONRECEIVED only ( 0 )
			sb.append("select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where t_message.topic_type=?");
			sb.append(" and t_message.topic_id=?");
			sb.append(" and t_message.message_id in (");
			sb.append(" select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='").append("0");
			sb.append("') ORDER BY REGISTER_DATE");
			queryString = sb.toString();
		} else { // Not Condition ( != 2 )
			sb.append("select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where t_message.topic_type=?");
			sb.append(" and t_message.topic_id=?");
			sb.append(" and t_message.message_id in (");
			sb.append(" select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state!='").append("2");
			sb.append("') ORDER BY REGISTER_DATE");
			queryString = sb.toString();
		}
		return selectPrepared(con, queryString, tt, ti, uid);
	}
	
	/**
	 * Like selectNotReceivedMessage, but across all topics for the user and with no ORDER BY, so
	 * row order is whatever the database returns.
	 */
	@Override
	public List<List> selectNotReceivedMessageAll(Connection con, String uid) throws SQLException{
		String queryString = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where t_message.message_id in (select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='0')";		
		List result = selectPrepared(con, queryString, uid);
		return result;
	}
	
	/**
	 * Reads ids straight from t_user_message without joining t_message, so an id whose t_message
	 * row was deleted is still listed.
	 */
	@Override
	public List<List> selectNotReceivedMessageIDList(Connection con, String uid) throws SQLException{
		String queryString = "select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='0'";		
		List result = selectPrepared(con, queryString, uid);
		return result;
	}
	
	/**
	 * Flattens the first column of each row into a list of message ids in REGISTER_DATE order.
	 * When no row matches it returns null rather than an empty list, so callers must check for
	 * null.
	 */
	@Override
	public List<String> selectNotReceivedMessageIDTopicList(Connection con,String uid, String tt, String ti) throws SQLException{
		StringBuilder sb = new StringBuilder();
		List<String> midList = null;
		sb.append("select t_message.message_id from t_message where t_message.topic_type=?");
		sb.append(" and t_message.topic_id=?");
		sb.append(" and t_message.message_id in (");
		sb.append(" select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='").append("0");
		sb.append("')  ORDER BY REGISTER_DATE");
		List result = selectPrepared(con, sb.toString(), tt, ti, uid);
		if (result.size() > 0) {
			midList = new ArrayList<String>();
			List list = null;
			for (Iterator<List> it = result.iterator(); it.hasNext();) {
				list = it.next();				
				midList.add((String) list.get(0));
			}
		}
		return midList;		
	}
	
	/**
	 * Same flattening and null-on-empty result as the four-argument overload. flag selects state
	 * '0' only (true) or any state except '2' (false).
	 */
	@Override
	public List<String> selectNotReceivedMessageIDTopicList(Connection con, String uid, String tt, String ti, boolean flag) throws SQLException{
		List<String> midList = null;
		String queryString = null;
		StringBuilder sb = new StringBuilder();
		if (flag) {
			sb.append("select t_message.message_id from t_message where t_message.topic_type=?");
			sb.append(" and t_message.topic_id=?");
			sb.append(" and t_message.message_id in (");
			sb.append(" select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='").append("0");  // not receive
			sb.append("')  ORDER BY REGISTER_DATE");
			queryString = sb.toString();
		} else {
			sb.append("select t_message.message_id from t_message where t_message.topic_type=?");
			sb.append(" and t_message.topic_id=?");
			sb.append(" and t_message.message_id in (");
			sb.append(" select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state!='").append("2");  // not confirmed
			sb.append("')  ORDER BY REGISTER_DATE");
			queryString = sb.toString();
		}
		List result = selectPrepared(con, queryString, tt, ti, uid);
		if (result.size() > 0) {
			midList = new ArrayList<String>();
			List list = null;
			for (Iterator<List> it = result.iterator(); it.hasNext();) {
				list = it.next();				
				midList.add((String) list.get(0));
			}
		}
		return midList;		
	}
	
	/**
	 * The COUNT arrives through selectPrepared as the first column of the first row and is parsed
	 * with Long.parseLong, which relies on that column being a String. -1 is returned only when no
	 * row comes back at all.
	 */
	@Override
	public long countNotReceivedMessage(Connection con, String uid) throws SQLException{   
		StringBuilder sb = new StringBuilder();
		sb.append("select COUNT(t_user_message.message_id) from t_user_message where t_user_message.user_id=?");
		sb.append(" and t_user_message.message_state='").append("0").append("'");
		List list =  selectPrepared(con, sb.toString(), uid);
		if (list.size() > 0) {
			return Long.parseLong((String) ((List) list.get(0)).get(0));
		}
		return -1;
	}
	
	/**
	 * Counts state-'0' messages for the user within one topic; the same -1 fallback applies when
	 * no row comes back.
	 */
	@Override
	public long countNotReceivedMessageTopic(Connection con, String uid,String tt, String ti) throws SQLException{   
		StringBuilder sb = new StringBuilder();
		sb.append("select count(t_message.message_id) from t_message where t_message.topic_type=?");
		sb.append(" and t_message.topic_id=?");
		sb.append(" and t_message.message_id in (");
		sb.append(" select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='").append("0").append("')");
		List list =  selectPrepared(con, sb.toString(), tt, ti, uid);
		if (list.size() > 0) {
			return Long.parseLong((String) ((List) list.get(0)).get(0));
		}
		return -1;
	}

	/**
	 * flag chooses between state '0' only and any state except '2', as in the other flag
	 * overloads.
	 */
	@Override
	public long countNotReceivedMessageTopic(Connection con, String uid,String tt, String ti, boolean flag) throws SQLException{   
		String queryString = null;
		StringBuilder sb = new StringBuilder();
		if (flag) {
			sb.append("select count(t_message.message_id) from t_message where t_message.topic_type=?");
			sb.append(" and t_message.topic_id=?");
			sb.append(" and t_message.message_id in (");
			sb.append(" select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='").append("0").append("')");
			queryString = sb.toString();
		} else {
			sb.append("select count(t_message.message_id) from t_message where t_message.topic_type=?");
			sb.append(" and t_message.topic_id=?");
			sb.append(" and t_message.message_id in (");
			sb.append(" select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state!='").append("2").append("')");
			queryString = sb.toString();
		}
		List list =  selectPrepared(con, queryString, tt, ti, uid);
		if (list.size() > 0) {
			return Long.parseLong((String) ((List) list.get(0)).get(0));
		}
		return -1;
	}
	
	/**
	 * Builds a count per topic, where "*" for tt, ti or uid drops that filter and its parameter,
	 * keeping params in placeholder order. Each optional filter ends in "and", so the next clause
	 * completes it. Example: tt="news", ti="*", uid="u1" gives "where topic_type=? and message_id
	 * in (... where user_id=? and message_state='0') GROUP BY ..." with params [news, u1]. All
	 * three arguments must be non-null because equals is called on them. Each row holds topic
	 * type, topic id and count.
	 */
	@Override
	public List<List> countNotReceivedMessageUserTopic(Connection con, String uid,String tt, String ti) throws SQLException{   
		StringBuffer sb = new StringBuffer();
		sb.append("select t_message.topic_type, t_message.topic_id, count(t_message.message_id) from t_message");
		List<String> params = new ArrayList<String>();
		sb.append(" where ");  
		if (!tt.equals("*")) { sb.append(" t_message.topic_type=? and"); params.add(tt); }
		if (!ti.equals("*")) { sb.append(" t_message.topic_id=? and"); params.add(ti); }
		sb.append(" t_message.message_id in (");
		sb.append(" select t_user_message.message_id from t_user_message");
		sb.append(" where ");  
		if (!uid.equals("*")) { sb.append(" t_user_message.user_id=? and "); params.add(uid); }
		sb.append(" t_user_message.message_state='0' )");
		sb.append(" GROUP BY t_message.topic_type, t_message.topic_id");
		return selectPrepared(con, sb.toString(), params.toArray(new String[params.size()]));
	}
	
	@Override
	public List<List> countNotReceivedMessageUserTopic(Connection con, String uid,String tt, String ti, boolean flag) throws SQLException{   
		StringBuffer sb = new StringBuffer();
		sb.append("select t_message.topic_type, t_message.topic_id, count(t_message.message_id) from t_message");
		List<String> params = new ArrayList<String>();
		sb.append(" where ");  
		if (!tt.equals("*")) { sb.append(" t_message.topic_type=? and"); params.add(tt); }
		if (!ti.equals("*")) { sb.append(" t_message.topic_id=? and"); params.add(ti); }
		sb.append(" t_message.message_id in (");
		sb.append(" select t_user_message.message_id from t_user_message");
		sb.append(" where ");  
		if (!uid.equals("*")) { sb.append(" t_user_message.user_id=? and "); params.add(uid); }
		// Apart from the state condition chosen by flag, the query is built exactly as in the
		// four-argument overload.
		if (flag) // NONRECEIVED only ( 0 )
			sb.append(" t_user_message.message_state='0' )");
		else
			sb.append(" t_user_message.message_state!='2' )");
		sb.append(" GROUP BY t_message.topic_type, t_message.topic_id");
		return selectPrepared(con, sb.toString(), params.toArray(new String[params.size()]));
	}
	
	/**
	 * Counts the rows of one message in state ms; for example, with ms "0" it gives how many
	 * subscribers have not yet received it.
	 */
	@Override
	public long countUserMessage(Connection con, String mid, String ms) throws SQLException{   
		StringBuilder sb = new StringBuilder();
		sb.append("select COUNT(message_id) from t_user_message where MESSAGE_ID =?").append(" and message_state=?");
		List list =  selectPrepared(con, sb.toString(), mid, ms);
		if (list.size() > 0) {
			return Long.parseLong((String) ((List) list.get(0)).get(0));
		}
		return -1;
	}
	
	/**
	 * Runs queryString verbatim through selectExecute and parses the first column of the first row
	 * as an int. Returns -1 when the query returns no rows; NumberFormatException propagates if
	 * that column is not an integer string.
	 */
	@Override
	public int selectOne(Connection con, String queryString) throws SQLException{   
		List list = super.selectExecute(con, queryString);
		if (list.size() > 0) {
			return Integer.parseInt((String) ((List) list.get(0)).get(0));
		}
		return -1;
	}

	private StringBuffer whereString(String column, String value) {
		StringBuffer sb = new StringBuffer();
		if (value != null && value.length() > 0) {
			sb.append(column + "=" + value + "");
		}
		return sb;
	}

	/**
	 * Looks up the t_topic subscription rows for one user, topic type and topic id. The id column
	 * of each row is what updateTopic and deleteTopicById take.
	 */
	@Override
	public List<List> selectTopic(Connection con, String uid, String tt, String ti) throws SQLException{
		StringBuffer sb = new StringBuffer();
		sb.append("select id, user_id,topic_type, topic_id, register_date, active from t_topic");
		sb.append(" where user_id=?");
		sb.append(" and topic_type=?");
		sb.append(" and topic_id=?");
		return selectPrepared(con, sb.toString(), uid, tt, ti);
	}

	/**
	 * Delegates with active "Y", so subscriptions inserted this way are included in
	 * insertTopicMessage's fan-out immediately.
	 */
	@Override
	public int insertTopic(Connection con, String uid, String tt, String ti, String rd) throws SQLException{
		return insertTopic(con, uid, tt, ti, rd, "Y");
	}
	
	/**
	 * Lets the caller set active; for example, "N" registers a subscription that
	 * insertTopicMessage skips.
	 */
	@Override
	public int insertTopic(Connection con, String uid, String tt, String ti, String rd, String at) throws SQLException{
		String queryString = "insert into t_topic(user_id, topic_type, topic_id, register_date, active) values (?, ?, ?, ?, ?)"; 
		PreparedStatement ps = con.prepareStatement(queryString);
		ps.setString(1, uid);
		ps.setString(2, tt);
		ps.setString(3, ti);
		ps.setString(4, rd);
		ps.setString(5, at);
		int result = super.executeUpdateStatement(con, ps);
		ps.close();
		return result;
	}

	public int insertTopic(Connection con, String uid, String tt, String ti, String rd, String dv, String at) throws SQLException{
		String queryString = "insert into t_topic(user_id, topic_type, topic_id, register_date, active) values (?, ?, ?, ?, ?)"; 
		PreparedStatement ps = con.prepareStatement(queryString);
		ps.setString(1, uid);
		ps.setString(2, tt);
		ps.setString(3, ti);
		ps.setString(4, rd);
		ps.setString(5, at);
		int result = super.executeUpdateStatement(con, ps);
		ps.close();
		return result;
	}
	
	/**
	 * Rewrites every column of the row whose id matches. id is a long appended into the SQL text,
	 * and the other five values are bound. Returns the affected row count, which is 0 when no row
	 * has that id.
	 */
	@Override
	public int updateTopic(Connection con, String uid, String tt, String ti, String rd, String at, long id) throws SQLException{
		StringBuilder sb = new StringBuilder();
		sb.append("update t_topic set user_id=?");		
		sb.append(", topic_type=?");
		sb.append(", topic_id=?");
		sb.append(", register_date=?");
		sb.append(", active=?");
	    sb.append(" where id=").append(id);
		PreparedStatement ps = con.prepareStatement(sb.toString());
		ps.setString(1, uid);
		ps.setString(2, tt);
		ps.setString(3, ti);
		ps.setString(4, rd);
		ps.setString(5, at);
		int result = super.executeUpdateStatement(con, ps);
		ps.close();
		return result;	
	}
	
	/**
	 * Runs a literal delete keyed on the numeric id through the string form of
	 * executeUpdateStatement, so no statement object is handled here.
	 */
	@Override
	public int deleteTopicById(Connection con, long id) throws SQLException{
		String queryString = "delete from t_topic where id ="+id;
		return super.executeUpdateStatement(con, queryString);
	}

	/**
	 * Removes one user's subscription to one topic; t_user_message rows already created through
	 * that subscription are not deleted.
	 */
	@Override
	public int deleteTopic(Connection con, String uid, String tt, String ti) throws SQLException{
		StringBuilder sb = new StringBuilder();
		sb.append("delete from t_topic where user_id =?");
		sb.append(" and topic_type =?");
		sb.append(" and topic_id =?");	
		String queryString = sb.toString();
		PreparedStatement ps = con.prepareStatement(queryString);
		ps.setString(1, uid);
		ps.setString(2, tt);
		ps.setString(3, ti);
		int result = super.executeUpdateStatement(con, ps);
		ps.close();
		return result;
	}
	
	/**
	 * Removes all of a user's subscriptions in one statement and returns how many rows went.
	 */
	@Override
	public int deleteTopicByUserId(Connection con, String uid) throws SQLException{
		String queryString = "delete from t_topic where user_id =?";
		PreparedStatement ps = con.prepareStatement(queryString);
		ps.setString(1, uid);
		int result = super.executeUpdateStatement(con, ps);
		ps.close();
		return result;
	}
	
	/**
	 * Null-safe closers used in the finally blocks below; any SQLException they raise is caught
	 * and printed there.
	 */
	private void close(Connection con) throws SQLException{
		if(null != con) {
			con.close();
		}
	}
	
	private void close(PreparedStatement pstmt) throws SQLException{
		if(null != pstmt) {
			pstmt.close();
		}
	}

	/**
	 * Writes one T_NOTIFICATION history row per device token of the notification, each with RESULT
	 * '0', a null ERROR_CODE and the current time taken when it is bound. The rows are committed
	 * together after the loop when auto-commit is off. Failures are printed, not thrown, and the
	 * connection passed in is closed in finally, so the caller must not reuse it.
	 */
	@Override
	public void recordNotification(Connection con, Notification notification, Topic topic) {
		String	insertNotification = "insert into T_NOTIFICATION(MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) values(?, ?, ?, ?, ?, ?, ?, ?)";

		PreparedStatement	pstmt	= null;
		try {
			pstmt	= con.prepareStatement(insertNotification);

			String[] tokenIDs	= notification.getDeviceIDs();
			for(String token : tokenIDs) {
				pstmt.setString(1, notification.getMessageId());
				pstmt.setString(2, token);
				pstmt.setString(3, topic.getType());
				pstmt.setString(4, topic.getId());
				pstmt.setString(5, notification.getMessage());
				pstmt.setString(6, DateUtil.getDateTimeString(System.currentTimeMillis()));
				pstmt.setString(7, "0");
				pstmt.setString(8, null);

				pstmt.executeUpdate();
			}
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close(pstmt);
				close(con);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same history insert as recordNotification, with an extra BUNDLE_ID column. Row order follows
	 * the HashMap's key iteration order.
	 */
	@Override
	public void recordNotificationMultiApp(Connection con, NotificationMultiApp notification, Topic topic) {
		String	insertNotification = "insert into T_NOTIFICATION(MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, BUNDLE_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) values(?, ?, ?, ?, ?, ?, ?, ?, ?)";

		PreparedStatement	pstmt	= null;
		try {
			pstmt	= con.prepareStatement(insertNotification);

			// Each key is taken as a device token and its value as the bundle id. A returned
			// object that is not a HashMap raises ClassCastException, which the generic catch
			// prints.
			HashMap<String,String> tokenIDs	= (HashMap<String,String>)notification.getDeviceIDs();
			
			String tokenId = null;
			String bundleId = null;
			for(Iterator list =  tokenIDs.keySet().iterator(); list.hasNext(); ) {
				tokenId = (String)list.next();
				bundleId = (String)tokenIDs.get(tokenId);
				pstmt.setString(1, notification.getMessageId());
				pstmt.setString(2, tokenId);
				pstmt.setString(3, topic.getType());
				pstmt.setString(4, topic.getId());
				pstmt.setString(5, bundleId);
				pstmt.setString(6, notification.getMessage());
				pstmt.setString(7, DateUtil.getDateTimeString(System.currentTimeMillis()));
				pstmt.setString(8, "0");
				pstmt.setString(9, null);

				pstmt.executeUpdate();
			}
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close(pstmt);
				close(con);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks one device's history row: status code 0 from the Result sets RESULT '1', and any other
	 * code leaves it '0'. The row is located by the notification's message id and the token
	 * carried in the Result, not by the notification's own device list.
	 */
	@Override
	public void updateResult(Connection con, Notification notification, Result result) {
		String	updateResult	= "update T_NOTIFICATION set RESULT=? where MESSAGE_ID=? and DEVICE_TOKEN=?";

		PreparedStatement	pstmt	= null;
		try {
			pstmt	= con.prepareStatement(updateResult);

			String	resultCode	= "0";
			if(result.getStatusCode().intValue() == 0) {
				resultCode	= "1";
			}
			pstmt.setString(1, resultCode);
			pstmt.setString(2, notification.getMessageId());
			pstmt.setString(3, result.getToken());

			pstmt.executeUpdate();
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close(pstmt);
				close(con);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes a caller-chosen RESULT without touching ERROR_CODE. Like the other update methods, it
	 * commits when auto-commit is off and closes the connection.
	 */
	@Override
	public void updateResult(Connection con, String messageID, String device, String resultCode) {
		String	updateResult	= "update T_NOTIFICATION set RESULT=? where MESSAGE_ID=? and DEVICE_TOKEN=?";

		PreparedStatement	pstmt	= null;
		try {
			pstmt	= con.prepareStatement(updateResult);

			pstmt.setString(1, resultCode);
			pstmt.setString(2, messageID);
			pstmt.setString(3, device);

			pstmt.executeUpdate();
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close(pstmt);
				close(con);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same as the previous overload, but also overwrites ERROR_CODE; passing null stores SQL NULL
	 * there.
	 */
	@Override
	public void updateResult(Connection con, String messageID, String device, String resultCode, String errorCode) {
		String	updateResult	= "update T_NOTIFICATION set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";

		PreparedStatement	pstmt	= null;
		try {
			pstmt	= con.prepareStatement(updateResult);

			pstmt.setString(1, resultCode);
			pstmt.setString(2, errorCode);
			pstmt.setString(3, messageID);
			pstmt.setString(4, device);

			pstmt.executeUpdate();
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close(pstmt);
				close(con);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Updates one history row per APNs result, keyed by each result's own message id and device.
	 * Status code 0 gives RESULT '2' and anything else gives '0'; in both cases ERROR_CODE
	 * receives the status code's string form. All updates are committed together after the loop
	 * when auto-commit is off.
	 */
	@Override
	public void updateHistory(Connection con, ApnsResult[] apnsResults, Logger logger) {
		String	updateResult	= "update T_NOTIFICATION set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";

		PreparedStatement	pstmt	= null;
		try {
			pstmt = con.prepareStatement(updateResult);

			String		messageID	= null;
			String		device		= null;
			String 		resultCode = "0";
			String		errorCode	= null;
			StatusCode statusCode	= null;

			for(ApnsResult	apnsResult : apnsResults) {
				messageID	= apnsResult.getMessageId();
				device		= apnsResult.getDevice();
				resultCode = "0";	//failure
				statusCode	= apnsResult.getStatusCode();
				errorCode	= null;
				
				if(apnsResult.getStatusCode().intValue() == 0) {
					resultCode = "2";
					errorCode = statusCode.toString();
				} else {
					errorCode = statusCode.toString();
				}
				logger.write("DEBUG", this.getClass().getSimpleName() + ": " + apnsResult);
				pstmt.setString(1, resultCode);
				pstmt.setString(2, errorCode);
				pstmt.setString(3, messageID);
				pstmt.setString(4, device);

				pstmt.executeUpdate();
			}
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close(pstmt);
				close(con);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Updates one history row per GCM result, all sharing messageId. A null error code means
	 * success: RESULT '2' with ERROR_CODE set to the string form of
	 * StatusCode.NoErrorsEncountered, matching the success code stored for APNs rows. Otherwise
	 * RESULT is '0' and ERROR_CODE holds the GCM error code's string form.
	 */
	@Override
	public void updateHistory(Connection con, GcmResult[] gcmResults, String messageId, Logger logger) {
		String	updateResult	= "update T_NOTIFICATION set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";

		PreparedStatement	pstmt	= null;
		try {
			pstmt = con.prepareStatement(updateResult);

			String		registrationId = null;
			String 		resultCode = "0";
			GcmErrorCode gcmErrorCode = null;
			String		errorCode	= null;

			for(GcmResult	gcmResult : gcmResults) {
				registrationId = gcmResult.getRegistraionId();
				resultCode = "0";	//failure
				gcmErrorCode	= gcmResult.getErrorCode();
				errorCode	= null;
				
				if(gcmErrorCode == null) {
					resultCode = "2";
					errorCode = StatusCode.NoErrorsEncountered.toString();
				} else {
					errorCode = gcmErrorCode.toString();
				}
				logger.write("TRACE", this.getClass().getSimpleName() + ": " + gcmResult);
				pstmt.setString(1, resultCode);
				pstmt.setString(2, errorCode);
				pstmt.setString(3, messageId);
				pstmt.setString(4, registrationId);

				pstmt.executeUpdate();
			}
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close(pstmt);
				close(con);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inserts a T_MOBILE row with REGISTER and ACTIVE fixed to 'Y' and returns the inserted count.
	 * Unlike the other device methods, it throws SQLException to the caller, neither commits nor
	 * closes the connection, and calls executeUpdate directly rather than executeUpdateStatement.
	 */
	@Override
	public int registerDevice(Connection con, String userID, String deviceToken, String osType, String osVersion) throws SQLException {
		String insertMobile	= "insert into T_MOBILE( USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE)  values(?, ?, ?, ?, 'Y', 'Y')";

		PreparedStatement pstmt	= null;
		
		pstmt = con.prepareStatement(insertMobile);

		pstmt.setString(1, userID);
		pstmt.setString(2, deviceToken);
		pstmt.setString(3, osType);
		pstmt.setString(4, osVersion);

		int executeUpdateResult  = pstmt.executeUpdate();
		
		if(pstmt != null) pstmt.close();
		
		return executeUpdateResult;
	}

	/**
	 * isUnregistrated true stores REGISTER 'N', and false stores 'Y'. Every T_MOBILE row carrying
	 * the token is updated.
	 */
	@Override
	public void updateDeviceInfo(Connection con, String deviceToken, boolean isUnregistrated) {
		String	updateResult	= "update T_MOBILE set REGISTER=? where DEVICE_TOKEN=?";

		PreparedStatement	pstmt	= null;
		try {

			pstmt	= con.prepareStatement(updateResult);

			String tmpStr = null;
			if (isUnregistrated) {
				tmpStr = "N";
			} else {
				tmpStr = "Y";
			}
			pstmt.setString(1, tmpStr);
			pstmt.setString(2, deviceToken);

			pstmt.executeUpdate();
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close(pstmt);
				close(con);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Counts the state-'0' user messages of every user registered with this device token. Returns
	 * -1 when any exception occurs before the count is read. When auto-commit is off, the commit
	 * ends the read transaction, and closing the statement also closes its ResultSet.
	 */
	@Override
	public int findUnreceivedMessage(Connection con, String deviceToken) {
		String	query	= "SELECT COUNT(*) FROM T_USER_MESSAGE WHERE MESSAGE_STATE ='0' and USER_ID in(SELECT USER_ID FROM T_MOBILE WHERE DEVICE_TOKEN=?)";

		int	result	= -1;
		PreparedStatement	pstmt	= null;
		ResultSet 			rs		= null;
		try {
			pstmt	= con.prepareStatement(query);

			pstmt.setString(1, deviceToken);

			rs	= pstmt.executeQuery();
			// The result of rs.next() is not checked because COUNT(*) without GROUP BY always
			// yields exactly one row, holding 0 when nothing matches.
			rs.next();
			result	= rs.getInt(1);
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close(pstmt);
				close(con);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * flag true counts state '0' only; false counts every state except '2', which adds
	 * acknowledged but unconfirmed messages.
	 */
	@Override
	public int findUnreceivedMessage(Connection con, String deviceToken, boolean flag) {
		String query = null;
		if (flag) { // NONRECEIVED only ( 0 )
			query	= "SELECT COUNT(*) FROM T_USER_MESSAGE WHERE MESSAGE_STATE ='0' and USER_ID in(SELECT USER_ID FROM T_MOBILE WHERE DEVICE_TOKEN=?)";
		} else {
			query	= "SELECT COUNT(*) FROM T_USER_MESSAGE WHERE MESSAGE_STATE !='2' and USER_ID in(SELECT USER_ID FROM T_MOBILE WHERE DEVICE_TOKEN=?)";
		}

		int	result	= -1;
		PreparedStatement	pstmt	= null;
		ResultSet 			rs		= null;
		try {
			pstmt	= con.prepareStatement(query);

			pstmt.setString(1, deviceToken);

			rs	= pstmt.executeQuery();
			rs.next();
			result	= rs.getInt(1);
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close(pstmt);
				close(con);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Restricts the device lookup to T_MOBILE rows with the given BUNDLE_ID, so the same token
	 * registered for another app contributes no users.
	 */
	@Override
	public int findUnreceivedMessageMultiApp(Connection con, String deviceToken, String bundleID) {
		String	query	= "SELECT COUNT(*) FROM T_USER_MESSAGE WHERE MESSAGE_STATE ='0' and USER_ID in(SELECT USER_ID FROM T_MOBILE WHERE DEVICE_TOKEN=? AND BUNDLE_ID=?)";

		int	result	= -1;
		PreparedStatement	pstmt	= null;
		ResultSet 			rs		= null;
		try {
			pstmt	= con.prepareStatement(query);

			pstmt.setString(1, deviceToken);
			pstmt.setString(2, bundleID);

			rs	= pstmt.executeQuery();
			rs.next();
			result	= rs.getInt(1);
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close(pstmt);
				close(con);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Multi-app count with the state condition chosen by flag. Returns -1 on any exception, and
	 * the connection is closed as in the other variants.
	 */
	@Override
	public int findUnreceivedMessageMultiApp(Connection con, String deviceToken, String bundleID, boolean flag) {
		String query = null;
		if (flag) { // NONRECEIVED only ( 0 )
			query	= "SELECT COUNT(*) FROM T_USER_MESSAGE WHERE MESSAGE_STATE ='0' and USER_ID in(SELECT USER_ID FROM T_MOBILE WHERE DEVICE_TOKEN=? AND BUNDLE_ID=?)";
		} else {
			query	= "SELECT COUNT(*) FROM T_USER_MESSAGE WHERE MESSAGE_STATE !='2' and USER_ID in(SELECT USER_ID FROM T_MOBILE WHERE DEVICE_TOKEN=? AND BUNDLE_ID=?)";
		}

		int	result	= -1;
		PreparedStatement	pstmt	= null;
		ResultSet 			rs		= null;
		try {
			pstmt	= con.prepareStatement(query);

			pstmt.setString(1, deviceToken);
			pstmt.setString(2, bundleID);

			rs	= pstmt.executeQuery();
			rs.next();
			result	= rs.getInt(1);
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				close(pstmt);
				close(con);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
