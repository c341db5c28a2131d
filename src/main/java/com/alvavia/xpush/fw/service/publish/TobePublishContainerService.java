/*
 * Fans each queued message out to the connected servants that accept it, one thread-pool task per
 * servant, waits for every task, then records the batch size and elapsed time in a ring buffer
 * that feeds the throughput figure. startService builds the pool and per-slot locks, loads
 * optional formatter and processor classes, and opens a selector. It starts a SocketReader daemon
 * that registers servant channels and passes readable keys to the publish protocol. With a
 * reliability protocol that names a select queue, it also starts SendMessageHandler to drain
 * servant queues. Queue, delay, TPS and pool figures are exposed over JMX; startService must run
 * before messages arrive, since the pool, lock and delay arrays are created there.
 */
package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.io.ProtocolUser;
import com.alvavia.xpush.fw.service.queue.MonitorablePushMessageQueueService;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.publish.MiPlatformPublisherDualChannelProtocolService;
import com.alvavia.xpush.service.publish.MiPlatformPublisherReliabilityNettyProtocolService;
import com.alvavia.xpush.service.publish.MiPlatformPublisherReliabilityProtocolService;
import com.alvavia.xpush.service.publish.MiPlatformPublisherServant;
import com.alvavia.xpush.service.publish.MiPlatformPublisherServant2;
import com.alvavia.xpush.service.publish.MiPlatformPublisherService;
import com.alvavia.xpush.service.publish.MiPlatformPublisherSingleChannelProtocolService;
import com.alvavia.xpush.service.publish.MonitorablePublishServant;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;

public class TobePublishContainerService extends DefaultPublishContainerService implements MessageFormatablePublishContainer, MonitorablePublishContainer, TobePublishContainerServiceMBean {

    /**
     * Capacity of the sample ring. When containerMonitorInfoInput fills the last slot, the index
     * wraps to 0 and isPushDelayRotated is set, so getPushTps reads the whole array.
     */
    static final protected int MAX_DELAY_COUNT = 10000;
    /**
     * pushDelays[i] and pushCounts[i] describe the same sample: the elapsed milliseconds of one
     * batch and how many servant tasks or reliability messages it held.
     */
    protected long pushDelays[] = new long[MAX_DELAY_COUNT];
    protected int pushCounts[] = new int[MAX_DELAY_COUNT];
    /**
     * Next slot to write. It stays in 0..MAX_DELAY_COUNT-1 because containerMonitorInfoInput
     * resets it on reaching the array length.
     */
    protected AtomicInteger pushDelayIndex = new AtomicInteger(0);
    /**
     * Becomes true on the first wrap and goes back to false only in resetPublishCount.
     */
    protected AtomicBoolean isPushDelayRotated = new AtomicBoolean(false);

    protected String messageFormatterName = null;
    protected String pushedMessageProcessorName = null;
    protected MessageFormatter messageFormatter = null;
    protected PushedMessageProcessor pushedMessageProcessor = null;
    /**
     * True while internalHandleMessage is fanning out and waiting. flushServantBuffer does nothing
     * while it is set.
     */
    private boolean isBusy = false;

    protected Daemon containerSelectorDaemon ;
    /**
     * Given in the constructor. SocketReader uses it to analyze incoming reads and to find the
     * ProtocolUser that ejects servants with closed channels.
     */
    PublishProtocol publishProtocol;
    /**
     * The core size, maximum size and keep-alive (milliseconds) are read only when startService
     * builds the executor, so changing them later does not affect a running pool.
     */
    long keepAliveTime = 10000L; //default
    int poolSize = 16; //default
    int maxPoolSize = 32;
    int currentPoolSize = 0;

    /**
     * One lock per servant slot, created in startService. Each WorkThread receives the whole array
     * together with its slot index.
     */
    protected ReentrantLock[] rlock;
    /**
     * Per-slot delay values, sized to getMaxServantNum(). Each WorkThread gets this array with its
     * slot index; getServantDelay sums it and resetPublishCount zeroes it.
     */
    protected long[] pushServantDelays;

    /**
     * Registered in startService and unregistered in stopService, so stopService depends on
     * startService having completed these registrations.
     */
    MBeanServer MBserver = null;
    ObjectName ObjectContainerName = null;
    ObjectName objectMonitorName = null;

    public TobePublishContainerService(PublishProtocol publishProtocol) {
        super();
        this.publishProtocol = publishProtocol;
    }

    public void setThreadPoolCoreSize(int size) {
        poolSize = size;
    }

    public int getThreadPoolCoreSize() {
        return poolSize;
    }

    public void setThreadPoolMaxSize(int size) {
        maxPoolSize = size;
    }

    public int getThreadPoolMaxSize() {
        return maxPoolSize;
    }


    public void setThreadPoolKeepAliveTime(long time) {
        keepAliveTime = time;
    }

    public long getThreadPoolKeepAliveTime() {
        return keepAliveTime;
    }

    /**
     * Reads the live thread count of the executor built in startService and caches it in
     * currentPoolSize.
     */
    public int getCurrentPoolSize() {
        currentPoolSize = ((ThreadPoolExecutor)threadPool).getPoolSize();
        return currentPoolSize;
    }

    public String getPushedMessageProcessorName(){
        return pushedMessageProcessorName;
    }

    public void setMessageFormatterName(String messageFormatterName) {
        this.messageFormatterName = messageFormatterName;
    }

    public void setPushedMessageProcessorName(String name) {
        this.pushedMessageProcessorName = name;
    }

    /**
     * Order matters here: the pool and locks come first, then the parent start, then the formatter
     * and processor, the delay array, the selector, the daemons, and last the JMX registration.
     */
    public void startService() throws Exception {

        //ThreadPool Servant 생성
        Policy policy = new Policy();
        policy.setLogger(getLogger());
        // A SynchronousQueue holds nothing, so a submit runs only if an idle thread exists or the
        // pool can grow to maxPoolSize. With the defaults 16/32, a 40-servant batch that all block
        // leaves 8 tasks to the Policy handler.
        threadPool = new ThreadPoolExecutor(poolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, new SynchronousQueue(), policy);
        // Both the lock array and the later delay array use the parent's servant slot count, so
        // slot i of servants, rlock and pushServantDelays refer to the same servant.
        rlock = new ReentrantLock[maxServantNum];

        //Servant Slot만큼 생성
        for (int i = 0; i < maxServantNum; i++) {
            rlock[i] = new ReentrantLock();
        }


        super.startService();
        if (messageFormatterName != null && !messageFormatterName.equals("")) {
            try {
                // The class is loaded through the thread context class loader and built with its
                // no-argument constructor. On any failure a WARN is logged and the field stays
                // null, and entryServant then hands null to servants.
                messageFormatter = (MessageFormatter) Thread.currentThread().getContextClassLoader().loadClass(messageFormatterName).newInstance();
            } catch (Exception e) {
                getLogger().write("WARN", "TobePublishContainerService : "
                        + "loading MessageFormatter failed."
                        + " class = " + messageFormatterName);
            }
        }
        if (pushedMessageProcessorName != null && !pushedMessageProcessorName.equals("")) {
            try {
                pushedMessageProcessor = (PushedMessageProcessor) Thread.currentThread().getContextClassLoader().loadClass(pushedMessageProcessorName).newInstance();
            } catch (Exception e) {
                getLogger().write("WARN", "TobePublishContainerService : "
                        + "loading PushedMessageProcessor failed."
                        + " class = " + pushedMessageProcessorName);
            }
        }
        // Created after super.startService and before the daemons start, because WorkThreads write
        // into it and getServantDelay reads it.
        pushServantDelays = new long[getMaxServantNum()];

        //selector open
        selectorContainer = SelectorProvider.provider().openSelector();

        //Socket Reader Daemon (Container Daemon) -> 서번트 소켓 수신 처리
        containerSelectorDaemon = new Daemon(new SocketReader());
        containerSelectorDaemon.setName("Nimbus PublisherSocketReaderDaemon " + getServiceNameObject());
        containerSelectorDaemon.start();

        //Reliabilty Daemon
        PublishProtocol publishProtocol = (PublishProtocol) ServiceManagerFactory.getServiceObject(((MiPlatformPublisherService) ServiceManagerFactory.getServiceObject("PushServer", "Publisher")).getProtocolServiceName());
        if (publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService && ((MiPlatformPublisherReliabilityProtocolService) publishProtocol).getSelectMsgQueueServiceName() != null) {
            sendMessageHandlerDaemon = new Daemon(new SendMessageHandler());
            sendMessageHandlerDaemon.setName("Nimbus PublishSendContainerMessageHandlerDaemon " + getServiceNameObject());
            sendMessageHandlerDaemon.start();
        }

        if (publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService && ((MiPlatformPublisherReliabilityNettyProtocolService) publishProtocol).getSelectMsgQueueServiceName() != null) {
            sendMessageHandlerDaemon = new Daemon(new SendMessageHandler());
            sendMessageHandlerDaemon.setName("Nimbus PublishSendContainerMessageHandlerDaemon " + getServiceNameObject());
            sendMessageHandlerDaemon.start();
        }

        MBserver = ManagementFactory.getPlatformMBeanServer();

        StringTokenizer st = new StringTokenizer(name, ".");
        String nameString = null;
        while (st.hasMoreTokens()) {
            nameString = st.nextToken(); //container number
        }
        ObjectContainerName = new ObjectName("X-PUSH:type=container" +
                        ", name=" + nameString
        );
        MBserver.registerMBean(this, ObjectContainerName);
        // The monitor MBean keeps a back-reference to this container and exposes it under the
        // numbered monitor name.
        XpushContainerService xpushContainerService = new XpushContainerService();
        xpushContainerService.tobePublishContainerService = this;
        xpushContainerService.containerName = Integer.parseInt(nameString.replaceAll("\\D", "")) + 1;
        objectMonitorName = new ObjectName("xpush:type=xpush_Container_monitor,name=container#" + xpushContainerService.containerName);
        MBserver.registerMBean(xpushContainerService, objectMonitorName);

    }

    /**
     * MBeans are unregistered first, then the parent stops. The pool gets up to 5 seconds to
     * finish, and the selector daemon is stopped with a 1-second wait.
     */
    public void stopService() throws Exception {
        MBserver.unregisterMBean(ObjectContainerName);
        MBserver.unregisterMBean(objectMonitorName);

        super.stopService();


        if (threadPool != null) {
            threadPool.shutdown();
            try {
                threadPool.awaitTermination(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
            } finally {
                // After shutdown() isShutdown is true, so shutdownNow runs here and interrupts any
                // task still running after the wait or after an interrupt.
                if (threadPool.isShutdown()) {
                    threadPool.shutdownNow();
                }
            }
        }

        if (containerSelectorDaemon != null) {
            containerSelectorDaemon.stop(1000L);
            containerSelectorDaemon = null;
        }
    }

    /**
     * Synchronized because both internalHandleMessage and SendMessageHandler record samples.
     * Example: time=1000, now=1250, pushCount=5 writes 250 and 5. At index 9999 the increment
     * reaches 10000, so the index resets to 0 and the rotated flag is set.
     */
    public synchronized void containerMonitorInfoInput(int pushCount, long time) {
        pushDelays[pushDelayIndex.get()] = System.currentTimeMillis() - time;
        pushCounts[pushDelayIndex.get()] = pushCount;

        pushDelayIndex.incrementAndGet();

        if (pushDelayIndex.get() >= pushDelays.length) {
            pushDelayIndex.set(0);
            isPushDelayRotated.set(true);
        }
    }

    /**
     * Only when the parent accepts the servant are the current formatter and processor injected,
     * possibly as null.
     */
    public synchronized boolean entryServant(PublisherServant servant) {
        boolean rtn = super.entryServant(servant);
        if (rtn) {
            servant.setMessageFormatter(messageFormatter);
            servant.setPushedMessageProcessor(pushedMessageProcessor);
        }
        return rtn;
    }

    @Override
    protected void internalHandleMessage(Object obj) {

        if (servants == null) {
            return;
        }
        if (obj == null) {
            return;
        }

        //메시지 수신 후 여러 동시접속자에게 메시지를 전달하기 위해서 ThreadPool에 1개의 서번트만 처리하는 쓰레드 분배함
        long startTime = System.currentTimeMillis();
        isBusy = true;
        //Servant의 정보를 WorkThread로 넘겨서 처리
        int workThreadCount = 0;
        List<Future> workThreadFutures = new ArrayList();
        for (int i = 0; i < maxServantNum; i++) {
            PublisherServant servant = servants.get(i);

            // A servant qualifies if it is connected and either the object isn't Publishable or
            // the servant is subscribed to its type and id. For Publishable messages every
            // connected servant must be a MiPlatformPublisherServant for this cast.
            if (servant != null && servant.isConnect() && (obj == null || !(obj instanceof Publishable)
                    || ((MiPlatformPublisherServant) servant).isSubscribed(((Publishable) obj).getMessageType(), ((Publishable) obj).getMessageId()))) {

                // Each task gets the message, its servant, the shared lock array, its slot index
                // and the shared delay array, so per-slot work is serialized through rlock[i].
                WorkThread workThread = new WorkThread(obj, servant, rlock, i, pushServantDelays);
                workThread.setLogger(getLogger());
                workThreadFutures.add(threadPool.submit(workThread));

                workThreadCount++;

                //Alive Msg 전송 처리
                if (servant instanceof MiPlatformPublisherServant2) {
                    ((MiPlatformPublisherServant2) servant).keepAlive();
                }
            }
        }


        //쓰레드가 queue에 쓰레드 작업을 할당. 여기에서 작업이 끝나기를 대기
        for (Future workThreadFuture : workThreadFutures) {
            // Waits on each future in submit order. An ExecutionException is dropped, and an
            // InterruptedException is logged before moving on, so one failing servant neither
            // stops the wait for the others nor skips the statistics.
            try {
                workThreadFuture.get();
            } catch (InterruptedException e) {
                getLogger().write("INFO", "container : exception occured. (InterruptedException)");
            } catch (ExecutionException e) {
            }
        }
        // Batches that reached no servant record no sample, so the ring holds only batches with at
        // least one task.
        if (workThreadCount > 0) {
            containerMonitorInfoInput(workThreadCount, startTime);
        }

        isBusy = false;
    }

    /**
     * Flushes buffered data only when idle. getCountInQueue returns -1 for a non-monitorable
     * queue, which passes the emptiness check, so flushing then proceeds.
     */
    public void flushServantBuffer() {
        //현재 동작중인 경우는 do nothing
        if (isBusy) {
            return;
        }

        //동작중은 아니지만 큐에 메시지가 차있음
        if (getCountInQueue() > 0) {
            return;
        }

        for (int i = 0; i < maxServantNum; i++) {
            PublisherServant servant = servants.get(i);

            // Only MiPlatformPublisherServant has flushBuffer. A MessageSendException is logged at
            // TRACE and the loop continues with the next slot.
            if (servant != null && servant.isConnect()
                    && servant instanceof MiPlatformPublisherServant) {
                try {
                    ((MiPlatformPublisherServant) servant).flushBuffer();
                } catch (MessageSendException e) {
                    getLogger().write("TRACE", "publisher(" + servant.getAllIpInfo() + ") : exception occured.", e);
                }
            }
        }
    }

    public void setMessageFormatter(MessageFormatter messageFormatter) {
        this.messageFormatter = messageFormatter;
    }

    /**
     * Mean of the queue's recorded delays divided by 1000. Example: {200, 400, 600} sums to 1200,
     * /3 gives 400, /1000 gives 0.4. A null or empty array, or a non-monitorable queue, yields 0.
     */
    public float getAverageDelay() {

        float delay = 0;
        if (queue instanceof MonitorablePushMessageQueueService) {
            delay = 0;
            long[] delays = ((MonitorablePushMessageQueueService) queue).getDelays();

            if (delays != null) {
                int l = delays.length;
                for (int i = 0; i < l; i++) {
                    delay += (float) delays[i];
                }

                if (delays.length != 0) {
                    delay = delay / l / 1000;
                }
            }
        }
        return delay;
    }

    /**
     * Largest queue delay divided by 1000. Example: {200, 900, 400} gives 0.9. A non-monitorable
     * queue or a null array yields 0.
     */
    public float getMaxDelay() {
        float delay = 0;
        if (queue instanceof MonitorablePushMessageQueueService) {
            delay = 0;
            long[] delays = ((MonitorablePushMessageQueueService) queue).getDelays();

            if (delays == null) {
                return delay;
            }
            for (int i = 0; i < delays.length; i++) {
                if (delay < delays[i]) {
                    delay = delays[i];
                }
            }
        }
        delay = delay / 1000;
        return delay;
    }

    /**
     * Plain sum over all slots with no averaging, so the value grows with both the number of
     * servants and their individual values until resetPublishCount.
     */
    public float getServantDelay() {

        float servantDelay = 0;
        int delayTime = 0;

        for (int i = 0; i < maxServantNum; i++) {
            servantDelay += (float) (pushServantDelays[i]);

        }

        return servantDelay;
    }

    /**
     * Average count per batch divided by average batch seconds. Example: index 3, counts {4,4,4,0}
     * and delays {100,200,300,0} give sum 12 and 600 ms. Then 12/3 = 4 (long division, so 13/3
     * would give 4), 0.6 s / 3 = 0.2, and 4 / 0.2 = 20.
     */
    public float getPushTps() {

        float tps = 0;
        // 저장된 전송 건수 합계 / 지연시간 합계(초)
        int index = pushDelayIndex.get();
        long sumDelay = 0;
        long sumCount = 0;

        // After a wrap all 10000 slots are summed and 9999 is used as the divisor. Before a wrap,
        // slots 0..index are summed, including the slot about to be written.
        if (isPushDelayRotated.get()) {
            index = pushDelays.length - 1;
        }

        for (int i = 0; i <= index; i++) {
            sumDelay += pushDelays[i];
            sumCount += pushCounts[i];
        }

        // Returns 0 when there are no samples yet (index 0), the counts sum to zero, or the summed
        // delay is zero, so none of the divisions below can divide by zero.
        if (sumCount == 0 || index == 0) {
            return tps;
        }

        float delay = sumDelay / 1000f;

        if (delay == 0) {
            return tps;
        }

        float orgTps = sumCount / index;
        delay = delay / index;

        tps = orgTps / delay;

        return tps;

    }

    /**
     * -1 signals a queue that doesn't report statistics. getMaxCapacity and getCount use the same
     * convention.
     */
    public int getCountInQueue() {
        if (queue instanceof MonitorablePushMessageQueueService) {
            return ((MonitorablePushMessageQueueService) queue).getCountInQueue();
        }
        return -1;
    }

    public int getMaxCapacity() {
        if (queue instanceof MonitorablePushMessageQueueService) {
            return ((MonitorablePushMessageQueueService) queue).getMaxCapacity();
        }
        return -1;
    }

    public long getCount() {
        if (queue instanceof MonitorablePushMessageQueueService) {
            return ((MonitorablePushMessageQueueService) queue).getCount();
        }
        return -1;
    }

    /**
     * Clears the container counter, each servant's counter, the per-slot delays, the queue
     * statistics, the ring index and the rotation flag. The ring arrays keep their values and are
     * overwritten as new samples arrive.
     */
    public void resetPublishCount() {
        publishCount = 0L;
        for (int i = 0; i < maxServantNum; i++) {
            PublisherServant servant = servants.get(i);
            // MiPlatformPublisherServant2 is tested before MiPlatformPublisherServant, so a
            // servant that is both gets only the MiPlatformPublisherServant2 reset. Empty slots
            // fail both tests and only get their delay zeroed.
            if (servant instanceof MiPlatformPublisherServant2) {
                ((MiPlatformPublisherServant2) servant).resetPublishCount();
            } else if (servant instanceof MiPlatformPublisherServant) {
                ((MiPlatformPublisherServant) servant).resetPublishCount();
            }
            pushServantDelays[i] = 0L;
        }
        if (queue instanceof MonitorablePushMessageQueueService) {
            ((MonitorablePushMessageQueueService) queue).resetQueueStatistics();
        }
        pushDelayIndex.set(0);
        isPushDelayRotated.set(false);
    }

    //MonitoringServanInfoList를 구하기위한 함수. 
    public MonitorablePublishServant[] getMonitorablePublishServants() {
        List<MonitorablePublishServant> rtnObj = new ArrayList<MonitorablePublishServant>();
        //Monitoring할 수 있는 Monitorable Servant 리스트 리턴
        for (int i = 0; i < maxServantNum; i++) {
            PublisherServant servant = servants.get(i);
            if (servant instanceof MonitorablePublishServant) {
                rtnObj.add((MonitorablePublishServant) servant);
            }
        }

        return rtnObj.toArray(new MonitorablePublishServant[rtnObj.size()]);
    }

    /**
     * Uses getPushCount for MiPlatformPublisherServant2 and getPublishCount for other
     * MiPlatformPublisherServant instances. Empty slots add nothing.
     */
    public long getPushCount(){
        long cnt = 0;
        for (int i = 0; i < maxServantNum; i++) {
            if (servants.get(i) instanceof MiPlatformPublisherServant2) {
                cnt += ((MiPlatformPublisherServant2) this.servants.get(i)).getPushCount();
            } else if (servants.get(i) instanceof MiPlatformPublisherServant) {
                cnt += ((MiPlatformPublisherServant) this.servants.get(i)).getPublishCount();
            }
        }
        return cnt;
    }

    /**
     * Only MiPlatformPublisherServant2 servants hold a reliability count, so other servant types
     * contribute 0.
     */
    public long getReliCount() {
        long cnt = 0;
        for (int i = 0; i < maxServantNum; i++) {
            if (servants.get(i) instanceof MiPlatformPublisherServant2) {
                cnt += ((MiPlatformPublisherServant2) this.servants.get(i)).getReliCount();
            }
        }
        return cnt;
    }

    /**
     * From here to getThreadPoolSetMaxSize the methods return the figures computed above under the
     * names the MBean interface uses.
     */
    public int getQueueCurrentCount() {
        return getCountInQueue();
    }

    public int getQueueMaxSize() {
        return getMaxCapacity();
    }

    public float getQueueAverageDelay() {
        return getAverageDelay();
    }

    public float getQueueMaxDelay() {
        return getMaxDelay();
    }

    public float getQueueTps() {
        return getPushTps();
    }

    public int getThreadPoolCurrentSize() {
        return ((ThreadPoolExecutor) threadPool).getPoolSize();
    }

    public int getThreadPoolSetMinSize() {
        return poolSize;
    }

    public int getThreadPoolSetMaxSize() {
        return maxPoolSize;
    }

    /*=============================================*
     *  Inner Class
     *=============================================*/
    protected class SocketReader implements Serializable, DaemonRunnable {

        /**
         * The lifecycle hooks all return true, so the Daemon can start, stop, suspend and resume
         * this reader freely.
         */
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

        /**
         * Each Daemon cycle registers the channels of connected servants whose getChannel() is
         * null for reads and ejects those whose socket channel has closed. It then blocks in
         * select and returns the selected key set for consume, or null when nothing is ready or an
         * error occurs.
         */
        @Override
        public Object provide(DaemonControl ctrl) throws Throwable {
            if (servants == null) {
                return null;
            }

            try {
                // 연결된 서번트의 소켓을 selector에 등록, 닫힌 소켓의 서번트는 제거
                for (int i = 0; i < maxServantNum; i++) {
                    PublisherServant servant = servants.get(i);
                    if (servant != null && servant.isConnect()) {

                        if (((MiPlatformPublisherServant) servant).getChannel() == null) {

                            try {
                                //Get Socket ==> FromServer to Client (SocketChannel)
                                if (servant.getSocketChannel().isOpen()) {
                                    // Registering a channel already on this selector just updates
                                    // its interest set and returns the existing key, so repeating
                                    // this every cycle is harmless. A channel in blocking mode
                                    // throws here.
                                    servant.getSocketChannel().register(selectorContainer, SelectionKey.OP_READ);
                                } else {
                                    // Uses the ProtocolUser from whichever of the four protocol
                                    // types matches. If none matches, user stays null and the call
                                    // below throws NullPointerException, which the outer catch
                                    // logs as ERROR.
                                    ProtocolUser user = null;
                                    if (publishProtocol instanceof MiPlatformPublisherDualChannelProtocolService) {
                                        user = ((MiPlatformPublisherDualChannelProtocolService) publishProtocol).getProtocolUser();
                                    }
                                    if (publishProtocol instanceof MiPlatformPublisherSingleChannelProtocolService) {
                                        user = ((MiPlatformPublisherSingleChannelProtocolService) publishProtocol).getProtocolUser();
                                    }
                                    if (publishProtocol instanceof MiPlatformPublisherReliabilityProtocolService) {
                                        user = ((MiPlatformPublisherReliabilityProtocolService) publishProtocol).getProtocolUser();
                                    }
                                    if (publishProtocol instanceof MiPlatformPublisherReliabilityNettyProtocolService) {
                                        user = ((MiPlatformPublisherReliabilityNettyProtocolService) publishProtocol).getProtocolUser();
                                    }
                                    user.ejectServant(servant.getId(), "Socket Channel Close");
                                }

                            } catch (Throwable th) {
                                // Rethrowing ends the registration loop for this cycle, so later
                                // servants wait for the next cycle and select is skipped this
                                // time.
                                th.printStackTrace();
                                throw th;
                            }
                        }
                    }
                }

                // select() blocks until a channel is readable, the selector is woken up, or the
                // thread is interrupted. A zero result returns null, so consume gets nothing to
                // process.
                if (selectorContainer.select() <= 0) {
                    return null;
                }
                return selectorContainer.selectedKeys();

            } catch (Throwable th) {
                if (th instanceof RuntimeException) {
                    getLogger().write("ERROR", "publisher : exception occured.", th);
                } else {
                    getLogger().write("WARN", "publisher : exception occured.", th);
                }
                // If the selector was closed, a new one is opened. The next cycle registers
                // servant channels against it, so reading resumes without restarting the daemon.
                if (!selectorContainer.isOpen()) {
                    selectorContainer = SelectorProvider.provider().openSelector();
                }
            }
            return null;
        }

        /**
         * Processes one batch of ready keys. Each readable key is handed to read, and each key is
         * removed from the selected set whether or not reading succeeded.
         */
        public void consume(Object obj, DaemonControl ctrl) throws Throwable {
            if (obj == null) {
                return;
            }
            Set<SelectionKey> keys = (Set<SelectionKey>) obj;
            try {
                Iterator<SelectionKey> iter = keys.iterator();
                while (iter.hasNext()) {
                    SelectionKey key = (SelectionKey) iter.next();

                    try {
                        if (key.isReadable()) {
                            SocketChannel in = (SocketChannel) key.channel();

                            // The four exception types listed are logged as WARN with the peer's
                            // ip:port, and read has already closed the channel and cancelled the
                            // key. Any other exception reaches the outer catch and ends this batch
                            // after the finally block runs.
                            try {
                                read(key, in);
                            } catch (AnalyzeProcessException er) {
                                String ipAddress = "";
                                if (in != null) {
                                    Socket socket = in.socket();
                                    if (socket != null) {
                                        ipAddress = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                                    }
                                }
                                getLogger().write("WARN", "publisher(" + ipAddress + ") : exception occured.", er);
                            } catch (IOException er) {
                                String ipAddress = "";
                                if (in != null) {
                                    Socket socket = in.socket();
                                    if (socket != null) {
                                        ipAddress = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                                    }
                                }
                                getLogger().write("WARN", "publisher(" + ipAddress + ") : exception occured.", er);
                            } catch (MessageSendException er) {
                                String ipAddress = "";
                                if (in != null) {
                                    Socket socket = in.socket();
                                    if (socket != null) {
                                        ipAddress = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                                    }
                                }
                                getLogger().write("WARN", "publisher(" + ipAddress + ") : exception occured.", er);
                            } catch (ProtocolMismatchException er) {
                                String ipAddress = "";
                                if (in != null) {
                                    Socket socket = in.socket();
                                    if (socket != null) {
                                        ipAddress = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                                    }
                                }
                                getLogger().write("WARN", "publisher(" + ipAddress + ") : exception occured.", er);
                            }
                        }
                    } catch (CancelledKeyException ckex) {
                        //실제 Selector에서 클라이언트가 사라졌지만, 우리가 관리하는 리스트로 부터 아직 제거가 처리되지 않은 상태이다.
                    } finally {
                        // The selector never clears its selected set itself. Without iter.remove
                        // the same key would show up again after the next select even with no new
                        // data.
                        if (key.isValid() == false) {
                            key.cancel();
                        }
                        iter.remove();
                    }
                }
            } catch (Throwable th) {
                if (th instanceof RuntimeException) {
                    getLogger().write("ERROR", "publisher : exception occured.", th);
                } else {
                    getLogger().write("WARN", "publisher : exception occured.", th);
                }
            }
        }

        public void garbage() {
        }

        /**
         * Delegates parsing to publishProtocol.analyze. On any failure it closes the channel,
         * cancels the key and rethrows, except in the final generic branch, which only prints the
         * stack trace, so consume sees no error there.
         */
        private void read(SelectionKey key, SocketChannel socketChannel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException {
            try {
                //Protocol 분석 및 Message Read
                publishProtocol.analyze(key, socketChannel);
            } catch (MessageSendException e) {
                // 읽기 실패 시 채널을 닫고 키를 취소
                try {
                    // IOExceptions from finishConnect or close are ignored so that key.cancel
                    // below still runs and the selector drops the channel.
                    socketChannel.finishConnect();
                    socketChannel.close();
                } catch (IOException e1) {
                }
                key.cancel();
                throw e;
            } catch (AnalyzeProcessException e) {
                try {
                    socketChannel.finishConnect();
                    socketChannel.close();
                } catch (IOException e1) {
                }
                key.cancel();
                throw e;
            } catch (IOException e) {
                try {
                    socketChannel.finishConnect();
                    socketChannel.close();
                } catch (IOException e1) {
                }
                key.cancel();
                throw e;
            } catch (ConnectionClosedException e) {
                try {
                    socketChannel.finishConnect();
                    socketChannel.close();
                } catch (IOException e1) {
                }
                key.cancel();
                throw e;
            } catch (RuntimeException e) {
                try {
                    socketChannel.finishConnect();
                    socketChannel.close();
                } catch (IOException e1) {
                }
                key.cancel();
                throw e;
            } catch (Error e) {
                try {
                    socketChannel.finishConnect();
                    socketChannel.close();
                } catch (IOException e1) {
                }
                key.cancel();
                throw e;
            } catch (Exception e) {
                try {
                    socketChannel.finishConnect();
                    socketChannel.close();
                } catch (IOException e1) {
                }
                key.cancel();
                try {
                    throw e;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * Started only for a reliability protocol with a select queue name. Each cycle drains the
     * per-servant queues filled elsewhere and records the total as a sample.
     */
    private class SendMessageHandler implements DaemonRunnable {
        boolean sendCheck = false;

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

        /**
         * No input is produced here; consume ignores its argument and walks the servant slots
         * itself.
         */
        public Object provide(DaemonControl ctrl) throws Throwable {
            return null;
        }

        public void consume(Object obj, DaemonControl ctrl) {

            // 500ms 대기 후 각 서번트 큐에 쌓인 메시지를 재전송
            if (!sendCheck) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    getLogger().write("TRACE", "publisher : SendMessageHandler exception occured.");
                    return;
                }
            }
            sendCheck = false;
            int reliMsgCount = 0;
            long startTime = System.currentTimeMillis();

            MiPlatformPublisherServant2 servant;
            for (int i = 0; i < maxServantNum; i++) {
                // Every slot is cast to MiPlatformPublisherServant2. A null slot casts fine and is
                // skipped by the check below.
                servant = (MiPlatformPublisherServant2) servants.get(i);

                if (servant != null && servant.isConnect()) {
                    try {
                        try {
                            if (servant.getServantQueue().size() > 0) {
                                getLogger().write("TRACE", "publisher(" + servant.getAllIpInfo() + ") : RequestMessage userID=" + servant.getUserProfile().getId() + ", servants Queus Size= " + servant.getServantQueue().size());

                                while (true) {
                                    // The size is checked before every take, so the loop ends once
                                    // the queue appears empty and take is not called on an empty
                                    // queue.
                                    if (servant.getServantQueue().size() == 0) {
                                        break;
                                    }

                                    Object o = servant.getServantQueue().take();
                                    // The message is removed before sending. If
                                    // sendReliabiltyMessage throws MessageSendException, that
                                    // message is gone, and the loop for this servant ends in the
                                    // outer catch.
                                    servant.sendReliabiltyMessage(o);
                                    // The casts to PublishableMessage and XPMessageData serve only
                                    // the trace line with the message id, so queued objects must
                                    // be of these types.
                                    PublishableMessage pm = (PublishableMessage) o;
                                    XPMessageData d = (XPMessageData) pm.getData();
                                    getLogger().write("TRACE", "publisher(" + servant.getAllIpInfo() + ") : pushed(Request Message) to client. [userID=" + servant.getUserProfile().getId() + ", messageID=" + d.getMessageId() + "]");

                                    reliMsgCount++;
                                    pm = null;
                                    d = null;
                                    o = null;
                                }

                                // Alive Msg 전송 처리
                                servant.keepAlive();
                            }
                        } catch (InterruptedException e) {
                            getLogger().write("TRACE", "publisher(" + servant.getAllIpInfo() + ") : SendMessageHandler exception occured.", e);
                        }

                    } catch (MessageSendException e) {
                        getLogger().write("TRACE", "publisher(" + servant.getAllIpInfo() + ") : SendMessageHandler exception occured.", e);
                    }
                }
            }
            // Samples go into the same ring as internalHandleMessage, so getPushTps mixes fan-out
            // batches and reliability resends.
            if (reliMsgCount > 0) {
                containerMonitorInfoInput(reliMsgCount, startTime);
            }
        }

        public void garbage() {
        }

    }

}
