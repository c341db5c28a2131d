/*
 * Applies a batch of topic requests to the database, one transaction per message: auto-commit is
 * switched off once, then each message is executed, committed and answered, and a failure rolls
 * back only that message. execute dispatches on the action to inserts, deletes or counts through
 * the QuerySet, and registerTopic keeps one active row per user, type and id. reply picks the
 * Netty or socket-channel protocol service depending on whether the servant has a Netty channel.
 * executeQuery returns how many messages were committed.
 */
package com.alvavia.xpush.service.repository.job;

import com.alvavia.xpush.fw.service.publish.IMessageReceiver;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.publish.MiPlatformPublisherReliabilityNettyProtocolService;
import com.alvavia.xpush.service.publish.MiPlatformPublisherReliabilityProtocolService;
import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.job.sql.QuerySet;
import com.alvavia.xpush.service.repository.util.DateUtil;

import io.netty.channel.Channel;

import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 토픽 등록 요청(ADUI, UNUI, MSGC, 자동 토픽 등록시의 ADDF)을 t_topic 테이블에 반영하고 응답을 송신한다.
 */
public class TopicMessageProcess extends AbstractRepositoryProcess {

    /**
     * Reason sent back to the client when a SQLException rolls a message back.
     */
    private static final String DATABASE_ERROR = "DATABASE_ERROR";

    @Override
    public Object executeQuery(Connection con, List<Object> msgList, RepositoryQueueService msgQueueService,
            List<IMessageReceiver> receivers) {
        // Counts only messages whose commit succeeded.
        int finalResult = 0;

        // Auto-commit off makes the several statements of one message commit or roll back
        // together; if switching fails it is only logged and the batch still runs.
        try {
            if (con.getAutoCommit())
                con.setAutoCommit(false);
        } catch (SQLException e1) {
            logger.write("ERROR", "AutoCommit :", e1);
        }

        for (Object msg : msgList) {
            long start = System.currentTimeMillis();
            XPMessageData data = ((PublishableMessage) msg).getData();
            try {
                // Commit comes before reply, so a client gets OK only for stored data, and since
                // reply catches its own errors a send failure cannot undo the commit.
                List<List> counts = execute(con, data, msgQueueService.getIsRequestOnlyStateZero());
                con.commit();
                finalResult++;
                reply(data, counts, null);
            } catch (SQLException e) {
                rollback(con);
                logger.write("ERROR", "SQLException :", e);
                logger.write("ERROR", "Exception occured in Message [" + data + "]");
                reply(data, null, DATABASE_ERROR);
            } catch (Exception e) {
                rollback(con);
                logger.write("ERROR", "Exception :", e);
                logger.write("ERROR", "Exception occured in Message [" + data + "]");
            }
            // Measured for every message, failed ones included.
            setMonitoringData(System.currentTimeMillis() - start);
        }

        return new Integer(finalResult);
    }

    /**
     * 요청 하나를 DB에 반영한다.
     *
     * @return MSGC이면 [topic_type, topic_id, count] 행 목록, 아니면 null
     */
    private List<List> execute(Connection con, XPMessageData data, boolean isRequestOnlyStateZero) throws SQLException {
        QuerySet rSql = getrSql();
        List<String> fields = data.getFields();
        List<List> counts = null;
        // rowCount feeds only the trace log below.
        int rowCount = 0;

        switch (data.getAction()) {
        case ADUI: // UserID, TopicType, TopicId...
            // Topic ids start at index 2; for [u1, CPDT, 1001, 1002] registerTopic runs for 1001
            // and 1002, with exactly two fields nothing runs, and fewer than two makes subList
            // throw.
            for (String topicId : fields.subList(2, fields.size())) {
                rowCount += registerTopic(con, fields.get(0), fields.get(1), topicId);
            }
            break;
        case UNUI: // UserID, TopicType, TopicId...
            for (String topicId : fields.subList(2, fields.size())) {
                rowCount += rSql.deleteTopic(con, fields.get(0), fields.get(1), topicId);
            }
            break;
        case MSGC: // UserID, TopicType, TopicId... ('*'는 전체)
            counts = new ArrayList<List>();
            // Count rows for each topic id are appended in request order and handed to sendMSGCOk.
            for (String topicId : fields.subList(2, fields.size())) {
                counts.addAll(rSql.countNotReceivedMessageUserTopic(con, fields.get(0), fields.get(1), topicId,
                        isRequestOnlyStateZero));
            }
            break;
        case ADDF: // TopicType, TopicId... (사용자는 로그인한 ID)
            // In replace mode all of the user's topics are deleted first inside the same
            // transaction, so a later failure restores them on rollback.
            if (isReplaceMode(data)) {
                rowCount += rSql.deleteTopicByUserId(con, data.getUserId());
            }
            // ADDF fields carry the type at index 0 and ids from 1, with the user taken from the
            // logged-in id.
            for (String topicId : fields.subList(1, fields.size())) {
                rowCount += registerTopic(con, data.getUserId(), fields.get(0), topicId);
            }
            break;
        default:
            // Lands in the generic Exception branch of executeQuery, so the message is rolled back
            // without a reply.
            throw new IllegalArgumentException("Unexpected action : " + data.getAction());
        }

        logger.write("TRACE", "Topic " + data.getAction() + " fields=" + fields + " row count=" + rowCount);
        return counts;
    }

    /**
     * 토픽을 활성 상태로 등록한다. 없으면 추가하고, 비활성이면 활성으로 바꾸고, 중복된 행은 지운다.
     */
    private int registerTopic(Connection con, String userId, String topicType, String topicId) throws SQLException {
        QuerySet rSql = getrSql();
        String now = DateUtil.getDateTime();
        List<List> rows = rSql.selectTopic(con, userId, topicType, topicId); // id, user_id, topic_type, topic_id, register_date, active

        // No row yet means a single insert, already marked active.
        if (rows.isEmpty()) {
            return rSql.insertTopic(con, userId, topicType, topicId, now, ProvidedMessageProcess.TOPIC_ACTIVE);
        }

        int result = 0;
        // Only the first row is kept; each further row is deleted by its id. With three rows and
        // the first inactive, two deletes and one update give 3 when each call returns 1.
        for (int i = 1; i < rows.size(); i++) {
            // The id column is cast to String and parsed, so selectTopic must return ids as
            // numeric strings.
            result += rSql.deleteTopicById(con, Long.parseLong((String) rows.get(i).get(0)));
        }
        List row = rows.get(0);
        // An already active first row needs no update, so one active row returns 0.
        if (!ProvidedMessageProcess.TOPIC_ACTIVE.equals(row.get(5))) {
            result += rSql.updateTopic(con, userId, topicType, topicId, now, ProvidedMessageProcess.TOPIC_ACTIVE,
                    Long.parseLong((String) row.get(0)));
        }
        return result;
    }

    private boolean isReplaceMode(XPMessageData data) {
        // A non-null Netty channel selects the Netty protocol's setting, the same test reply uses,
        // so the mode comes from the transport the request arrived on.
        if (data.getServant().getChannel() != null) {
            MiPlatformPublisherReliabilityNettyProtocolService protocol = (MiPlatformPublisherReliabilityNettyProtocolService) getRepositoryService()
                    .getTobePublisherService().getNettyPublishProtocol();
            return MiPlatformPublisherReliabilityNettyProtocolService.AUTO_INSERT_TOPIC_REPLACE
                    .equals(protocol.getAutoInsertTopicMode());
        }
        MiPlatformPublisherReliabilityProtocolService protocol = (MiPlatformPublisherReliabilityProtocolService) getRepositoryService()
                .getTobePublisherService().getPublishProtocol();
        return MiPlatformPublisherReliabilityProtocolService.AUTO_INSERT_TOPIC_REPLACE
                .equals(protocol.getAutoInsertTopicMode());
    }

    /**
     * 요청한 클라이언트에 응답을 송신한다. ADDF는 성공하면 servant에 토픽을 구독시킨다.
     *
     * @param error null이면 정상 응답, 아니면 실패 이유
     */
    private void reply(XPMessageData data, List<List> counts, String error) {
        List<String> fields = data.getFields();
        try {
            if (data.getServant().getChannel() != null) {
                MiPlatformPublisherReliabilityNettyProtocolService protocol = (MiPlatformPublisherReliabilityNettyProtocolService) getRepositoryService()
                        .getTobePublisherService().getNettyPublishProtocol();
                Channel channel = data.getServant().getChannel();
                switch (data.getAction()) {
                case ADUI:
                    // Only the ADUI failure passes Constants.RESULT_00_STRING ahead of the error.
                    if (error == null) protocol.sendADUIOk(data, channel);
                    else protocol.sendADUIFail(channel, Constants.RESULT_00_STRING, error, fields);
                    break;
                case UNUI:
                    if (error == null) protocol.sendUNUIOk(data, channel);
                    else protocol.sendUNUIFail(channel, error, fields);
                    break;
                case MSGC:
                    if (error == null) protocol.sendMSGCOk(data, counts, channel);
                    else protocol.sendMSGCFail(channel, error, fields);
                    break;
                case ADDF:
                    // A successful ADDF subscribes the servant through doSubscribeAction instead
                    // of sending a plain OK.
                    if (error == null) protocol.doSubscribeAction(data, channel);
                    else protocol.sendAddFail(channel, error, fields);
                    break;
                default:
                    break;
                }
            } else {
                MiPlatformPublisherReliabilityProtocolService protocol = (MiPlatformPublisherReliabilityProtocolService) getRepositoryService()
                        .getTobePublisherService().getPublishProtocol();
                SocketChannel channel = data.getServant().getSocketChannel();
                switch (data.getAction()) {
                case ADUI:
                    if (error == null) protocol.sendADUIOk(data, channel);
                    else protocol.sendADUIFail(channel, Constants.RESULT_00_STRING, error, fields);
                    break;
                case UNUI:
                    if (error == null) protocol.sendUNUIOk(data, channel);
                    else protocol.sendUNUIFail(channel, error, fields);
                    break;
                case MSGC:
                    if (error == null) protocol.sendMSGCOk(data, counts, channel);
                    else protocol.sendMSGCFail(channel, error, fields);
                    break;
                case ADDF:
                    if (error == null) protocol.doSubscribeAction(data, channel);
                    else protocol.sendAddFail(channel, error, fields);
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            // Any send failure is only logged so the rest of the batch is still processed.
            logger.write("WARN", "Can't send a response of Message [" + data + "]", e);
        }
    }

    private void rollback(Connection con) {
        try {
            // A closed connection is not rolled back, and a failed rollback is only logged.
            if (!con.isClosed()) {
                con.rollback();
            }
        } catch (SQLException e1) {
            logger.write("ERROR", "rollback not sucess! ", e1);
        }
    }

    @Override
    public void resultProcess(Object result, List<Object> msgList, List<IMessageReceiver> receivers) {
        logger.write("DEBUG", "TopicMessageProcess.resultProcess() result=" + result);
    }

    @Override
    public void setMonitoringData(long duration) {
        // Timings, like the thread counts below, are recorded against the topic statistics.
        repositoryService.setMonitoringData(repositoryService.getTopicStatistics(), duration);
    }

    @Override
    public void increaseThreadCount() {
        repositoryService.increaseThreadCount(repositoryService.getTopicStatistics());
    }

    @Override
    public void deceaseThreadCount() {
        repositoryService.decreaseThreadCount(repositoryService.getTopicStatistics());
    }
}
