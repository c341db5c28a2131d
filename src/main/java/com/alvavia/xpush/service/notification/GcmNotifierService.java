/*
 * Runs the GCM sending pipeline as a Nimbus service. startService first resolves shared settings
 * and collaborators by service name. It loads the connector and the optional pushed-notification
 * processor by class name. It then builds either a GcmNotifier or a GcmNotifierMultiApp, chosen by
 * isMultiApp, and starts it in a Daemon. The connector and result processor share one
 * NotificationHistoryManager. The service then registers itself on the platform MBean server;
 * stopService undoes this before stopping the daemon. Success and failure counts are read from the
 * GcmResultProcessor that the last start built.
 */
package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.notification.connector.GcmConnector;
import com.alvavia.xpush.service.notification.connector.ProxyConnector;
import com.alvavia.xpush.service.notification.type.NotificationMessage;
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

public class GcmNotifierService extends ServiceBase implements GcmNotifierServiceMBean {

    private static final long serialVersionUID = -5669591595235508224L;

    private GcmNotifier gcmNotifier;
    private GcmNotifierMultiApp gcmNotifierMultiApp;
    private Daemon transmitterDaemon;
    private GcmNotifiableQueueService gcmMessageQueueService;
    private DBCPService dbcpService;
    private GcmConnector gcmConnector;
    private GcmResultProcessor gcmResultProcessor;
    private ServiceName gcmMessageQueueServiceName;
    private ServiceName dbcpServiceName;
    private String gcmConnectorName;
    private String apikey;
    private int retries;
    private boolean badge;
    private String proxyHost;
    /**
     * -1 keeps the proxy off unless a positive port is configured, as checked in startService.
     */
    private int proxyPort = -1;
    private Queue<NotificationMessage> notifiableMessageQueue;
    /**
     * These defaults apply only when no common attribute service is named; otherwise startService
     * overwrites them.
     */
    boolean isBadgeOnlyStateZero = true;
    boolean isMultiApp = false;
    /**
     * Service names, each looked up in this service's own manager as an InfoFcmService; read only
     * when isMultiApp is true, and then required to be set.
     */
    String[] fcmInfo = null;

    private ServiceName notificationAttributeCommonServiceName;
    private NotificationAttributeCommonService notificationAttributeCommonService;
    private String pushedGcmNotificationProcessorName;
    private PushedGcmNotificationProcessor pushedGcmNotificationProcessor;

    /**
     * Set by startService and used by stopService to unregister the same name.
     */
    MBeanServer MBserver = null;
    ObjectName objectGcmNotificationName = null;

    @Override
    public void createService() throws Exception {
        super.createService();
    }

    @Override
    public void destroyService() throws Exception {
        // Clearing and dropping the queue means the next startService creates a fresh, empty one.
        if (this.notifiableMessageQueue != null) {
            this.notifiableMessageQueue.clear();
            this.notifiableMessageQueue = null;
        }
    }

    @Override
    public void startService() throws Exception {
        // When named, the common attribute service overrides isMultiApp, badge,
        // isBadgeOnlyStateZero and retries, replacing anything set through their setters. This
        // must come first because the connector and notifier setup below read those values.
        if (this.notificationAttributeCommonServiceName != null) {
            setNotificationAttributeCommonService((NotificationAttributeCommonService)ServiceManagerFactory.getServiceObject(notificationAttributeCommonServiceName));

            this.isMultiApp = notificationAttributeCommonService.getIsMultiApp();
            this.badge = notificationAttributeCommonService.getBadge();
            this.isBadgeOnlyStateZero = notificationAttributeCommonService.getIsBadgeOnlyStateZero();
            this.retries = notificationAttributeCommonService.getRetries();
        }
        // The queue survives stop and start and is replaced only after destroyService has dropped
        // it.
        if (this.notifiableMessageQueue == null) {
            this.notifiableMessageQueue = new LinkedBlockingQueue<NotificationMessage>();
        }
        if (this.gcmMessageQueueServiceName != null) {
            this.setGcmMessageQueueService((GcmNotifiableQueueService) ServiceManagerFactory
                    .getServiceObject(this.gcmMessageQueueServiceName));
        }

        if (this.gcmConnectorName != null) {
            // The connector is created reflectively from a class name through the thread context
            // class loader, so the class needs a public no-argument constructor. The daemon setup
            // below uses the connector without a check, so a connector name is required whenever a
            // daemon is built.
            this.gcmConnector = (GcmConnector)Thread.currentThread().getContextClassLoader().loadClass
                    (this.gcmConnectorName).newInstance();

            // Single-app mode gives the connector the API key. Multi-app mode instead gives it one
            // InfoFcmService per fcmInfo entry, in the same order.
            if(!isMultiApp){
                this.gcmConnector.setApikey(this.getApikey());
            }   else {
                int length = fcmInfo.length;
                InfoFcmService[] infoFcmServices = new InfoFcmService[fcmInfo.length];

                for (int i = 0; i < fcmInfo.length; i++) {
                    infoFcmServices[i] = (InfoFcmService) ServiceManagerFactory.findManager(this.getServiceManagerName()).getServiceObject(fcmInfo[i]);
                }

                this.gcmConnector.setInfoFcmService(infoFcmServices);
            }

            this.gcmConnector.setBadge(this.getBadge());

            // A proxy is applied only when all three conditions hold: a host is set, the port is
            // above zero, and the connector implements ProxyConnector. For example, a host with
            // the default port of -1 leaves the connector unproxied and logs nothing.
            if (this.proxyHost != null && this.proxyPort > 0 && this.gcmConnector instanceof ProxyConnector) {
                InetSocketAddress address = new InetSocketAddress(this.proxyHost, this.proxyPort);
                Proxy proxy = new Proxy(Proxy.Type.HTTP, address);
                ((ProxyConnector) this.gcmConnector).setProxy(proxy);
                this.getLogger().write("INFO", this.getServiceName()
                        + String.format(": Proxy: [%s:%d].", this.proxyHost, this.proxyPort));
            }

            this.gcmConnector.setLogger(this.getLogger());
        }

        //  NotificationHistoryManager setting
        if (this.dbcpServiceName != null) {
            // Looked up only when named; otherwise the history manager below receives whatever
            // setDbcpService stored.
            this.dbcpService = (DBCPService) ServiceManagerFactory.getServiceObject(this.dbcpServiceName);
        }

        if (this.pushedGcmNotificationProcessorName != null) {
            // Optional; when no name is given, the notifier receives null and skips per-result
            // processing.
            this.pushedGcmNotificationProcessor = (PushedGcmNotificationProcessor)Thread.currentThread().getContextClassLoader().loadClass
                    (this.pushedGcmNotificationProcessorName).newInstance();
        }

        // An existing daemon is kept, so notifier wiring runs only when none exists; stopService
        // clears it to allow a rebuild.
        if (this.transmitterDaemon == null) {
            if(!isMultiApp) {
                this.gcmNotifier = new GcmNotifier();
                this.gcmNotifier.setNotifiableMessageQueue(this.notifiableMessageQueue);
                this.gcmNotifier.setGcmNotifiableQueueService(this.gcmMessageQueueService);
                this.gcmNotifier.setPushedGcmNotificationProcessor(this.pushedGcmNotificationProcessor);

                // One history manager is shared by this notifier's connector and result processor.
                NotificationHistoryManager notificationHistoryManager = new NotificationHistoryManager();
                notificationHistoryManager.setDbcpService(this.getDbcpService());
                // The repository comes from a fixed manager and service name, not from
                // configuration.
                notificationHistoryManager.setRepositoryService((RepositoryService)ServiceManagerFactory.
                        getServiceObject("PushServer", "RepositoryService"));
                notificationHistoryManager.setLogger(this.getLogger());

                notificationHistoryManager.setIsBadgeOnlyStateZero(this.isBadgeOnlyStateZero);

                this.gcmConnector.setNotificationHistoryManager(notificationHistoryManager);
                this.gcmNotifier.setConnector(this.gcmConnector);

                // getSuccessCount, getFailureCount and getTotalSendCount read from the processor
                // built most recently here.
                this.gcmResultProcessor = new GcmResultProcessor();
                this.gcmResultProcessor.setNotificationHistoryManager(notificationHistoryManager);
                this.gcmResultProcessor.setLogger(this.getLogger());
                this.gcmNotifier.setResultProcessor(this.gcmResultProcessor);
                this.gcmNotifier.setLogger(this.getLogger());

                // Starting the daemon begins the provide and consume cycle on the notifier.
                this.transmitterDaemon = new Daemon(this.gcmNotifier);
                this.transmitterDaemon.setName("GcmNotifier Daemon");
                this.transmitterDaemon.start();

                this.getLogger().write("TRACE", this.getServiceName()
                        + ": " + this.transmitterDaemon.getName() + " is started");
            } else {
                // Wired the same way as single-app mode; only the notifier type, the daemon name
                // and the connector configuration above differ.
                this.gcmNotifierMultiApp = new GcmNotifierMultiApp();
                this.gcmNotifierMultiApp.setNotifiableMessageQueue(this.notifiableMessageQueue);
                this.gcmNotifierMultiApp.setGcmNotifiableQueueService(this.gcmMessageQueueService);
                this.gcmNotifierMultiApp.setPushedGcmNotificationProcessor(this.pushedGcmNotificationProcessor);

                NotificationHistoryManager notificationHistoryManager = new NotificationHistoryManager();
                notificationHistoryManager.setDbcpService(this.getDbcpService());
                notificationHistoryManager.setRepositoryService((RepositoryService)ServiceManagerFactory.
                        getServiceObject("PushServer", "RepositoryService"));
                notificationHistoryManager.setLogger(this.getLogger());

                notificationHistoryManager.setIsBadgeOnlyStateZero(this.isBadgeOnlyStateZero);

                this.gcmConnector.setNotificationHistoryManager(notificationHistoryManager);
                this.gcmNotifierMultiApp.setConnector(this.gcmConnector);

                this.gcmResultProcessor = new GcmResultProcessor();
                this.gcmResultProcessor.setNotificationHistoryManager(notificationHistoryManager);
                this.gcmResultProcessor.setLogger(this.getLogger());
                this.gcmNotifierMultiApp.setResultProcessor(this.gcmResultProcessor);
                this.gcmNotifierMultiApp.setLogger(this.getLogger());

                this.transmitterDaemon = new Daemon(this.gcmNotifierMultiApp);
                this.transmitterDaemon.setName("gcmNotifierMultiApp Daemon");
                this.transmitterDaemon.start();

                this.getLogger().write("TRACE", this.getServiceName()
                        + ": " + this.transmitterDaemon.getName() + " is started");
            }
        }

        this.getLogger().write("INFO", this.getServiceName() + " is started");
        this.getLogger().write("TRACE", this.getServiceName()
                + " isBadgeOnlyStateZero : " + this.isBadgeOnlyStateZero);

        // Registration comes last, under a fixed ObjectName. registerMBean rejects a second
        // registration of the same name, so each start must be matched by a stopService. As a
        // standard MBean, only the methods of GcmNotifierServiceMBean are exposed.
        MBserver = ManagementFactory.getPlatformMBeanServer();
        objectGcmNotificationName = new ObjectName("X-PUSH:type=notification, name=GcmNotifierService");
        MBserver.registerMBean(this, objectGcmNotificationName);
    }

    @Override
    public void stopService() throws Exception {
        // Unregistering comes first, mirroring the registration at the end of startService.
        MBserver.unregisterMBean(objectGcmNotificationName);

        if (this.transmitterDaemon != null) {
            this.transmitterDaemon.stop();

            this.getLogger().write("TRACE", this.getServiceName()
                    + ": " + this.transmitterDaemon.getName() + " is stopped");
            // Dropping the daemon lets the next startService build a fresh notifier and daemon.
            this.transmitterDaemon = null;
        }

        this.getLogger().write("INFO", this.getServiceName() + " is stopped");
    }

    @Override
    public String getApikey() {
        return apikey;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    @Override
    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public boolean getBadge() {
        return badge;
    }

    public void setBadge(boolean badge) {
        this.badge = badge;
    }

    public ServiceName getGcmMessageQueueServiceName() {
        return gcmMessageQueueServiceName;
    }

    public void setGcmMessageQueueServiceName(ServiceName gcmMessageQueueServiceName) {
        this.gcmMessageQueueServiceName = gcmMessageQueueServiceName;
    }

    public String getGcmConnectorName() {
        return gcmConnectorName;
    }

    public void setGcmConnectorName(String gcmConnectorName) {
        this.gcmConnectorName = gcmConnectorName;
    }

    public GcmNotifiableQueueService getGcmMessageQueueService() {
        return gcmMessageQueueService;
    }

    public void setGcmMessageQueueService(GcmNotifiableQueueService gcmMessageQueueService) {
        this.gcmMessageQueueService = gcmMessageQueueService;
    }

    public DBCPService getDbcpService() {
        return dbcpService;
    }

    public void setDbcpService(DBCPService dbcpService) {
        this.dbcpService = dbcpService;
    }

    public ServiceName getDbcpServiceName(){
        return dbcpServiceName;
    }

    public void setDbcpServiceName(ServiceName dbcpServiceName){
        this.dbcpServiceName = dbcpServiceName;
    }

    /**
     * These counters are not in GcmNotifierServiceMBean, so JMX does not expose them; they read
     * the processor built in startService.
     */
    public long getSuccessCount(){
        return gcmResultProcessor.getSuccessCount().get();
    }

    public long getFailureCount(){
        return gcmResultProcessor.getFailureCount().get();
    }

    /**
     * The two counters are read one after the other, so a send that finishes between the reads can
     * make the total differ from any single moment.
     */
    public long getTotalSendCount(){
        return gcmResultProcessor.getSuccessCount().get() + gcmResultProcessor.getFailureCount().get();
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setIsBadgeOnlyStateZero(boolean isBadgeOnlyStateZero) {
        this.isBadgeOnlyStateZero = isBadgeOnlyStateZero;
    }

    public boolean getIsBadgeOnlyStateZero(){
        return this.isBadgeOnlyStateZero;
    }

    public String[] getFcmInfo() {
        return fcmInfo;
    }

    public void setFcmInfo(String[] fcmInfo) {
        this.fcmInfo = fcmInfo;
    }

    public boolean getIsMultiApp(){
        return this.isMultiApp;
    }

    public void setIsMultiApp(boolean isMultiApp){
        this.isMultiApp = isMultiApp;
    }

    public void setNotificationAttributeCommonServiceName(ServiceName notificationAttributeCommonServiceName){
        this.notificationAttributeCommonServiceName = notificationAttributeCommonServiceName;
    }

    public ServiceName getNotificationAttributeCommonServiceName(){
        return this.notificationAttributeCommonServiceName;
    }

    /**
     * Normally filled by startService from notificationAttributeCommonServiceName.
     */
    public void setNotificationAttributeCommonService(NotificationAttributeCommonService notificationAttributeCommonService) {
        this.notificationAttributeCommonService = notificationAttributeCommonService;
    }

    public String getPushedGcmNotificationProcessorName() {
        return pushedGcmNotificationProcessorName;
    }

    public void setPushedGcmNotificationProcessorName(String pushedGcmNotificationProcessorName) {
        this.pushedGcmNotificationProcessorName = pushedGcmNotificationProcessorName;
    }
}
