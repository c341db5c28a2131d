/*
 * Answers a subscriber's request for messages it has not yet received, loading up to
 * MAX_COUNT_NO_RECV per run. A request may carry leftover message IDs from an earlier run, which
 * are paged first. Otherwise it carries a map of topic types to topic IDs, and one pair is handled
 * per run: the count of unreceived messages decides whether to load them all at once or fetch
 * their ID list and page through it. After each run the request, with its remaining IDs and
 * topics, goes back on the repository queue while the servant is alive, so later runs carry on the
 * work. resultProcess hands the loaded messages to the first receiver.
 */
package com.alvavia.xpush.service.repository.job;

import com.alvavia.xpush.fw.service.publish.IMessageReceiver;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.publish.MiPlatformPublisherServant2;
import com.alvavia.xpush.service.repository.MarshallMessage;
import com.alvavia.xpush.service.repository.RepositoryQueueService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestNoReceiveMessageProcess extends AbstractRepositoryProcess {
	/**
	 * Page size, and also the count above which unreceived messages are fetched through an ID list
	 * instead of in one query.
	 */
	public static int MAX_COUNT_NO_RECV = 10;

	/**
	 * Takes whichever key the map's iterator yields first; a null or empty key gives null.
	 */
	private String getTopicType(Map<String, Set<String>> topicTypeIDMap) {

		String topicType;
		Set<String> topicTypes = topicTypeIDMap.keySet();
		if (topicTypes.size() > 0)
			topicType = topicTypes.iterator().next();
		else
			return null;

		if (topicType != null && topicType.length() > 0) {
			return topicType;
		}
		return null;
	}

	private String getTopicId(Map<String, Set<String>> topicTypeIDMap, String topicType) {
		String topicID;
		// The set for the given type must be non-null, since its size is read directly.
		Set<String> topicIDs = topicTypeIDMap.get(topicType);
		if (topicIDs.size() > 0)
			topicID = topicIDs.iterator().next();
		else
			return null;

		if (topicID != null && topicID.length() > 0) {
			return topicID;
		}

		return null;
	}

	@Override
	public Object executeQuery(Connection con, List<Object> msgList, RepositoryQueueService msgQueueService,
			List<IMessageReceiver> receivers) {

		long start;
		long end;

		start = System.currentTimeMillis();
		List<PublishableMessage> result = null;
		List<String> msgIDList = null;

		logger.write("DEBUG", "RequestNoReceiveMessageProcess.executeQuery()");

		// Only the first element of msgList is read, so the list must be non-empty.
		Object obj = (Object) msgList.get(0);
		MiPlatformPublisherServant2 servantByProvider;
		String userId;
		String topicType;
		String topicId;
		XPMessageData requestMessageByProvider = null;
		if (obj instanceof PublishableMessage) {
			requestMessageByProvider = ((PublishableMessage) obj).getData();
		} else if (obj instanceof XPMessageData) {
			requestMessageByProvider = (XPMessageData) obj;
		} else {
			logger.write("ERROR", "Wrong Message Class" + obj.getClass().getName());
			return null;
		}

		if (requestMessageByProvider == null)
			throw new NullPointerException();

		// For a continuing request that still holds leftover IDs, the next page is loaded from
		// those IDs and the request is requeued without consulting the topic map. If the servant
		// is dead, or no IDs are left, control falls through to the topic path below.
		if (requestMessageByProvider instanceof RequestNoReceiveMessage) {
			RequestNoReceiveMessage requestNoReceive = (RequestNoReceiveMessage) requestMessageByProvider;
			msgIDList = requestNoReceive.getMsgIDList();

			if (msgIDList != null && msgIDList.size() > 0) {
				result = paginationSelectMsg(con, msgIDList);
				servantByProvider = requestNoReceive.getServant();
				if (servantByProvider.isAlive()) {
					putQueue(servantByProvider, msgQueueService, requestMessageByProvider, msgIDList);
					end = System.currentTimeMillis();
					setMonitoringData(end - start);
					return result;
				} else {
					logger.write("WARN", "Servant is Dead!.");
				}
			}
		}

		userId = requestMessageByProvider.getUserId();
		Map<String, Set<String>> topicTypeIDMap = requestMessageByProvider.getTopicTypeIdMap();

		// An empty map returns null without requeueing, which ends the chain for this request.
		if (topicTypeIDMap.size() == 0)
			return null;
		else {
			topicType = getTopicType(topicTypeIDMap);
			if (topicType == null)
				return null;

			topicId = getTopicId(topicTypeIDMap, topicType);
			logger.write("DEBUG", "userID=" + userId + " topicType=" + topicType + " topicID=" + topicId);
			// A missing user or topic ID also returns null without requeueing, so the request is
			// dropped.
			if (userId == null || topicId == null || topicId.length() <= 0)
				return null;

		}

		servantByProvider = requestMessageByProvider.getServant();
		if (!servantByProvider.isAlive())
			return null;

		// Stays -1 if counting fails, which matches no branch below: the result stays null, yet
		// the topic is still removed and the request requeued.
		long receiveMsgCount = -1;

		boolean isRequestOnlyStateZero = msgQueueService.getIsRequestOnlyStateZero();
		try {
			receiveMsgCount = getrSql().countNotReceivedMessageTopic(con, userId, topicType, topicId,
					isRequestOnlyStateZero);
			logger.write("DEBUG", "Not Recevied Messaeg Count =" + receiveMsgCount);
		} catch (SQLException e1) {
			logger.write("ERROR", "SQLException", e1);
		}

		// Example: a count of 0 gives an empty list; 7 loads all 7 rows in one select; 25 fetches
		// an ID list of 25, loads the first 10 now and leaves 15 in msgIDList for the requeue.
		if (receiveMsgCount == 0) {
			result = new ArrayList<PublishableMessage>();
		} else if (receiveMsgCount > 0 && receiveMsgCount <= MAX_COUNT_NO_RECV) {
			try {

				List<List> rows = getrSql().selectNotReceivedMessage(con, userId, topicType, topicId,
						isRequestOnlyStateZero);

				result = convertMessageFromString(rows);
			} catch (SQLException e) {
				logger.write("ERROR", "SQLException", e);
			}
		} else if (receiveMsgCount > MAX_COUNT_NO_RECV) {
			try {
				msgIDList = getrSql().selectNotReceivedMessageIDTopicList(con, userId, topicType, topicId,
						isRequestOnlyStateZero);
				if (msgIDList != null) {
					result = paginationSelectMsg(con, msgIDList);
				} else {
					logger.write("ERROR",
							"msgIDList is null userID=" + userId + " topicType=" + topicType + " topicID=" + topicId);
				}

			} catch (SQLException e) {

				logger.write("ERROR", "SQLException", e);
			}
		}

		// Drops the handled topic pair from the request's map so the requeued request moves on to
		// the next pair.
		requestMessageByProvider.setTopicTypeIdMapRemove(topicType, topicId);

		// msgIDList is still null here unless the count exceeded MAX_COUNT_NO_RECV, so the
		// requeued request carries leftover IDs only from that branch.
		putQueue(servantByProvider, msgQueueService, requestMessageByProvider, msgIDList);
		end = System.currentTimeMillis();
		setMonitoringData(end - start);
		return result;

	}

	/**
	 * Builds a new RequestNoReceiveMessage that shares the request's topic map, servant and user
	 * ID, plus the given ID list. It is queued while topics remain, or when no topics remain but
	 * IDs do, so queueing stops once both are used up or the servant is dead.
	 */
	private void putQueue(MiPlatformPublisherServant2 servantByProvider, RepositoryQueueService msgQueueService,
			XPMessageData requestMessageByProvider, List<String> msgIDList) {
		RequestNoReceiveMessage temp = new RequestNoReceiveMessage();

		Map<String, Set<String>> topicTypeIDMap = requestMessageByProvider.getTopicTypeIdMap();
		temp.setMsgIDList(msgIDList);
		temp.setTopicTypIdMap(topicTypeIDMap);
		temp.setServant(requestMessageByProvider.getServant());
		temp.setUserId(requestMessageByProvider.getUserId());

		Set<String> topicTypes = topicTypeIDMap.keySet();
		logger.write("DEBUG", "topicTypes=" + topicTypes + " topicTypes.size=" + topicTypes.size());
		if (servantByProvider.isAlive()) {
			if (topicTypes.size() > 0)
				msgQueueService.put(temp);
			else if (topicTypes.size() == 0) {
				if (msgIDList != null && msgIDList.size() > 0)
					msgQueueService.put(temp);
			}
		} else {
			logger.write("WARN", "Servant is Dead!");
		}
	}

	/**
	 * Tries offer up to three times and sleeps one second after each failed try, including the
	 * last; an interrupt is printed and the loop continues.
	 */
	private void putMessageRetry(RepositoryQueueService msgQueueService, Object message) {
		int count = 0;
		boolean isSuccess = false;

		while (count < 3) {
			isSuccess = msgQueueService.offer(message);
			if (isSuccess)
				break;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
		}

		if (!isSuccess) {
			logger.write("ERROR", "Can't offer to MessageQueue :" + message);
		}
	}

	@Override
	public void resultProcess(Object checkSuccess, List<Object> msgList, List<IMessageReceiver> receivers) {

		// A non-empty list sends every message to the first receiver only, so receivers must hold
		// at least one entry. A null, non-list or empty result goes to failProcess.
		if (checkSuccess != null && checkSuccess instanceof List) {
			List temp = (List) checkSuccess;
			if (temp.size() > 0) {
				for (int i = 0; i < temp.size(); i++) {
					logger.write("DEBUG", ((PublishableMessage) temp.get(i)).getData());
					receivers.get(0).putMessageToQueue((PublishableMessage) temp.get(i));
				}
				return;
			}
		}
		failProcess(checkSuccess, msgList);

	}

	/**
	 * Only logs the request elements and any returned messages; it changes no state.
	 */
	public void failProcess(Object checkSuccess, List<Object> msg) {
		logger.write("DEBUG", "RequestNoReciveMessage.failProcess() checkSuccess=" + checkSuccess);
		for (Object obj : msg) {
			if (obj instanceof PublishableMessage) {
				PublishableMessage temp = (PublishableMessage) obj;
				logger.write("DEBUG", temp.getData());
			} else if (obj instanceof RequestNoReceiveMessage) {
				RequestNoReceiveMessage temp = (RequestNoReceiveMessage) obj;
				logger.write("DEBUG", temp);
			}
		}

		if (checkSuccess instanceof List) {
			List list = (List) checkSuccess;
			logger.write("DEBUG", "result List size=" + list.size());
			for (PublishableMessage message : (List<PublishableMessage>) list) {
				logger.write("DEBUG", message.getData());
			}
		}
	}

	/**
	 * Loads up to MAX_COUNT_NO_RECV messages from the head of msgIDList and removes that many IDs
	 * from the list in place. On the continuing path this list belongs to the request itself.
	 * Example: 25 IDs loads the first 10 and leaves 15. An ID whose select fails is missing from
	 * the result but is still removed.
	 */
	private List<PublishableMessage> paginationSelectMsg(Connection con, List<String> msgIDList) {
		List<PublishableMessage> result = new ArrayList<PublishableMessage>();
		MarshallMessage marshall = new MarshallMessage();

		int limitCount;
		if (msgIDList.size() < MAX_COUNT_NO_RECV)
			limitCount = msgIDList.size();
		else
			limitCount = MAX_COUNT_NO_RECV;

		List rowSet = null;

		for (int i = 0; i < limitCount; i++) {
			String msgID = msgIDList.get(i);
			rowSet = null;
			try {
				rowSet = getrSql().selectMessage(con, msgID);
				result.add(makePublishableMessageFromDB(marshall, rowSet));

			} catch (SQLException e) {
				logger.write("ERROR", "SQLExcetion ", e);
			}
		}
		removeSentMessageID(msgIDList, limitCount);

		return result;
	}

	private void removeSentMessageID(List<String> msgIDList, int limitCount) {

		for (int i = 0; i < limitCount; i++) {
			// Removing index 0 repeatedly drops the first limitCount entries.
			msgIDList.remove(0);
		}
	}

    private void removeSentMessage(RequestNoReceiveMessage requestMessage, int limitCount) {
        for (int i = 0; i < limitCount; i++) {
            requestMessage.removeMessageID(0);
        }
    }

	private List<PublishableMessage> convertMessageFromString(List<List> rowSet) {
		// Null rows give null, which resultProcess treats as a failure.
		if (rowSet == null)
			return null;

		List<PublishableMessage> list = new ArrayList<PublishableMessage>();

		MarshallMessage marshall = new MarshallMessage();
		for (int rowCount = 0; rowCount < rowSet.size(); rowCount++) {
			list.add(makePublishableMessageFromDB(marshall, (List) rowSet.get(rowCount)));
		}
		return list;
	}

	/**
	 * Expects the row columns in this order: message ID, topic type, topic ID, marshalled user
	 * message. The message is rebuilt as a RELI action with its fields unmarshalled back to byte
	 * arrays; getBytes uses the platform default charset.
	 */
	private PublishableMessage makePublishableMessageFromDB(MarshallMessage marshall, List rowOfMessage) {
		XPMessageData message = new XPMessageData();
		String msgID = (String) rowOfMessage.get(0);
		String topicType = (String) rowOfMessage.get(1);
		String topicID = (String) rowOfMessage.get(2);
		String userMessage = (String) rowOfMessage.get(3);

		message.setAction(Constants.Action.RELI);
		message.setMessageId(msgID);
		message.setBTopicType(topicType.getBytes());
		message.setBTopicId(topicID.getBytes());
		message.setTopic(topicType, topicID);

		List<byte[]> bUserMessage = marshall.unmarshallingMsgField(userMessage);
		message.setByteFields(bUserMessage);
		PublishableMessage publishableMesage = new PublishableMessage(message);

		return publishableMesage;
	}

	@Override
	public void setMonitoringData(long duration) {
		// Records the duration against the request statistics, which keeps it apart from the
		// provided-message statistics.
		repositoryService.setMonitoringData(repositoryService.getRequestStatistics(), duration);

	}

	@Override
	public void increaseThreadCount() {
		repositoryService.increaseThreadCount(repositoryService.getRequestStatistics());
	}

	@Override
	public void deceaseThreadCount() {
		repositoryService.decreaseThreadCount(repositoryService.getRequestStatistics());

	}
}
