/*
 * Oracle-dialect SQL for the schema version handled as 2511, used instead of the parent
 * reliableSql2511 statements when database triggers are not relied on: each INSERT fills its ID
 * column from a named sequence's nextval inside the statement. Topic and topic-message inserts go
 * through the inherited executeUpdateStatement helper, while device registration executes its
 * statement directly. The two notification-recording methods commit when auto-commit is off, close
 * the connection they are given in their finally block, and print failures instead of rethrowing
 * them. The other methods leave the connection open and let SQLException reach the caller.
 */
package com.alvavia.xpush.service.repository.job.sql;

import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationMultiApp;
import com.alvavia.xpush.service.repository.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Only the methods overridden here change; every other QuerySet operation is inherited unchanged
 * from reliableSql2511.
 */
public class OracleSql2511DontUseTrigger extends reliableSql2511 {
    public OracleSql2511DontUseTrigger() {
    }

    /**
     * Copies a message to a topic's subscribers in one INSERT ... SELECT, creating one
     * t_user_message row in state '0' for each t_topic row with the given type and id and ACTIVE
     * 'Y'. For example, three active subscribers and one with ACTIVE 'N' give three new rows, and
     * no matching topic rows give none without an error.
     */
    public int insertTopicMessage(Connection connection, String messageId, String topicType, String topicId) throws SQLException {
        String query = "insert into t_user_message( ID, USER_ID, MESSAGE_ID, MESSAGE_STATE) select t_user_message_sequence.nextval, t_topic.USER_ID, ?, '0' from t_topic where t_topic.topic_type = ? and t_topic.topic_id = ? and t_topic.active = ?";
        PreparedStatement pstmt = null;
        pstmt = connection.prepareStatement(query);
        pstmt.setString(1, messageId);
        pstmt.setString(2, topicType);
        pstmt.setString(3, topicId);
        pstmt.setString(4, "Y");
        // The inherited helper receives the connection as well as the statement, and the statement
        // is closed here after it returns.
        int result = this.executeUpdateStatement(connection, pstmt);
        if (pstmt != null) {
            pstmt.close();
        }

        return result;
    }

    /**
     * Shortest overload: passes 'Y', which the six-argument overload forwards into the ACTIVE
     * column.
     */
    public int insertTopic(Connection connection, String userId, String topicType, String topicId, String registerDate) throws SQLException {
        return this.insertTopic(connection, userId, topicType, topicId, registerDate, "Y");
    }

    /**
     * registerDate is passed twice, so REGISTER_DATE and MODIFIED_DATE get the same value. The
     * last argument, whatever its name, lands in the seven-argument overload's active parameter
     * and so in the ACTIVE column.
     */
    public int insertTopic(Connection connection, String userId, String topicType, String topicId, String registerDate, String modified) throws SQLException {
        return this.insertTopic(connection, userId, topicType, topicId, registerDate, registerDate, modified);
    }

    /**
     * Writes one t_topic row with an ID from t_topic_sequence, storing both dates as the strings
     * given. It is a plain insert, so no check for an existing subscription is made here.
     */
    public int insertTopic(Connection connection, String userId, String topicType, String topicId, String registerDate, String modified, String active) throws SQLException {
        String query = "insert into t_topic( ID, USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, MODIFIED_DATE, ACTIVE) values (t_topic_sequence.nextval, ?, ?, ?, ?, ?, ?)";
        PreparedStatement pstmt = null;
        pstmt = connection.prepareStatement(query);
        pstmt.setString(1, userId);
        pstmt.setString(2, topicType);
        pstmt.setString(3, topicId);
        pstmt.setString(4, registerDate);
        pstmt.setString(5, modified);
        pstmt.setString(6, active);
        int result = this.executeUpdateStatement(connection, pstmt);
        if (pstmt != null) {
            pstmt.close();
        }

        return result;
    }

    /**
     * Writes one T_NOTIFICATION row per device token, all sharing the message ID, topic and text,
     * each starting with RESULT '0' and ERROR_CODE null. An empty token array writes no rows but
     * still runs the commit check and closes the connection.
     */
    public void recordNotification(Connection connection, Notification notification, Topic topic) {
        String query = "insert into T_NOTIFICATION(ID, MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) values(t_notification_sequence.nextval, ?, ?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(query);
            // A null array here, or a null topic on the first pass, throws NullPointerException
            // before any insert; the generic catch prints it and the finally block still closes
            // the connection.
            String[] deviceTokens = notification.getDeviceIDs();
            int deviceIdLength = deviceTokens.length;

            for(int i = 0; i < deviceIdLength; ++i) {
                String deviceID = deviceTokens[i];
                pstmt.setString(1, notification.getMessageId());
                pstmt.setString(2, deviceID);
                pstmt.setString(3, topic.getType());
                pstmt.setString(4, topic.getId());
                pstmt.setString(5, notification.getMessage());
                // The clock is read for every row, so rows from one call can carry different
                // CHECK_DATE values.
                pstmt.setString(6, DateUtil.getDateTimeString(System.currentTimeMillis()));
                pstmt.setString(7, "0");
                pstmt.setString(8, null);
                pstmt.executeUpdate();
            }

            // With auto-commit on, each insert was already committed on its own. Otherwise all
            // rows from this call are committed together here, and a failure before this point
            // leaves them uncommitted.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }

                // The caller's connection is closed here and must not be used after this method
                // returns.
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Per-device recording for a notification addressed to several apps, where each device token
     * is paired with a bundle ID that goes into BUNDLE_ID. Rows are inserted in the map's key
     * iteration order, not in the order the tokens were added.
     */
    public void recordNotificationMultiApp(Connection connection, NotificationMultiApp notificationMultiApp, Topic topic) {
        String query = "insert into T_NOTIFICATION(ID, MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, BUNDLE_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) values(t_notification_sequence.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(query);
            // getDeviceIDs must return a HashMap of device token to bundle ID; any other object
            // fails the cast, which the generic catch prints, and nothing is written.
            HashMap<String, String> deviceTokenMap = (HashMap<String, String>) notificationMultiApp.getDeviceIDs();
            Set<String> deviceIdKeySet = deviceTokenMap.keySet();
            Iterator iterator = deviceIdKeySet.iterator();

            while(iterator.hasNext()) {
                String deviceID = (String)iterator.next();
                String bundleID = (String)deviceTokenMap.get(deviceID);
                // Parameter positions follow this statement's column list, where BUNDLE_ID comes
                // after TOPIC_ID, so bundleID is bound fifth.
                pstmt.setString(1, notificationMultiApp.getMessageId());
                pstmt.setString(2, deviceID);
                pstmt.setString(3, topic.getType());
                pstmt.setString(4, topic.getId());
                pstmt.setString(5, bundleID);
                pstmt.setString(6, notificationMultiApp.getMessage());
                pstmt.setString(7, DateUtil.getDateTimeString(System.currentTimeMillis()));
                pstmt.setString(8, "0");
                pstmt.setString(9, null);
                pstmt.executeUpdate();
            }

            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }

                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Adds a T_MOBILE row marked REGISTER 'Y' and ACTIVE 'Y'. One DateUtil.getDateTime() value is
     * read and used for both REGISTERED_DATE and MODIFIED_DATE, so the two match. Unlike the topic
     * inserts, it calls executeUpdate directly instead of the inherited helper, and it returns the
     * driver's update count, which is 1 for a successful single-row insert.
     */
    public int registerDevice(Connection connection, String userId, String deviceId, String os, String osVersion) throws SQLException {
        String query = "insert into T_MOBILE( ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE, REGISTERED_DATE, MODIFIED_DATE) values(t_mobile_sequence.nextval, ?, ?, ?, ?, 'Y', 'Y', ?, ?)";
        PreparedStatement pstmt = null;
        pstmt = connection.prepareStatement(query);
        pstmt.setString(1, userId);
        pstmt.setString(2, deviceId);
        pstmt.setString(3, os);
        pstmt.setString(4, osVersion);
        String currentDate = DateUtil.getDateTime();
        pstmt.setString(5, currentDate);
        pstmt.setString(6, currentDate);
        int result = pstmt.executeUpdate();
        if (pstmt != null) {
            pstmt.close();
        }

        return result;
    }
}
