package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.notification.connector.ApnsConnector;
import com.alvavia.xpush.service.notification.connector.ProxyConnector;
import com.alvavia.xpush.service.notification.type.NotificationMessage;
import com.alvavia.xpush.service.notification.util.PathUtil;
import com.alvavia.xpush.service.repository.RepositoryService;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;

/**
 * ApnsNotifierService.java
 *
 * 이 클래스는 apns로 보낼 메시지를 받아 이를 전송하는 {@link NotificationReceiver}의 구현체 클래스.
 *
 * 다음과 같은 설정값을 가진다.
 * <ul>
 * <li>keystore 생성 패스워드 {@link #getKeystorePassword()} </li>
 * <li>keystore 파일 경로 {@link #getKeystorePath()}</li>
 * <li>재시도 횟수 {@link #getRetries()}</li>
 * </ul>
 *
 * 의존하는 서비스는 다음과 같다.
 * <ul>
 * <li>{@link #apnsMessageQueueService}는 apns로 전달할 메시지의 버퍼링 역할을 한다.</li>
 * <li>{@link #dbcpService}는 전송 이력 처리를 위한 DB 연결을 제공한다.</li>
 * </ul>
 *
 */
public class ApnsNotifierService extends ServiceBase implements NotificationReceiver, ApnsNotifierServiceMBean {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 22461128324627953L;

	/** The apns notifier. */
	private ApnsNotifier apnsNotifier;

	/** The multi app apns notifier. */
	private ApnsNotifierMultiApp apnsNotifierMultiApp;

	/** The notifier daemon. */
	private Daemon transmitterDaemon;

	/** The apns notifiable queue. */
	private ApnsNotifiableQueueService apnsMessageQueueService;

	/** The dbcp service. */
	private DBCPService dbcpService;

	/** Apns 전송을 위한 연결을 담당하는 구현체 */
	private ApnsConnector apnsConnector;

	private ApnsResultProcessor apnsResultProcessor;

	/** The apns notifiable queue service name. */
	private ServiceName apnsMessageQueueServiceName;

	/** The dbcp service name. */
	private ServiceName dbcpServiceName;

	/** The apns connector name. */
	private String apnsConnectorName;

	/** apns keystore 경로 */
	private String keystorePath;

	/** The keystorepassword. */
	private String keystorepassword;

	/** The retries. */
	private int retries;
	private boolean production;
	private boolean badge;
	private String sound = "default";
	/** The notifiable message queue. */
	private Queue<NotificationMessage> notifiableMessageQueue;
	private String keystoreType;

	///////////////////////////////////////////////////////////
	// Proxy 설정
	///////////////////////////////////////////////////////////
	private String proxyHost;
	/**
	 * -1 leaves the proxy disabled, since only a positive port enables it.
	 */
	private int proxyPort = -1;
	/**
	 * Defaults to true. The common attribute service, when configured, overwrites it at start.
	 */
	boolean isBadgeOnlyStateZero = true;

	boolean isMultiApp = false;
	String[] apnsInfo = null;

	/////////////////////////////////////////////////////////////
	// 마이그레이션
	/////////////////////////////////////////////////////////////
	private ServiceName notificationAttributeCommonServiceName;
	private NotificationAttributeCommonService notificationAttributeCommonService;

	private String pushedApnsNotificationProcessorName;
	private PushedApnsNotificationProcessor pushedApnsNotificationProcessor;

	MBeanServer MBserver = null;
	ObjectName objectApnsNotificationName = null;
	/**
	 * @see jp.ossc.nimbus.core.ServiceBase#createService()
	 */
	@Override
	public void createService() throws Exception {
		super.createService();
	}

	/**
	 * 메세지 큐를 비운다.
	 *
	 * @see jp.ossc.nimbus.core.ServiceBase#destroyService()
	 */
	@Override
	public void destroyService() throws Exception {
		// Messages still queued here are discarded without being sent.
		if (notifiableMessageQueue != null) {
			notifiableMessageQueue.clear();
			notifiableMessageQueue = null;
		}
	}

	/**
	 * 메세지를 처리하는 리스너의 기동을 위한, 디먼스레드를 시작한다.
	 *
	 * @see jp.ossc.nimbus.core.ServiceBase#startService()
	 */
	@Override
	public void startService() throws Exception {

		//1. 마이그레이션
		if (notificationAttributeCommonServiceName != null) {

			// When a common attribute service is named, its multi-app, badge, badge-zero and retry
			// values replace whatever the setters stored, so these four settings must be changed
			// in that service.
			this.setNotificationAttributeCommonService((NotificationAttributeCommonService)ServiceManagerFactory.getServiceObject(notificationAttributeCommonServiceName));
			/////////////////////////////////////////////////////
			this.isMultiApp = notificationAttributeCommonService.getIsMultiApp();
			this.badge = notificationAttributeCommonService.getBadge();
			this.isBadgeOnlyStateZero = notificationAttributeCommonService.getIsBadgeOnlyStateZero();
			this.retries = notificationAttributeCommonService.getRetries();
		}

		//1. 메세지를 담을 큐를 준비한다.
		if (notifiableMessageQueue == null) {
			// The queue is kept across stop and start and is emptied only by destroyService, so
			// messages still queued at a stop are handed to the next notifier.
			notifiableMessageQueue = new LinkedBlockingQueue<NotificationMessage>();
		}

		if (apnsMessageQueueServiceName != null) {
			this.setApnsMessageQueueService((ApnsNotifiableQueueService) ServiceManagerFactory
					.getServiceObject(apnsMessageQueueServiceName));
		}

		if(apnsConnectorName != null) {
			// The connector class is loaded by name through the context class loader and must have
			// a public no-argument constructor.
			apnsConnector = (ApnsConnector) Thread
					.currentThread().getContextClassLoader().loadClass(apnsConnectorName).newInstance();

			String keystoreFile = PathUtil.attachXpushHome(getKeystorePath());

			// 만약 단일 앱이면..
			if (!isMultiApp) {
				apnsConnector.setKeystore(keystoreFile);
				apnsConnector.setPassword(getKeystorePassword());
				apnsConnector.setKeystoreType(getKeystoreType());

				// 만약 멀티 앱이면...
			} else {
				// In multi-app mode the keystore settings are not used, and apnsInfo must be
				// non-null.
				int lengthApnsInfo = apnsInfo.length;
				InfoApnsService[] infoApnsServiceArray = new InfoApnsService[apnsInfo.length];

				for (int i = 0; i < apnsInfo.length; i++) {
					// Each apnsInfo entry is a service name looked up in this service's own
					// manager, not through a ServiceName as for the other dependencies.
					infoApnsServiceArray[i] = (InfoApnsService) ServiceManagerFactory.findManager(this.getServiceManagerName())
							.getServiceObject(apnsInfo[i]);
				}
				apnsConnector.setInfoApnsService(infoApnsServiceArray);
			}

			apnsConnector.setProduction(getProduction());
			apnsConnector.setBadge(getBadge());
			apnsConnector.setSound(getSound());
			apnsConnector.setLogger(getLogger());

			// The proxy is applied only when a host and a positive port are both set and the
			// connector implements ProxyConnector. Otherwise the setting has no effect, and the
			// default port of -1 keeps it off.
			if (proxyHost != null && proxyPort 	> 0 && apnsConnector instanceof ProxyConnector) {
				InetSocketAddress proxyAddr = new InetSocketAddress(proxyHost, proxyPort);
				Proxy proxy = new Proxy(Proxy.Type.SOCKS, proxyAddr);

				((ProxyConnector)apnsConnector).setProxy(proxy);

				getLogger().write("INFO", getServiceName() + String.format(": Proxy: [%s:%d].", proxyHost, proxyPort));
			}
		}

		if (dbcpServiceName != null) {
			dbcpService = (DBCPService) ServiceManagerFactory.getServiceObject(dbcpServiceName);
		}

		if (pushedApnsNotificationProcessorName != null) {
			pushedApnsNotificationProcessor = (PushedApnsNotificationProcessor) Thread.currentThread()
					.getContextClassLoader().loadClass(pushedApnsNotificationProcessorName).newInstance();
		}

		// The notifier chain is built only while no daemon exists, so a repeated start keeps the
		// current notifier, connector and result processor.
		if (transmitterDaemon == null) {

			if (isMultiApp == false) {
				apnsNotifier = new ApnsNotifier();
				apnsNotifier.setNotifiableMessageQueue(this.notifiableMessageQueue);
				apnsNotifier.setApnsNotifiableQueueService(this.apnsMessageQueueService);
				apnsNotifier.setPushedApnsNotificationProcessor(this.pushedApnsNotificationProcessor);

				// apns 전송후 결과 처리를 위한 핸들러를 설정한다.
				NotificationHistoryManager handler = new NotificationHistoryManager();
				// One handler is shared by the connector and the result processor, so both write
				// history through the same DB and repository setup.
				handler.setDbcpService(getDbcpService());
				// repository를 설정
				handler.setRepositoryService((RepositoryService) ServiceManagerFactory.getServiceObject("PushServer",
						"RepositoryService"));
				handler.setLogger(getLogger());
				handler.setIsBadgeOnlyStateZero(isBadgeOnlyStateZero);

				// apnsConnector must be non-null here, so apnsConnectorName is required whenever
				// the daemon is created.
				apnsConnector.setNotificationHistoryManager(handler);

				apnsNotifier.setConnector(apnsConnector);

				// 결과 처리를 위한 루틴을 추가한다
				apnsResultProcessor = new ApnsResultProcessor();
				apnsResultProcessor.setNotificationHistoryManager(handler);
				apnsResultProcessor.setLogger(getLogger());
				apnsNotifier.setResultProcessor(apnsResultProcessor);

				apnsNotifier.setLogger(this.getLogger());

				transmitterDaemon = new Daemon(apnsNotifier);
				transmitterDaemon.setName("ApnsNotifier Daemon");
				transmitterDaemon.start();

				getLogger().write("TRACE", getServiceName() + ": " + transmitterDaemon.getName() + " is started");

			} else {
				apnsNotifierMultiApp = new ApnsNotifierMultiApp();
				apnsNotifierMultiApp.setNotifiableMessageQueue(this.notifiableMessageQueue);
				apnsNotifierMultiApp.setApnsNotifiableQueueService(this.apnsMessageQueueService);
				apnsNotifierMultiApp.setPushedApnsNotificationProcessor(this.pushedApnsNotificationProcessor);

				// apns 전송후 결과 처리를 위한 핸들러를 설정한다.
				NotificationHistoryManager handler = new NotificationHistoryManager();
				handler.setDbcpService(getDbcpService());
				// repository를 설정
				handler.setRepositoryService((RepositoryService) ServiceManagerFactory.getServiceObject("PushServer",
						"RepositoryService"));
				handler.setLogger(getLogger());
				handler.setIsBadgeOnlyStateZero(isBadgeOnlyStateZero);

				apnsConnector.setNotificationHistoryManager(handler);

				apnsNotifierMultiApp.setConnector(apnsConnector);

				// 결과 처리를 위한 루틴을 추가한다
				apnsResultProcessor = new ApnsResultProcessor();
				apnsResultProcessor.setNotificationHistoryManager(handler);
				apnsResultProcessor.setLogger(getLogger());
				apnsNotifierMultiApp.setResultProcessor(apnsResultProcessor);

				this.apnsNotifierMultiApp.setLogger(this.getLogger());

				transmitterDaemon = new Daemon(this.apnsNotifierMultiApp);
				transmitterDaemon.setName("apnsNotifierMultiApp Daemon");
				transmitterDaemon.start();
				getLogger().write("TRACE", getServiceName() + ": " + transmitterDaemon.getName() + " is started");

			}
		}
		getLogger().write("INFO", getServiceName() + " is started");
		getLogger().write("TRACE", getServiceName() + " isBadgeOnlyStateZero : "  + isBadgeOnlyStateZero );

		//MBean관련
		MBserver = ManagementFactory.getPlatformMBeanServer();
		// The object name is fixed, so registering a second instance of this service in the same
		// JVM fails.
		objectApnsNotificationName = new ObjectName("X-PUSH:type=notification, name=ApnsNotifierService");
		MBserver.registerMBean(this, objectApnsNotificationName);

	}

	/**
	 * {@inheritDoc}
	 *
	 * 메세지처리를 위한 디먼스레드를 중단한다.
	 */
	@Override
	public void stopService() throws Exception {
		// Unregistering on stop lets the same fixed name be registered again on the next start.
		MBserver.unregisterMBean(objectApnsNotificationName);

		if (transmitterDaemon != null) {
			transmitterDaemon.stop();
			getLogger().write("TRACE", getServiceName() + ": " + transmitterDaemon.getName() + " is stopped");
			// Clearing the reference makes the next startService build a fresh notifier chain.
			transmitterDaemon = null;
		}

		getLogger().write("INFO", getServiceName() + " is stopped");
	}

	/**
	 * {@inheritDoc}
	 *
	 * 메세지를 큐에 추가한다.
	 */
	@Override
	public boolean putMessageToQueue(NotificationMessage notificationMessage) {
		// Valid only between startService and destroyService, because outside that span the queue
		// is null.
		return notifiableMessageQueue.offer(notificationMessage);
	}

	/**
	 * {@inheritDoc}
	 *
	 * apns keystore 파일 경로를 반환한다.
	 */
	@Override
	public String getKeystorePath() {
		return keystorePath;
	}

	/**
	 * @param keystorePath
	 *            the keystorePath to set
	 */
	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}

	/**
	 * @return the keystorepassword
	 */
	public String getKeystorePassword() {
		return keystorepassword;
	}

	/**
	 * @param keystorepassword
	 *            the keystorepassword to set
	 */
	public void setKeystorePassword(String keystorepassword) {
		this.keystorepassword = keystorepassword;
	}


	/**
	 * @return the keystoreType
	 */
	public String getKeystoreType() {
		return keystoreType;
	}

	/**
	 * @param keystoreType
	 *            the keystoreType to set
	 */
	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	/**
	 * {@inheritDoc}
	 *
	 * 재시도 횟수를 반환한다.
	 */
	@Override
	public int getRetries() {
		return retries;
	}

	/**
	 * @param retries
	 *            the retries to set
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}

	/**
	 * @return production
	 *         the production
	 */
	public boolean getProduction() {
		return production;
	}

	/**
	 * @param production
	 *            the production to set
	 */
	public void setProduction(boolean production) {
		this.production = production;
	}

	/**
	 * @return badge
	 *         the badge
	 */
	public boolean getBadge() {
		return badge;
	}

	/**
	 * @param badge
	 *            the badge to set
	 */
	public void setBadge(boolean badge) {
		this.badge = badge;
	}

	/**
	 * @return apnsMessageQueueServiceName
	 */
	public ServiceName getApnsMessageQueueServiceName() {
		return apnsMessageQueueServiceName;
	}

	/**
	 * @param apnsMessageQueueServiceName
	 *            the apnsMessageQueueServiceName to set
	 */
	public void setApnsMessageQueueServiceName(ServiceName apnsMessageQueueServiceName) {
		this.apnsMessageQueueServiceName = apnsMessageQueueServiceName;
	}

	/**
	 * @return the apnsConnectorName
	 */
	public String getApnsConnectorName() {
		return apnsConnectorName;
	}

	/**
	 * @param apnsConnectorName the apnsConnectorName to set
	 */
	public void setApnsConnectorName(String apnsConnectorName) {
		this.apnsConnectorName = apnsConnectorName;
	}

	/**
	 * @return apnsMessageQueueService
	 */
	public ApnsNotifiableQueueService getApnsMessageQueueService() {
		return apnsMessageQueueService;
	}

	/**
	 * @param apnsMessageQueueService
	 *            the apnsMessageQueueService to set
	 */
	public void setApnsMessageQueueService(ApnsNotifiableQueueService apnsMessageQueueService) {
		this.apnsMessageQueueService = apnsMessageQueueService;
	}

	public DBCPService getDbcpService() {
		return dbcpService;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}

	public ServiceName getDbcpServiceName() {
		return dbcpServiceName;
	}

	public void setDbcpServiceName(ServiceName dbcpServiceName) {
		this.dbcpServiceName = dbcpServiceName;
	}

	/**
	 * These counts come from the result processor, which exists only after startService has built
	 * the daemon. A fresh processor reports zero.
	 */
	public long getSuccessCount() {
		return apnsResultProcessor.getSuccessCount().get();
	}

	public long getFailureCount() {
		return apnsResultProcessor.getFailureCount().get();
	}

	public long getTotalSendCount() {
		// Success and failure are read one after the other, so sends finishing between the two
		// reads can make the total inexact.
		return apnsResultProcessor.getSuccessCount().get() + apnsResultProcessor.getFailureCount().get();
	}

	/**
	 * 프락시 서버 ip를 반환
	 *
	 * @return
	 */
	public String getProxyHost() {
		return proxyHost;
	}


	/**
	 * 프락시 서버 ip를 설정

	 * @param proxyHost
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * 프락시 서버 포트를 반환한다.
	 *
	 * @return
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * 프락시 서버 포트를 설정

	 * @param proxyPort
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * badge 값이 0이 아닌 푸시를 처리하지 않을 지 결정하는 플래그 값을 설정.
	 * @param isBadgeOnlyStateZero
	 */
	public void setIsBadgeOnlyStateZero(boolean isBadgeOnlyStateZero) {
		this.isBadgeOnlyStateZero = isBadgeOnlyStateZero;
	}

	/**
	 * badge 값이 0이 아닌 푸시를 처리하지 않을 지 결정하는 플래그 값을 반환.
	 */
	public boolean getIsBadgeOnlyStateZero() {
		return this.isBadgeOnlyStateZero;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public String getSound() {
		return sound;
	}

	public String[] getApnsInfo() {
		return apnsInfo;
	}
	public void setApnsInfo(String[] apnsInfo) {
		this.apnsInfo = apnsInfo;
	}

	public boolean getIsMultiApp() {
		return isMultiApp;
	}

	public void setIsMultiApp(boolean isMultiApp) {
		this.isMultiApp = isMultiApp;
	}

	public void setNotificationAttributeCommonServiceName(
			ServiceName notificationAttributeCommonServiceName) {
		this.notificationAttributeCommonServiceName = notificationAttributeCommonServiceName;
	}

	public ServiceName getNotificationAttributeCommonServiceName() {
		return notificationAttributeCommonServiceName;
	}

	public void setNotificationAttributeCommonService(
			NotificationAttributeCommonService notificationAttributeCommonService) {
		this.notificationAttributeCommonService = notificationAttributeCommonService;
	}
	public void setPushedApnsNotificationProcessorName(String pushedApnsNotificationProcessorName) {
		this.pushedApnsNotificationProcessorName = pushedApnsNotificationProcessorName;
	}
	public String getPushedApnsNotificationProcessorName() {
		return pushedApnsNotificationProcessorName;
	}
}
