/*
 * Runs the publisher server. startService looks up the protocol, the container factory, the
 * provider queue and the optional repository and notification queues from the service manager. It
 * then creates containerNum publish containers and starts daemons that accept sockets, drain the
 * provider queue and sample container queue lengths. Accepted connections go to a thread pool as
 * WorkThreadAUTH tasks. Queued messages are routed by action and copied to every container. The
 * instance registers itself as an MBean, can also expose a system monitor and a remote JMX
 * connector, and reports runtime, heap and queue status; stopService undoes all of this after a
 * completed start.
 */
package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.service.administrate.Administratable;
import com.alvavia.xpush.fw.service.administrate.Administrator;
import com.alvavia.xpush.fw.service.monitor.Monitor;
import com.alvavia.xpush.fw.service.monitor.Monitorable;
import com.alvavia.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.monitor.SystemMonitorData;
import com.alvavia.xpush.service.monitor.SystemMonitorHandler;
import com.alvavia.xpush.service.monitor.SystemMonitorService;
import com.alvavia.xpush.service.notification.NotificationQueueService;
import com.alvavia.xpush.service.repository.RepositoryQueueService;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;

/**
 * <p>Title: TobePublisherService</p>
 * <p>Description: Publisher 서버.</p>
 */
public class TobePublisherService extends DefaultPublisherService implements Monitorable, Administratable, TobePublisherServiceMBean {

    /**
     * Optional; when set, startService resolves dbcpService from it, otherwise dbcpService stays
     * null.
     */
    private ServiceName dbcpServiceName = null;
    DBCPService dbcpService = null;

    /**
     * Repository queue that receives RELI messages; without it handleMessage logs a warning and
     * drops them.
     */
    private ServiceName insertMsgQueueServiceName = null;
    private RepositoryQueueService insertMsgQueueService = null;

    /**
     * Looked up in startService and stored through setNotificationQueueService; this class only
     * holds the reference.
     */
    private ServiceName notificationQueueServiceName;

    private NotificationQueueService notificationQueueService;

    /**
     * 서버 상태.
     */
    private boolean isRunning = true;

    /**
     * Set near the end of startService and null before it, so the runtime report needs a started
     * service.
     */
    private Date startDate;

    /**
     * Start of the current statistics window; set at start and again by resetMonitorStatus.
     */
    private Date statusResetDate;

    private Daemon queueStatusCollectorDaemon;

    /**
     * Sampler whose ring buffers feed the monitor report and the MBean averages; startService
     * replaces any instance created earlier by getQueueStatusCollector.
     */
    private QueueStatusCollector queueStatusCollector;

    protected ServiceName pushMessageProviderServiceName;

    /**
     * Holds the task of the most recently accepted connection; each accept overwrites it.
     */
    protected WorkThreadAUTH workThreadAUTH = null;

    /**
     * Built in startService from poolSize, maxPoolSize and keepAliveTime, so calling those setters
     * after start does not change the running pool.
     */
    protected ThreadPoolExecutor threadPoolExecutor = null;

    protected int poolSize = 10;

    protected int maxPoolSize = 10;

    /**
     * Idle time in milliseconds after which threads above the core size end.
     */
    protected long keepAliveTime = 10000;

    /**
     * Hand-off queue with no capacity. Each execute either reaches an idle thread or starts a new
     * one up to maxPoolSize; past that, the task goes to the PolicyAUTH rejection handler.
     */
    SynchronousQueue<Runnable> ThreadQueue = null;

    MBeanServer MBserver = null;

    ObjectName objectPublisherName = null;

    ObjectName objectSystemName = null;

    /**
     * JMX connector switches. The ports keep Java's default of 0 unless set, and startService
     * rejects only the value -1.
     */
    boolean isJMX = false;
    boolean isJMXssl = false;
    boolean isJMXpassword = false;
    int JMXrmiRegistryPort;
    int JMXrmiServerPort;

    boolean isSystemMonitor = false;


    /**
     * Created only when isJMX is on; stopService stops and unexports them only when non-null.
     */
    JMXConnectorServer cs = null;
    Registry registry = null;

    /**
     *  Monitor 정보
     */
    private final String DEFAULT_MONITOR_TARGET_NAME = "Main Controller";
    private String monitorTargetName = DEFAULT_MONITOR_TARGET_NAME;
    /**
     * Fixed report position 0 among monitored modules.
     */
    private final int MONITOR_REPORT_ORDER = 0;

    /**
     * Separate reference read by the MBean getters; see getCollector.
     */
    private QueueStatusCollector collector;

    public ServiceName getDbcpServiceName() {
        return dbcpServiceName;
    }

    public void setDbcpServiceName(ServiceName dbcpServiceName) {
        this.dbcpServiceName = dbcpServiceName;
    }

    public DBCPService getDBCPService() {
        return dbcpService;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getStatusResetDate() {
        return statusResetDate;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Creates a collector if none exists yet. startService always installs a fresh one, so an
     * instance made here before start is discarded.
     */
    public QueueStatusCollector getQueueStatusCollector() {
        if (queueStatusCollector == null) {
            queueStatusCollector = new QueueStatusCollector();
        }
        return queueStatusCollector;
    }

    public void setPushMessageProviderServiceName(ServiceName providerName) {
        this.pushMessageProviderServiceName = providerName;
    }

    public ServiceName getPushMessageProvider() {
        return this.pushMessageProviderServiceName;
    }

    public void setThreadPoolCoreSize(int corePoolSize) {
        this.poolSize = corePoolSize;
    }

    public int getThreadPoolCoreSize() {
        return this.poolSize;
    }

    public void setThreadPoolMaxSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public int getThreadPoolMaxSize() {
        return this.maxPoolSize;
    }

    public void setThreadPoolKeepAliveTime(long keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }

    public long getThreadPoolKeepAliveTime() {
        return this.keepAliveTime;
    }

    /**
     * Order matters: containers need the protocol, and the selector must exist before the socket
     * reader. The collector sizes its buffers from containerList, so containers must exist before
     * it starts. MBeans are registered last, once the state they read is in place.
     */
    public void startService() throws Exception {
        super.startService();
        if(dbcpServiceName != null) {
            dbcpService = (DBCPService)ServiceManagerFactory.getServiceObject(dbcpServiceName);
        }

        // The netty protocol is looked up only when protocolServiceName is also set. A
        // publishProtocol assigned directly passes the check below without a lookup.
        if (protocolServiceName != null) {
            publishProtocol = (PublishProtocol) ServiceManagerFactory.getServiceObject(protocolServiceName);
            publishProtocol.setProtocolUser(this);
            if (nettyProtocolServiceName != null) {
                nettyPublishProtocol = (PublishProtocol) ServiceManagerFactory.getServiceObject(nettyProtocolServiceName);
                nettyPublishProtocol.setProtocolUser(this);
            }
        }
        if (publishProtocol == null) {
            throw new IllegalArgumentException("ProtocolServiceName or PublishProtocol must be specified.");
        }

        if(publishContainerFactoryServiceName != null) {
            publishContainerFactory = (PublishContainerFactory)ServiceManagerFactory.getServiceObject(publishContainerFactoryServiceName);
        }
        if(publishContainerFactory == null) {
            throw new IllegalArgumentException("PublishContainerFactoryServiceName or PublishContainerFactory must be specified.");
        }

        // Each of the containerNum containers gets the same publishProtocol. For example,
        // containerNum 3 yields three containers, and each receives a copy of every routed
        // message.
        containerList = Collections.synchronizedList(new ArrayList<PublishContainer>(containerNum));
        for(int i = 0; i < containerNum; i++) {
            PublishContainer container = publishContainerFactory.createContainer(publishProtocol);
            containerList.add(container);
        }

        // A zero or negative interval disables the garbager, and stopService then skips it.
        if(servantGarbageInterval > 0) {
            servantGarbager = new Daemon(new ServantGarbager());
            servantGarbager.setName("Nimbus PublisherServantGarbagerDaemon " + getServiceNameObject());
            servantGarbager.start();
        }

        PolicyAUTH policy = new PolicyAUTH();
        policy.setLogger(getLogger());
        threadPoolExecutor = new ThreadPoolExecutor(poolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, ThreadQueue = new SynchronousQueue<Runnable>(), policy);

        // Socket options and the selector must be ready before SocketReader starts, because its
        // first provide call blocks in selector.select().
        socketOption();
        initSelector();

        socketReader = new Daemon(new SocketReader());
        socketReader.setName("Nimbus PublisherSocketReaderDaemon " + getServiceNameObject());
        socketReader.start();

        if(queueServiceNames != null) {
            queues = (MonitorablePushMessageQueueService)ServiceManagerFactory.getServiceObject(queueServiceNames);
            if(queues instanceof Monitorable) {
                ((Monitorable)queues).setMonitorTargetName("Provider Message Queue");
            }
        }
        if(queues == null) {
            throw new IllegalArgumentException("QueueServiceNames or Queue must be specified.");
        }

        if (insertMsgQueueServiceName != null) {
            insertMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(insertMsgQueueServiceName);
        }

        if (notificationQueueServiceName != null) {
        	setNotificationQueueService((NotificationQueueService) ServiceManagerFactory.getServiceObject(notificationQueueServiceName));
        }

        // The handler daemon starts only when the queue came from a service name; a queue set
        // directly passes the null check above but gets no handler here.
        if(queueServiceNames != null) {
            messageHandlers = new Daemon(new MessageHandler(queues));
            messageHandlers.setName("Nimbus PublisherMessageHandlerDaemon " + getServiceNameObject());
            messageHandlers.start();
        }

        queueStatusCollector = new QueueStatusCollector();
        queueStatusCollectorDaemon = new Daemon(queueStatusCollector);
        queueStatusCollectorDaemon.setName("ContainerStatusCollectorDaemon " + getServiceNameObject());
        queueStatusCollectorDaemon.start();
        // Both dates start equal; resetMonitorStatus later moves only statusResetDate.
        startDate = new Date();
        statusResetDate = new Date();
        getLogger().write("INFO", "publisher server started with listening port " + port);

        // MBean 서비스 등록
        MBserver = ManagementFactory.getPlatformMBeanServer();
        // Names are fixed, so registering them fails if another started instance in the same JVM
        // already holds them.
        objectPublisherName = new ObjectName("X-PUSH:name=PublisherService");
        MBserver.registerMBean(this, objectPublisherName);
        XpushPublishService xpushPublishService = new XpushPublishService();
        xpushPublishService.tobepublisherService = this;
        MBserver.registerMBean(xpushPublishService, new ObjectName("xpush:type=xpushPublishService"));
        // The handler daemon writes into the same SystemMonitorData that the System MBean reads.
        if(isSystemMonitor) {
            // OS 상태 MBean 서비스 등록
            SystemMonitorData data = null;
            data = new SystemMonitorData();
            new Daemon(new SystemMonitorHandler(data)).start();
            SystemMonitorService os =  new SystemMonitorService(data);
            objectSystemName = new ObjectName("X-PUSH:name=System");
            MBserver.registerMBean(os, objectSystemName);
        }

        if(isJMX) {
            //JMX CONNECTION 서비스
            if(JMXrmiRegistryPort == -1 || JMXrmiServerPort == -1)
                throw new IllegalArgumentException("JMX port Fail JMXrmiRegistryPort:" + JMXrmiRegistryPort + ", JMXrmiServerPort:" + JMXrmiServerPort);

            // Creates an RMI registry inside this JVM on the registry port.
            registry = LocateRegistry.createRegistry(JMXrmiRegistryPort);

            HashMap env = new HashMap();

            // With SSL, both the client and the server socket factory are set.
            if(isJMXssl) {
                env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, new SslRMIClientSocketFactory());
                env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new SslRMIServerSocketFactory());
            }

            // Paths resolve to ${xpush.home}/conf/jmxremote.password and .access; the env keys are
            // the JDK's standard JMX password-file and access-file attributes.
            if(isJMXpassword) {
                String JMXpasswordFile = System.getProperty("xpush.home") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "jmxremote.password";
                String JMXaccessFile = System.getProperty("xpush.home") + System.getProperty("file.separator") + "conf" + System.getProperty("file.separator") + "jmxremote.access";
                getLogger().write("DEBUG","JMXpasswordFile : " + JMXpasswordFile);
                getLogger().write("DEBUG","JMXaccessFile : " + JMXaccessFile);
                env.put("jmx.remote.x.password.file", JMXpasswordFile);
                env.put("jmx.remote.x.access.file", JMXaccessFile);
            }

            getLogger().write("DEBUG","isJMXpassword : " + isJMXpassword);
            getLogger().write("INFO","JMX listening rmiRegistryPort : " + JMXrmiRegistryPort);
            getLogger().write("INFO","JMX listening rmiServerPort : " + JMXrmiServerPort);

            JMXServiceURL url = new JMXServiceURL(
                    "service:jmx:rmi://" + serverBindAddress + ":" + JMXrmiServerPort + "/jndi/rmi://" + serverBindAddress + ":" + JMXrmiRegistryPort + "/jmxrmi");
            try {
                // Any failure to create or start the connector surfaces as an
                // IllegalArgumentException with a fixed message.
                cs = JMXConnectorServerFactory.newJMXConnectorServer(url, env, MBserver);
                cs.start();
            }catch (Exception e){
                throw new IllegalArgumentException("JMX Connection Fail");
            }

        }
    }

    public void setIsJMX(boolean JMX)
    {
        this.isJMX = JMX;
    }

    public boolean getIsJMX()
    {
        return this.isJMX;
    }

    public void setIsJMXssl(boolean JMX)
    {
        this.isJMXssl = JMX;
    }

    public boolean getIsJMXssl()
    {
        return this.isJMXssl;
    }

    public void setIsJMXpassword(boolean JMX)
    {
        this.isJMXpassword = JMX;
    }

    public boolean getIsJMXpassword()
    {
        return this.isJMXpassword;
    }

    public void setJMXrmiRegistryPort(int rmiRegistry)
    {
        this.JMXrmiRegistryPort = rmiRegistry;
    }
    public int getJMXrmiRegistryPort()
    {
        return this.JMXrmiRegistryPort;
    }

    public void setJMXrmiServerPort(int rmiServer)
    {
        this.JMXrmiServerPort = rmiServer;
    }
    public int getJMXrmiServerPort()
    {
        return this.JMXrmiServerPort;
    }

    public void setIsSystemMonitor(boolean systemMonitor)
    {
        this.isSystemMonitor = systemMonitor;
    }
    public boolean getIsSystemMonitor()
    {
        return this.isSystemMonitor;
    }

    /**
     * Tears down in this order: MBeans and JMX, the accept path, the queue and its handler, the
     * containers and client registrations, the collector, and finally the pool. MBserver must be
     * set, which means startService has completed.
     */
    public void stopService() throws Exception {
        //MBean 서비스 삭제
        MBserver.unregisterMBean(objectPublisherName);
        MBserver.unregisterMBean(new ObjectName("xpush:type=xpushPublishService"));
        if(isSystemMonitor) {
            MBserver.unregisterMBean(objectSystemName);
        }
        if (cs != null) {
            cs.stop();
        }
        if (registry != null) {
            // Passing true unexports the registry even while calls are in progress.
            UnicastRemoteObject.unexportObject(registry, true);
        }

        // The reader stops before closeSelector. If the selector closed while the reader still
        // ran, provide's error path would sleep and then call initSelector again.
        socketReader.stop();
        socketReader = null;
        if(servantGarbager != null) {
            servantGarbager.stop();
            servantGarbager = null;
        }
        closeSelector();
        if(queues != null) {
            queues.destroy();
            queues = null;
        }
        if(messageHandlers != null) {
            messageHandlers.stop();
            messageHandlers = null;
        }
        for(PublishContainer container : containerList) {
            container.stop();
        }
        containerList.clear();
        servants.clear();
        if(queueStatusCollectorDaemon != null) {
            queueStatusCollectorDaemon.stop();
            queueStatusCollectorDaemon = null;
        }

        if (threadPoolExecutor != null) {
            // shutdownNow interrupts running WorkThreadAUTH tasks; nothing is waiting, because the
            // SynchronousQueue holds no tasks.
            threadPoolExecutor.shutdownNow();
        }
    }

    /**
     * Daemon consume hook for the outer class; a null item is skipped.
     */
    public void consume(Object obj, DaemonControl ctrl) {
        if(obj == null) {
            return;
        }
        handleMessage(obj);
    }

    /**
     * Routing: message sets go straight to every container. For single messages, RELI goes to the
     * repository queue, SNDR becomes RELI and SNDG becomes PUSH before fan-out, PUSH fans out
     * unchanged, and any other action is dropped.
     */
    protected void handleMessage(Object message) {
        if(message == null) {
            return;
        }
        // Sets bypass the action switch entirely.
        if(message instanceof PublishableMessageSet) {
            messageToContainerQueue(message);
            return;
        }
        if(getLogger().isDebugWrite()){
        	getLogger().write("DEBUG", ((PublishableMessage)message).getData().print("Publisher MainQueue Handler message attribute"));
        }

        XPMessageData messageData = ((PublishableMessage)message).getData();
        // RELI is handed only to the repository insert queue, never to the containers.
        if (messageData.getAction() == Constants.Action.RELI) {
            if (insertMsgQueueService != null) {
                insertMsgQueueService.put((PublishableMessage)message);
            } else {
                getLogger().write("WARN", "publisher : InsertMsgQueueServiceName is null ");
            }
        } else if (messageData.getAction() == Constants.Action.SNDR) {
            // The action is rewritten on the message itself before fan-out, so each container's
            // copy carries RELI.
            messageData.setAction(Constants.Action.RELI);
            messageToContainerQueue(message);
        } else if (messageData.getAction() == Constants.Action.SNDG) {
            // Same rewrite pattern, SNDG to PUSH, applied before copying.
            messageData.setAction(Constants.Action.PUSH);
            messageToContainerQueue(message);
        } else if (messageData.getAction() == Constants.Action.PUSH) {
            messageToContainerQueue(message);
        } else {
            // Unknown actions are logged with the full message attributes and then dropped.
            getLogger().write("WARN", "publisher : Bad Action Type. " + messageData.getActionString(messageData.getAction()));
            getLogger().write("WARN", messageData.print("Publisher MainQueue Handler message attribute"));
            return;
        }
    }

    /**
     * Each container receives the result of a separate duplicate() call. An object that is neither
     * type is passed as the same instance to all containers.
     */
    public void messageToContainerQueue(Object message) {
        for(PublishContainer container : containerList) {
            if(message instanceof PublishableMessage) {
                container.handleMessage(((PublishableMessage)message).duplicate());
            }else if(message instanceof PublishableMessageSet) {
                container.handleMessage(((PublishableMessageSet)message).duplicate());
            }else {
                container.handleMessage(message);
            }
        }
    }

    /*
     * implements Monitorable
     */
    public void acceptMonitorer(Monitor monitor) {
        monitor.registerMonitorable(this);
    }

    public void setMonitorTargetName(String monitorTargetName) {
        this.monitorTargetName = monitorTargetName;
    }

    public String getMonitorTargetName() {
        return this.monitorTargetName;
    }

    public int getMonitorReportOrder() {
        return MONITOR_REPORT_ORDER;
    }

    /**
     * A level below 0 yields an empty buffer; every other level produces the same three sections.
     */
    public StringBuffer getMonitorReport(int level) {
        StringBuffer report = new StringBuffer();

        if(level < 0)
            return report;

        report.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);

        report.append(getRuntimeStatue());
        report.append(getMemoryStatus());
        report.append(getQueueStatus());

        return report;
    }

    private StringBuffer getRuntimeStatue() {
        StringBuffer report = new StringBuffer();
        Format dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        report.append("\tRUNTIME").append(IOUtil.LFCR);
        // Format.format throws on null, so this section needs startService to have set both dates.
        report.append("\t\tStartup Time = ").append(dateFormat.format(startDate)).append(IOUtil.LFCR);
        report.append("\t\tCurrent Time = ").append(dateFormat.format(new Date())).append(IOUtil.LFCR);
        report.append("\t\tStatus Reset = ").append(dateFormat.format(statusResetDate)).append(IOUtil.LFCR);
        return report;
    }

    private StringBuffer getMemoryStatus() {
        StringBuffer report = new StringBuffer();
        // Used equals heap currently allocated minus its free part; max is the limit the heap may
        // grow to.
        long max = java.lang.Runtime.getRuntime().maxMemory();
        long total = java.lang.Runtime.getRuntime().totalMemory();
        long free = java.lang.Runtime.getRuntime().freeMemory();
        long used = total - free;
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###,### byte");
        String maxStr = decimalFormat.format(max);
        String totalStr = decimalFormat.format(total);
        String usedStr = decimalFormat.format(used);
        String freeStr = decimalFormat.format(free);

        // Left-pads total, used and free to the width of max so the columns align. For example,
        // max "1,024 byte" (10 chars) and free "12 byte" (7 chars) give free three leading spaces;
        // values already that wide are left alone.
        int len = maxStr.length();

        while(len > totalStr.length()) {
            totalStr = ' ' + totalStr;
        }
        while(len > usedStr.length()) {
            usedStr = ' ' + usedStr;
        }
        while(len > freeStr.length()) {
            freeStr = ' ' + freeStr;
        }

        report.append("\tMEMORY").append(IOUtil.LFCR);
        report.append("\t\tMax =        ").append(maxStr).append(IOUtil.LFCR);
        report.append("\t\tTotal Heap = ").append(totalStr).append(IOUtil.LFCR);
        report.append("\t\tUsed Heap =  ").append(usedStr).append(IOUtil.LFCR);
        report.append("\t\tFree Heap =  ").append(freeStr).append(IOUtil.LFCR);

        return report;
    }

    private StringBuffer getQueueStatus() {
        StringBuffer report = new StringBuffer();
        report.append("\tQUEUE").append(IOUtil.LFCR);
        QueueStatusCollector collector = queueStatusCollector;
        DecimalFormat decimalFormat = new DecimalFormat("###,###.##");
        // Current provider queue size first, then the collector's averages over the sampled
        // window.
        report.append("\t\tMessage Size in Queue = ").append(decimalFormat.format(queues.getSize())).append(IOUtil.LFCR);
        report.append("\t\tAverage Message in Queue = ").append(decimalFormat.format(collector.getAverageCountInQueue())).append(IOUtil.LFCR);
        // The ratio is a fraction from 0 to 1, so it is multiplied by 100; 0.5 prints as "50 %".
        report.append("\t\tWaiting Ratio = ").append(decimalFormat.format(100 * collector.getWaitingRatio())).append(" %").append(IOUtil.LFCR);
        return report;
    }


    /**
     * 모니터 상태 정보를 초기화한다.
     */
    public void resetMonitorStatus() {
        // Moves the window start and restarts sampling from slot 0.
        this.statusResetDate = new Date();
        this.queueStatusCollector.resetMonitorStatus();
    }

    public void inviteAdministrator(Administrator administrator) {
        administrator.registerAdministratable(this);
    }

    /**
     * Lookup passes no parameter types, so only public no-argument methods resolve, such as
     * shutdown or resetMonitorStatus. An unknown name throws NoSuchMethodException out of this
     * method. Any exception from the invoked method is caught and dropped.
     */
    public void execute(String methodName, Object[] args) throws Exception {
        if (methodName == null || methodName.equals("")) {
            return;
        }

        Method method = getClass().getMethod(methodName);
        if (method != null) {
            try {
                method.invoke(this, args);
            } catch (Exception e) {
            }
        }
    }

    public void shutdown() {
        this.getLogger().write("INFO", "got shutdown signal, all service will be terminitated");

        // The only place isRunning turns false. The service then stops itself and destroys the
        // whole "PushServer" service manager.
        isRunning = false;
        this.stop();
        ServiceManagerFactory.findManager("PushServer").destroy();
    }

    /*
     * Start Implements TobePublisherServiceMBean
     */

    public String getPublishAddress() {
        // Without a bind address, this returns the local host's address.
        InetAddress inetAddress = null;
        if (serverBindAddress == null) {
            try {
                inetAddress = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        } else {
            byte[] bindAddress = new byte[4];
            String strAddress = serverBindAddress;
            for (int i = 0; i < bindAddress.length; i++) {
                if (i!=bindAddress.length-1) {
                    int point = strAddress.indexOf('.');
                    if (point == -1 || point == strAddress.length() - 1) {
                        throw new IllegalArgumentException("Bad serverBindAddress : " + serverBindAddress);
                    }
                    bindAddress[i] = (byte) Integer.parseInt(strAddress.substring(0,point));
                    strAddress = strAddress.substring(point+1);
                }
                else{
                    bindAddress[i] = (byte) Integer.parseInt(strAddress);
                }
            }


            try {
                inetAddress = InetAddress.getByAddress(bindAddress);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

        }
        return (inetAddress.getHostAddress());
    }

    public int getContainerCount()
    {
        return (this.containerNum);
    }

    public int getPublishPort()
    {
        return this.port;
    }

    public Date getDateStart()
    {
        return this.startDate;
    }

    public Date getDateReset()
    {
        return this.statusResetDate;
    }

    public Date getDateCurrent()
    {
        return new Date();
    }

    public int getClientNumber() {
        return servants.size();
    }
    public String getXpushVersion()
    {
        StringBuffer result = new StringBuffer();
        // Reads ${xpush.home}/version.properties.
        String inputFile = System.getProperty("xpush.home") + System.getProperty("file.separator") + "version.properties";
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(inputFile));
            String str;

            // Keeps the text after the last '=' on each line and appends a dot. Lines "major=3"
            // and "minor=2" give "3.2."; a line with no '=' is kept whole, and an empty file gives
            // "".
            while(((str = in.readLine()) != null))
            {
                result.append(str.substring(str.lastIndexOf('=')+1));
                result.append(".");
            }

            in.close();
            return result.toString();
        }catch(FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        // Reached only when the file is missing or reading fails.
        return null;
    }

    public int getCountInPublisherQueue()
    {
        return (queues.getSize());
    }

    public float getAverageCountInContainerQueue()
    {
        return (getCollector().getAverageCountInQueue());
    }

    /**
     * Returned as a percent, unlike the collector's 0-to-1 fraction.
     */
    public float getWaitingRatioInContainerQueue()
    {
        return (getCollector().getWaitingRatio()*100);
    }

    public ServiceName getInsertMsgQueueServiceName() {
        return insertMsgQueueServiceName;
    }

    public void setInsertMsgQueueServiceName(ServiceName insertMsgQueueServiceName) {
        this.insertMsgQueueServiceName = insertMsgQueueServiceName;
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

    /**
     * Caches queueStatusCollector on the first call that finds it non-null. After that, a later
     * replacement of queueStatusCollector is not seen unless setCollector is called.
     */
    public QueueStatusCollector getCollector() {
        if (collector == null) {
            collector = queueStatusCollector;
        }
        return collector;
    }

    public void setCollector(QueueStatusCollector collector) {
        this.collector = collector;
    }

    /*
     * End Implements TobePublisherServiceMBean
     */

    public class QueueStatusCollector implements DaemonRunnable {
        /**
         * 10000 slots at one sample every 5 seconds cover about 50000 seconds, roughly 13.9 hours,
         * before the ring wraps.
         */
        private static final int MAX_STATUS_COLLECT_COUNT = 10000;

        private static final long COLLECT_INVERVALE = 5 * 1000L;

        /**
         * One row per container and one column per sample slot.
         */
        private int[][] countInQueues;

        /**
         * Next slot to write; until the ring wraps, it is also the number of valid samples.
         */
        private int countInQueueIndex = 0;

        /**
         * Once true, every slot holds a sample, so whole rows are read.
         */
        private boolean isCountInQueueRotated = false;

        public boolean onStart() {
            // Sized from containerList when the daemon starts; startService creates the containers
            // before starting this daemon.
            countInQueues = new int[containerList.size()][MAX_STATUS_COLLECT_COUNT];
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
            return null;
        }

        public void consume(Object msg, DaemonControl ctrl) {
            // Rows of containers that are not TobePublishContainerService are never written, so
            // they keep their initial 0.
            for (int i = 0; i < containerList.size(); i++) {
                PublishContainer container = containerList.get(i);
                if (container instanceof TobePublishContainerService) {
                    countInQueues[i][countInQueueIndex] = ((TobePublishContainerService) container).getCountInQueue();
                }
            }
            countInQueueIndex++;
            // After slot 9999 the index wraps to 0 and older samples are overwritten in turn.
            if (countInQueueIndex >= countInQueues[0].length) {
                countInQueueIndex = 0;
                isCountInQueueRotated = true;
            }
            try {
                // The sleep paces sampling to one row per 5 seconds; an interrupt only cuts the
                // wait short.
                Thread.sleep(COLLECT_INVERVALE);
            } catch (Exception e) {
            }
        }

        public void garbage() {
        }

        public void resetMonitorStatus() {
            // Only the index and flag are cleared. Old values stay in the array, but the getters
            // read only up to the new index, so those values are ignored until overwritten.
            countInQueueIndex = 0;
            isCountInQueueRotated = false;
        }

        /**
         * Mean queue length over all containers and valid samples. With two containers and three
         * samples, rows [4,0,2] and [0,0,6] give sum 12 over size 6, so 2.0.
         */
        public float getAverageCountInQueue() {
            int maxIndex = countInQueueIndex - 1;
            if (isCountInQueueRotated) {
                maxIndex = countInQueues[0].length - 1;
            }
            long sum = 0;
            for (int i = 0; i < containerList.size(); i++) {
                for (int j = 0; j <= maxIndex; j++) {
                    // Zero entries add nothing but still count in size, so idle samples lower the
                    // average.
                    if (countInQueues[i][j] == 0) {
                        continue;
                    }
                    sum += countInQueues[i][j];
                }
            }
            int size = (maxIndex + 1) * containerList.size();
            // Size is 0 right after a start or reset, before the first sample, so 0 is returned
            // instead of dividing.
            if (size == 0) {
                return 0;
            }
            return ((float) sum) / size;
        }

        /**
         * Share of samples in which a container queue was non-empty. The example above has three
         * non-zero cells out of six, giving 0.5.
         */
        public float getWaitingRatio() {
            int maxIndex = countInQueueIndex - 1;
            if (isCountInQueueRotated) {
                maxIndex = countInQueues[0].length - 1;
            }
            long cnt = 0;
            for (int i = 0; i < containerList.size(); i++) {
                for (int j = 0; j <= maxIndex; j++) {
                    if (countInQueues[i][j] != 0) {
                        cnt++;
                    }
                }
            }
            int size = (maxIndex + 1) * containerList.size();
            if (size == 0) {
                return 0;
            }
            return ((float) cnt) / size;
        }
    }


    /**
     * Overrides the inherited consume so each dequeued item goes through this class's
     * handleMessage routing.
     */
    protected class MessageHandler extends DefaultPublisherService.MessageHandler
            implements Serializable, DaemonRunnable {

        public MessageHandler(MonitorablePushMessageQueueService queue) {
            super(queue);
        }

        public void consume(Object obj, DaemonControl ctrl) {
            if (obj == null) {
                return;
            }
            TobePublisherService.this.handleMessage(obj);
        }

    }


    /**
     * Accept loop: provide blocks in select, and consume hands each accepted channel to the thread
     * pool.
     */
    protected class SocketReader implements Serializable, DaemonRunnable {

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
                // Blocks until a registered channel is ready; zero ready keys yields null, which
                // consume ignores.
                int readyChannels = selector.select();
                if (readyChannels <= 0) {
                    return null;
                }
                return selector.selectedKeys();
            } catch (Throwable e) {
                if (e instanceof RuntimeException) {
                    getLogger().write("ERROR", "publisher : exception occured.",
                            e);
                } else {
                    getLogger().write("WARN", "publisher : exception occured.",
                            e);
                }
                // On any failure the selector is closed, and after 5 seconds a new one is built.
                // If rebuilding fails, it is closed again and the next provide call retries
                // through the same path.
                closeSelector();
                try {
                    Thread.sleep(5 * 1000L);
                } catch (InterruptedException e1) {
                }
                try {
                    initSelector();
                } catch (IOException e1) {
                    closeSelector();
                    getLogger().write("WARN", "publisher : exception occured.",
                            e);
                }
            }
            return null;
        }

        public void consume(Object obj, DaemonControl ctrl) throws Throwable {
            if (obj == null) {
                return;
            }
            // This is the selector's own selected-key set, so each key must be removed here; the
            // selector never clears it, and a key left in it would be seen again after the next
            // select.
            Set<SelectionKey> selectedKeys = (Set) obj;
            try {
                Iterator<SelectionKey> it = selectedKeys.iterator();
                while (it.hasNext()) {
                    SelectionKey sk = it.next();
                    try {
                        // Only accept readiness is acted on; other ready keys are just removed
                        // from the set.
                        if (sk.isAcceptable()) {
                            ServerSocketChannel ssc = (ServerSocketChannel) sk.channel();
                            try {

                                accept(ssc);
                            } catch (IOException e) {
                                getLogger().write("WARN", "publisher : exception occured.", e);

                            }
                        }

                    } catch (CancelledKeyException cke) {
                        // 無視
                    } finally {
                        // 不正なキーは解除
                        if (!sk.isValid()) {
                            // Invalid keys are cancelled, and every key is removed, whether
                            // handling succeeded, failed or hit a cancelled key.
                            sk.cancel();
                        }
                        it.remove();
                    }
                }
            } catch (Throwable e) {
                if (e instanceof RuntimeException) {
                    getLogger().write("ERROR", "publisher : exception occured.",
                            e);
                } else {
                    getLogger().write("WARN", "publisher : exception occured.",
                            e);
                }
            }
        }

        public void garbage() {
        }

        private void accept(ServerSocketChannel ssc) throws IOException {
            // On a non-blocking server channel, accept returns null when no connection is pending,
            // and that case just returns.
            SocketChannel sc = ssc.accept();
            if (ssc == null) {
                return;
            }
            if (sc == null) {
                return;
            }
            Socket socket = sc.socket();
            socket.setKeepAlive(isKeepAlive);
            // The client channel is made non-blocking and given keep-alive plus the configured
            // socket properties before the task is built.
            sc.configureBlocking(false);
            socketProperties.setProperties(sc.socket());
            workThreadAUTH = new WorkThreadAUTH(publishProtocol, sc);
            // The task runs on the pool; see the SynchronousQueue field for what happens when all
            // threads are busy.
            threadPoolExecutor.execute(workThreadAUTH);
        }

        /**
         * Delegates to the protocol's analyze. On each listed failure it finishes and closes the
         * channel, ignoring close errors, cancels the key, and rethrows the same exception so the
         * caller sees the original failure.
         */
        private void read(SelectionKey sk, SocketChannel sc) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException,
            ConnectionClosedException {
            try {
                publishProtocol.analyze(sk, sc);
            } catch (MessageSendException e) {
                try {
                    sc.finishConnect();
                    sc.close();
                } catch (IOException ioe) {
                }
                sk.cancel();
                throw e;
            } catch (AnalyzeProcessException e) {
                try {
                    sc.finishConnect();
                    sc.close();
                } catch (IOException ioe) {
                }
                sk.cancel();
                throw e;
            } catch (IOException e) {
                try {
                    sc.finishConnect();
                    sc.close();
                } catch (IOException ioe) {
                }
                sk.cancel();
                throw e;
            } catch (ConnectionClosedException e) {
                try {
                    sc.finishConnect();
                    sc.close();
                } catch (IOException ioe) {
                }
                sk.cancel();
                throw e;
            } catch (RuntimeException e) {
                try {
                    sc.finishConnect();
                    sc.close();
                } catch (IOException ioe) {
                }
                sk.cancel();
                throw e;
            } catch (Error e) {
                try {
                    sc.finishConnect();
                    sc.close();
                } catch (IOException ioe) {
                }
                sk.cancel();
                throw e;
            }
        }
    }
}
