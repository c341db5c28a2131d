/*
 * Holds a fixed list of publisher servant slots and sends messages out to the connected servants.
 * startService fills maxServantNum null slots and, when a queue service name is set, starts a
 * daemon that pulls from that queue. handleMessage either pushes onto the queue or delivers at
 * once, and both paths end in internalHandleMessage. entryServant and ejectServant, synchronized
 * on the container, keep servantNum in step with the occupied slots and move an ejected servant's
 * publish count into publishCount. garbage() only reports dead servants; removing them is left to
 * the caller.
 */
package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.alvavia.xpush.service.publish.MiPlatformPublisherServant2;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

/**
 * 발송 컨테이너의 기본 구현.<br>
 * 최대 maxServantNum 개의 서번트 자리를 가지며, 받은 메시지를 큐를 거쳐 {@link #internalHandleMessage(Object)}로 넘긴다.
 */
public class DefaultPublishContainerService extends ServiceBase implements PublishContainer, IMessageReceiver {

	/** 서번트 자리. 빈 자리는 null. */
	protected List<PublisherServant> servants;
	/**
	 * This must be set before startService, because the slot list is sized from it and every loop
	 * indexes up to it.
	 */
	protected int maxServantNum = 1000;
	protected int servantNum = 0;
	/** 꺼낸 서번트의 발송 건수 합계 */
	protected long publishCount = 0L;

	protected ServiceName queueServiceName;
	protected MonitorablePushMessageQueueService queue;
	protected Daemon messageHandlerDaemon;

	protected ExecutorService threadPool;
	protected Selector selectorContainer;
	protected Daemon sendMessageHandlerDaemon;

	public void setMaxServantNum(int maxServantNum) {
		this.maxServantNum = maxServantNum;
	}

	public int getMaxServantNum() {
		return maxServantNum;
	}

	public int getServantNum() {
		return servantNum;
	}

	public int getVacantServantNum() {
		return maxServantNum - servantNum;
	}

	/**
	 * 컨테이너 전용 메시지 큐 서비스명을 설정한다. 없으면 메시지를 바로 처리한다.
	 */
	public void setQueueServiceName(ServiceName queueServiceName) {
		this.queueServiceName = queueServiceName;
	}

	/**
	 * @return 지금까지 발송한 메시지 수
	 */
	public long getPublishCount() {
		// The total starts from the counts of servants already ejected and adds the current counts
		// of servants still seated. For example, 40 from ejected servants plus 5 and 7 from two
		// seated ones gives 52.
		long count = publishCount;
		if (servants != null) {
			for (int i = 0; i < maxServantNum; i++) {
				PublisherServant servant = servants.get(i);
				if (servant != null) {
					count += servant.getPublishCount();
				}
			}
		}
		return count;
	}

	public void startService() throws Exception {
		// nCopies prefills every slot with null, so entryServant can find a free slot with
		// indexOf(null) and the loops can call get(i) for each i below maxServantNum.
		servants = Collections.synchronizedList(new ArrayList<PublisherServant>(Collections.<PublisherServant>nCopies(maxServantNum, null)));
		servantNum = 0;
		if (queueServiceName != null) {
			queue = (MonitorablePushMessageQueueService) ServiceManagerFactory.getServiceObject(queueServiceName);
			messageHandlerDaemon = new Daemon(new MessageHandler());
			messageHandlerDaemon.setName("Nimbus PublishContainerMessageHandlerDaemon " + getServiceNameObject());
			messageHandlerDaemon.start();
		}
	}

	/**
	 * 데몬을 멈추고 모든 서번트를 닫는다.
	 */
	public void stopService() throws Exception {
		if (messageHandlerDaemon != null) {
			messageHandlerDaemon.stop();
			messageHandlerDaemon = null;
		}
		if (sendMessageHandlerDaemon != null) {
			sendMessageHandlerDaemon.stop();
			sendMessageHandlerDaemon = null;
		}
		// Ejecting instead of just closing folds each servant's count into publishCount and
		// empties its slot.
		for (int i = 0; servants != null && i < maxServantNum; i++) {
			PublisherServant servant = servants.get(i);
			if (servant != null) {
				ejectServant(servant, "container stopped");
			}
		}
	}

	public void destroyService() throws Exception {
		if (selectorContainer != null) {
			try {
				selectorContainer.close();
			} catch (IOException e) {
				// ignore
			}
		}
		// With servants null, entryServant refuses new servants and the loop methods return early.
		servants = null;
	}

	/**
	 * 빈 자리에 서번트를 넣는다.
	 *
	 * @return 빈 자리가 없으면 false
	 */
	public synchronized boolean entryServant(PublisherServant servant) {
		if (servants == null) {
			return false;
		}
		// indexOf(null) takes the lowest free slot; -1 means all maxServantNum slots are taken.
		int index = servants.indexOf(null);
		if (index < 0) {
			return false;
		}
		// The servant is told its container before it appears in a slot, so a later eject by id
		// can be routed back to this container.
		servant.setContainer(this);
		servants.set(index, servant);
		servantNum++;
		return true;
	}

	public boolean ejectServant(PublisherServant servant) {
		return ejectServant(servant, null);
	}

	/**
	 * 서번트를 자리에서 빼고 닫는다.
	 *
	 * @param reason 로그에 남길 이유
	 * @return 이 컨테이너에 없는 서번트이거나 닫기에 실패하면 false
	 */
	public boolean ejectServant(PublisherServant servant, String reason) {
		synchronized (this) {
			// A servant that is not seated here, or a container already destroyed, gives -1, and
			// nothing changes.
			int index = servants == null ? -1 : servants.indexOf(servant);
			if (index < 0) {
				return false;
			}
			servants.set(index, null);
			servantNum--;
			// The final count is folded in while the lock is held, so the running total keeps it
			// after the slot is cleared.
			publishCount += servant.getPublishCount();
		}
		// Logging and close() run after the lock is released, so a slow close does not hold up
		// other entries and ejections.
		getLogger().write("TRACE", "publisher(" + servant.getId() + ") : connection closed. " + (reason == null ? "" : reason));
		return servant.close();
	}

	/**
	 * 살아있지 않은 서번트를 찾는다. 꺼내 닫는 것은 Publisher가 한다.
	 *
	 * @return 살아있지 않은 서번트
	 */
	public Set garbage() {
		Set<PublisherServant> garbages = new HashSet<PublisherServant>();
		if (servants == null) {
			return garbages;
		}
		for (int i = 0; i < maxServantNum; i++) {
			PublisherServant servant = servants.get(i);
			if (servant != null && !servant.isAlive()) {
				garbages.add(servant);
			}
		}
		return garbages;
	}

	/**
	 * 메시지를 큐에 넣는다. 큐가 없으면 바로 처리한다.
	 */
	public void handleMessage(Object msg) {
		// With a queue, the caller returns as soon as the message is queued, and the
		// MessageHandler daemon delivers it on its own thread.
		if (queue != null) {
			queue.push(msg);
		} else {
			internalHandleMessage(msg);
		}
	}

	/**
	 * 접속 중인 모든 서번트에 메시지를 보낸다.
	 */
	protected void internalHandleMessage(Object msg) {
		if (servants == null || msg == null) {
			return;
		}
		for (int i = 0; i < maxServantNum; i++) {
			PublisherServant servant = servants.get(i);
			if (servant != null && servant.isConnect()) {
				// A send failure on one servant is logged, and the loop goes on to the remaining
				// slots.
				try {
					servant.sendMessage(msg);
				} catch (MessageSendException e) {
					getLogger().write("TRACE", "publisher(" + servant.getAllIpInfo() + ") : exception occured.", e);
				}
			}
		}
	}

	/**
	 * 저장된 신뢰성(RELI) 메시지를 그 토픽을 구독한 서번트의 큐에 넣는다.
	 */
	public void putMessageToQueue(PublishableMessage message) {
		if (servants == null || message == null) {
			return;
		}
		for (int i = 0; i < maxServantNum; i++) {
			PublisherServant servant = servants.get(i);
			// Only connected MiPlatformPublisherServant2 servants that are subscribed to the
			// message's type and id get it; all other servants are skipped.
			if (servant instanceof MiPlatformPublisherServant2 && servant.isConnect()
					&& ((MiPlatformPublisherServant2) servant).isSubscribed(message.getMessageType(), message.getMessageId())) {
				((MiPlatformPublisherServant2) servant).putMessageToQueue(message);
			}
		}
	}

	/**
	 * 새 서번트의 채널을 등록할 수 있도록 selector를 깨운다.
	 */
	public void executeSelectorWakeup() {
		if (selectorContainer != null) {
			selectorContainer.wakeup();
		}
	}

	/**
	 * 컨테이너 큐에서 메시지를 꺼내 처리한다.
	 */
	protected class MessageHandler implements DaemonRunnable {

		public boolean onStart() {
			return true;
		}

		public boolean onStop() {
			return true;
		}

		public boolean onSuspend() {
			return true;
		}

		public boolean onResume() {
			return true;
		}

		public Object provide(DaemonControl ctrl) throws Throwable {
			return queue.get();
		}

		public void consume(Object obj, DaemonControl ctrl) throws Throwable {
			if (obj == null) {
				return;
			}
			internalHandleMessage(obj);
		}

		public void garbage() {
		}
	}
}
