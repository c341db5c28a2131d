package com.alvavia.xpush.fw.service.provider;

import com.alvavia.xpush.api.ReceivedMessageProcessor;
import com.alvavia.xpush.fw.service.publish.Publishable;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.fw.service.publish.PublishableMessageSet;
import com.alvavia.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.alvavia.xpush.fw.service.queue.PushMessageQueueService;
import com.alvavia.xpush.service.provider.Convert;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;

/** Provider로부터 메시지가 유입되었을 때 메시지 처리를 담당하는 큐서비스로 전달하는 일을하는 서비스
 */
public abstract class DefaultPushMessageProviderService extends ServiceBase implements
		PushMessageProvider {

	/**
	 * The queue is looked up by this name at start; when it is null, a queue set with setQueues is
	 * used instead.
	 */
	protected ServiceName queueServiceNames;
	protected ServiceName repositoryQueueServiceName;
	
	protected MonitorablePushMessageQueueService queues;
	protected PushMessageQueueService repositoryQueues;

	/**
	 * pojo형태로 받은 메시지를 입력하는 큐 서비스 서비스 이름 객체 설정
	 * 
	 * @param serviceName 큐 서비스 서비스 이름 객체
	 */
	public void setQueueServiceNames(ServiceName serviceName) {
		queueServiceNames = serviceName;
	}

	/**
	 * 설정된 큐 서비스 서비스 이름 객체 리턴
	 * 
	 * @return 설정된 큐 서비스 서비스 이름 객체
	 */
	public ServiceName getQueueServiceNames() {
		return queueServiceNames;
	}
	/**
	 * 저장소 큐 서비스 서비스 이름 객체 설정
	 * 
	 * @param serviceName 저장소 큐 서비스 서비스 이름 객체
	 */
	public void setRepositoryQueueServiceName(ServiceName serviceName) {
		repositoryQueueServiceName = serviceName;
	}

	/**
	 * 설정된 저장소 큐 서비스 서비스 이름 객체 리턴
	 * 
	 * @return 설정된 저장소 큐 서비스 서비스 이름 객체
	 */
	public ServiceName getRepositoryQueueServiceName() {
		return repositoryQueueServiceName;
	}
	/**
	 * 큐 서비스 서비스 직접설정
	 */
	public void setQueues(MonitorablePushMessageQueueService queues) {
		this.queues = queues;
	}

	/**
	 * 큐 서비스 객체를 리턴
	 * 
	 * @return 큐 서비스 객체
	 */
	public MonitorablePushMessageQueueService getQueues() {
		return queues;
	}

	@Override
	public void startService() throws Exception {
		// A configured name takes precedence over a queue set directly. The named service must be
		// a MonitorablePushMessageQueueService, or the cast fails.
		if(queueServiceNames != null){
			queues = (MonitorablePushMessageQueueService) ServiceManagerFactory
				.getServiceObject(queueServiceNames);
		}
		// Start fails unless a queue was found by name or set directly.
		if(queues == null){
			throw new IllegalArgumentException("QueueServiceNames or Queue must be specified.");
		}
		setQueues(queues);
		
		// The repository queue is optional and stays null when no name is set.
		if(repositoryQueueServiceName != null){
			repositoryQueues = (PushMessageQueueService) ServiceManagerFactory.getServiceObject(repositoryQueueServiceName);
		}
		
        // When a class name is set, a new instance loaded through the context class loader
        // replaces any processor set directly. The class needs a public no-argument constructor.
        if (receivedProcessorNames != null)
        	receivedProcessor = (ReceivedMessageProcessor)Thread.currentThread().getContextClassLoader().loadClass(receivedProcessorNames).newInstance();
	}

	@Override
	public void receiveMessage(Publishable publishable) {
        // The processor sees every message, with a set split into its single messages, before
        // queueing and even when no queue is defined.
        if (receivedProcessor != null) {
        	Publishable[] received = publishable instanceof PublishableMessageSet ? ((PublishableMessageSet) publishable).getPublishableMessages() : new Publishable[] {publishable};
        	for (Publishable p : received)
    			receivedProcessor.receive(Convert.toPushMessage(p));
        }

		if (queues == null) {
			getLogger().write("ERROR", "queue is not defined. message not pushed");
			return;
		}

		if (getLogger().isDebugWrite()) {
			getLogger().write("DEBUG", ((PublishableMessage) publishable).getData().print("Provider message attribute"));
		}
		
		// A message the queue refuses is only logged at DEBUG and is not retried here.
		if(!queues.push(publishable))
			getLogger().write("DEBUG",
				((PublishableMessage) publishable).getData().print(
				"Provider message can't pushed to main queue"));
	}

	@Override
	public void receiveMessage(Publishable[] publishables) {
		// Messages are handed on one at a time in array order.
		for (int i = 0; i < publishables.length; i++) {
			Publishable publishable = publishables[i];
			receiveMessage(publishable);
		}
	}
	
    private String receivedProcessorNames = null;
	public String getReceivedMessageProcessorClassName() {return receivedProcessorNames;}
	public void setReceivedMessageProcessorClassName(String cn) {receivedProcessorNames = cn;}
	
    private ReceivedMessageProcessor receivedProcessor = null;
	public ReceivedMessageProcessor getReceivedMessageProcessor() {return receivedProcessor;}
	public void setReceivedmessageProcessor(ReceivedMessageProcessor p) {receivedProcessor = p;}

	/** The open client channels of a selector about to be reopened, with their attachments. */
	protected static Map<SocketChannel, Object> clientsOf(Selector selector) {
		Map<SocketChannel, Object> clients = new HashMap<SocketChannel, Object>();
		try {
			for (SelectionKey key : selector.keys()) {
				if (key.channel() instanceof SocketChannel && key.channel().isOpen()) {
					clients.put((SocketChannel) key.channel(), key.attachment());
				}
			}
		} catch (ClosedSelectorException e) {
			//ignore
		}
		return clients;
	}

	/** Registers the clients for reading on the reopened selector; one it refuses is closed. */
	protected static void registerClients(Map<SocketChannel, Object> clients, Selector selector) {
		for (Map.Entry<SocketChannel, Object> client : clients.entrySet()) {
			try {
				client.getKey().register(selector, SelectionKey.OP_READ, client.getValue());
			} catch (IOException e) {
				close(client.getKey());
			}
		}
	}

	/** Closes the clients when the selector could not be reopened. */
	protected static void closeClients(Map<SocketChannel, Object> clients) {
		for (SocketChannel client : clients.keySet()) {
			close(client);
		}
	}

	/**
	 * Close errors are ignored so that one failing client does not stop a loop over the others.
	 */
	private static void close(SocketChannel client) {
		try {
			client.close();
		} catch (IOException e) {
			//ignore
		}
	}
	
}
