/*
 * Oracle-dialect SQL for the older schema, used instead of the reliableSql statements when
 * database triggers are not relied on; every INSERT here fills its ID from a sequence's nextval.
 * Topic and topic-message inserts run through the inherited executeUpdateStatement helper, throw
 * SQLException to the caller and leave the connection open. The two notification-recording methods
 * instead catch and print exceptions, commit when auto-commit is off, and close the passed
 * connection in their finally block. Unlike the 2511 variant, the topic and device rows written
 * here carry no modified-date columns.
 */
package com.alvavia.xpush.service.repository.job.sql;

import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationMultiApp;
import com.alvavia.xpush.service.repository.util.DateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Overrides only these insert paths; the rest of QuerySet is inherited from reliableSql.
 */
public class OracleSqlDontUseTrigger extends reliableSql {
    public OracleSqlDontUseTrigger() {
    }

    /**
     * Fans a message out with one INSERT ... SELECT: each t_topic row matching the type and id
     * with ACTIVE 'Y' yields a t_user_message row in state '0'. Two active subscribers give two
     * rows, and none gives zero rows without an error.
     */
    public int insertTopicMessage(Connection connection, String messageId, String topicType, String topicId) throws SQLException {
        StringBuilder query = new StringBuilder();
        // The fragments are joined with no separator added, so the leading spaces in the later
        // pieces keep their keywords from running into the previous text.
        query.append("insert into t_user_message(id,user_id,message_id,message_state)");
        query.append("select t_user_message_sequence.nextval, t_topic.USER_ID, ?, '0' from t_topic");
        query.append(" where t_topic.topic_type = ? and t_topic.topic_id = ?");
        query.append(" and t_topic.active = ?");
        String desc = "Insert TOPICMESSAGE";
        PreparedStatement pstmt = connection.prepareStatement(query.toString());
        pstmt.setString(1, messageId);
        pstmt.setString(2, topicType);
        pstmt.setString(3, topicId);
        pstmt.setString(4, "Y");
        int result = this.executeUpdateStatement(connection, pstmt);
        if (pstmt != null) {
            pstmt.close();
        }

        return result;
    }

    /**
     * Writes one t_topic row with an ID from t_topic_sequence. This statement has no MODIFIED_DATE
     * column, so only the register date and the active flag are stored, both as given.
     */
    public int insertTopic(Connection connection, String user_id, String topic_type, String topic_id, String register_date, String active) throws SQLException {
        PreparedStatement pstmt = connection.prepareStatement("insert into t_topic(id, user_id, topic_type, topic_id, register_date, active) values (t_topic_sequence.nextval, ?, ?, ?, ?, ?)");
        pstmt.setString(1, user_id);
        pstmt.setString(2, topic_type);
        pstmt.setString(3, topic_id);
        pstmt.setString(4, register_date);
        pstmt.setString(5, active);
        int result = this.executeUpdateStatement(connection, pstmt);
        if (pstmt != null) {
            pstmt.close();
        }

        return result;
    }

    /**
     * Defaults the new subscription to active ('Y').
     */
    public int insertTopic(Connection connection, String user_id, String topic_type, String topic_id, String register_date) throws SQLException {
        return this.insertTopic(connection, user_id, topic_type, topic_id, register_date, "Y");
    }

    /**
     * Inserts one T_NOTIFICATION row per device token, sharing the message ID, topic and text,
     * each starting with RESULT '0' and ERROR_CODE null. An empty token array writes no rows, yet
     * the method still runs the commit check and closes the connection.
     */
    public void recordNotification(Connection connection, Notification notification, Topic topic) {
        String query = "insert into T_NOTIFICATION(ID, MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) values(t_notification_sequence.nextval, ?, ?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(query);
            String[] deviceTokens = notification.getDeviceIDs();
            int deviceIdLength = deviceTokens.length;

            for(int index = 0; index < deviceIdLength; ++index) {
                String deviceID = deviceTokens[index];
                pstmt.setString(1, notification.getMessageId());
                pstmt.setString(2, deviceID);
                pstmt.setString(3, topic.getType());
                pstmt.setString(4, topic.getId());
                pstmt.setString(5, notification.getMessage());
                // The clock is read for every row, so rows from one call may differ in CHECK_DATE.
                pstmt.setString(6, DateUtil.getDateTimeString(System.currentTimeMillis()));
                pstmt.setString(7, "0");
                pstmt.setString(8, null);
                pstmt.executeUpdate();
            }

            // Rows from this call commit together only when auto-commit is off; with it on, each
            // insert was already committed, so a failure midway keeps the earlier rows.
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

                // The caller's connection is closed here and cannot be used after this method
                // returns.
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Multi-app variant: reads the token-to-bundle map through getDeviceIdMap without a cast and
     * writes one row per map key, with the mapped bundle ID in BUNDLE_ID.
     */
    public void recordNotificationMultiApp(Connection connection, NotificationMultiApp notificationMultiApp, Topic topic) {
        String query = "insert into T_NOTIFICATION(ID, MESSAGE_ID, DEVICE_TOKEN, BUNDLE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT, ERROR_CODE) values(t_notification_sequence.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(query);
            Map<String, String> deviceTokenMap = notificationMultiApp.getDeviceIdMap();
            Set<String> deviceIdKeySet = deviceTokenMap.keySet();
            Iterator iterator = deviceIdKeySet.iterator();

            while(iterator.hasNext()) {
                String deviceID = (String)iterator.next();
                String bundleID = (String)deviceTokenMap.get(deviceID);
                // Here BUNDLE_ID follows DEVICE_TOKEN in the column list, so bundleID is bound
                // third and the topic fields move to positions four and five. The 2511 variant
                // orders these columns differently.
                pstmt.setString(1, notificationMultiApp.getMessageId());
                pstmt.setString(2, deviceID);
                pstmt.setString(3, bundleID);
                pstmt.setString(4, topic.getType());
                pstmt.setString(5, topic.getId());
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
     * Adds a registered, active T_MOBILE row with no date columns. It executes the statement
     * directly instead of through the inherited helper and returns the driver's update count.
     */
    public int registerDevice(Connection connection, String userId, String deviceId, String os, String osVersion) throws SQLException {
        String query = "insert into T_MOBILE( ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE)  values(t_mobile_sequence.nextval, ?, ?, ?, ?, 'Y', 'Y')";
        PreparedStatement pstmt = null;
        pstmt = connection.prepareStatement(query);
        pstmt.setString(1, userId);
        pstmt.setString(2, deviceId);
        pstmt.setString(3, os);
        pstmt.setString(4, osVersion);
        int result = pstmt.executeUpdate();
        if (pstmt != null) {
            pstmt.close();
        }

        return result;
    }
}
