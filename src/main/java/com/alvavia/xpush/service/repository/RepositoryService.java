/*
 * Runs the persistence side of message delivery: four work queues (provide, request, response and
 * topic) are each drained by one handler, and each handler is driven by a Nimbus Daemon and has
 * its own fixed-size thread pool. startService resolves the named collaborator services, picks one
 * QuerySet for the current DBMS, wires the handlers to their queues, pools and the shared
 * connection pool, then starts the daemons and registers the service as a JMX MBean. Handlers
 * report database failures through addContinualFailCount; once checkDBState sees more than
 * limitFailCount of them, it blocks all four queues and stops recovery. A timer then probes the
 * database with its validation query and reopens the queues when the probe succeeds. The same
 * object also serves monitor reports and JMX getters built from queue sizes, pool counts and
 * per-queue DBProcessStatistics.
 */
package com.alvavia.xpush.service.repository;

import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.service.monitor.Monitor;
import com.alvavia.xpush.fw.service.monitor.Monitorable;
import com.alvavia.xpush.fw.service.publish.IMessageReceiver;
import com.alvavia.xpush.fw.service.publish.TobePublisherService;
import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.node.hazel.NodeManagerService;
import com.alvavia.xpush.service.notification.NotificationQueueService;
import com.alvavia.xpush.service.recover.RecoverService;
import com.alvavia.xpush.service.repository.handler.AbstractQueueHandler;
import com.alvavia.xpush.service.repository.handler.ProvidedMessageQueueHandler;
import com.alvavia.xpush.service.repository.handler.RequestMessageQueueHandler;
import com.alvavia.xpush.service.repository.handler.ResponseMessageQueueHandler;
import com.alvavia.xpush.service.repository.handler.TopicMessageQueueHandler;
import com.alvavia.xpush.service.repository.job.sql.QuerySet;
import com.alvavia.xpush.service.repository.job.sql.QuerySetChooser;
import com.alvavia.xpush.service.repository.job.sql.reliableSql;
import com.alvavia.xpush.service.repository.util.DBProcessStatistics;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.service.log.Logger;

/**
 * Registered with the platform MBean server under a fixed ObjectName in startService; most JMX
 * getters read through to services that exist only after that start.
 */
public class RepositoryService extends ServiceBase implements Monitorable, RepositoryServiceMBean {

	private static final long serialVersionUID = 2637332122469251089L;

	private Logger logger;

	/**
	 * Each ServiceName is set by configuration and resolved in refService into the service field
	 * beside it; the seven names from insert queue through recover must be set, while the node
	 * manager and notification names may be left null.
	 */
	private ServiceName insertMsgQueueServiceName = null;
	private RepositoryQueueService insertMsgQueueService = null;
	private ServiceName updateMsgQueueServiceName = null;
	private RepositoryQueueService updateMsgQueueService = null;
	private ServiceName selectMsgQueueServiceName = null;
	private RepositoryQueueService selectMsgQueueService = null;
	private ServiceName insertTopicMsgQueueServiceName = null;
	private RepositoryQueueService insertTopicMsgQueueService = null;
	private ServiceName publisherServiceName = null;
	private TobePublisherService tobePublisherService = null;
	private ServiceName dbcpServiceName = null;
	private DBCPService dbcpService = null;
	private ServiceName recoverServiceName = null;
	private RecoverService recoverService = null;

	private ServiceName nodeManagerServiceName = null;
	private NodeManagerService nodeManagerService = null;

	private ServiceName notificationQueueServiceName = null;
	private NotificationQueueService notificationQueueService = null;

	// Monitoring
	MBeanServer MBserver = null;
	ObjectName objectRepositoryName = null;

	/**
	 * One daemon per handler; createDaemon pairs the insert daemon with the provide handler,
	 * update with response, select with request and topic with topic.
	 */
	Daemon insertMsgQueueDaemon;
	Daemon updateMsgQueueDaemon;
	Daemon selectMsgQueueDaemon;
	Daemon topicMsgQueueDaemon;

	/**
	 * Each count is used as both core and maximum size of its pool in initThreadPoolHandler, so it
	 * must be set before startService; changing it later does not resize a pool already built.
	 */
	int providerHandlerThreadPoolCount = 10;
	int requestHandlerThreadPoolCount = 10;
	int responseHandlerThreadPoolCount = 10;
	int topicHandlerThreadPoolCount = 10;

	/**
	 * The batch count goes to the update queue service in refService; the two processing counts go
	 * to the response and provide handlers through setAtOnceCount, while request and topic
	 * handlers get 0.
	 */
	int responseHandlerBatchAtOnceCount = 100;
	int responseHandlerProcessingAtOnceCount = 1000;
	int providerHandlerProcessingAtOnceCount = 10;

	/**
	 * Raised by addContinualFailCount and compared in checkDBState with a strict greater-than, so
	 * with the default limit of 10 the queues close only once the count reaches 11; tripping
	 * resets it to 0.
	 */
	AtomicInteger continualFailCount = new AtomicInteger();
	private int limitFailCount = 10;

	/**
	 * Non-null only while a database probe is scheduled; startCheckDB builds a new timer only when
	 * this is null, so repeated trips do not stack probes. The first probe runs after
	 * delayMilisCheckDB (0, at once) and then every retryDBPeriodMillis (10 * 1000 = 10,000 ms,
	 * ten seconds).
	 */
	Timer timer;
	long delayMilisCheckDB = 0;
	long retryDBPeriodMillis = 1000 * 10;

	private int availablePeriod = 0;
	private int maximumAvailablePeriod = 0;

	/**
	 * Both are created lazily by their getters when no instance was configured.
	 */
	private RepositoryPolicy repositoryPolicy;
	private QuerySetChooser querySetChooser;

	AbstractQueueHandler provideHandler;
	AbstractQueueHandler requestHandler;
	AbstractQueueHandler responseHandler;
	AbstractQueueHandler topicHandler;

	ThreadPoolExecutor provideExecutor;
	ThreadPoolExecutor requestExecutor;
	ThreadPoolExecutor responseExecutor;
	ThreadPoolExecutor topicExecutor;

	PolicyExecution provideExecutorExecution;
	PolicyExecution requestExecutorExecution;
	PolicyExecution responseExecutorExecution;
	PolicyExecution topicExecutorExecution;

	// Monitoring(database)
	AtomicReference<DBProcessStatistics> atomProvidedRef;
	AtomicReference<DBProcessStatistics> atomRequestRef;
	AtomicReference<DBProcessStatistics> atomResponseRef;
	AtomicReference<DBProcessStatistics> atomTopicRef;

	/**
	 * Each monitor here is the same instance that setMonitoringData() places into the matching
	 * AtomicReference above, so the report methods reading these fields and the handlers updating
	 * through the references touch one object.
	 */
	DBProcessStatistics providedMsgMonitor;
	DBProcessStatistics requestMsgMonitor;
	DBProcessStatistics responseMsgMonitor;
	DBProcessStatistics topicMsgMonitor;

	/**
	 * Chosen once in createHandler and shared by all four handlers; stays null when choosing
	 * fails.
	 */
	private QuerySet querySet;
	/**
	 * Passed to the select and insert-topic queue services in refService, so it must be set before
	 * start to take effect.
	 */
	boolean isRequestOnlyStateZero = true;

	/**
	 * Rebuilt on each start from the publisher's container; only the provide handler receives it.
	 */
	List<IMessageReceiver> provideMsgReceivers;

	@Override
	public void createService() throws Exception {
		// The statistics objects are built here, before startService, so setMonitoringData there
		// has instances to publish.
		logger = getLogger();

		createDBProcessMonitoring();
	}

	@Override
	public void startService() throws Exception {
		// Order matters: refService fills the queue, connection pool and publisher fields that the
		// receiver lookup and createHandler read; handlers must exist before createDaemon wraps
		// them; the statistics references are filled before any daemon starts.
		refService();
		findMessageeReceiver();
		createHandler();
		createDaemon();
		setMonitoringData();
		startMessageQueueDaemon();

		// Registration comes last, after the daemons run; because the ObjectName is fixed,
		// registering a second instance in the same JVM raises InstanceAlreadyExistsException.
		MBserver = ManagementFactory.getPlatformMBeanServer();
		objectRepositoryName = new ObjectName("X-PUSH:name=RepositoryService");
		MBserver.registerMBean(this, objectRepositoryName);
	}

	@Override
	public void stopService() throws Exception {
		// The MBean is removed first, daemons are stopped before their pools, and shutdown() lets
		// tasks already running finish without waiting for them.
		MBserver.unregisterMBean(objectRepositoryName);
		daemonStop();
		provideExecutor.shutdown();
		requestExecutor.shutdown();
		responseExecutor.shutdown();
		topicExecutor.shutdown();
	}

	@Override
	public void destroyService() throws Exception {
		// Only the four queue references are dropped; the other resolved services stay referenced.
		destoryQueue();
	}

	/**
	 * Builds the four handlers, gives them one shared QuerySet, then pairs provide with the insert
	 * queue, request with the select queue, response with the update queue and topic with the
	 * insert-topic queue, building each handler's pool on the way; only the provide handler gets
	 * message receivers.
	 */
	private void createHandler() {
		provideHandler = new ProvidedMessageQueueHandler();
		requestHandler = new RequestMessageQueueHandler();
		responseHandler = new ResponseMessageQueueHandler();
		topicHandler = new TopicMessageQueueHandler();

		// DBMS 버전에 따른 QuerySet 선택
		querySet = chooseQuerySet();

		// queryset 설정
		provideHandler.setQueryset(querySet);
		requestHandler.setQueryset(querySet);
		responseHandler.setQueryset(querySet);
		topicHandler.setQueryset(querySet);

		// MessageQueue, dbcpService 및 ThreadPoolExecutor 설정
		setHanderRefernece(provideHandler, insertMsgQueueService);
		setHanderRefernece(requestHandler, selectMsgQueueService);
		setHanderRefernece(responseHandler, updateMsgQueueService);
		setHanderRefernece(topicHandler, insertTopicMsgQueueService);

		// IMessageReceiver 설정
		provideHandler.setMsgReceivers(provideMsgReceivers);
	}

	/**
	 * Hands the chooser a pool connection, the DBMS name and the policy; any failure inside the
	 * try is logged and null is returned, which the handlers then receive as their QuerySet.
	 */
	private QuerySet chooseQuerySet() {
		Connection dbcpConnection = null;
		// Called before the try, so a failure reading the DBMS name propagates out of startService
		// instead of being logged here.
		String dbmsName = getCurrentDbmsName();
		RepositoryPolicy repositoryPolicy = getRepositoryPolicy();
		QuerySetChooser querySetChooser = getQuerySetChooser();

		QuerySet querySet = null;
		try {
			querySet = querySetChooser.chooseQuerySet(getDbcpConnection(), dbmsName, repositoryPolicy, logger);
		} catch (SQLException e) {
			e.printStackTrace();
			logger.write("ERROR", String.format("DB error occured choosing queryset. [Error message:%s]", e.getMessage()));
		} catch (Exception e) {
			e.printStackTrace();
			logger.write("ERROR", String.format("DB error occured choosing queryset. [Error message:%s]", e.getMessage()));
		}

		return querySet;
	}

	/**
	 * Each handler matches exactly one branch by its concrete class. Every pool has equal core and
	 * maximum sizes and a SynchronousQueue, which holds no tasks, so once all threads are busy a
	 * new submission goes straight to that pool's PolicyExecution rejection handler.
	 */
	private void initThreadPoolHandler(AbstractQueueHandler handler) {

		if (handler instanceof ProvidedMessageQueueHandler) {
			provideExecutorExecution = new PolicyExecution("Provide");
			provideExecutorExecution.setLogger(getLogger());
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day of keep-alive; with core equal to
			// maximum, idle threads are not reclaimed by it.
			provideExecutor = new ThreadPoolExecutor(providerHandlerThreadPoolCount, providerHandlerThreadPoolCount, 24 * 60 * 60 * 1000,
					TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), new MyThreadFactory("RELI_pool-thread"), provideExecutorExecution);
			handler.setExecutor(provideExecutor);
			handler.setAtOnceCount(this.providerHandlerProcessingAtOnceCount);
		}
		if (handler instanceof RequestMessageQueueHandler) {
			requestExecutorExecution = new PolicyExecution("Request");
			requestExecutorExecution.setLogger(getLogger());
			requestExecutor = new ThreadPoolExecutor(requestHandlerThreadPoolCount, requestHandlerThreadPoolCount, 24 * 60 * 60 * 1000,
					TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), new MyThreadFactory("REQD_pool-thread"), requestExecutorExecution);
			handler.setExecutor(requestExecutor);
			// The request and topic handlers get an at-once count of 0, whereas the provide and
			// response handlers take theirs from configuration.
			handler.setAtOnceCount(0);
		}
		if (handler instanceof ResponseMessageQueueHandler) {
			responseExecutorExecution = new PolicyExecution("Response");
			responseExecutorExecution.setLogger(getLogger());
			responseExecutor = new ThreadPoolExecutor(responseHandlerThreadPoolCount, responseHandlerThreadPoolCount, 24 * 60 * 60 * 1000,
					TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), new MyThreadFactory("RECT_pool-thread"), responseExecutorExecution);
			handler.setExecutor(responseExecutor);
			handler.setAtOnceCount(this.responseHandlerProcessingAtOnceCount);
		}
		if (handler instanceof TopicMessageQueueHandler) {
			topicExecutorExecution = new PolicyExecution("Topic");
			topicExecutorExecution.setLogger(getLogger());
			topicExecutor = new ThreadPoolExecutor(topicHandlerThreadPoolCount, topicHandlerThreadPoolCount, 24 * 60 * 60 * 1000,
					TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), new MyThreadFactory("ADUI_pool-thread"), topicExecutorExecution);
			handler.setExecutor(topicExecutor);
			handler.setAtOnceCount(0);
		}
	}

	/**
	 * The connection pool is set first, then the pool and at-once count are built, then the queue
	 * and the back reference to this service.
	 */
	private void setHanderRefernece(AbstractQueueHandler handler, RepositoryQueueService messageQueueService) {
		handler.setDbcpService(this.dbcpService);
		initThreadPoolHandler(handler);
		handler.setMsgQueue(messageQueueService);
		handler.setRepositoryService(this);
	}

	/**
	 * The daemon names follow the queues, not the handlers: the update daemon runs the response
	 * handler and the select daemon runs the request handler.
	 */
	private void createDaemon() {
		insertMsgQueueDaemon = new Daemon(provideHandler);
		updateMsgQueueDaemon = new Daemon(responseHandler);
		selectMsgQueueDaemon = new Daemon(requestHandler);
		topicMsgQueueDaemon = new Daemon(topicHandler);
	}

	private void setMonitoringData() {
		atomProvidedRef.set(providedMsgMonitor);
		atomRequestRef.set(requestMsgMonitor);
		atomResponseRef.set(responseMsgMonitor);
		atomTopicRef.set(topicMsgMonitor);
	}

	private void startMessageQueueDaemon() {
		insertMsgQueueDaemon.start();
		updateMsgQueueDaemon.start();
		selectMsgQueueDaemon.start();
		topicMsgQueueDaemon.start();
	}

	/**
	 * Looks up each named service through ServiceManagerFactory and casts it, so a wrongly typed
	 * service fails with ClassCastException. The first missing required name throws
	 * IllegalArgumentException and aborts startService, leaving earlier fields already set.
	 */
	private void refService() {
		if (this.insertMsgQueueServiceName != null) {
			this.insertMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(insertMsgQueueServiceName);
		} else {
			throw new IllegalArgumentException("insertMsgQueueServiceName must be specified.");
		}

		if (this.updateMsgQueueServiceName != null) {
			this.updateMsgQueueService =(RepositoryQueueService) ServiceManagerFactory.getServiceObject(updateMsgQueueServiceName);
			// The response batch size lives on the update queue service, so it must be configured
			// here before start.
			this.updateMsgQueueService.setResponseHandlerBatchAtOnceCount(responseHandlerBatchAtOnceCount);
		} else {
			throw new IllegalArgumentException("updateMsgQueueServiceName must be specified.");
		}

		if (this.selectMsgQueueServiceName != null) {
			this.selectMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(selectMsgQueueServiceName);
			this.selectMsgQueueService.setIsRequestOnlyStateZero(isRequestOnlyStateZero);
		} else {
			throw new IllegalArgumentException("selectMsgQueueServiceName must be specified.");
		}

		if (this.insertTopicMsgQueueServiceName != null) {
			this.insertTopicMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(insertTopicMsgQueueServiceName);
			this.insertTopicMsgQueueService.setIsRequestOnlyStateZero(isRequestOnlyStateZero);
		} else {
			throw new IllegalArgumentException("insertTopicMsgQueueServiceName must be specified.");
		}

		if (this.publisherServiceName != null) {
			this.tobePublisherService = (TobePublisherService)ServiceManagerFactory.getServiceObject(publisherServiceName);
		}  else {
			throw new IllegalArgumentException("publisherServiceName must be specified.");
		}

		if (this.dbcpServiceName != null) {
			this.dbcpService = (DBCPService)ServiceManagerFactory.getServiceObject(dbcpServiceName);
			// getRepositoryPolicy creates a default policy if none was set, so the connection pool
			// and this service end up sharing one policy instance.
			this.dbcpService.setRepositoryPolicy(getRepositoryPolicy());
		} else {
			throw new IllegalArgumentException("dbcpServiceName must be specified.");
		}
	
		if (this.recoverServiceName != null) {
			this.recoverService = (RecoverService)ServiceManagerFactory.getServiceObject(recoverServiceName);
		} else {
			throw new IllegalArgumentException("recoverServiceName must be specified.");
		}

		if (this.nodeManagerServiceName != null) {
			this.nodeManagerService = (NodeManagerService)ServiceManagerFactory.getServiceObject(nodeManagerServiceName);
		}
		
		if (this.notificationQueueServiceName != null) {
			this.notificationQueueService = (NotificationQueueService)ServiceManagerFactory.getServiceObject(notificationQueueServiceName);
		}
	}

	/**
	 * A fresh list on every start keeps receivers from an earlier start out of this one.
	 */
	private void findMessageeReceiver() {
		provideMsgReceivers = new ArrayList<IMessageReceiver>();
		getContainerQueue();
	}

	/**
	 * Copies each subscriber from the publisher's raw container list into the receiver list; with
	 * no publisher the list stays empty.
	 */
	private void getContainerQueue() {
		if (tobePublisherService == null)
			return;
		List subscribers = tobePublisherService.getContainer();
		for (int index = 0; index < subscribers.size(); index++) {
			((List) provideMsgReceivers).add(subscribers.get(index));
		}
	}

	private void daemonResume() {
		insertMsgQueueDaemon.resume();
		updateMsgQueueDaemon.resume();
		selectMsgQueueDaemon.resume();
		topicMsgQueueDaemon.resume();
	}

	/**
	 * Each daemon is checked for null so stopping works when startService failed before
	 * createDaemon.
	 */
	private void daemonStop() {
		if (insertMsgQueueDaemon != null) {
			insertMsgQueueDaemon.stop();
		}
		if (updateMsgQueueDaemon != null) {
			updateMsgQueueDaemon.stop();
		}
		if (selectMsgQueueDaemon != null) {
			selectMsgQueueDaemon.stop();
		}
		if (topicMsgQueueDaemon != null) {
			topicMsgQueueDaemon.stop();
		}
	}

	private void destoryQueue() {
		insertMsgQueueService = null;
		updateMsgQueueService = null;
		selectMsgQueueService = null;
		insertTopicMsgQueueService = null;
	}

	/**
	 * Logs the current count on every call. With limitFailCount 10, a count of 10 does nothing and
	 * 11 trips: the counter goes back to 0, every queue is set to state 1, recovery stops and the
	 * database probe starts.
	 */
	public void checkDBState() {
		logger.write("WARN", "DB ContinualFailCount:" + continualFailCount.get());
		if (continualFailCount.get() > this.limitFailCount) {
			logger.write("ERROR", "RepositoryQueue is Blocking. Check System!!!!!!! (continualFailCount:"
			    + continualFailCount.get() + ")");
			continualFailCount.set(0);
			insertMsgQueueService.setQueueState(1);
			updateMsgQueueService.setQueueState(1);
			selectMsgQueueService.setQueueState(1);
			insertTopicMsgQueueService.setQueueState(1);
			recoverService.stopRecover();
			startCheckDB();
		}
	}
	
	/**
	 * Holds only the latest timer started by monitoring().
	 */
	Timer monitorTimer;

	/**
	 * Each call starts its own Timer that logs active and maximum thread counts for all four pools
	 * after one second and then every second; the pools must already exist, so it needs
	 * startService to have run.
	 */
	public void monitoring() {
		monitorTimer = new Timer();
		monitorTimer.schedule(new TimerTask() {
			public void run() {
				logger.write("INFO", "------------------------------------------------------");
				logger.write("INFO", ">>" + "provideExecutor Thread: ActiveCount =" + provideExecutor.getActiveCount() + "	" + provideExecutor.getMaximumPoolSize());
				logger.write("INFO", ">>" + "requestExecutor Thread: ActiveCount =" + requestExecutor.getActiveCount() + "	" + requestExecutor.getMaximumPoolSize());
				logger.write("INFO", ">>" + "responseExecutor Thread: ActiveCount =" + responseExecutor.getActiveCount() + "	" + responseExecutor.getMaximumPoolSize());
				logger.write("INFO", ">>" + "topicExecutor Thread: ActiveCount =" + topicExecutor.getActiveCount() + "	" + topicExecutor.getMaximumPoolSize());
			}
		}, 1000, 1000);
	}

	/**
	 * Schedules the probe only when no timer is active. A failed connection attempt is swallowed,
	 * leaving conn null, and the probe simply waits for the next period.
	 */
	public void startCheckDB() {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					logger.write("DEBUG", "Check Database system :");
					Connection conn = null;
					try {
						conn = dbcpService.getConnection();
					} catch (SQLException e) {
					} catch (Exception e) {
					}
					int checkState = 0;
					if (conn != null) {
						// A new reliableSql is used, so the probe works even when chooseQuerySet
						// returned null.
						QuerySet querySet = new reliableSql();
						try {
							checkState = querySet.selectOne(conn, dbcpService.getValidationQuery());
						} catch (SQLException e) {
						}
						// checkState stays 0 when the validation query throws, which keeps the
						// queues blocked until a later probe succeeds.
						if (checkState > 0) {
							logger.write("DEBUG", "Check Database system : SUCCESS -> QUEUE OPEN");
							insertMsgQueueService.setQueueState(0);
							updateMsgQueueService.setQueueState(0);
							selectMsgQueueService.setQueueState(0);
							insertTopicMsgQueueService.setQueueState(0);
							recoverService.checkStartRecover();
							
							// Cancelling from inside the task lets this run finish; clearing the
							// field lets a later checkDBState trip schedule a new probe.
							timer.cancel();
							timer = null;
						}
						try {
							// The probe connection is closed on both the success and the failure
							// path.
							conn.close();
						} catch (SQLException e) {
							logger.write("ERROR", e);
						}
					}
				}
			}, delayMilisCheckDB, retryDBPeriodMillis);
		}
	}

	public ServiceName getInsertMsgQueueServiceName() {
		return this.insertMsgQueueServiceName;
	}

	public void setInsertMsgQueueServiceName(ServiceName insertMsgQueueName) {
		this.insertMsgQueueServiceName = insertMsgQueueName;
	}

	public ServiceName getUpdateMsgQueueServiceName() {
		return this.updateMsgQueueServiceName;
	}

	public void setUpdateMsgQueueServiceName(ServiceName updateMsgQueueServiceName) {
		this.updateMsgQueueServiceName = updateMsgQueueServiceName;
	}

	public ServiceName getSelectMsgQueueServiceName() {
		return this.selectMsgQueueServiceName;
	}

	public void setSelectMsgQueueServiceName(ServiceName selectMsgQueueServiceName) {
		this.selectMsgQueueServiceName = selectMsgQueueServiceName;
	}

	public ServiceName getPublisherServiceName() {
		return this.publisherServiceName;
	}

	public ServiceName getInsertTopicMsgQueueServiceName() {
		return insertTopicMsgQueueServiceName;
	}

	public void setInsertTopicMsgQueueServiceName(ServiceName insertTopicMsgQueueServiceName) {
		this.insertTopicMsgQueueServiceName = insertTopicMsgQueueServiceName;
	}

	public int getLimitFailCount() {
		return this.limitFailCount;
	}

	/**
	 * Read on every checkDBState call, so a new limit applies at the next check.
	 */
	public void setLimitFailCount(int limitFailCount) {
		this.limitFailCount = limitFailCount;
	}

	public void setPublisherServiceName(ServiceName publisherServiceName) {
		this.publisherServiceName = publisherServiceName;
	}

	public TobePublisherService getTobePublisherService() {
		return tobePublisherService;
	}

	public void setTobePublisherService(TobePublisherService tobePublisherService) {
		this.tobePublisherService = tobePublisherService;
	}

	public ServiceName getDbcpServiceName() {
		return this.dbcpServiceName;
	}

	public void setDbcpServiceName(ServiceName dbcpServiceName) {
		this.dbcpServiceName = dbcpServiceName;
	}

	public int getProviderHandlerThreadPoolCount() {
		return this.providerHandlerThreadPoolCount;
	}

	/**
	 * Pool sizes are read only while startService builds the pools.
	 */
	public void setProviderHandlerThreadPoolCount(int providerHandlerThreadPoolCount) {
		this.providerHandlerThreadPoolCount = providerHandlerThreadPoolCount;
	}

	public int getRequestHandlerThreadPoolCount() {
		return this.requestHandlerThreadPoolCount;
	}

	public void setRequestHandlerThreadPoolCount(int requestHandlerThreadPoolCount) {
		this.requestHandlerThreadPoolCount = requestHandlerThreadPoolCount;
	}

	public int getResponseHandlerThreadPoolCount() {
		return this.responseHandlerThreadPoolCount;
	}

	public void setResponseHandlerThreadPoolCount(int responseHandlerThreadPoolCount) {
		this.responseHandlerThreadPoolCount = responseHandlerThreadPoolCount;
	}

	public int getTopicHandlerThreadPoolCount() {
		return topicHandlerThreadPoolCount;
	}

	public void setTopicHandlerThreadPoolCount(int topicHandlerThreadPoolCount) {
		this.topicHandlerThreadPoolCount = topicHandlerThreadPoolCount;
	}

	public int getResponseHandlerProcessingAtOnceCount() {
		return this.responseHandlerProcessingAtOnceCount;
	}

	public void setResponseHandlerProcessingAtOnceCount(int responseHandlerProcessingAtOnceCount) {
		this.responseHandlerProcessingAtOnceCount = responseHandlerProcessingAtOnceCount;
	}

	public int getResponseHandlerBatchAtOnceCount() {
		return this.responseHandlerBatchAtOnceCount;
	}

	public void setResponseHandlerBatchAtOnceCount(int responseHandlerBatchAtOnceCount) {
		this.responseHandlerBatchAtOnceCount = responseHandlerBatchAtOnceCount;
	}

	public int getProviderHandlerProcessingAtOnceCount() {
		return providerHandlerProcessingAtOnceCount;
	}

	public void setProviderHandlerProcessingAtOnceCount(int providerHandlerProcessingAtOnceCount) {
		this.providerHandlerProcessingAtOnceCount = providerHandlerProcessingAtOnceCount;
	}

	public long getRetryDBPeriodMillis() {
		return this.retryDBPeriodMillis;
	}

	/**
	 * Read when startCheckDB schedules its timer, so a change affects only the next probe timer.
	 */
	public void setRetryDBPeriodMillis(long retryDBPeriodMillis) {
		this.retryDBPeriodMillis = retryDBPeriodMillis;
	}
	
	public ServiceName getRecoverServiceName() {
		return recoverServiceName;
	}

	public void setRecoverServiceName(ServiceName recoverServiceName) {
		this.recoverServiceName = recoverServiceName;
	}

	/**
	 * Returns the incremented value; crossing the limit takes effect only when checkDBState is
	 * called.
	 */
	public int addContinualFailCount() {
		return continualFailCount.incrementAndGet();
	}

	/**
	 * Overwrites the counter; checkDBState compares whatever value it holds at that moment.
	 */
	public void setContinualFailCount(int failCount) {
		continualFailCount.set(failCount);
	}

	// Monitoring
	private static final String DEFAULT_MONITOR_TARGET_NAME = "Repository Service";

	/**
	 * Replaced through setMonitorTargetName and printed at the top of each monitor report.
	 */
	private String monitorTargetName = DEFAULT_MONITOR_TARGET_NAME;

	private final int MONITOR_REPORT_ORDER = 40;

	@Override
	public void acceptMonitorer(Monitor monitor) {
		monitor.registerMonitorable(this);
	}

	@Override
	public String getMonitorTargetName() {
		return this.monitorTargetName;
	}

	/**
	 * Builds a module header, one size line per queue and the process-time table; it reads the
	 * queue services and pools, so it needs a completed startService.
	 */
	@Override
	public StringBuffer getMonitorReport(int indent) {
		StringBuffer report = new StringBuffer();

		report.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
		report.append("	").append("QUEUE").append(IOUtil.LFCR);

		report.append(getQueueReport());

		report.append(getDBProcessStatus());

		return report;
	}

	/**
	 * Each line shows current size over capacity, for example "Provide Message Queue Size = 12 /
	 * 5000" with 12 queued items in a queue of capacity 5000.
	 */
	private StringBuffer getQueueReport() {
		StringBuffer report = new StringBuffer();

		report.append("		Provide Message Queue Size = ").append(this.insertMsgQueueService.size()).append(" / ")
		    .append(this.insertMsgQueueService.getMaxCapacity()).append(IOUtil.LFCR);
		report.append("		Response Message Queue Size = ").append(this.updateMsgQueueService.size()).append(" / ")
		    .append(this.updateMsgQueueService.getMaxCapacity()).append(IOUtil.LFCR);
		report.append("		Request Message Queue Size = ").append(this.selectMsgQueueService.size()).append(" / ")
		    .append(this.selectMsgQueueService.getMaxCapacity()).append(IOUtil.LFCR);
		report.append("		Topic Message Queue Size = ").append(this.insertTopicMsgQueueService.size()).append(" / ")
		    .append(this.insertTopicMsgQueueService.getMaxCapacity()).append(IOUtil.LFCR);

		return report;
	}

	/**
	 * Clears the statistics of all four queues in place.
	 */
	@Override
	public void resetMonitorStatus() {
		resetMonitoriStatus(atomProvidedRef);
		resetMonitoriStatus(atomRequestRef);
		resetMonitoriStatus(atomResponseRef);
		resetMonitoriStatus(atomTopicRef);
	}

	/**
	 * The statistics object is mutated in place and the same instance is stored back, so every
	 * holder of that reference sees the reset.
	 */
	private void resetMonitoriStatus(AtomicReference<DBProcessStatistics> atomRef) {
		DBProcessStatistics dbStatistics = atomRef.get();
		dbStatistics.inital();
		atomRef.set(dbStatistics);
	}

	@Override
	public void setMonitorTargetName(String monitorTargetName) {
		this.monitorTargetName = monitorTargetName;
	}

	@Override
	public int getMonitorReportOrder() {
		return this.MONITOR_REPORT_ORDER;
	}

	// DB 처리시간과 관련된 모니터링 생성
	private void createDBProcessMonitoring() {
		// The names are padded to eight characters ("Provide ", "Request ", "Response") so report
		// columns line up; "Topic" is shorter and gets an extra tab in getDbProcessStatistics2.
		atomProvidedRef = new AtomicReference<DBProcessStatistics>();
		atomRequestRef = new AtomicReference<DBProcessStatistics>();
		atomResponseRef = new AtomicReference<DBProcessStatistics>();
		atomTopicRef = new AtomicReference<DBProcessStatistics>();

		providedMsgMonitor = new DBProcessStatistics();
		providedMsgMonitor.setName("Provide ");
		requestMsgMonitor = new DBProcessStatistics();
		requestMsgMonitor.setName("Request ");
		responseMsgMonitor = new DBProcessStatistics();
		responseMsgMonitor.setName("Response");
		topicMsgMonitor = new DBProcessStatistics();
		topicMsgMonitor.setName("Topic");
	}

	/**
	 * Returns the shared reference itself; callers pass it back to increaseThreadCount,
	 * decreaseThreadCount or setMonitoringData.
	 */
	public AtomicReference<DBProcessStatistics> getProvidedStatistics() {
		return atomProvidedRef;
	}

	public AtomicReference<DBProcessStatistics> getRequestStatistics() {
		return atomRequestRef;
	}

	public AtomicReference<DBProcessStatistics> getResponseStatistics() {
		return atomResponseRef;
	}

	public AtomicReference<DBProcessStatistics> getTopicStatistics() {
		return atomTopicRef;
	}

	// DB 처리관련 모니터링 테이블 만들기
	public StringBuffer getDBProcessStatus() {
		// Rows come out in the order provide, response, request, topic.
		StringBuffer report = new StringBuffer();

		report.append("	").append("Message Process Time(milisec)").append(IOUtil.LFCR);
		report.append(getDbProcessStatistics2(providedMsgMonitor, this.provideExecutor));
		report.append(getDbProcessStatistics2(responseMsgMonitor, this.responseExecutor));
		report.append(getDbProcessStatistics2(requestMsgMonitor, this.requestExecutor));
		report.append(getDbProcessStatistics2(topicMsgMonitor, this.topicExecutor));
		
		return report;
	}

	/**
	 * Builds one report row. A min of Long.MAX_VALUE or a max of Long.MIN_VALUE means no sample
	 * yet and is shown as 0.
	 */
	private StringBuffer getDbProcessStatistics2(DBProcessStatistics dbProcessMonitor, ThreadPoolExecutor executor) {
		StringBuffer report = new StringBuffer();

		float averageProcessTime = 0;
		int totalCount = dbProcessMonitor.getCount();
		long totalTookTime = dbProcessMonitor.getSumTookTime();
		long min = dbProcessMonitor.getMinValue();
		if (min == Long.MAX_VALUE) {
			min = 0;
		}
		
		long max = dbProcessMonitor.getMaxValue();
		if (max == Long.MIN_VALUE) {
			max = 0;
		}
		if (totalCount != 0) {
			// The division runs on whole numbers before the cast, so a sum of 7 ms over 2 calls
			// gives 3, not 3.5; a count of 0 leaves the average at 0.
			averageProcessTime = (float)(dbProcessMonitor.getSumTookTime() / totalCount);
		}
		
		int activeThreadCount = dbProcessMonitor.getActiveThreadCount();
		int maxThreadCount = executor.getActiveCount();
		
		// Formats with the default locale's grouping, so 1234 prints as "1,234" under an English
		// locale.
		DecimalFormat formatter = (DecimalFormat)NumberFormat.getInstance(Locale.getDefault());
		String strActiveThreadCount = formatter.format(activeThreadCount);
		String strMaxThreadCount = formatter.format(activeThreadCount);
		String strAverageProcessTime = formatter.format(averageProcessTime);
		String strMin = formatter.format(min);
		String strMax = formatter.format(max);
		
		// "Topic" is three characters shorter than the other names, so it gets two tabs to keep
		// the "#" column aligned.
		report.append("		").append(dbProcessMonitor.getName()).append(dbProcessMonitor.getName().equals("Topic") ? "		 # : " : "	 # : ")
		  .append(strActiveThreadCount).append(" / ").append(strMaxThreadCount)
		  .append("	 Avg : ").append(strAverageProcessTime)
		  .append(" 	Min : ").append(strMin)
		  .append(" 	Max : ").append(strMax)
		  .append(IOUtil.LFCR);
		
		return report;
	}

	/**
	 * These helpers read the shared statistics, update it and store the same instance back; any
	 * thread safety of the update itself rests with DBProcessStatistics.
	 */
	public void increaseThreadCount(AtomicReference<DBProcessStatistics> AtomicRef) {
		DBProcessStatistics dbMonitor = AtomicRef.get();
		dbMonitor.increaseActiveThreadCount();
		AtomicRef.set(dbMonitor);
	}

	public void decreaseThreadCount(AtomicReference<DBProcessStatistics> AtomicRef) {
		DBProcessStatistics dbMonitor = AtomicRef.get();
		dbMonitor.decreaseActiveThreadCount();
		AtomicRef.set(dbMonitor);
	}

	/**
	 * Records one elapsed time, which the report labels as milliseconds, into the shared
	 * statistics.
	 */
	public void setMonitoringData(AtomicReference<DBProcessStatistics> AtomicRef, long tooks) {
		DBProcessStatistics dbMonitor = AtomicRef.get();
		dbMonitor.addTime(tooks);
		AtomicRef.set(dbMonitor);
	}

	// JMX
	@Override
	public int getInsertMsgQueueMaxCapacity() {
		// These JMX getters read straight through to the queue services, so they throw
		// NullPointerException before startService has resolved them or after destroyService has
		// cleared them.
		return insertMsgQueueService.getMaxCapacity();
	}

	@Override
	public int getInsertMsgQueueSize() {
		return insertMsgQueueService.size();
	}

	@Override
	public int getInsertMsgQueueState() {
		// A state of 0 means open and 1 means blocked, as set by checkDBState and the startCheckDB
		// probe.
		return insertMsgQueueService.getQueueState();
	}

	@Override
	public int getUpdateMsgQueueMaxCapacity() {
		return updateMsgQueueService.getMaxCapacity();
	}

	@Override
	public int getUpdateMsgQueueSize() {
		return updateMsgQueueService.size();
	}

	@Override
	public int getUpdateMsgQueueState() {
		return updateMsgQueueService.getQueueState();
	}

	@Override
	public int getSelectMsgQueueMaxCapacity() {
		return selectMsgQueueService.getMaxCapacity();
	}

	@Override
	public int getSelectMsgQueueSize() {
		return selectMsgQueueService.size();
	}

	@Override
	public int getSelectMsgQueueState() {
		return selectMsgQueueService.getQueueState();
	}

	@Override
	public int getProviderHandlerThreadPoolMax() {
		// Reports the configured count, which matches the running pool only if it has not been
		// changed since start.
		return getProviderHandlerThreadPoolCount();
	}

	@Override
	public int getRequestHandlerThreadPoolMax() {
		return getRequestHandlerThreadPoolCount();
	}

	@Override
	public int getResponseHandlerThreadPoolMax() {
		return getResponseHandlerThreadPoolCount();
	}

	@Override
	public int getTopicHandlerThreadPoolMax() {
		return getTopicHandlerThreadPoolCount();
	}

	@Override
	public int getFailCount() {
		// A live read of the counter that checkDBState compares against the limit.
		return this.continualFailCount.get();
	}

	@Override
	public int getFailCountLimit() {
		return getLimitFailCount();
	}

	@Override
	public long getTimeRetryDBPeriodMillis() {
		return getRetryDBPeriodMillis();
	}

	@Override
	public int getDbcpConnectionPoolActiveCount() {
		// The three pool counts come from the connection pool service resolved in refService.
		return this.dbcpService.getConnectionPoolActiveCount();
	}

	@Override
	public int getDbcpConnectionPoolIdleCount() {
		return this.dbcpService.getConnectionPoolIdleCount();
	}

	@Override
	public int getDbcpConnectionPoolMaxCount() {
		return this.dbcpService.getConnectionPoolMaxCount();
	}

	public int getAvailablePeriod() {
		return availablePeriod;
	}

	public void setAvailablePeriod(int availablePeriod) {
		this.availablePeriod = availablePeriod;
	}

	public int getMaximumAvailablePeriod() {
		return maximumAvailablePeriod;
	}

	public void setMaximumAvailablePeriod(int maximumAvailablePeriod) {
		this.maximumAvailablePeriod = maximumAvailablePeriod;
	}

	public ServiceName getNodeManagerServiceName() {
		return nodeManagerServiceName;
	}

	public void setNodeManagerServiceName(ServiceName nodeManagerServiceName) {
		this.nodeManagerServiceName = nodeManagerServiceName;
	}

	public NodeManagerService getNodeManagerService() {
		return nodeManagerService;
	}

	public void setNodeManagerService(NodeManagerService nodeManagerService) {
		this.nodeManagerService = nodeManagerService;
	}

	public RepositoryPolicy getRepositoryPolicy() {
		// Lazily creates a default policy so callers never get null; the instance created here is
		// the one handed to the connection pool in refService.
		if (repositoryPolicy == null) {
			repositoryPolicy = new RepositoryPolicy();
		}
		return repositoryPolicy;
	}

	public void setRepositoryPolicy(RepositoryPolicy repositoryPolicy) {
		this.repositoryPolicy = repositoryPolicy;
	}

	public boolean isUseOfTrigger() {
		return getRepositoryPolicy().isUseOfTrigger();
	}

	public void setUseOfTrigger(boolean useOfTrigger) {
		// Goes through getRepositoryPolicy, so setting the flag before any policy is assigned
		// creates a default one, and a later setRepositoryPolicy replaces it and drops the flag.
		getRepositoryPolicy().setUseOfTrigger(useOfTrigger);
	}

	public boolean getIsRequestOnlyStateZero() {
		// Read only in refService, so changes after start do not reach the queue services.
		return isRequestOnlyStateZero;
	}

	public void setIsRequestOnlyStateZero(boolean isRequestOnlyStateZero) {
		this.isRequestOnlyStateZero = isRequestOnlyStateZero;
	}

	public ServiceName getNotificationQueueServiceName() {
		return notificationQueueServiceName;
	}
	
	public void setNotificationQueueServiceName(ServiceName notificationQueueServiceName) {
		this.notificationQueueServiceName = notificationQueueServiceName;
	}
	
	public NotificationQueueService getNotificationQueueService() {
		return notificationQueueService;
	}
	
	public void setNotificationQueueService(NotificationQueueService notificationQueueService) {
		this.notificationQueueService = notificationQueueService;
	}

	public String getCurrentDbmsName() {
		// Needs dbcpService, so it works only after refService has run.
		return this.dbcpService.getCurrentDbmsName();
	}
	
	public DBCPService getDbcpService() {
		return this.dbcpService;
	}
	
	public Connection getDbcpConnection() throws SQLException, Exception {
		// Each call takes a new connection from the pool.
		return this.dbcpService.getConnection();
	}
	
	public QuerySetChooser getQuerySetChooser() {
		// Set a chooser with setQuerySetChooser before startService for it to be used by
		// createHandler.
		if (querySetChooser == null) {
			querySetChooser = new QuerySetChooser();
		}
		
		return querySetChooser;
	}
	
	public void setQuerySetChooser(QuerySetChooser chooser) {
		this.querySetChooser = chooser;
	}
	
	public QuerySet getQuerySet() {
		// If chooseQuerySet failed and returned null, every call retries the choice against the
		// database.
		if (querySet == null) {
			querySet = chooseQuerySet();
		}
		
		return querySet;
	}

	public void setQuerySet(QuerySet querySet) {
		this.querySet = querySet;
	}
	
	/**
	 * Names threads by prefix and a running number, so the provide pool's threads are
	 * "RELI_pool-thread-1", "RELI_pool-thread-2" and so on; the counter is never reset.
	 */
	class MyThreadFactory implements ThreadFactory {
		String name;
		int threadNum = 0;

		public MyThreadFactory(String name) {
			setName(name);
		}

		@Override
		public Thread newThread(Runnable r) {
			// Incremented before use, so numbering starts at 1.
			threadNum++;
			return new Thread(r, name + "-" + threadNum);
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
