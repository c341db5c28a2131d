/*
 * Runs the publisher side. It binds a non-blocking server socket, keeps an id-keyed map of
 * registered servants, and places each servant in one of the publish containers. entryServant
 * picks the container with the most free slots, seats the servant, records it by id and reports
 * the user online. ejectServant reverses this and reports the user offline before the container
 * ejects and closes the servant. The ServantGarbager daemon periodically asks every container for
 * dead servants and ejects each one by id. MessageHandler gives subclasses a queue-reading daemon
 * whose consume step they supply.
 */
package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.fw.io.ProtocolUser;
import com.alvavia.xpush.fw.io.Servant;
import com.alvavia.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.alvavia.xpush.message.SocketProperties;
import com.alvavia.xpush.service.connection.ConnectionManagerService;
import com.alvavia.xpush.service.connection.User;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;

/**
 * Publisher 서버의 기본 구현.<br>
 * 접속을 받는 포트, 컨테이너 목록, ID("ip:port")별 서번트를 관리하는 {@link ProtocolUser}이다.
 * 컨테이너와 데몬의 생성은 서브클래스의 startService에서 한다.
 */
public class DefaultPublisherService extends ServiceBase implements ProtocolUser {

	protected int port = 0;
	protected String serverBindAddress;
	protected int webPort = 0;
	protected boolean isKeepAlive = true;

	protected Selector selector;
	protected ServerSocketChannel serverSocketChannel;
	protected Daemon socketReader;

	protected Map<String, Servant> servants = Collections.synchronizedMap(new HashMap<String, Servant>());

	protected int containerNum = 1;
	protected List<PublishContainer> containerList;
	protected ServiceName publishContainerFactoryServiceName;
	protected PublishContainerFactory publishContainerFactory;

	protected ServiceName protocolServiceName;
	protected PublishProtocol publishProtocol;
	protected ServiceName nettyProtocolServiceName;
	protected PublishProtocol nettyPublishProtocol;

	protected long servantGarbageInterval = 1000L;
	protected Daemon servantGarbager;

	protected ServiceName queueServiceNames;
	protected MonitorablePushMessageQueueService queues;
	protected Daemon messageHandlers;

	protected SocketProperties socketProperties;

	protected ServiceName connectionManagerServiceName;

	public void setPort(int port) {
		this.port = port;
	}

	public void setServerBindAddress(String serverBindAddress) {
		this.serverBindAddress = serverBindAddress;
	}

	/**
	 * 웹 관리 화면(Jetty)의 포트를 설정한다. 0 이하이면 기동하지 않는다.
	 */
	public void setWebPort(int webPort) {
		this.webPort = webPort;
	}

	public int getWebPort() {
		return webPort;
	}

	public void setKeepAlive(boolean isKeepAlive) {
		this.isKeepAlive = isKeepAlive;
	}

	public void setContainerNum(int containerNum) {
		this.containerNum = containerNum;
	}

	/**
	 * @return 발송 컨테이너 목록
	 */
	public List<PublishContainer> getContainer() {
		return containerList;
	}

	public void setPublishContainerFactoryServiceName(ServiceName name) {
		this.publishContainerFactoryServiceName = name;
	}

	public ServiceName getPublishContainerFactoryServiceName() {
		return publishContainerFactoryServiceName;
	}

	public void setProtocolServiceName(ServiceName name) {
		this.protocolServiceName = name;
	}

	public ServiceName getProtocolServiceName() {
		return protocolServiceName;
	}

	public void setNettyProtocolServiceName(ServiceName name) {
		this.nettyProtocolServiceName = name;
	}

	public PublishProtocol getPublishProtocol() {
		return publishProtocol;
	}

	public PublishProtocol getNettyPublishProtocol() {
		return nettyPublishProtocol;
	}

	/**
	 * 접속한 사용자를 알릴 ConnectionManager 서비스명을 설정한다. 없으면 알리지 않는다.
	 */
	public void setConnectionManagerServiceName(ServiceName name) {
		this.connectionManagerServiceName = name;
	}

	/**
	 * 서번트 사용자의 접속(online) 또는 종료를 ConnectionManager에 알린다.
	 */
	protected void online(Servant servant, boolean online) {
		// Nothing is reported when no ConnectionManager is configured, when the servant is not a
		// MonitorableServant, or when it has no user profile.
		if (connectionManagerServiceName == null || !(servant instanceof MonitorableServant)
				|| ((MonitorableServant) servant).getUserProfile() == null) {
			return;
		}
		ConnectionManagerService manager = (ConnectionManagerService) ServiceManagerFactory.getServiceObject(connectionManagerServiceName);
		User user = new User();
		// A fresh User carrying only the profile id is passed, and the servant id (ip:port)
		// identifies the connection.
		user.setUserID(((MonitorableServant) servant).getUserProfile().getId());
		if (online) {
			manager.addConnectionInfo(user, servant.getId());
		} else {
			manager.removeConnectionInfo(user, servant.getId());
		}
	}

	/**
	 * 살아있지 않은 서번트를 정리하는 주기(ms)를 설정한다. 0 이하이면 정리하지 않는다.
	 */
	public void setServantGarbageInterval(long interval) {
		this.servantGarbageInterval = interval;
	}

	/**
	 * Provider가 넣은 메시지를 꺼낼 큐 서비스명을 설정한다.
	 */
	public void setQueueServiceNames(ServiceName name) {
		this.queueServiceNames = name;
	}

	/**
	 * 소켓 옵션({@link SocketProperties}의 기본값)을 만든다.
	 */
	protected void socketOption() {
		socketProperties = new SocketProperties();
	}

	/**
	 * ServerBindAddress:Port 에 바인드하고 OP_ACCEPT로 selector에 등록한다.
	 * ServerBindAddress가 없으면 로컬 호스트 주소를 쓴다.
	 */
	protected void initSelector() throws IOException {
		selector = SelectorProvider.provider().openSelector();
		serverSocketChannel = ServerSocketChannel.open();
		serverSocketChannel.configureBlocking(false);
		// socketOption() must have run before this; otherwise socketProperties is null here.
		socketProperties.setProperties(serverSocketChannel.socket());
		// Without a configured address the socket binds to InetAddress.getLocalHost(); a port of 0
		// lets the system choose one.
		InetAddress inetAddress = serverBindAddress == null ? InetAddress.getLocalHost() : InetAddress.getByName(serverBindAddress);
		serverSocketChannel.socket().bind(new InetSocketAddress(inetAddress, port));
		serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
	}

	protected void closeSelector() {
		// The listening channel is closed before the selector, and a failure in either close is
		// ignored so the other close still runs.
		if (serverSocketChannel != null) {
			try {
				serverSocketChannel.close();
			} catch (IOException e) {
				// ignore
			}
		}
		if (selector != null) {
			try {
				selector.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * 빈 자리가 가장 많은 컨테이너에 서번트를 넣고 ID로 등록한다.
	 * 프로토콜이 없는 서번트에는 소켓 서번트면 Publish 프로토콜을, 아니면 Netty 프로토콜을 설정한다.
	 *
	 * @return 모든 컨테이너가 가득 찬 경우 false
	 */
	public synchronized boolean entryServant(Servant servant) {
		// Anything that is not a PublisherServant is rejected, as is every servant that arrives
		// before the container list exists.
		if (!(servant instanceof PublisherServant) || containerList == null) {
			return false;
		}
		PublisherServant publisherServant = (PublisherServant) servant;
		if (publisherServant.getProtocol() == null) {
			// A servant without a socket channel gets the Netty protocol when one is configured;
			// every other case, including a missing Netty protocol, gets the socket protocol.
			publisherServant.setProtocol(publisherServant.getSocketChannel() == null && nettyPublishProtocol != null ? nettyPublishProtocol : publishProtocol);
		}

		PublishContainer target = null;
		// Because vacant starts at 0, a container qualifies only if it has at least one free slot,
		// and a tie keeps the earlier container. For example, vacancies 3, 5, 5 pick the second
		// container.
		int vacant = 0;
		synchronized (containerList) {
			for (PublishContainer container : containerList) {
				if (container.getVacantServantNum() > vacant) {
					vacant = container.getVacantServantNum();
					target = container;
				}
			}
		}
		// The chosen container can still refuse, for instance after it has been destroyed, and
		// then nothing is registered.
		if (target == null || !target.entryServant(publisherServant)) {
			return false;
		}
		// The map entry is made only after a container has accepted the servant, so this method
		// never registers an unseated servant.
		servants.put(publisherServant.getId(), publisherServant);
		online(publisherServant, true);
		return true;
	}

	public boolean ejectServant(String id) {
		return ejectServant(id, null);
	}

	/**
	 * 서번트를 컨테이너에서 꺼내 닫고 등록을 지운다.
	 */
	public boolean ejectServant(String id, String reason) {
		// Removing from the map first means a second eject of the same id finds nothing and
		// returns true without closing again.
		Servant servant = servants.remove(id);
		if (servant == null) {
			return true;
		}
		// The offline report runs while the user profile is still readable, before the container
		// or close() tears the servant down.
		online(servant, false);
		// Servants seated in a container are ejected through it, so their slot and publish count
		// are released; other servants are just closed.
		PublishContainer container = servant instanceof PublisherServant ? ((PublisherServant) servant).getContainer() : null;
		if (container != null) {
			return container.ejectServant((PublisherServant) servant, reason);
		}
		return servant.close();
	}

	public Servant findServant(String id) {
		return servants.get(id);
	}

	/**
	 * 주기적으로 각 컨테이너의 살아있지 않은 서번트(소켓 종료, keep-alive 시간 초과)를 정리한다.
	 */
	protected class ServantGarbager implements DaemonRunnable {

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
			try {
				// The daemon sleeps between passes. An interrupt returns null, which consume
				// treats as nothing to do for that pass.
				Thread.sleep(servantGarbageInterval);
			} catch (InterruptedException e) {
				return null;
			}
			// A snapshot array is handed over, so the scan does not iterate containerList while it
			// may be changing.
			return containerList == null ? null : containerList.toArray(new PublishContainer[0]);
		}

		public void consume(Object obj, DaemonControl ctrl) throws Throwable {
			if (obj == null) {
				return;
			}
			for (PublishContainer container : (PublishContainer[]) obj) {
				Set garbages = container.garbage();
				if (garbages == null) {
					continue;
				}
				// ejectServant 로 알린 뒤 닫는다: 닫으면 서번트의 사용자 정보가 지워진다
				for (Object garbage : garbages) {
					// Ejecting by id goes through the map, so a servant already removed by another
					// eject is skipped.
					ejectServant(((Servant) garbage).getId(), "not alive");
				}
			}
		}

		public void garbage() {
		}
	}

	/**
	 * Provider 메시지 큐에서 메시지를 꺼낸다. 처리(consume)는 서브클래스에서 한다.
	 */
	protected abstract class MessageHandler implements DaemonRunnable {

		protected MonitorablePushMessageQueueService queue;

		public MessageHandler(MonitorablePushMessageQueueService queue) {
			this.queue = queue;
		}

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
			// Each call takes one message from the queue given to the constructor; subclasses
			// supply consume.
			return queue.get();
		}

		public void garbage() {
		}
	}
}
