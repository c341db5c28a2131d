/*
 * Receives published messages into a queue and runs a background daemon that turns them into
 * notifications. Configuration supplies service names, a formatter class name and the
 * LinkedBlockingQueue itself. startService looks each named service up in the Nimbus
 * ServiceManagerFactory, builds a NotificationBuilder and a NotificationHistoryManager from those
 * references, and starts a Daemon that drives the builder. putMessageToQueue offers into the same
 * queue instance the builder was given, which links callers to the daemon. stopService stops and
 * drops the daemon, and destroyService empties and releases the queue.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.fw.service.publish.IMessageReceiver;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.service.connection.ConnectionManagerService;
import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.repository.RepositoryService;

import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;

/**
 * Notification generator 
 * 
 * The PublishableMessage is converted to the Notification.<br>
 *
 */
public class NotificationBuilderService extends ServiceBase implements IMessageReceiver {
	private static final long serialVersionUID = 4762644482702371104L;

	/**
	 * Built in startService and handed to the daemon; it is rebuilt only when handlerDaemon is
	 * null.
	 */
	private NotificationBuilder notifiableBuilder;
	/**
	 * Non-null while the daemon runs; startService treats null as the signal to build a new
	 * builder and daemon, so stopService must reset it.
	 */
	private Daemon handlerDaemon;
	private ConnectionManagerService connectionManagerService;
	private DBCPService dbcpService;
	private RepositoryService repositoryService;
	private NotificationQueueService notificationQueueService;
	private ApnsNotifiableQueueService apnsNotifiableQueueService;
	private GcmNotifiableQueueService gcmNotifiableQueueService;
	/**
	 * When one of these ServiceNames is set, startService looks the service up and overwrites the
	 * matching field; when it is null, the field keeps what a setter injected, or stays null.
	 */
	private ServiceName notificationQueueServiceName;
	private ServiceName connectionManagerServiceName;
	private ServiceName dbcpServiceName;
	private ServiceName repositoryServiceName;
	private ServiceName apnsNotifiableQueueServiceName;
	private ServiceName gcmNotifiableQueueServiceName;
	private ServiceName notificationAttributeCommonServiceName;
	private NotificationAttributeCommonService notificationAttributeCommonService;


	/**
	 * Fully qualified name of a NotificationFormatter subclass, instantiated by reflection at
	 * start; when it is null, the builder receives a null formatter.
	 */
	private String notificationFormatterName;
	private NotificationFormatter notificationFormatter;

	/**
	 * Must be injected through setNotifiableMessageQueue before startService, because the builder
	 * receives this reference only once, when it is created.
	 */
	private LinkedBlockingQueue<PublishableMessage> notifiableMessageQueue;
	
	// 1개의 xpush시스템에서 단말이 다수의 APP을 가지는지 여부
	boolean isMultiApp = false;

	@Override
	public void createService() throws Exception {
		super.createService();

	}

	@Override
	public void destroyService() throws Exception {
		// Clearing discards messages still waiting; stopService leaves the queue alone, so pending
		// messages survive a stop and restart.
		if(notifiableMessageQueue != null){
			notifiableMessageQueue.clear();
			notifiableMessageQueue = null;
		}
	}

	@Override
	public void startService() throws Exception {
		//Queue service를 bind
		if(notificationQueueServiceName != null){
			// All lookups run before the builder is wired below, so the builder receives the
			// resolved references.
			this.setNotificationQueueService((NotificationQueueService)ServiceManagerFactory.getServiceObject(notificationQueueServiceName));
		}
		if(apnsNotifiableQueueServiceName != null){
			this.setApnsNotifiableQueueService((ApnsNotifiableQueueService)ServiceManagerFactory.getServiceObject(apnsNotifiableQueueServiceName));
		}
		if(gcmNotifiableQueueServiceName != null){
			this.setGcmNotifiableQueueService((GcmNotifiableQueueService)ServiceManagerFactory.getServiceObject(gcmNotifiableQueueServiceName));
		}
		
		// ConnectionManagerService
		if(connectionManagerServiceName != null){
			this.connectionManagerService = (ConnectionManagerService)ServiceManagerFactory.getServiceObject(connectionManagerServiceName);
		}

		//DbcpService
		if(dbcpServiceName != null) {
			this.dbcpService = (DBCPService)ServiceManagerFactory.getServiceObject(dbcpServiceName);
		}
		
		if(repositoryServiceName != null){ 
			this.setRepositoryService((RepositoryService) ServiceManagerFactory.getServiceObject(repositoryServiceName));
		}
		
		if(notificationAttributeCommonServiceName != null) {
			this.setNotificationAttributeCommonService((NotificationAttributeCommonService) ServiceManagerFactory.getServiceObject(notificationAttributeCommonServiceName));
			// The multi-app flag comes from the attribute service only when its name is
			// configured; otherwise the value from setIsMultiApp, false by default, is used.
			isMultiApp =this.notificationAttributeCommonService.getIsMultiApp(); 
		}

		if(notificationFormatterName != null){
			// loadClass uses the thread's context class loader, and newInstance needs an
			// accessible no-argument constructor; a class that is not a NotificationFormatter
			// fails the cast with ClassCastException, and any of these failures propagates out of
			// startService.
			notificationFormatter  = (NotificationFormatter) Thread.currentThread().getContextClassLoader().loadClass(notificationFormatterName).newInstance();
		}
		
		// Runs only when no daemon exists: a second startService without a stopService re-resolves
		// the services above but leaves the running builder wired to its earlier references.
		if(handlerDaemon==null) {
			notifiableBuilder = new NotificationBuilder();
			notifiableBuilder.setNotifiableMessageQueue(notifiableMessageQueue);
			notifiableBuilder.setNotificationQueueServicee(notificationQueueService);
			notifiableBuilder.setConnectionManagerService(connectionManagerService);
			
			notifiableBuilder.setFormatter(notificationFormatter);
			
			notifiableBuilder.setIsMultiApp(isMultiApp);
			// A fresh history manager is made on each start and shares this service's DBCP and
			// repository references and logger; its isBadgeOnlyStateZero is not set here, so it
			// starts false.
			NotificationHistoryManager notificationHistoryManager = new NotificationHistoryManager();
			
			notificationHistoryManager.setDbcpService(dbcpService);
			notificationHistoryManager.setRepositoryService(repositoryService);
			notificationHistoryManager.setLogger(this.getLogger());
			
			notifiableBuilder.setNotificationHistoryManager(notificationHistoryManager);
			
			notifiableBuilder.setApnsNotifiableQueueService(apnsNotifiableQueueService);
			notifiableBuilder.setGcmNotifiableQueueService(gcmNotifiableQueueService);
			notifiableBuilder.setLogger(this.getLogger());
			
			// The daemon runs the builder; it is named before start so the TRACE line below can
			// report the name.
			handlerDaemon = new Daemon(notifiableBuilder);
			handlerDaemon.setName("Notification Builder Daemon");
			handlerDaemon.start();
			this.getLogger().write("TRACE", getServiceName() + ": " + handlerDaemon.getName() + " is started");

		}		
		this.getLogger().write("INFO", getServiceName() + " is started");
		
		
	}

	@Override
	public void stopService() throws Exception {
		if (handlerDaemon != null) {
			// Nulling after stop lets the next startService build a new builder and daemon with
			// the current dependencies.
			handlerDaemon.stop();
			handlerDaemon = null;
			this.getLogger().write("TRACE", getServiceName() + ": NotifiableBuilder Daemon is stopped");
		}

		this.getLogger().write("INFO", getServiceName() + " is stopped");

	}

	@Override
	public void putMessageToQueue(PublishableMessage message) {
		// offer never blocks the caller; if the injected queue was created with a capacity and is
		// full, the message is not added.
		notifiableMessageQueue.offer(message);
	}

	public LinkedBlockingQueue<PublishableMessage> getNotifiableMessageQueue() {
		return notifiableMessageQueue;
	}

	/**
	 * Stores the reference itself, so whoever injects the queue shares it with the builder.
	 */
	public void setNotifiableMessageQueue(LinkedBlockingQueue<PublishableMessage> notifiableMessageQueue) {
		this.notifiableMessageQueue = notifiableMessageQueue;
	}



	public ConnectionManagerService getConnectionManagerService() {
		return connectionManagerService;
	}

	public void setConnectionManagerService(ConnectionManagerService connectionManagerService) {
		this.connectionManagerService = connectionManagerService;
	}

	public DBCPService getDbcpService() {
		return dbcpService;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}

	public ServiceName getNotificationQueueServiceName() {
		return notificationQueueServiceName;
	}

	public void setNotificationQueueServiceName(
			ServiceName notificationQueueServiceName) {
		this.notificationQueueServiceName = notificationQueueServiceName;
	}

	public ServiceName getConnectionManagerServiceName() {
		return connectionManagerServiceName;
	}

	public void setConnectionManagerServiceName(
			ServiceName connectionManagerServiceName) {
		this.connectionManagerServiceName = connectionManagerServiceName;
	}

	public ServiceName getApnsNotifiableQueueServiceName() {
		return apnsNotifiableQueueServiceName;
	}

	public void setApnsNotifiableQueueServiceName(
			ServiceName apnsNotifiableQueueServiceName) {
		this.apnsNotifiableQueueServiceName = apnsNotifiableQueueServiceName;
	}

	public ServiceName getGcmNotifiableQueueServiceName() {
		return gcmNotifiableQueueServiceName;
	}

	public void setGcmNotifiableQueueServiceName(
			ServiceName gcmNotifiableQueueServiceName) {
		this.gcmNotifiableQueueServiceName = gcmNotifiableQueueServiceName;
	}

	public NotificationQueueService getNotificationQueueService() {
		return notificationQueueService;
	}

	public void setNotificationQueueService(
			NotificationQueueService notificationQueueService) {
		this.notificationQueueService = notificationQueueService;
	}

	public ApnsNotifiableQueueService getApnsNotifiableQueueService() {
		return apnsNotifiableQueueService;
	}

	public void setApnsNotifiableQueueService(
			ApnsNotifiableQueueService apnsNotifiableQueueService) {
		this.apnsNotifiableQueueService = apnsNotifiableQueueService;
	}

	public GcmNotifiableQueueService getGcmNotifiableQueueService() {
		return gcmNotifiableQueueService;
	}

	public void setGcmNotifiableQueueService(
			GcmNotifiableQueueService gcmNotifiableQueueService) {
		this.gcmNotifiableQueueService = gcmNotifiableQueueService;
	}

	public ServiceName getDbcpServiceName() {
		return dbcpServiceName;
	}

	public void setDbcpServiceName(ServiceName dbcpServiceName) {
		this.dbcpServiceName = dbcpServiceName;
	}

	public String getNotificationFormatterName() {
		return notificationFormatterName;
	}

	public void setNotificationFormatterName(String notificationFormatterName) {
		this.notificationFormatterName = notificationFormatterName;
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	public ServiceName getRepositoryServiceName() {
		return repositoryServiceName;
	}

	public void setRepositoryServiceName(ServiceName repositoryServiceName) {
		this.repositoryServiceName = repositoryServiceName;
	}
	
	public boolean getIsMultiApp() {
		return this.isMultiApp;
	}
	/**
	 * A value set here is overwritten in startService when notificationAttributeCommonServiceName
	 * is configured.
	 */
	public void setIsMultiApp(boolean isMultiApp) {
		this.isMultiApp = isMultiApp;
	}

	public void setNotificationAttributeCommonServiceName(ServiceName notificationAttributeCommonServiceName) {
		this.notificationAttributeCommonServiceName = notificationAttributeCommonServiceName;
	}
	public ServiceName getNotificationAttributeCommonServiceName() {
		return notificationAttributeCommonServiceName;
	}
	/**
	 * Also filled by startService when the service name is set; the field has no getter, so it is
	 * read only during startup to fetch the multi-app flag.
	 */
	public void setNotificationAttributeCommonService(NotificationAttributeCommonService notificationAttributeCommonService) {
		this.notificationAttributeCommonService = notificationAttributeCommonService;
	}


}
