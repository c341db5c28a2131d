/*
 * Runs a TCP monitoring endpoint. startService binds a non-blocking listening socket, and a daemon
 * thread (SocketReader) polls a shared selector to accept connections and hand readable channels
 * to the configured PushMonitorProtocolService. Each accepted channel becomes a servant, kept in a
 * synchronized map keyed by id until it is ejected or the service stops. Status reports are built
 * by asking the Monitorable services found in the service manager, in their report order. Shutdown
 * commands are forwarded only to Administratable services that are TobePublisherService instances.
 */
package com.alvavia.xpush.service.monitor;

import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.io.ProtocolUser;
import com.alvavia.xpush.fw.io.Servant;
import com.alvavia.xpush.fw.service.administrate.Administratable;
import com.alvavia.xpush.fw.service.administrate.Administrator;
import com.alvavia.xpush.fw.service.monitor.Monitor;
import com.alvavia.xpush.fw.service.monitor.Monitorable;
import com.alvavia.xpush.fw.service.monitor.MonitorableStreamProvider;
import com.alvavia.xpush.fw.service.provider.DefaultPushMessageProviderService;
import com.alvavia.xpush.fw.service.publish.TobePublisherService;
import com.alvavia.xpush.fw.service.writer.MonitorableConsoleWriterService;
import com.alvavia.xpush.message.SocketProperties;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;

/**
 * Acts as Monitor, Administrator and ProtocolUser at once, so the protocol service and the
 * registered services call back into this one object.
 */
public class PushMonitorService extends DefaultPushMessageProviderService implements Monitor, Administrator, ProtocolUser
{
    /**
     * Milliseconds consume() pauses after a select that found nothing ready, before the daemon
     * asks provide() again.
     */
    private long SLEEP_TIME_WHEN_NOTING_IN_QUEUE = 10;

    /**
     * Dotted IPv4 text that initSelector parses itself; null binds to the local host address
     * instead.
     */
    protected String serverBindAddress;

    /**
     * Zero asks the operating system to choose a free port at bind time.
     */
    protected int port = 0;

    /**
     * Shared by the reader thread, which selects on it, and accept(), which registers new channels
     * on it; provide() replaces it when it rebuilds after a failure.
     */
    protected Selector selector;

    protected ServerSocketChannel serverSocketChannel;

    protected Daemon socketReader;

    /**
     * Created in createService, so servant entry and ejection only work after that; it is wrapped
     * as synchronized because findServant reads it without the object lock while the reader thread
     * writes it.
     */
    protected Map<String, Servant> servants;

    /**
     * Applied as SO_KEEPALIVE to each accepted socket in accept(); the soKeepAlive field below
     * only goes into socketProperties.
     */
    protected boolean isKeepAlive = true;

    /**
     * Stays null until the first report; registerMonitorable() then fills it once, and resetStatus
     * does nothing before that.
     */
    private List<Monitorable> monitorableList = null;

    /**
     * Built on the first admin command by registerAdministratable().
     */
    private List<Administratable> administratableList = null;

    /**
     * Required: startService throws IllegalArgumentException when this is unset.
     */
    protected ServiceName monitorPortocolServiceName;
    protected PushMonitorProtocolService pushMonitorProtocol;

    /**
     * Optional; while it is unset, startTrace and stopTrace do nothing.
     */
    protected ServiceName monitorableStreamProviderServiceName;
    protected MonitorableStreamProvider monitorableStreamProvider;

    /**
     * Rebuilt from the fields below by socketOption on each start, so setter calls made after
     * startService do not reach it until the next start.
     */
    protected SocketProperties socketProperties;
    protected int rxBufSize = 25188;
    protected int txBufSize = 43800;
    protected boolean tcpNoDelay = true;
    protected boolean soKeepAlive = false;
    protected boolean ooBInline = true;
    protected boolean soReuseAddress = true;
    protected boolean soLingerOn = false;
    protected int soLingerTime = 25;
    protected int soTimeout = 5000;
    protected int soTrafficClass = 0x1C;
    protected int performanceConnectionTime = 1;
    protected int performanceLatency = 0;
    protected int performanceBandwidth = 1;   

    // ============================ PROPERTY ============================
    
    public ServiceName getMonitorProtocolServiceName()
    {
        return monitorPortocolServiceName;
    }
    
    public void setMonitorProtocolServiceName(ServiceName name)
    {
        monitorPortocolServiceName = name;
    }

    public ServiceName getMonitorableStreamProviderServiceName()
    {
        return monitorableStreamProviderServiceName;
    }
    
    public void setMonitorableStreamProviderServiceName(ServiceName name)
    {
        monitorableStreamProviderServiceName = name;
    }
    
    public void setServerBindAddress(String addr)
    {
        serverBindAddress = addr;
    }
    
    public String getServerBindAddress()
    {
        return serverBindAddress;
    }
    
    public void setPort(int value)
    {
        port = value;
    }

    public int getPort()
    {
        return port;
    }
    
    public void setKeepAlive(boolean isKeepAlive)
    {
        this.isKeepAlive = isKeepAlive;
    }
    
    public boolean getKeepAlive()
    {
        return isKeepAlive;
    }
    
    @Override
    public void createService() throws Exception
    {
        servants = Collections.synchronizedMap((Map<String, Servant>) new HashMap<String, Servant>());
    }

    @Override
    public void destroyService()
    {
        // Only drops the reference; the selector and listening channel are closed in stopService.
        selector = null;
    }

    @Override
    public void registerMonitorable(Monitorable monitorable)
    {
        // Relies on monitorableList already existing; registerMonitorable() creates it before it
        // invites any service.
        monitorableList.add(monitorable);
    }    

    public void setRxBufSize(int rxBufSize)
    {
        this.rxBufSize = rxBufSize;
    }

    public int getRxBufSize()
    {
        return rxBufSize;
    }

    public void setTxBufSize(int txBufSize)
    {
        this.txBufSize = txBufSize;
    }

    public int getTxBufSize()
    {
        return txBufSize;
    }

    public void setTcpNoDelay(boolean tcpNoDelay)
    {
        this.tcpNoDelay = tcpNoDelay;
    }

    public boolean getTcpNoDelay()
    {
        return tcpNoDelay;
    }

    public void setSoKeepAlive(boolean soKeepAlive)
    {
        this.soKeepAlive = soKeepAlive;
    }

    public boolean getSoKeepAlive()
    {
        return soKeepAlive;
    }

    public void setOoBInline(boolean ooBInline)
    {
        this.ooBInline = ooBInline;
    }

    public boolean getOoBInline()
    {
        return ooBInline;
    }

    public void setSoReuseAddress(boolean soReuseAddress)
    {
        this.soReuseAddress = soReuseAddress;
    }

    public boolean getSoReuseAddresst()
    {
        return soReuseAddress;
    }

    public void setSoLingerOn(boolean soLingerOn)
    {
        this.soLingerOn = soLingerOn;
    }

    public boolean getSoLingerOn()
    {
        return soLingerOn;
    }

    public void setSoLingerTime(int soLingerTime)
    {
        this.soLingerTime = soLingerTime;
    }

    public int getSoLingerTime()
    {
        return soLingerTime;
    }

    public void setSoTimeout(int soTimeout)
    {
        this.soTimeout = soTimeout;
    }

    public int getSoTimeoutt()
    {
        return soTimeout;
    }

    public void setSoTrafficClass(int soTrafficClass)
    {
        this.soTrafficClass = soTrafficClass;
    }

    public int getSoTrafficClass()
    {
        return soTrafficClass;
    }

    public void setPerformanceConnectionTime(int performanceConnectionTime)
    {
        this.performanceConnectionTime = performanceConnectionTime;
    }

    public int getPerformanceConnectionTime()
    {
        return performanceConnectionTime;
    }

    public void setPerformanceLatency(int performanceLatency)
    {
        this.performanceLatency = performanceLatency;
    }

    public int getPerformanceLatency()
    {
        return performanceLatency;
    }

    public void setPerformanceBandwidth(int performanceBandwidth)
    {
        this.performanceBandwidth = performanceBandwidth;
    }

    public int getPerformanceBandwidth()
    {
        return performanceBandwidth;
    }    
    
    protected void socketOption(){
        // Copies the current option fields into a fresh SocketProperties object.
        socketProperties = new SocketProperties();
        socketProperties.setRxBufSize(rxBufSize);
        socketProperties.setTxBufSize(txBufSize);
        socketProperties.setTcpNoDelay(tcpNoDelay);
        socketProperties.setSoKeepAlive(soKeepAlive);
        socketProperties.setOoBInline(ooBInline);
        socketProperties.setSoReuseAddress(soReuseAddress);
        socketProperties.setSoLingerOn(soLingerOn);
        socketProperties.setSoLingerTime(soLingerTime);
        socketProperties.setSoTimeout(soTimeout);
        socketProperties.setSoTrafficClass(soTrafficClass);
        socketProperties.setPerformanceConnectionTime(performanceConnectionTime);
        socketProperties.setPerformanceLatency(performanceLatency);
        socketProperties.setPerformanceBandwidth(performanceBandwidth);
    }
    
    @Override
    public void startService() throws Exception
    {
        if (monitorPortocolServiceName == null)
        {
            throw new IllegalArgumentException("MonitorProtocolName must be specified.");
        }
        // The cast means the named service must be a PushMonitorProtocolService, or a
        // ClassCastException aborts the start.
        pushMonitorProtocol = (PushMonitorProtocolService) ServiceManagerFactory.getServiceObject(monitorPortocolServiceName);
        // The protocol is wired before the reader thread starts, because that thread may accept a
        // connection at once and call into it.
        pushMonitorProtocol.setProtocolUser(this);

        socketOption();
        
        // If binding fails here, the IOException ends startService before the reader daemon or the
        // parent service start.
        initSelector();

        socketReader = new Daemon(new SocketReader());
        socketReader.setName("Push Server Monitor Socket Reader Daemon " + getServiceNameObject());
        socketReader.start();

        // The parent provider service starts only after the socket is listening and the reader is
        // running.
        super.startService();

        getLogger().write("INFO", "monitor started with listening port " + this.port);
    }

    @Override
    public void stopService() throws Exception
    {
        // The reader daemon is stopped before the selector it polls is closed.
        socketReader.stop(100);

        socketReader = null;

        closeSelector();

        // Servants are only dropped from the map here; their connections are not closed one by
        // one.
        servants.clear();
    }

    protected void initSelector() throws IOException
    {
        // Builds a new selector and listening channel each time; provide() calls this again to
        // recover from a selector failure.
        selector = SelectorProvider.provider().openSelector();

        serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.configureBlocking(false);

        InetAddress inetaddr = null;

        if (serverBindAddress == null)
        {
            // Without a configured address, the socket binds to whatever the local host name
            // resolves to.
            inetaddr = InetAddress.getLocalHost();
        }
        else
        {
            // discard hostname specifications
            byte[] addr = new byte[4];
            String saddr = serverBindAddress;

            for (int i = 0; i < addr.length; i++)
            {
                if (i != addr.length - 1)
                {
                    int idx = saddr.indexOf('.');
                    // A missing dot or an empty tail, as in "10.0.0" or "10.0.0.", is rejected
                    // before parsing.
                    if (idx == -1 || idx == saddr.length() - 1)
                    {
                        throw new IllegalArgumentException("Bad serverBindAddress : " + serverBindAddress);
                    }
                    // The cast keeps the low 8 bits, so 192 is stored as -64, which getByAddress
                    // still reads as octet 192; a non-numeric or empty part throws
                    // NumberFormatException.
                    addr[i] = (byte) Integer.parseInt(saddr.substring(0, idx));
                    saddr = saddr.substring(idx + 1);
                }
                else
                {
                    // Whatever is left becomes the last octet, so an address with more than four
                    // parts fails here with NumberFormatException.
                    addr[i] = (byte) Integer.parseInt(saddr);
                }
            }
            inetaddr = InetAddress.getByAddress(addr);
        }

        InetSocketAddress isa = new InetSocketAddress(inetaddr, port);

        serverSocketChannel.socket().bind(isa);
        // The listening channel only reports accept readiness; each client channel is registered
        // for reads in accept().
        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
    }

    protected void closeSelector()
    {
        // Close failures are ignored so that shutdown and recovery always go on to the selector.
        if (serverSocketChannel != null)
        {
            try
            {
                serverSocketChannel.close();
            }
            catch (IOException e)
            {}
        }

        if (serverSocketChannel != null)
        {
            try
            {
                serverSocketChannel.close();
            }
            catch (IOException e)
            {}
        }

        if (selector != null)
        {
            try
            {
                selector.close();
            }
            catch (IOException e)
            {}
        }
    }

    /**
     * Runs on the reader thread for each accepted channel; the servant is entered in the map
     * before its init process runs, so it can already be found by id when the protocol starts
     * talking to it.
     */
    private synchronized void receiveNewConnection(SocketChannel channel) throws MessageSendException
    {
        PushMonitorServant servant = (PushMonitorServant) pushMonitorProtocol.createServant(channel);
        entryServant(servant);
        pushMonitorProtocol.doInitProcess(servant);
    }

    @Override
    public synchronized boolean entryServant(Servant servant)
    {
        // Each entered servant is bound to this service's protocol, replacing any protocol it had.
        servant.setProtocol(pushMonitorProtocol);
        String id = servant.getId();
        // A servant with an id already in the map replaces the earlier entry, and the method
        // returns true in every case.
        servants.put(id, servant);
        return true;
    }

    @Override
    public synchronized boolean ejectServant(String servantId)
    {
        return ejectServant(servantId, null);
    }

    @Override
    public synchronized boolean ejectServant(String servantId, String reason)
    {
        // An unknown id yields null, which the overload below treats as already gone and answers
        // with true.
        return ejectServant((PushMonitorServant) servants.get(servantId), reason);
    }

    public synchronized boolean ejectServant(PushMonitorServant servant)
    {
        return ejectServant(servant, null);
    }

    public synchronized boolean ejectServant(PushMonitorServant servant, String reason)
    {
        if (servant != null)
        {
            // A given reason is logged with a leading space; without one, nothing is added.
            String reason_str = reason == null ? "" : " " + reason;

            getLogger().write("DEBUG", "monitor(" + servant.getIpInfo() + ") : connection closed. " + reason_str);

            // If closing fails, the servant stays in the map and false is returned, so a later
            // call can retry.
            if (!servant.close())
            {
                return false;
            }
            servants.remove(servant.getId());
        }
        return true;
    }

    @Override
    public PushMonitorServant findServant(String servantId)
    {
        return (PushMonitorServant) servants.get(servantId);
    }

    @Override
    public String getMonitorReport()
    {
        // Mode 0 is the default report mode passed to every monitorable.
        return getMonitorReport(0).toString();
    }

    public StringBuffer getMonitorReport(int mode)
    {
        // The first call finds and orders the monitorables; later calls reuse that list.
        if (monitorableList == null)
        {
            registerMonitorable();
        }

        StringBuffer sb = new StringBuffer();

        // A negative mode returns an empty buffer, though the registration above has still
        // happened.
        if (mode < 0)
        {
            return sb;
        }

        for (int i = 0; i < monitorableList.size(); i++)
        {
            Monitorable target = (Monitorable) monitorableList.get(i);
            // Reports are concatenated in the order set by registerMonitorable(), with no
            // separator added here.
            sb.append(target.getMonitorReport(mode));
        }
        return sb;
    }

    public void resetStatus()
    {
        if (monitorableList == null)
        {
            return;
        }
        for (int i = 0; i < monitorableList.size(); i++)
        {
            Monitorable target = (Monitorable) monitorableList.get(i);
            // Resets only monitorables already collected by a previous report.
            target.resetMonitorStatus();
        }
    }

    @Override
    public void registerAdministratable(Administratable monitorable)
    {
        administratableList.add(monitorable);
    }

    public void doShutdown()
    {
        // A shutdown request reaches only the administratables that are TobePublisherService
        // instances, through executeAdmin.
        executeAdmin("shutdown", null);
    }

    private void executeAdmin(String command, Object[] arg)
    {
        if (administratableList == null)
        {
            // Found once, on the first command.
            registerAdministratable();
        }
        for (int i = 0; i < administratableList.size(); i++)
        {
            Administratable target = (Administratable) administratableList.get(i);
            // Administratables of any other type are skipped for every command.
            if (target instanceof TobePublisherService)
            {
                try
                {
                    // Each target's exception is dropped, so one failing target does not stop the
                    // command reaching the rest.
                    target.execute(command, arg);
                }
                catch (Exception e){}
            }
        }
    }
    

    private void registerMonitorable()
    {
        // The list is created before the invitations, so any monitorable added through
        // registerMonitorable(Monitorable) during them lands in it.
        monitorableList = new ArrayList();
        for (Iterator ite = getServiceManager().serviceObjectSet().iterator(); ite.hasNext();)
        {
            Object service = ite.next();
            if (!(service instanceof Monitorable))
            {
                continue;
            }
            Monitorable monitorable = (Monitorable) service;
            // Services without a monitor target name are not invited to report.
            if (monitorable.getMonitorTargetName() == null)
            {
                continue;
            }
            monitorable.acceptMonitorer(this);
        }
        // re-insert the registered monitorables ordered by their report order
        List l = monitorableList;
        monitorableList = new ArrayList();
        for (int i = 0; i < l.size(); i++)
        {
            Monitorable m = (Monitorable) l.get(i);
            int order = m.getMonitorReportOrder();
            int idx = -1;
            // Inserts before the first entry with a larger order, which keeps equal orders in
            // arrival order; orders 2, 1, 2 become 1, 2, 2 with the two 2s in their original
            // order.
            for (int j = 0; j < monitorableList.size(); j++)
            {
                Monitorable addM = (Monitorable) monitorableList.get(j);
                if (order < addM.getMonitorReportOrder())
                {
                    idx = j;
                    break;
                }
            }
            if (idx == -1)
            {
                monitorableList.add(m);
            }
            else
            {
                monitorableList.add(idx, m);
            }
        }
    }
    
    private void registerAdministratable()
    {
        // Created before the invitations so that entries added during them are kept.
        administratableList = new ArrayList();

        for (Iterator ite = getServiceManager().serviceObjectSet().iterator(); ite.hasNext();)
        {
            Object service = ite.next();
            if (!(service instanceof Administratable))
            {
                continue;
            }
            ((Administratable) service).inviteAdministrator(this);
        }
    }
    
    public void startTrace(PushMonitorServant servant)
    {
        // The provider is looked up only once it is needed, then cached; the cast requires a
        // MonitorableConsoleWriterService.
        if (monitorableStreamProvider == null && monitorableStreamProviderServiceName != null)
        {
            monitorableStreamProvider = (MonitorableConsoleWriterService) ServiceManagerFactory.getServiceObject(monitorableStreamProviderServiceName);
        }
        if (monitorableStreamProvider == null)
        {
            return;
        }
        // Adds this servant to the provider's monitorable stream.
        monitorableStreamProvider.getMonitorableStream().addServant(servant);
    }
    
    public void stopTrace(PushMonitorServant servant)
    {
        // Same lazy lookup as startTrace, so stopping works even if tracing was never started.
        if (monitorableStreamProvider == null && monitorableStreamProviderServiceName != null)
        {
            monitorableStreamProvider = (MonitorableConsoleWriterService) ServiceManagerFactory.getServiceObject(monitorableStreamProviderServiceName);
        }
        if (monitorableStreamProvider == null)
        {
            return;
        }
        monitorableStreamProvider.getMonitorableStream().removeServant(servant);
    }    
    
    // ========================================== SOCKET READER ==========================================

    protected class SocketReader implements Serializable, DaemonRunnable
    {
        /**
         * Every lifecycle hook returns true, so the daemon is never held back from starting,
         * stopping, suspending or resuming.
         */
        public boolean onStart(){return true;}

        public boolean onStop(){return true;}

        public boolean onSuspend(){return true;}

        public boolean onResume(){return true;}

        public SocketReader()
        {}
        /**
         * Each pass waits up to 100 ms for ready keys; the returned key set goes to consume(), and
         * null signals an idle pass.
         */
        public Object provide(DaemonControl elem) throws Throwable
        {
            int count;
            try
            {
                if ((count = selector.select(100)) <= 0)
                {
                    return null;
                }
                // The selector's own selected-key set is returned, and consume() empties it as it
                // handles each key.
                Set selectedKeys = selector.selectedKeys();
                return selectedKeys;
            }
            catch (Throwable t)
            {
                // Runtime exceptions are logged at ERROR; all other failures are logged at WARN.
                if (t instanceof RuntimeException)
                {
                    getLogger().write("ERROR", "monitor : exception occured.", t);;
                }
                else
                {
                    getLogger().write("WARN", "monitor : exception occured.", t);
                }

                // Recovery: the client map is taken from the failing selector before it is closed,
                // then after a 5 second pause a new selector and listening socket are built and
                // the clients are handed to registerClients.
                Map<SocketChannel, Object> clients = clientsOf(selector);
                closeSelector();
                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {}
                try
                {
                    initSelector();
                    registerClients(clients, selector);
                }
                catch (IOException ioe)
                {
                    // If the rebuild fails, the new selector and all saved clients are closed, and
                    // the next pass starts over from select.
                    closeSelector();
                    closeClients(clients);
                    getLogger().write("WARN", "monitor : exception occured.", t);
                }
            }
            // After recovery this pass reports idle, so consume() only sleeps.
            return null;
        }

        public void consume(Object obj, DaemonControl element) throws Throwable
        {
            // Idle pass: a short sleep, then return to the next select.
            if (obj == null)
            {
                try
                {
                    Thread.sleep(SLEEP_TIME_WHEN_NOTING_IN_QUEUE);
                }
                catch (InterruptedException e)
                {}
                return;
            }

            Set selectedKeys = (Set) obj;

            try
            {
                Iterator ite = selectedKeys.iterator();
                while (ite.hasNext())
                {
                    // Each key is handled on its own, so one failing connection does not stop the
                    // rest of the batch.
                    SelectionKey key = (SelectionKey) ite.next();

                    try
                    {
                        // Readiness is checked for accept first; a key for a client channel only
                        // ever takes the read branch.
                        if (key.isAcceptable())
                        {
                            ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
                            try
                            {
                                accept(ssc);
                            }
                            catch (IOException e)
                            {
                                getLogger().write("TRACE", "monitor : exception occured.", e);
                            }
                            catch (MessageSendException se)
                            {
                                getLogger().write("TRACE", "monitor : exception occured.", se);
                            }
                        }
                        else if (key.isReadable())
                        {
                            SocketChannel channel = (SocketChannel) key.channel();
                            try
                            {
                                read(key, channel);
                            }
                            catch (AnalyzeProcessException e)
                            {
                                String ipinfo = "";
                                if (channel != null)
                                {
                                    Socket socket = channel.socket();
                                    if (socket != null)
                                    {
                                        ipinfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                                    }
                                }
                                getLogger().write("TRACE", "monitor(" + ipinfo + ") : exception occured.", e);
                            }
                            catch (IOException e)
                            {
                                // read() has already closed this channel and cancelled its key, so
                                // this ends silently.
                                ;
                            }
                            catch (ConnectionClosedException se)
                            {
                                // Also already closed and cancelled by read(), so nothing is
                                // logged.
                                ;
                            }
                            catch(MessageSendException se)
                            {
                                String ipinfo = "";
                                if (channel != null)
                                {
                                    Socket socket = channel.socket();
                                    if (socket != null)
                                    {
                                        ipinfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                                    }
                                }
                                getLogger().write("TRACE", "monitor(" + ipinfo + ") : exception occured.", se);
                            }
                            catch(ProtocolMismatchException se)
                            {
                                // read() rethrows this exception without closing the channel or
                                // cancelling the key, so the connection stays registered.
                                String ipinfo = "";
                                if (channel != null)
                                {
                                    Socket socket = channel.socket();
                                    if (socket != null)
                                    {
                                        ipinfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                                    }
                                }
                                getLogger().write("WARN", "monitor(" + ipinfo + ") : exception occured.", se);
                            }
                        }
                    }
                    catch (CancelledKeyException cke)
                    {
                    }
                    finally
                    {
                        // Keys that became invalid, such as those whose channel read() closed, are
                        // cancelled here as well.
                        if (!key.isValid())
                        {
                            key.cancel();
                        }
                        // The selector never clears its selected-key set itself, so each handled
                        // key must be removed or it would come back on the next pass.
                        ite.remove();
                    }
                }
            }
            catch (Throwable t)
            {
                // Catches anything that escapes the per-key handling, such as an Error rethrown by
                // read(), so the daemon loop keeps running.
                if (t instanceof RuntimeException)
                {
                    getLogger().write("ERROR", "monitor : exception occured.", t);;
                }
                else
                {
                    getLogger().write("WARN", "monitor : exception occured.", t);
                }
            }
        }

        public void garbage()
        {
        }

        private void accept(ServerSocketChannel serverChan) throws IOException, MessageSendException
        {
            // In non-blocking mode accept returns null when no connection is waiting, which the
            // checks below treat as nothing to do.
            SocketChannel channel = serverChan.accept();

            if (serverChan == null)
            {
                return;
            }
            if (channel == null)
            {
                return;
            }

            // Keep-alive follows isKeepAlive, not soKeepAlive.
            channel.socket().setKeepAlive(isKeepAlive);

            channel.configureBlocking(false);
            // The channel is registered for reads before the servant is created, so data arriving
            // during init is picked up on a later pass.
            channel.register(selector, SelectionKey.OP_READ);

            // A MessageSendException from servant setup reaches consume(), which logs it at TRACE.
            receiveNewConnection(channel);
        }

        /**
         * Every failure of the protocol's analysis closes the channel and cancels its key before
         * the same exception is rethrown, so the callers only need to log.
         */
        private void read(SelectionKey key, SocketChannel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException
        {
            try
            {
                pushMonitorProtocol.analyze(key, channel);
            }
            catch (MessageSendException e)
            {
                // Close errors are ignored so that the original exception is the one that
                // propagates.
                try
                {
                    channel.finishConnect();
                    channel.close();
                }
                catch (IOException e2)
                {
                }
                key.cancel();
                throw e;
            }
            catch (AnalyzeProcessException e)
            {
                try
                {
                    channel.finishConnect();
                    channel.close();
                }
                catch (IOException e2)
                {
                }
                key.cancel();
                throw e;
            }
            catch (IOException e)
            {
                try
                {
                    channel.finishConnect();
                    channel.close();
                }
                catch (IOException e2)
                {
                }
                key.cancel();
                throw e; // do not ignore
            }
            catch (RuntimeException e)
            {
                try
                {
                    channel.finishConnect();
                    channel.close();
                }
                catch (IOException e2)
                {
                }
                key.cancel();
                throw e; // do not ignore
            }
            catch (Error e)
            {
                try
                {
                    channel.finishConnect();
                    channel.close();
                }
                catch (IOException e2)
                {
                }
                key.cancel();
                throw e; // do not ignore 
            }
            catch (ConnectionClosedException e)
            {
                try
                {
                    channel.finishConnect();
                    channel.close();
                }
                catch (IOException e2)
                {
                }
                key.cancel();
                throw e;
            }
        }
    }
}
