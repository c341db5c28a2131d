/*
 * Stores messages received from providers and then fans them out. For each message it works out an
 * expiration date from the repository's configured periods, then inserts a message row and a
 * topic-message row in one transaction. After the commit it acknowledges the provider, queues the
 * message to each receiver, publishes it to other cluster nodes and pushes it to the notification
 * queue. An exception rolls back only that message and sends a reliability failure to an attached
 * provider servant. Timing and thread counts are reported against the repository's provided
 * statistics.
 */
package com.alvavia.xpush.service.repository.job;

import com.alvavia.xpush.fw.service.publish.IMessageReceiver;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.node.hazel.NodeManagerService;
import com.alvavia.xpush.service.notification.NotificationQueueService;
import com.alvavia.xpush.service.provider.SocketPushMessageProviderProtocolService;
import com.alvavia.xpush.service.repository.MarshallMessage;
import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.util.DateUtil;
import com.alvavia.xpush.util.DateTimeUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import jp.ossc.nimbus.core.ServiceManager;
import jp.ossc.nimbus.core.ServiceManagerFactory;

public class ProvidedMessageProcess extends AbstractRepositoryProcess {

    public static final String TOPIC_ACTIVE = "Y";
    public static final String TOPIC_INACTIVE = "N";
    SocketPushMessageProviderProtocolService providerProtocol;
    ServiceManager serviceManager;

    /**
     * Looks up the protocol service in the "PushServer" service manager at construction, so that
     * manager must already be registered when this process is created.
     */
    public ProvidedMessageProcess() {

        super();
        serviceManager = ServiceManagerFactory.findManager("PushServer");
        providerProtocol = (SocketPushMessageProviderProtocolService) serviceManager
                .getServiceObject("SocketProviderProtocol");
    }

    @Override
    public Object executeQuery(Connection con, List<Object> msgList, RepositoryQueueService msgQueueService,
            List<IMessageReceiver> receivers) {
        int result;
        // Sums inserted rows across the batch but is reset to 0 whenever a message fails, so it
        // counts only rows since the last failure. For example, two successes of 1+1 rows, then a
        // failure, then one success, returns 2.
        int finalResult = 0;
        MarshallMessage marshallMsg = new MarshallMessage();

        try {

            // Auto-commit is turned off so each message's two inserts commit or roll back
            // together; if this fails it is only logged and the loop still runs.
            if (con.getAutoCommit())
                con.setAutoCommit(false);
        } catch (SQLException e1) {
            logger.write("ERROR", "AutoCommit :", e1);
        }

        for (int messageCount = 0; messageCount < msgList.size(); messageCount++) {
            long start = System.currentTimeMillis();
            PublishableMessage publishableMessage = (PublishableMessage) msgList.get(messageCount);
            XPMessageData message = publishableMessage.getData();
            try {
                String msgId = message.getMessageId();
                String topicType = message.getTopicType();
                String topicID = message.getTopicId();
                long received_time = message.getRecvTimeMilisec();
                String userMessage = marshallMsg.marshallingMsgField(message.getByteFields());
                String receiveTime = DateUtil.getDateTimeString(received_time);

                // A negative value means the message is stored without an expiration date.
                long expirationDate = determineExpirationDate(message.getExpirationDate());

                // A negative expiration uses the insert variant that takes no expiration value.
                if (expirationDate < 0)
                    result = getrSql().insertMessage(con, msgId, topicType, topicID, userMessage, receiveTime);
                else {
                    String strExpirationDate = DateTimeUtil.formatString(expirationDate);
                    result = getrSql().insertMessage(con, msgId, topicType, topicID, userMessage, receiveTime,
                            strExpirationDate);

                }

                // Only exactly one inserted message row counts as success; the topic-message row
                // count is added to the total but is not checked before the commit.
                if (result == 1) {

                    finalResult += result;
                    result = 0;
                    result = getrSql().insertTopicMessage(con, msgId, topicType, topicID);
                    logger.write("TRACE", "Inserted User_Message ID=" + msgId + " row count=" + result);
                    finalResult += result;

                    // Commits before any delivery, so receivers, other nodes and the notification
                    // queue only see messages that are already stored.
                    con.commit();
                    // The provider acknowledgement is sent only when receivers is non-null, so a
                    // null receiver list also skips the acknowledgement.
                    if (receivers != null) {
                        if (message.getProviderServant() != null) {
                            providerProtocol.toSendReliOk(message);
                        }
                        // Every receiver gets the same PublishableMessage instance, fetched again
                        // from the list at this index.
                        for (int i = 0; i < receivers.size(); i++) {
                            receivers.get(i).putMessageToQueue((PublishableMessage) msgList.get(messageCount));
                        }
                    }
                    // Resets the repository's consecutive-failure counter after each committed
                    // message.
                    repositoryService.setContinualFailCount(0);
                    NodeManagerService nodeManager = getRepositoryService().getNodeManagerService();
                    if (nodeManager != null) {
                        // Publishes to the cluster only when at least one other node is present.
                        if (nodeManager.getAnotherNodeCount() > 0) {
                            nodeManager.publish(message);
                        }
                    }

                    NotificationQueueService notificationQueue = repositoryService.getNotificationQueueService();
                    if (notificationQueue != null) {
                        notificationQueue.push(publishableMessage);
                        logger.write("DEBUG", this.getClass().getSimpleName() + ": Insert message to Notification Queue");
                    }

                } else {
                    logger.write("TRACE", "Insert fail. row count =" + result);
                    // A rejected insert discards the running total as well as rolling back this
                    // message's transaction.
                    finalResult = 0;
                    con.rollback();
                }

                long end = System.currentTimeMillis();
                // Timing is recorded only for messages that get here without an exception.
                setMonitoringData(end - start);
            } catch (Exception e) {
                finalResult = 0;
                try {
                    // Rollback is skipped when the connection is already closed; a failed rollback
                    // is logged and the failure handling below still runs.
                    if (!con.isClosed()) {
                        con.rollback();
                    }
                } catch (SQLException e1) {
                    logger.write("ERROR", "rollback not sucess! ", e1);
                }
                logger.write("ERROR", "Exception :", e);
                logger.write("ERROR", "Exception occured in Message [ID:" + message.getMessageId() + "]");
                logger.write("DEBUG", "Exception occured in Message [" + message + "]");

                // The provider is told of a failure only on this exception path; an insert that
                // returns a row count other than one rolls back without notifying it.
                if (message.getProviderServant() != null) {
                    providerProtocol.toSendReliFail(message.getProviderServant().getSocketChannel(),
                            Constants.RESPONSE_RELI_FAIL_STRING);
                }
            }
        }

        return new Integer(finalResult);
    }

    @Override
    public void resultProcess(Object reault, List<Object> msgList, List<IMessageReceiver> receivers) {
        // Only logs the total; the real follow-up work has already been done inside executeQuery.
        logger.write("DEBUG", "ProvidedMessageProcess.resultProcess() result=" + reault);
    }

    @Override
    public void setMonitoringData(long duration) {
        // Records the duration against the provided-message statistics, which keeps it apart from
        // the request-process statistics.
        repositoryService.setMonitoringData(repositoryService.getProvidedStatistics(), duration);

    }

    @Override
    public void increaseThreadCount() {
        repositoryService.increaseThreadCount(repositoryService.getProvidedStatistics());
    }

    @Override
    public void deceaseThreadCount() {
        repositoryService.decreaseThreadCount(repositoryService.getProvidedStatistics());

    }

    /**
     * Determines the lifetime of a message from the configured available periods.
     *
     * @param messageExpirationDate expiration date of the message, negative if none
     * @return the expiration date to store, negative if unlimited
     */
    private long determineExpirationDate(long messageExpirationDate) {

        int availablePeriod = getRepositoryService().getAvailablePeriod();
        int maximumAvailablePeriod = getRepositoryService().getMaximumAvailablePeriod();

        long expirationDate = messageExpirationDate;
        // The default period applies only to messages without their own expiration. Example: with
        // an available period of 7 and a maximum of 30, a message with -1 gets 7 days from now,
        // and one expiring 60 days from now is capped to 30 days. With both periods 0, -1 stays -1
        // and the message does not expire.
        if ((availablePeriod > 0) && (messageExpirationDate < 0)) {
            expirationDate = DateTimeUtil.dayFromNow(availablePeriod);
        }

        // Without a maximum available period there is no upper limit on the
        // expiration date
        if (maximumAvailablePeriod > 0) {
            long maxExpirationDate = DateTimeUtil.dayFromNow(maximumAvailablePeriod);

            // A still-negative expiration is also replaced by the maximum, so when a maximum is
            // configured every message is stored with an expiration date.
            if (expirationDate > maxExpirationDate || expirationDate < 0) {
                expirationDate = maxExpirationDate;
            }
        }

        return expirationDate;

    }

}
