/*
 * Contract for the repository SQL the push service uses: storing and deleting messages, fanning
 * them out to topic subscribers, counting and listing what a user has not received, managing topic
 * subscriptions and devices, and recording per-device delivery results. QuerySetChooser returns
 * one implementation based on the database name, the schema version and the trigger policy. The
 * caller passes its own JDBC Connection into each call. Methods that declare SQLException leave
 * failures to the caller, while those that do not must handle errors themselves, as the shown
 * recordNotification implementations do by printing them.
 */
package com.alvavia.xpush.service.repository.job.sql;

import com.alvavia.xpush.apns.type.Result;
import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.service.notification.type.ApnsResult;
import com.alvavia.xpush.service.notification.type.GcmResult;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationMultiApp;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import jp.ossc.nimbus.service.log.Logger;

public abstract interface QuerySet {
    /**
     * Two overloads store a message; the second also takes a bundle ID.
     */
    public abstract int insertMessage(Connection connection, String messageId, String topicType, String topicId, String message, String registerDate) throws SQLException;

    public abstract int insertMessage(Connection connection, String messageId, String topicType, String topicId, String message, String registerDate, String bundleId) throws SQLException;

    public abstract int deleteMessage(Connection connection, String messageId) throws SQLException;

    /**
     * Raw List return types mean the row and column layout is fixed only by each implementation,
     * so callers must read results the way the chosen implementation builds them.
     */
    public abstract List selectMessage(Connection connection, String messageId) throws SQLException;

    public abstract List<List> selectMessageIDList(Connection connection, String userId) throws SQLException;

    /**
     * The shown Oracle implementations create one user-message row per active subscriber of the
     * topic in a single INSERT ... SELECT.
     */
    public abstract int insertTopicMessage(Connection connection, String messageId, String topicType, String topicId) throws SQLException;

    public abstract int deleteTopicMessage(Connection connection, String userId, String messageId) throws SQLException;

    public abstract List<List> selectNotReceivedMessage(Connection connection, String userId, String topicType, String topicId) throws SQLException;

    /**
     * Several queries come in pairs where an extra boolean selects a variant; what the shorter
     * form does is decided by each implementation.
     */
    public abstract List<List> selectNotReceivedMessage(Connection connection, String userId, String topicType, String topicId, boolean flag) throws SQLException;

    public abstract List<List> selectNotReceivedMessageAll(Connection connection, String userId) throws SQLException;

    public abstract List<List> selectNotReceivedMessageIDList(Connection connection, String userId) throws SQLException;

    public abstract List<String> selectNotReceivedMessageIDTopicList(Connection connection, String userId, String topicType, String topicId) throws SQLException;

    public abstract List<String> selectNotReceivedMessageIDTopicList(Connection connection, String userId, String topicType, String topicId, boolean flag) throws SQLException;

    public abstract long countNotReceivedMessage(Connection connection, String userId) throws SQLException;

    public abstract long countNotReceivedMessageTopic(Connection connection, String userId, String topicType, String topicId) throws SQLException;

    public abstract long countNotReceivedMessageTopic(Connection connection, String userId, String topicType, String topicId, boolean flag) throws SQLException;

    public abstract List<List> countNotReceivedMessageUserTopic(Connection connection, String userId, String topicType, String topicId) throws SQLException;

    public abstract List<List> countNotReceivedMessageUserTopic(Connection connection, String userId, String topicType, String topicId, boolean flag) throws SQLException;

    public abstract long countUserMessage(Connection connection, String userId, String messageId) throws SQLException;

    /**
     * Takes a complete SQL string, not bound parameters, and returns an int from it.
     */
    public abstract int selectOne(Connection connection, String query) throws SQLException;

    public abstract List<List> selectTopic(Connection connection, String userId, String topicType, String topicId) throws SQLException;

    public abstract int insertTopic(Connection connection, String userId, String topicType, String topicId, String registerDate) throws SQLException;

    /**
     * In the shown Oracle implementations, the shorter overload passes 'Y' as the active flag.
     */
    public abstract int insertTopic(Connection connection, String userId, String topicType, String topicId, String registerDate, String active) throws SQLException;

    /**
     * Identifies the row by its numeric id as well as by the user and topic fields.
     */
    public abstract int updateTopic(Connection connection, String userId, String topicType, String topicId, String modifiedDate, String active, long id) throws SQLException;

    public abstract int deleteTopicById(Connection connection, long id) throws SQLException;

    public abstract int deleteTopic(Connection connection, String userId, String topicType, String topicId) throws SQLException;

    public abstract int deleteTopicByUserId(Connection connection, String userId) throws SQLException;

    /**
     * Returns an int array, declares no SQLException and takes a Logger; the second overload adds
     * a batchSize.
     */
    public abstract int[] updateTopicMessage(Connection connection, List<Object> messages, Logger logger);

    public abstract int[] updateTopicMessage(Connection connection, List<Object> messages, Logger logger, int batchSize);

    /**
     * In both Oracle implementations, these write one T_NOTIFICATION row per device, commit when
     * auto-commit is off, and close the connection passed in, so callers must not use it
     * afterwards.
     */
    public abstract void recordNotification(Connection connection, Notification notification, Topic topic);

    public abstract void recordNotificationMultiApp(Connection connection, NotificationMultiApp notificationMultiApp, Topic topic);

    /**
     * Results arrive either as a Notification with an APNs Result, or as a message ID and device
     * token with a result string and an optional error code.
     */
    public abstract void updateResult(Connection connection, Notification notification, Result result);

    public abstract void updateResult(Connection connection, String messageId, String deviceToken, String result);

    public abstract void updateResult(Connection connection, String messageId, String deviceToken, String result, String errorCode);

    /**
     * History updates take arrays of APNs or GCM results; the GCM form also takes the message ID
     * as a separate argument.
     */
    public abstract void updateHistory(Connection connection, ApnsResult[] results, Logger logger);

    public abstract void updateHistory(Connection connection, GcmResult[] results, String messageId, Logger logger);

    /**
     * The shown implementations insert a new T_MOBILE row on each call, without checking for an
     * existing token.
     */
    public abstract int registerDevice(Connection connection, String userId, String deviceId, String os, String osVersion) throws SQLException;

    public abstract void updateDeviceInfo(Connection connection, String deviceToken, boolean active);

    /**
     * These declare no SQLException and return an int; the multi-app forms also take a bundle ID.
     */
    public abstract int findUnreceivedMessage(Connection connection, String userId);

    public abstract int findUnreceivedMessage(Connection connection, String userId, boolean flag);

    public abstract int findUnreceivedMessageMultiApp(Connection connection, String userId, String bundleId);

    public abstract int findUnreceivedMessageMultiApp(Connection connection, String userId, String bundleId, boolean flag);
}
