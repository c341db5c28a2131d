/*
 * Stores and reads push-message data over JDBC: message bodies, per-user delivery states, topic
 * subscriptions, per-device notification history and device registrations. A message goes into
 * t_message, and insertTopicMessage copies it into t_user_message as one state-0 row for each
 * active subscriber of its topic. The batched updateTopicMessage methods then move those rows to
 * state 1 or 2, and the select and count methods read them back filtered by state. Methods that
 * declare SQLException leave the passed connection open. The notification, history, device-info
 * and unreceived-count methods catch their own exceptions and close the connection in finally, so
 * each of those calls uses up the connection it is given.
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
 * Inherits executeUpdateStatement, selectPrepared and selectExecute from plainSql. The query
 * methods here pass their SQL and string parameters to selectPrepared, which returns a list of
 * rows with each row itself a List.
 */
public class reliableSql2511 extends plainSql implements QuerySet {

    /**
     * Inserts a message without an EXPIRATION_DATE, so that column gets whatever the table defines
     * for it. The row count comes from the inherited executeUpdateStatement. If that call throws,
     * the statement is not closed here.
     */
    @Override
    public int insertMessage(Connection con, String messageid, String topictype, String topicid,
                             String messagebody, String registerdate) throws SQLException {

        final String sql = "insert into t_message( MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE) values (?, ?, ?, ?, ?)";
        final PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, messageid);
        ps.setString(2, topictype);
        ps.setString(3, topicid);
        ps.setString(4, messagebody);

        ps.setString(5, registerdate);

        final int i = executeUpdateStatement(con, ps);

        ps.close();

        return i;
    }

    /**
     * Same insert as the five-argument form, but it also binds the expiration date as a string in
     * the sixth placeholder.
     */
    @Override
    public int insertMessage(Connection con, String messageid, String topictype, String topicid,
                             String messagebody, String registerdate, String expirationDate) throws SQLException {

        final String sql = "insert into t_message( MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE, EXPIRATION_DATE) values (?, ?, ?, ?, ?, ?)";
        final PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, messageid);
        ps.setString(2, topictype);
        ps.setString(3, topicid);
        ps.setString(4, messagebody);
        ps.setString(5, registerdate);
        ps.setString(6, expirationDate);

        final int i = executeUpdateStatement(con, ps);

        ps.close();

        return i;
    }

    /**
     * Removes only the t_message row. The per-user rows in t_user_message are removed separately
     * through deleteTopicMessage.
     */
    @Override
    public int deleteMessage(Connection con, String messageid) throws SQLException {

        final PreparedStatement ps = con.prepareStatement("delete from t_message where MESSAGE_ID = ?");
        ps.setString(1, messageid);

        final int i = executeUpdateStatement(con, ps);

        ps.close();

        return i;
    }

    /**
     * Returns the single matching row as a list of message_id, topic_type, topic_id and
     * message_body. It returns null when no row matches and also when more than one row matches.
     */
    @Override
    public List selectMessage(Connection con, String messageid) throws SQLException {

        String sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where t_message.message_id=?";
        List list = selectPrepared(con, sql, messageid);
        if (list != null && list.size() == 1) {
            return (List) list.get(0);
        }
        return null;
    }


    /**
     * Returns one single-column row per message whose REGISTER_DATE is at or before the given
     * value. How the two values compare is decided by the database column type, because the value
     * is bound as a string.
     */
    @Override
    public List<List> selectMessageIDList(Connection con, String registerdate) throws SQLException {

        final StringBuffer sql = new StringBuffer();
        sql.append("select message_id");
        sql.append(" from t_message");
        sql.append(" where REGISTER_DATE <=?");
        return selectPrepared(con, sql.toString(), registerdate);
    }

    /**
     * Fans a message out to subscribers: one t_user_message row in state '0' for each t_topic row
     * of this topic whose active flag is 'Y'.
     */
    @Override
    public int insertTopicMessage(Connection con, String messageid, String topictype, String topicid) throws SQLException {
        // INSERT ... SELECT runs the fan-out in one statement. For example, a topic with three
        // subscription rows, two of them active, inserts two rows and returns 2. A topic with no
        // active subscribers inserts nothing and returns 0.
        final String sql = "insert into t_user_message( USER_ID, MESSAGE_ID, MESSAGE_STATE) select t_topic.USER_ID, ?, '0' from t_topic where t_topic.topic_type = ? and t_topic.topic_id = ? and t_topic.active = ?";
        final PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, messageid);
        ps.setString(2, topictype);
        ps.setString(3, topicid);
        ps.setString(4, "Y");

        final int i = executeUpdateStatement(con, ps);

        ps.close();

        return i;
    }

    /**
     * Applies a list of PublishableMessage responses to t_user_message, queuing ACKN responses in
     * one batch and RECT responses in another. The batches are flushed and committed in chunks
     * through executeBatch. Each element of the list must be a PublishableMessage; any other type
     * throws ClassCastException, which is not caught here.
     */
    @Override
    public int[] updateTopicMessage(Connection con, List<Object> responses, Logger logger) {
        // ACKN statement: the CASE maps state 0 to 1, keeps 1 as 1 and keeps 2 as 2, so an ACKN
        // never moves a row backwards from state 2. The same timestamp goes into check_date and
        // received_date.
        final String contentSql = "update t_user_message set message_state = (case when message_state=0 then 1 when message_state=1 then 1 when message_state=2 then 2 end), check_date=?, received_date=? where user_id=? and message_id=?";
        // RECT statement: the new state comes from the first placeholder, and the row changes only
        // when its current state matches one of the last two placeholders.
        final String openSql = "update t_user_message set message_state =? , check_date=? , receipted_date=? where user_id=? and message_id=? and message_state in (?, ?)";
        PreparedStatement pstContentSql = null;
        PreparedStatement pstOpenSql = null;
        int[] result = null;
        // total has one slot per response. The chunk results are copied into it one after another,
        // and any slot not filled stays 0.
        int data_length = responses.size();
        int[] total = new int[data_length];

        int cnt = 0;
        try {
            // Auto-commit is switched off so that executeBatch decides when to commit. It is not
            // switched back on before returning.
            if (con.getAutoCommit() == true) con.setAutoCommit(false);
            pstContentSql = con.prepareStatement(contentSql);
            pstOpenSql = con.prepareStatement(openSql);
            String userID;
            String messageID;
            boolean lastPartCommitedFlag = false;
            for (int i = 0; i < data_length; i++) {
                final PublishableMessage msg = (PublishableMessage) responses.get(i);
                final XPMessageData response = msg.getData();
                userID = response.getUserId();
                messageID = response.getMessageId();
                Constants.Action action = response.getAction();
                // Switching on a null action throws NullPointerException, which neither catch
                // block below handles.
                switch (action) {
                    case ACKN: {
                        // One time value is read for each response, so check_date and
                        // received_date get the same timestamp.
                        String currentTIme = DateUtil.getDateTime();
                        pstContentSql.setString(1, currentTIme);
                        pstContentSql.setString(2, currentTIme);
                        pstContentSql.setString(3, userID);
                        pstContentSql.setString(4, messageID);
                        pstContentSql.addBatch();
                        logger.write("TRACE", "repositry(" + response.getSessionId() + ") : ACKN userID=" + userID + ", messageID=" + messageID);
                    }
                    break;
                    case RECT: {
                        // set state 2 where the current state is 1 or 0
                        pstOpenSql.setString(1, "2");
                        pstOpenSql.setString(6, "1");
                        pstOpenSql.setString(7, "0");
                        String currentTIme = DateUtil.getDateTime();
                        pstOpenSql.setString(2, currentTIme);
                        pstOpenSql.setString(3, currentTIme);
                        pstOpenSql.setString(4, userID);
                        pstOpenSql.setString(5, messageID);
                        pstOpenSql.addBatch();
                        logger.write("TRACE", "repositry(" + response.getSessionId() + ") : RECT userID=" + userID + ", msgID=" + messageID);
                    }
                    break;
                    // Any other action adds nothing to either batch. It only logs a warning, so it
                    // adds no entry to the count arrays.
                    default:
                        logger.write("WARN", "Action of Response must be ACKN or RECT.");
                        break;
                }

                // Flushes when i is a non-zero multiple of 10. With 25 responses, the first flush
                // sends items 0 to 10 (eleven items), the second sends items 11 to 20, and the
                // loop exit flushes items 21 to 24.
                if (i != 0 && (i % 10) == 0) {
                    result = executeBatch(con, pstContentSql, pstOpenSql);
                    // cnt is the next free slot in total. It advances by however many counts the
                    // chunk returned, which can be fewer than the responses in that chunk when
                    // some actions were skipped.
                    System.arraycopy(result, 0, total, cnt, result.length);
                    cnt += result.length;
                    // When the flush happened on the last element (for example, 11 responses flush
                    // at i = 10), the flag stops the flush after the loop from running again on
                    // empty batches.
                    if (data_length == (i + 1)) {
                        lastPartCommitedFlag = true;
                    }
                }
            }
            // Sends whatever is left after the last in-loop flush. With 25 responses, that is
            // items 21 to 24.
            if (!lastPartCommitedFlag) {
                result = executeBatch(con, pstContentSql, pstOpenSql);
                System.arraycopy(result, 0, total, cnt, result.length);
            }
            return total;

        } catch (BatchUpdateException e) {
            try {
                con.rollback();
            } catch (SQLException e2) {
                logger.write("ERROR", e2);
            }
            logger.write("ERROR", e);
            logger.write("ERROR", "SQLState=" + e.getSQLState());
            int arr[] = e.getUpdateCounts();
            return arr;
        } catch (SQLException e) {
            try {
                con.rollback();
            } catch (SQLException e1) {
                logger.write("ERROR", e1);
            }
            logger.write("ERROR", e);
            return result;

        } finally {
            try {
                if (pstContentSql != null) pstContentSql.close();
                if (pstOpenSql != null) pstOpenSql.close();
            } catch (SQLException e) {
                logger.write("ERROR", e);
            }
        }

    }

    /**
     * Same algorithm as the overload above, except that the flush interval is batchCount instead
     * of 10. If batchCount is 0, i % batchCount throws ArithmeticException, which is not caught.
     */
    @Override
    public int[] updateTopicMessage(Connection con, List<Object> responses, Logger logger, int batchCount) {
        final String contentSql = "update t_user_message set message_state = (case when message_state=0 then 1 when message_state=1 then 1 when message_state=2 then 2 end), check_date=?, received_date=? where user_id=? and message_id=?";
        final String openSql = "update t_user_message set message_state =? , check_date=? , receipted_date=? where user_id=? and message_id=? and message_state in (?, ?)";
        PreparedStatement pstContentSql = null;
        PreparedStatement pstOpenSql = null;
        int[] result = null;
        int data_length = responses.size();
        int[] total = new int[data_length];

        int cnt = 0;
        try {
            if (con.getAutoCommit() == true) con.setAutoCommit(false);
            pstContentSql = con.prepareStatement(contentSql);
            pstOpenSql = con.prepareStatement(openSql);
            String userID;
            String messageID;
            boolean lastPartCommitedFlag = false;
            for (int i = 0; i < data_length; i++) {
                final PublishableMessage msg = (PublishableMessage) responses.get(i);
                final XPMessageData response = msg.getData();
                userID = response.getUserId();
                messageID = response.getMessageId();
                Constants.Action action = response.getAction();
                switch (action) {
                    case ACKN: {
                        String currentTIme = DateUtil.getDateTime();
                        pstContentSql.setString(1, currentTIme);
                        pstContentSql.setString(2, currentTIme);
                        pstContentSql.setString(3, userID);
                        pstContentSql.setString(4, messageID);
                        pstContentSql.addBatch();
                        logger.write("TRACE", "repositry(" + response.getSessionId() + ") : ACKN userID=" + userID + ", messageID=" + messageID);
                    }
                    break;
                    case RECT: {
                        // set state 2 where the current state is 1 or 0
                        pstOpenSql.setString(1, "2");
                        pstOpenSql.setString(6, "1");
                        pstOpenSql.setString(7, "0");
                        String currentTIme = DateUtil.getDateTime();
                        pstOpenSql.setString(2, currentTIme);
                        pstOpenSql.setString(3, currentTIme);
                        pstOpenSql.setString(4, userID);
                        pstOpenSql.setString(5, messageID);
                        pstOpenSql.addBatch();
                        logger.write("TRACE", "repositry(" + response.getSessionId() + ") : RECT userID=" + userID + ", msgID=" + messageID);
                    }
                    break;
                    default:
                        logger.write("WARN", "Action of Response must be ACKN or RECT.");
                        break;
                }

                // With batchCount 5 and 12 responses, flushes happen at i = 5 (items 0 to 5) and i
                // = 10 (items 6 to 10), and the loop exit flushes item 11.
                if (i != 0 && (i % batchCount) == 0) {
                    result = executeBatch(con, pstContentSql, pstOpenSql);
                    System.arraycopy(result, 0, total, cnt, result.length);
                    cnt += result.length;
                    if (data_length == (i + 1)) {
                        lastPartCommitedFlag = true;
                    }
                }
            }
            if (!lastPartCommitedFlag) {
                result = executeBatch(con, pstContentSql, pstOpenSql);
                System.arraycopy(result, 0, total, cnt, result.length);
            }
            return total;

        } catch (BatchUpdateException e) {
            try {
                con.rollback();
            } catch (SQLException e2) {
                logger.write("ERROR", e2);
            }
            logger.write("ERROR", e);
            logger.write("ERROR", "SQLState=" + e.getSQLState());
            int arr[] = e.getUpdateCounts();
            return arr;
        } catch (SQLException e) {
            try {
                con.rollback();
            } catch (SQLException e1) {
                logger.write("ERROR", e1);
            }
            logger.write("ERROR", e);
            return result;

        } finally {
            try {
                if (pstContentSql != null) pstContentSql.close();
                if (pstOpenSql != null) pstOpenSql.close();
            } catch (SQLException e) {
                logger.write("ERROR", e);
            }
        }

    }

    /**
     * Runs both queued batches and combines their counts. It is synchronized on this instance, so
     * two threads sharing the object cannot interleave their flushes.
     */
    private synchronized int[] executeBatch(Connection con, PreparedStatement ps1, PreparedStatement ps2)
            throws SQLException {
        int[] result = ps1.executeBatch();
        // The first batch is committed before the second one runs. A later failure can therefore
        // only roll back the second batch and anything after it.
        if (con.getAutoCommit() == false) con.commit();

        int[] temp = ps2.executeBatch();
        if (con.getAutoCommit() == false) con.commit();
        // The two count arrays are merged through IntArrayUtil.attach. The callers copy the merged
        // array's full length into total.
        result = IntArrayUtil.attach(result, temp);
        // Both batches are cleared so that the next chunk starts empty and no statement is sent
        // twice.
        ps1.clearBatch();
        ps2.clearBatch();
        return result;
    }

    /**
     * Deletes a message's per-user rows, but only those in the given state. Rows of the same
     * message in other states remain.
     */
    @Override
    public int deleteTopicMessage(Connection con, String messageid, String messagestate) throws SQLException {

        final PreparedStatement ps = con.prepareStatement("delete from t_user_message where MESSAGE_ID = ? and MESSAGE_STATE = ?");
        ps.setString(1, messageid);
        ps.setString(2, messagestate);

        final int i = executeUpdateStatement(con, ps);

        ps.close();

        return i;
    }


    /**
     * Returns the full message rows of the given topic that are still in state '0' for this user,
     * oldest REGISTER_DATE first. The parameters are passed in the order topicType, topicID,
     * userID to match the placeholders.
     */
    @Override
    public List<List> selectNotReceivedMessage(Connection con, String userID, String topicType, String topicID) throws SQLException {
        String sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where t_message.topic_type=?" + " and t_message.topic_id=?" + " and t_message.message_id in (" + " select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='0') ORDER BY REGISTER_DATE";
        return selectPrepared(con, sql, topicType, topicID, userID);
    }

    /**
     * limitOnly_0 chooses the state filter: true keeps only state '0', false keeps every state
     * except '2'.
     */
    @Override
    public List<List> selectNotReceivedMessage(Connection con, String userID, String topicType, String topicID, boolean limitOnly_0) throws SQLException {
        List list = null;
        String sql = null;
        if (limitOnly_0) {
            // The quote around 0 opens in one fragment and closes in the next, so the joined text
            // reads message_state='0') ORDER BY REGISTER_DATE.
            sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where t_message.topic_type=?"
                    + " and t_message.topic_id=?"
                    + " and t_message.message_id in ("
                    + " select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
                    + " and t_user_message.message_state='0"
                    + "') ORDER BY REGISTER_DATE";
        } else {
            sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body from t_message where t_message.topic_type=?"
                    + " and t_message.topic_id=?"
                    + " and t_message.message_id in ("
                    + " select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
                    + " and t_user_message.message_state!='2"
                    + "') ORDER BY REGISTER_DATE";
        }
        list = selectPrepared(con, sql, topicType, topicID, userID);
        return list;
    }

    /**
     * Returns state-'0' messages for the user across all topics, in no guaranteed order because
     * there is no ORDER BY.
     */
    @Override
    public List<List> selectNotReceivedMessageAll(Connection con, String userID) throws SQLException {
        final String sql = "select t_message.message_id, t_message.topic_type,t_message.topic_id,t_message.message_body"
                + " from t_message where t_message.message_id "
                + "in (select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
                + " and t_user_message.message_state='0')";
        return selectPrepared(con, sql, userID);
    }

    /**
     * Reads only t_user_message, so it returns each state-'0' message id of the user without
     * checking that the t_message row still exists.
     */
    @Override
    public List<List> selectNotReceivedMessageIDList(Connection con, String userID) throws SQLException {
        final String sql = "select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='0'";
        return selectPrepared(con, sql, userID);
    }

    /**
     * Returns the ids of state-'0' messages for one topic, oldest first, taking the first column
     * of each row.
     */
    @Override
    public List<String> selectNotReceivedMessageIDTopicList(Connection con, String userID, String topicType, String topicID) throws SQLException {

        final StringBuilder sql = new StringBuilder();
        sql.append("select t_message.message_id from t_message");
        sql.append(" where t_message.topic_type=?");
        sql.append(" and t_message.topic_id=?");
        sql.append(" and t_message.message_id in (");
        sql.append(" select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='").append("0").append("') ");
        sql.append(" ORDER BY REGISTER_DATE");

        List messageList = null;
        List resultList = selectPrepared(con, sql.toString(), topicType, topicID, userID);

        // The result is null rather than an empty list when nothing matches, so callers have to
        // check for null.
        if (resultList.size() > 0) {
            messageList = new ArrayList();
            for (Iterator iterator = resultList.iterator(); iterator.hasNext(); ) {
                List resultMessage = (List) iterator.next();
                messageList.add((String) resultMessage.get(0));
            }
        }

        return messageList;
    }

    /**
     * Same id list as the previous overload, with limitOnly_0 choosing state '0' only (true) or
     * every state except '2' (false). It also returns null when nothing matches.
     */
    @Override
    public List<String> selectNotReceivedMessageIDTopicList(Connection con, String userID, String topicType,
                                                            String topicID, boolean limitOnly_0) throws SQLException {
        List messageList = null;
        List resultList = null;
        String sql = null;
        if (limitOnly_0) {
            sql = "select t_message.message_id from t_message where t_message.topic_type=?"
                    + " and t_message.topic_id=?"
                    + " and t_message.message_id in ("
                    + " select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
                    + " and t_user_message.message_state='0"
                    + "') " + " ORDER BY REGISTER_DATE";
        } else {
            sql = "select t_message.message_id from t_message where t_message.topic_type=?"
                    + " and t_message.topic_id=?"
                    + " and t_message.message_id in ("
                    + " select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
                    + " and t_user_message.message_state!='2"
                    + "') " + " ORDER BY REGISTER_DATE";
        }
        resultList = selectPrepared(con, sql, topicType, topicID, userID);

        if (resultList.size() > 0) {

            messageList = new ArrayList();
            for (Iterator iterator = resultList.iterator(); iterator.hasNext(); ) {
                List resultMessage = (List) iterator.next();
                messageList.add((String) resultMessage.get(0));
            }
        }

        return messageList;
    }

    /**
     * Counts the user's state-'0' rows. The first column of the first row is cast to String and
     * parsed, so selectPrepared must return it as text.
     */
    @Override
    public long countNotReceivedMessage(Connection con, String userID) throws SQLException {

        final StringBuffer sql = new StringBuffer();
        sql.append("select COUNT(t_user_message.message_id) from t_user_message where t_user_message.user_id=?");
        sql.append(" and t_user_message.message_state='0'");

        final List temp = selectPrepared(con, sql.toString(), userID);

        if (temp.size() > 0) {
            List temp1 = (List) temp.get(0);

            return Long.parseLong((String) temp1.get(0));
        }
        // The method returns -1 only when the result list has no rows at all.
        return -1;
    }

    /**
     * Counts the user's state-'0' messages for one topic by joining t_message through the IN
     * subquery on message id.
     */
    @Override
    public long countNotReceivedMessageTopic(Connection con, String userID, String topicType, String topicID) throws SQLException {

        final StringBuffer sql = new StringBuffer();
        sql.append("select count(t_message.message_id) from t_message");
        sql.append(" where t_message.topic_type=?");
        sql.append(" and t_message.topic_id=?");
        sql.append(" and t_message.message_id in (");
        sql.append(" select t_user_message.message_id from t_user_message where t_user_message.user_id=? and t_user_message.message_state='").append("0").append("')");

        final List temp = selectPrepared(con, sql.toString(), topicType, topicID, userID);

        if (temp.size() > 0) {
            List temp2 = (List) temp.get(0);
            return Long.parseLong((String) temp2.get(0));
        }
        return -1;
    }

    /**
     * Topic count with limitOnly_0 choosing state '0' only (true) or every state except '2'
     * (false). It returns -1 when no row comes back.
     */
    @Override
    public long countNotReceivedMessageTopic(Connection con, String userID,
                                             String topicType, String topicID, boolean limitOnly_0)
            throws SQLException {
        List temp = null;
        String sql = null;
        if (limitOnly_0) {
            sql = "select count(t_message.message_id) from t_message where t_message.topic_type=?"
                    + " and t_message.topic_id=?"
                    + " and t_message.message_id in ("
                    + " select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
                    + " and t_user_message.message_state='0')";
        } else {
            sql = "select count(t_message.message_id) from t_message where t_message.topic_type=?"
                    + " and t_message.topic_id=?"
                    + " and t_message.message_id in ("
                    + " select t_user_message.message_id from t_user_message where t_user_message.user_id=?"
                    + " and t_user_message.message_state!='2')";
        }
        temp = selectPrepared(con, sql, topicType, topicID, userID);
        if (temp.size() > 0) {
            List temp2 = (List) temp.get(0);
            return Long.parseLong((String) temp2.get(0));
        }
        return -1;
    }

    /**
     * Returns one row per topic type and topic id with the count of its messages in state '0'. A
     * "*" in userID, topicType or topicID drops that filter. A null argument throws
     * NullPointerException at equals.
     */
    @Override
    public List<List> countNotReceivedMessageUserTopic(Connection con, String userID, String topicType, String topicID) throws SQLException {
        final StringBuffer sql = new StringBuffer();
        final List<String> params = new ArrayList<String>();
        sql.append("select t_message.topic_type, t_message.topic_id, count(t_message.message_id) from t_message");
        // Each optional filter ends in "and", so the fixed message_id IN condition always
        // completes the WHERE clause. For example, topicType "*", topicID "news" and userID "u1"
        // produce where t_message.topic_id=? and t_message.message_id in (... where
        // t_user_message.user_id=? and ...).
        sql.append(" where ");
        if (!topicType.equals("*")) {
            sql.append(" t_message.topic_type=? and");
            params.add(topicType);
        }
        if (!topicID.equals("*")) {
            sql.append(" t_message.topic_id=? and");
            params.add(topicID);
        }
        sql.append(" t_message.message_id in (");
        sql.append(" select t_user_message.message_id from t_user_message");
        sql.append(" where ");
        if (!userID.equals("*")) {
            sql.append(" t_user_message.user_id=? and ");
            params.add(userID);
        }
        sql.append(" t_user_message.message_state='0' )");
        sql.append(" GROUP BY t_message.topic_type, t_message.topic_id");
        // Parameters are added in the same order as their placeholders appear in the text. For the
        // example above, that is ["news", "u1"].
        return selectPrepared(con, sql.toString(), params.toArray(new String[params.size()]));
    }


    /**
     * Wildcard grouping as in the overload above, with limitOnly_0 choosing state '0' only (true)
     * or every state except '2' (false) inside the subquery.
     */
    @Override
    public List<List> countNotReceivedMessageUserTopic(Connection con, String userID, String topicType, String topicID, boolean limitOnly_0) throws SQLException {
        final StringBuffer sql = new StringBuffer();
        final List<String> params = new ArrayList<String>();
        sql.append("select t_message.topic_type, t_message.topic_id, count(t_message.message_id) from t_message");
        sql.append(" where ");
        if (!topicType.equals("*")) {
            sql.append(" t_message.topic_type=? and");
            params.add(topicType);
        }
        if (!topicID.equals("*")) {
            sql.append(" t_message.topic_id=? and");
            params.add(topicID);
        }
        sql.append(" t_message.message_id in (");
        sql.append(" select t_user_message.message_id from t_user_message");
        sql.append(" where ");
        if (!userID.equals("*")) {
            sql.append(" t_user_message.user_id=? and ");
            params.add(userID);
        }
        if (limitOnly_0) {
            sql.append(" t_user_message.message_state='0' )");
        } else {
            sql.append(" t_user_message.message_state!='2' )");
        }

        sql.append(" GROUP BY t_message.topic_type, t_message.topic_id");
        return selectPrepared(con, sql.toString(), params.toArray(new String[params.size()]));
    }

    /**
     * Counts the t_user_message rows of one message that are in the given state, parsing the first
     * column of the first row. It returns -1 when no row comes back.
     */
    @Override
    public long countUserMessage(Connection con, String messageID, String messageState) throws SQLException {

        final StringBuffer sql = new StringBuffer();
        sql.append("select COUNT(message_id) from t_user_message where MESSAGE_ID =?");
        sql.append(" and message_state=?");

        final List temp = selectPrepared(con, sql.toString(), messageID, messageState);
        if (temp.size() > 0) {
            List temp2 = (List) temp.get(0);
            return Long.parseLong((String) temp2.get(0));
        }
        return -1;
    }

    /**
     * Runs a caller-built query through selectExecute and parses the first column of the first row
     * as an int. It returns -1 on an empty result. A non-numeric value throws
     * NumberFormatException.
     */
    @Override
    public int selectOne(Connection con, String query) throws SQLException {

        List temp = selectExecute(con, query);
        if (temp.size() > 0) {
            List temp2 = (List) temp.get(0);
            return Integer.parseInt((String) temp2.get(0));
        }
        return -1;
    }

    /**
     * Builds the text field=value with the value inserted exactly as given, without quotes. It
     * returns an empty buffer when the value is null or empty.
     */
    private StringBuffer whereString(String field, String value) {

        final StringBuffer sql = new StringBuffer();
        if (value != null && value.length() > 0) {
            sql.append(field + "=" + value + "");
        }
        return sql;
    }

    /**
     * Returns the subscription rows that match user, topic type and topic id exactly. The columns
     * are id, user_id, topic_type, topic_id, register_date and active.
     */
    @Override
    public List<List> selectTopic(Connection con, String userID, String topicType, String topicID) throws SQLException {
        final StringBuffer sql = new StringBuffer();
        sql.append("select id, user_id,topic_type, topic_id, register_date, active from t_topic");
        sql.append(" where user_id=?");
        sql.append(" and topic_type=?");
        sql.append(" and topic_id=?");
        return selectPrepared(con, sql.toString(), userID, topicType, topicID);
    }

    /**
     * Adds a subscription with active set to "Y".
     */
    @Override
    public int insertTopic(Connection con, String userid, String topictype, String topicid, String registerdate) throws SQLException {
        return insertTopic(con, userid, topictype, topicid, registerdate, "Y");
    }

    /**
     * Uses registerdate for MODIFIED_DATE as well, so a new row starts with the two dates equal.
     */
    @Override
    public int insertTopic(Connection con, String userid, String topictype, String topicid, String registerdate, String active) throws SQLException {
        return insertTopic(con, userid, topictype, topicid, registerdate, registerdate, active);
    }


    /**
     * Full insert that all the insertTopic overloads end in. The id column is not bound here, so
     * the database has to supply it.
     */
    public int insertTopic(Connection con, String userid, String topictype, String topicid,
                           String registerdate, String modifieddate, String active) throws SQLException {

        final String sql = "insert into t_topic( USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, MODIFIED_DATE, ACTIVE) values (?, ?, ?, ?, ?, ?)";
        final PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, userid);
        ps.setString(2, topictype);
        ps.setString(3, topicid);
        ps.setString(4, registerdate);

        ps.setString(5, modifieddate);
        ps.setString(6, active);

        final int i = executeUpdateStatement(con, ps);

        ps.close();

        return i;
    }

    /**
     * Rewrites user, topic type, topic id, modification date and active flag of the row with the
     * given id. It returns the number of rows updated, 0 if the id does not exist.
     */
    @Override
    public int updateTopic(Connection con, String userid, String topictype, String topicid,
                           String modifydate, String active, long id) throws SQLException {

        final PreparedStatement ps = con.prepareStatement("update t_topic set user_id=?, topic_type=?, topic_id=?, MODIFIED_DATE=?, active=? where id=?");
        ps.setString(1, userid);
        ps.setString(2, topictype);
        ps.setString(3, topicid);
        ps.setString(4, modifydate);
        ps.setString(5, active);
        ps.setLong(6, id);

        final int i = executeUpdateStatement(con, ps);

        ps.close();

        return i;
    }

    /**
     * The long id is appended as a number to the SQL text, so only digits and a possible minus
     * sign reach the statement.
     */
    @Override
    public int deleteTopicById(Connection con, long id) throws SQLException {

        final StringBuffer sql = new StringBuffer();
        sql.append("delete from t_topic where id =").append(id);

        return executeUpdateStatement(con, sql.toString());
    }

    /**
     * Deletes the one subscription identified by user, topic type and topic id. It returns 0 when
     * there is none.
     */
    @Override
    public int deleteTopic(Connection con, String userid, String topictype, String topicid) throws SQLException {

        final PreparedStatement ps = con.prepareStatement("delete from t_topic where user_id =? and topic_type =? and topic_id =?");
        ps.setString(1, userid);
        ps.setString(2, topictype);
        ps.setString(3, topicid);

        final int i = executeUpdateStatement(con, ps);

        ps.close();

        return i;
    }

    /**
     * Deletes every subscription of the user across all topics.
     */
    @Override
    public int deleteTopicByUserId(Connection con, String userid) throws SQLException {

        final PreparedStatement ps = con.prepareStatement("delete from t_topic where user_id =?");
        ps.setString(1, userid);

        final int i = executeUpdateStatement(con, ps);

        ps.close();

        return i;
    }

    /**
     * Writes one T_NOTIFICATION history row per device token, with RESULT "0" and a null
     * ERROR_CODE. updateResult and updateHistory fill in the outcome later.
     */
    @Override
    public void recordNotification(Connection con, Notification message, Topic topic) {

        String insertQuery = "insert into T_NOTIFICATION(MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE)" + " values(?, ?, ?, ?, ?, ?, ?, ?)";

        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(insertQuery);
            // Each token is executed as its own statement, not as a batch. An error partway leaves
            // the earlier rows in place when auto-commit is on.
            for (String token : message.getDeviceIDs()) {
                stmt.setString(1, message.getMessageId());
                stmt.setString(2, token);
                stmt.setString(3, topic.getType());
                stmt.setString(4, topic.getId());
                stmt.setString(5, message.getMessage());
                // The CHECK_DATE timestamp is taken again for each token, so rows written in the
                // same call can differ slightly in time.
                stmt.setString(6, DateUtil.getDateTimeString(System.currentTimeMillis()));
                stmt.setString(7, "0");
                stmt.setString(8, null);
                stmt.executeUpdate();
            }

            // When auto-commit is off, all rows are committed together once the loop ends.
            if (!con.getAutoCommit()) con.commit();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(stmt);
                close(con);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Multi-app variant: each device token maps to its bundle id, and the bundle id goes into
     * BUNDLE_ID next to the token.
     */
    @Override
    public void recordNotificationMultiApp(Connection con, NotificationMultiApp message, Topic topic) {
        String insertQuery = "insert into T_NOTIFICATION(MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, BUNDLE_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE)" + " values(?, ?, ?, ?, ?, ?, ?, ?, ?)";

        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(insertQuery);
            // getDeviceIDs is cast to HashMap. Any other Map type throws ClassCastException, which
            // the generic catch prints.
            HashMap<String, String> deviceIdAndBundleId = (HashMap<String, String>) message.getDeviceIDs();
            for (String token : deviceIdAndBundleId.keySet()) {
                String BundleID = deviceIdAndBundleId.get(token);
                stmt.setString(1, message.getMessageId());
                stmt.setString(2, token);
                stmt.setString(3, topic.getType());
                stmt.setString(4, topic.getId());
                stmt.setString(5, BundleID);
                stmt.setString(6, message.getMessage());
                stmt.setString(7, DateUtil.getDateTimeString(System.currentTimeMillis()));
                stmt.setString(8, "0");
                stmt.setString(9, null);
                stmt.executeUpdate();
            }
            if (!con.getAutoCommit()) con.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(stmt);
                close(con);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the outcome of one APNs-style result. Status code 0 becomes RESULT "1" and any other
     * code becomes "0". The row is found by the notification's message id and the result's token.
     */
    @Override
    public void updateResult(Connection con, Notification notification, Result result) {
        String insertQuery = "update T_NOTIFICATION set RESULT=? where MESSAGE_ID=? and " + "DEVICE_TOKEN=?";

        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(insertQuery);

            String flag = "0";

            if (result.getStatusCode().intValue() == 0) {
                flag = "1";
            }

            stmt.setString(1, flag);
            stmt.setString(2, notification.getMessageId());
            stmt.setString(3, result.getToken());

            stmt.executeUpdate();

            if (!con.getAutoCommit()) con.commit();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(stmt);
                close(con);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the caller's RESULT string as given into the row matched by message id and device
     * token, then commits when auto-commit is off and closes the connection.
     */
    @Override
    public void updateResult(Connection con, String messageid, String deviceid, String result) {

        final String insertQuery = "update T_NOTIFICATION set RESULT=? where MESSAGE_ID=? and DEVICE_TOKEN=?";

        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(insertQuery);

            stmt.setString(1, result);
            stmt.setString(2, messageid);
            stmt.setString(3, deviceid);
            stmt.executeUpdate();

            if (!con.getAutoCommit()) con.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(stmt);
                close(con);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the three-string overload, but it also stores the caller's ERROR_CODE value.
     */
    @Override
    public void updateResult(Connection con, String messageid, String deviceid, String result, String errorCode) {
        String insertQuery = "update T_NOTIFICATION set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";

        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(insertQuery);
            stmt.setString(1, result);
            stmt.setString(2, errorCode);
            stmt.setString(3, messageid);
            stmt.setString(4, deviceid);
            stmt.executeUpdate();

            if (!con.getAutoCommit()) con.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(stmt);
                close(con);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates history rows from APNs results, one executeUpdate per result with a single commit at
     * the end. The connection is closed afterwards.
     */
    @Override
    public void updateHistory(Connection con, ApnsResult[] results, Logger logger) {

        PreparedStatement stmt = null;

        try {

            final String insertQuery = "update T_NOTIFICATION set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
            stmt = con.prepareStatement(insertQuery);
            for (ApnsResult result : results) {
                String messageId = result.getMessageId();
                String deviceId = result.getDevice();
                String flag = "0";
                StatusCode code = result.getStatusCode();
                String status = null;
                // Status code 0 becomes RESULT "2", and any other code leaves "0". Both cases
                // store the status code's string form in ERROR_CODE.
                if (result.getStatusCode().intValue() == 0) {
                    flag = "2";
                    status = code.toString();
                } else {
                    status = code.toString();
                }
                logger.write("DEBUG", this.getClass().getSimpleName() + ": " + result);
                stmt.setString(1, flag);
                stmt.setString(2, status);
                stmt.setString(3, messageId);
                stmt.setString(4, deviceId);
                stmt.executeUpdate();
            }
            if (!con.getAutoCommit()) con.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(stmt);
                close(con);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Updates history rows from GCM results. All results share the one messageId passed in, and
     * each row is matched by the result's registration id.
     */
    @Override
    public void updateHistory(Connection con, GcmResult[] results, String messageId, Logger logger) {
        PreparedStatement stmt = null;

        try {
            String insertQuery = "update T_NOTIFICATION set RESULT=?, ERROR_CODE=? where MESSAGE_ID=? and DEVICE_TOKEN=?";
            stmt = con.prepareStatement(insertQuery);

            for (GcmResult result : results) {
                String registeredId = result.getRegistraionId();
                String flag = "0";
                GcmErrorCode code = result.getErrorCode();
                String status = null;
                // A null error code counts as success: RESULT "2" with the NoErrorsEncountered
                // name in ERROR_CODE. Otherwise RESULT stays "0" and the error code's name is
                // stored.
                if (code == null) {
                    flag = "2";
                    status = StatusCode.NoErrorsEncountered.toString();
                } else {
                    status = code.toString();
                }
                logger.write("TRACE", this.getClass().getSimpleName() + ": " + result);
                stmt.setString(1, flag);
                stmt.setString(2, status);
                stmt.setString(3, messageId);
                stmt.setString(4, registeredId);
                stmt.executeUpdate();
            }

            if (!con.getAutoCommit()) con.commit();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(stmt);
                close(con);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a device with REGISTER and ACTIVE both 'Y' and with equal registered and modified
     * dates. Errors propagate to the caller.
     */
    @Override
    public int registerDevice(Connection connection, String userID, String deviceID, String os, String osVersion) throws SQLException {

        final String sql = "insert into T_MOBILE( USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE, REGISTERED_DATE, MODIFIED_DATE)"
                + " values" + "(?, ?, ?, ?, 'Y', 'Y', ?, ?)";

        PreparedStatement stmt = null;

        stmt = connection.prepareStatement(sql);

        stmt.setString(1, userID);
        stmt.setString(2, deviceID);
        stmt.setString(3, os);
        stmt.setString(4, osVersion);

        String now = DateUtil.getDateTime();
        stmt.setString(5, now);
        stmt.setString(6, now);

        // There is no commit here and the connection stays open, so the caller controls the
        // transaction.
        int result = stmt.executeUpdate();

        if (stmt != null) stmt.close();

        return result;
    }

    /**
     * isUnregister true sets REGISTER to "N" and false sets it to "Y". MODIFIED_DATE is stamped
     * with the current time, and the connection is closed afterwards.
     */
    @Override
    public void updateDeviceInfo(Connection con, String deviceId, boolean isUnregister) {
        String query = "update T_MOBILE set REGISTER=?, MODIFIED_DATE=? where DEVICE_TOKEN=?";

        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement(query);

            String register = null;
            if (isUnregister) register = "N";
            else register = "Y";

            stmt.setString(1, register);
            stmt.setString(2, DateUtil.getDateTime());
            stmt.setString(3, deviceId);

            stmt.executeUpdate();

            if (!con.getAutoCommit()) con.commit();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(stmt);
                close(con);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts the state-'0' t_user_message rows of every user registered with this device token. It
     * returns -1 if anything fails and closes the connection in every case.
     */
    @Override
    public int findUnreceivedMessage(Connection con, String deviceToken) {

        final String query = "SELECT COUNT(*) FROM T_USER_MESSAGE WHERE MESSAGE_STATE ='0' and USER_ID in(SELECT USER_ID FROM T_MOBILE WHERE DEVICE_TOKEN=?)";

        PreparedStatement stmt = null;
        int result = -1;

        try {
            stmt = con.prepareStatement(query);

            stmt.setString(1, deviceToken);

            ResultSet rs = stmt.executeQuery();
            // COUNT(*) always yields exactly one row, so the boolean from next() is not checked.
            rs.next();
            result = rs.getInt(1);

            // The commit ends the read transaction when auto-commit is off.
            if (!con.getAutoCommit()) con.commit();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(stmt);
                close(con);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * checkRead true counts only state '0'. False counts every state except '2'.
     */
    @Override
    public int findUnreceivedMessage(Connection con, String deviceToken, boolean checkRead) {

        String query = null;
        if (checkRead) {
            query = "SELECT COUNT(*) FROM T_USER_MESSAGE WHERE MESSAGE_STATE ='0'"
                    + " and USER_ID in(SELECT USER_ID FROM T_MOBILE WHERE DEVICE_TOKEN=?)";
        } else {
            query = "SELECT COUNT(*) FROM T_USER_MESSAGE WHERE MESSAGE_STATE !='2'"
                    + " and USER_ID in(SELECT USER_ID FROM T_MOBILE WHERE DEVICE_TOKEN=?)";
        }

        PreparedStatement stmt = null;
        int result = -1;

        try {
            stmt = con.prepareStatement(query);

            stmt.setString(1, deviceToken);

            ResultSet rs = stmt.executeQuery();
            rs.next();
            result = rs.getInt(1);

            if (!con.getAutoCommit()) con.commit();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(stmt);
                close(con);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Multi-app count: users are matched on device token and bundle id together. It returns -1 on
     * failure.
     */
    @Override
    public int findUnreceivedMessageMultiApp(Connection con, String deviceToken, String bundleId) {
        final String query = "SELECT COUNT(*) FROM T_USER_MESSAGE WHERE MESSAGE_STATE ='0' and USER_ID in(SELECT USER_ID FROM T_MOBILE WHERE DEVICE_TOKEN=? AND BUNDLE_ID=?)";

        PreparedStatement stmt = null;
        int result = -1;

        try {
            stmt = con.prepareStatement(query);

            stmt.setString(1, deviceToken);
            stmt.setString(2, bundleId);

            ResultSet rs = stmt.executeQuery();
            rs.next();
            result = rs.getInt(1);

            if (!con.getAutoCommit()) con.commit();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(stmt);
                close(con);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * isChecked true counts only state '0'. False counts every state except '2', with the same
     * device-token and bundle-id match.
     */
    @Override
    public int findUnreceivedMessageMultiApp(Connection con, String deviceToken, String bundleId, boolean isChecked) {

        String query = null;
        if (isChecked) {
            query = "SELECT COUNT(*) FROM T_USER_MESSAGE WHERE MESSAGE_STATE ='0'"
                    + " and USER_ID in(SELECT USER_ID FROM T_MOBILE WHERE DEVICE_TOKEN=? AND BUNDLE_ID=?)";
        } else {
            query = "SELECT COUNT(*) FROM T_USER_MESSAGE WHERE MESSAGE_STATE !='2'"
                    + " and USER_ID in(SELECT USER_ID FROM T_MOBILE WHERE DEVICE_TOKEN=? AND BUNDLE_ID=?)";
        }

        PreparedStatement stmt = null;
        int result = -1;

        try {
            stmt = con.prepareStatement(query);

            stmt.setString(1, deviceToken);
            stmt.setString(2, bundleId);
            ResultSet rs = stmt.executeQuery();
            rs.next();
            result = rs.getInt(1);

            if (!con.getAutoCommit()) con.commit();

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                close(stmt);
                close(con);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Null-safe close, so finally blocks work even when prepareStatement failed and the statement
     * was never assigned.
     */
    private void close(PreparedStatement stmt) throws SQLException {
        if (stmt != null) stmt.close();
    }

    /**
     * Null-safe close of the connection, used by the methods that take over and close the
     * connection they are passed.
     */
    private void close(Connection con) throws SQLException {
        if (con != null) con.close();
    }
}
