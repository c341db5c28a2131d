package com.alvavia.xpush.api;

import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.fw.service.publish.PublishProtocol;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.provider.SocketPushMessageProviderProtocolService;
import com.alvavia.xpush.service.provider.SocketPushMessageProviderService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

/**
 * <pre>
 * 서비스 Helper에서 메시지 발송 액션을 수행하기 위한 목적으로 구현
 * 관리차원에서 PUSH server에서 client들이 남아있는지 알아보기 위해 발송한 메시지를 받아 PUSH를 받아야하는 client들을 알아보기 위해서 
 * protocolService를 제공함
 * </pre>
 */
public abstract class EmbeddedMessageProviderActor {
	
	/**
	 * Set through setProtocol; provideMessage(PushMessage) publishes through it, so setProtocol
	 * must be called first.
	 */
	protected SocketPushMessageProviderProtocolService	protocolService				= null;
	protected Logger									logger						= null;
	protected MonitorablePushMessageQueueService			queues						= null;
	protected String									providerIpPort				= null;
	
	private IOUtil											ioUtil						= new IOUtil();
	
	/** 시작 **/
	public abstract void start();
	
	/** 멈춤 **/
	public abstract void stop();
	
	/**
	 * <pre>
	 * PushMessageQueueService를 설정한다.
	 * MonitorablePushMessageQueueService 메시지를 호출자 본인 이외에 PUSH 메시징을 받아야하는 client들에게 메시지를 전송하기 위해 필요함
	 * </pre>
	 * 
	 * @param queues
	 */
	public final void setQueues(MonitorablePushMessageQueueService queues) {
		this.queues = queues;

		// The service named "SocketPushMessageProvider" under "PushServer" must already be
		// registered when setQueues runs, because its port is read here.
		SocketPushMessageProviderService providerService = (SocketPushMessageProviderService) ServiceManagerFactory.getServiceObject("PushServer", "SocketPushMessageProvider");
		providerIpPort = getLocalServerIp() + ":" + providerService.getPort();
	}
	
	/**
	 * <pre>
	 * Logger를 설정한다.
	 * </pre>
	 * 
	 * @param logger
	 */
	public final void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	/**
	 * <pre>
	 * protocol service를 설정한다.
	 * </pre>
	 * 
	 * @param protocol
	 */
	public final void setProtocol(PublishProtocol protocol) {
		this.protocolService = (SocketPushMessageProviderProtocolService) protocol;
	}
	
	/**
	 * <pre>
	 * 메시지를 처리한다. PUSH client에 메시지를 전송하기 위해 별도의 큐(pushMessageQueueService)에 전송함
	 * </pre>
	 * 
	 * @param message
	 */
	protected final void provideMessage(PushMessage message) {
		// A null message is ignored without logging.
		if(message == null)
			return;
		
		PublishableMessage pushQueueMssage = new PublishableMessage(message);
		if (this.logger.isDebugWrite()) {
			this.logger.write("DEBUG", "provider(embedded) : got push message, message=" + pushQueueMssage.getDebugString());
		}
		// The queued data carries this node's ip:port as its session id.
		pushQueueMssage.getData().setSessionId(this.providerIpPort);
		XPMessageData dataMessage = pushQueueMssage.getData();
		dataMessage.setRecvTimeMilisec(System.currentTimeMillis());
		
		// RELI 타입이면 메시지 ID를 새로 발급함
		if(message.getActionType().equals("RELI")) {
			// The id is generated before both publishing steps below, so the local publish already
			// sees the new id.
			dataMessage.generateMessageId();
		}
		
		// Clients on this node are served first, then the message is queued for the other nodes.
		this.protocolService.publishToNode(dataMessage); // localServer에 있는 client들에게 전송
		
		this.queues.push(pushQueueMssage); // 다른 node에 있는 client들에게 전송
	}
	
	/**
	 * Unlike the PushMessage variant, this only queues the message. It does not publish to local
	 * clients, set the session id or stamp the receive time.
	 */
	protected final void provideMessage(XPMessageData message) {
		if(message == null)
			return;
		
		PublishableMessage pushQueueMssage = new PublishableMessage(message);
		// XPMessageData안에 간이 dom이 존재하지 않기때문에 여기서 dom을 만들어줘야함
		// 일단 XPushMessage로 부터 Data를 받은 상태이기 때문에 간이 dom을 해당 data의 body로부터 생성함
		pushQueueMssage.compile();
		if (this.logger.isDebugWrite()) {
			this.logger.write("DEBUG", "provider(embedded) : got push message, message=" + pushQueueMssage.getDebugString());
		}
		
		this.queues.push(pushQueueMssage);
	}
	
	/**
	 * A public address (not loopback, link-local or site-local) is returned at once. Otherwise the
	 * first site-local address wins, e.g. 192.168.0.10. Returns null if neither exists or the
	 * interfaces cannot be listed.
	 */
	private String getLocalServerIp() {
		String ipAddress = null;
		NetworkInterface networkInterface = null;
		try {
			Enumeration<NetworkInterface> ie = NetworkInterface.getNetworkInterfaces();
			while (ie.hasMoreElements()) {
				networkInterface = (NetworkInterface) ie.nextElement();
				Enumeration<InetAddress> ia = networkInterface.getInetAddresses();
				while (ia.hasMoreElements()) {
					InetAddress address = (InetAddress) ia.nextElement();
					if (!address.isLoopbackAddress() && !address.isLinkLocalAddress() && !address.isSiteLocalAddress()) {
						ipAddress = address.getHostAddress().toString();
						return ipAddress;
					} else if (ipAddress == null && address.isSiteLocalAddress()) {
						ipAddress = address.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return ipAddress;
	}
}
