/*
 * Accepts TCP connections from message providers on a non-blocking server channel, hands each
 * readable connection to a protocol service that decodes its data, and keeps the resulting
 * servants in a map keyed by servant id. startService resolves the protocol service, copies the
 * socket options into a SocketProperties, binds the selector and then starts a daemon whose
 * SocketReader polls the selector and dispatches accept and read events. The same servant map
 * feeds the monitor report, the JMX getters and the companion XpushProviderService bean, which
 * reads the map directly. Servants enter and leave the map through entryServant and ejectServant.
 */
package com.alvavia.xpush.service.provider;

import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.io.ProtocolUser;
import com.alvavia.xpush.fw.io.Servant;
import com.alvavia.xpush.fw.service.monitor.Monitor;
import com.alvavia.xpush.fw.service.monitor.Monitorable;
import com.alvavia.xpush.fw.service.provider.DefaultPushMessageProviderService;
import com.alvavia.xpush.message.SocketProperties;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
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
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.daemon.Daemon;
import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;

public class SocketPushMessageProviderService extends DefaultPushMessageProviderService
                                          implements ProtocolUser, Monitorable, SocketPushMessageProviderServiceMBean{

    /**
     * Milliseconds that consume sleeps when provide returned no keys, so an idle or failing
     * selector loop does not spin.
     */
    private long SLEEP_TIME_WHEN_NOTING_IN_QUEUE = 10;

    /**
     * Listening port used by initSelector; 0 lets the operating system choose a free port, and the
     * startup log then prints 0 rather than the chosen port.
     */
    protected int port = 0;
    protected String serverBindAddress;
    protected int ReceiveBufferSize = 25188;

    /**
     * Created in initSelector and replaced there again when provide recovers from a select
     * failure, so other code should read this field rather than hold its own reference.
     */
    protected Selector selector;
    protected ServerSocketChannel serverSocketChannel;
    protected Daemon socketReader;
    /**
     * Servants keyed by servant id; created in createService, so it is null until the service has
     * been created.
     */
    protected Map<String, Servant> servants;

    protected ServiceName socketProviderProtocolName;
    /**
     * Resolved from socketProviderProtocolName in startService; the data of every readable
     * connection is passed to its analyze method, and every servant added by entryServant gets it
     * as its protocol.
     */
    protected SocketPushMessageProviderProtocolService providerProtocol;
    /**
     * Applied with setKeepAlive to each accepted connection, separately from soKeepAlive, which
     * goes through SocketProperties.
     */
    protected boolean isKeepAlive = true;

    /**
     * Kept from startService so stopService can unregister the same name.
     */
    MBeanServer MBserver = null;
    ObjectName objectProviderName = null;

    protected SocketProperties socketProperties;
    /**
     * Socket option defaults; they are copied into socketProperties only when startService calls
     * socketOption, so changing them on a running service has no effect until the next start.
     */
    protected int rxBufSize = 25188;
    protected int txBufSize = 43800;
    protected boolean tcpNoDelay = true;
    protected boolean soKeepAlive = false;
    protected boolean ooBInline = true;
    protected boolean soReuseAddress = true;
    protected boolean soLingerOn = false;
    protected int soLingerTime = 25;
    protected int soTimeout = 5000;
    protected int soTrafficClass = 28;
    protected int performanceConnectionTime = 1;
    protected int performanceLatency = 0;
    protected int performanceBandwidth = 1;

    public ServiceName getSocketProviderProtocolName() {
        return socketProviderProtocolName;
    }

    public void setSocketProviderProtocolName(ServiceName socketPublisherProtocolName) {
        this.socketProviderProtocolName = socketPublisherProtocolName;
    }

    public void setServerBindAddress(String serverBindAddress) {
        this.serverBindAddress = serverBindAddress;
    }

    public String getServerBindAddress() {
        return this.serverBindAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public boolean isKeepAlive() {
        return isKeepAlive;
    }

    public void setKeepAlive(boolean isKeepAlive) {
        this.isKeepAlive = isKeepAlive;
    }

    @Override
    public void createService() throws Exception {

        // Collections.synchronizedMap makes single get, put and remove calls atomic, but a walk
        // over keySet is covered only if the caller synchronizes on the map while iterating.
        servants = Collections.synchronizedMap(new HashMap());
    }

    @Override
    public void destroyService() {

        selector = null;
    }

    @Override
    public void startService() throws Exception {

        // The protocol is looked up by name through the Nimbus service manager and told that this
        // service is its user; it is set before the reader daemon starts because the daemon calls
        // providerProtocol.analyze for every readable key.
        if (socketProviderProtocolName != null) {
                providerProtocol = (SocketPushMessageProviderProtocolService)ServiceManagerFactory.getServiceObject(socketProviderProtocolName);
                providerProtocol.setProtocolUser(this);
        } else if (socketProviderProtocolName == null) {
            // Reached only when no protocol name was configured; startup stops here before any
            // socket is opened.
            throw new IllegalArgumentException("SocketProviderProtocolName must be specified.");
        }

        // socketOption must run first because initSelector applies socketProperties to the server
        // socket before binding.
        socketOption();

        initSelector();

        // From here on the daemon runs SocketReader on its own thread, so accept and read events
        // are handled while the rest of startup continues.
        socketReader = new Daemon(new SocketReader());
        socketReader.setName("X-PUSH PublisherSocketReaderDaemon " + getServiceNameObject());
        socketReader.start();

        super.startService();

        getLogger().write("INFO", "message provider started with listening port " + port);

        // Both beans are registered under fixed names, so a second started instance in the same
        // JVM fails here with InstanceAlreadyExistsException.
        MBserver = ManagementFactory.getPlatformMBeanServer();
        objectProviderName = new ObjectName("X-PUSH:name=provider");
        MBserver.registerMBean(this, objectProviderName);
        // The companion bean reads servants and getServantCount from this instance through the
        // field set here.
        XpushProviderService xpushProviderService = new XpushProviderService();
        xpushProviderService.socketPushMessageProviderService = this;
        MBserver.registerMBean(xpushProviderService, new ObjectName("xpush:type=xpushProviderService"));
    }

    public void stopService() throws Exception {
        // Teardown runs in reverse of startup: JMX names first, then the reader daemon is stopped
        // before closeSelector closes the selector it polls, and finally the servant entries are
        // dropped.
        MBserver.unregisterMBean(objectProviderName);
        MBserver.unregisterMBean(new ObjectName("xpush:type=xpushProviderService"));

        socketReader.stop();
        socketReader = null;

        closeSelector();

        servants.clear();
    }


    public void setRxBufSize(int rxBufSize){
    	this.rxBufSize = rxBufSize;
    }

    public int getRxBufSize(){
    	return rxBufSize;
    }

    public void setTxBufSize(int txBufSize){
    	this.txBufSize = txBufSize;
    }

    public int getTxBufSize(){
    	return txBufSize;
    }

    public void setTcpNoDelay(boolean tcpNoDelay){
    	this.tcpNoDelay = tcpNoDelay;
    }

    public boolean getTcpNoDelay(){
    	return tcpNoDelay;
    }

    public void setSoKeepAlive(boolean soKeepAlive){
    	this.soKeepAlive = soKeepAlive;
    }

    public boolean getSoKeepAlive(){
    	return soKeepAlive;
    }

    public void setOoBInline(boolean ooBInline){
    	this.ooBInline = ooBInline;
    }

    public boolean getOoBInline(){
    	return ooBInline;
    }

    public void setSoReuseAddress(boolean soReuseAddress){
    	this.soReuseAddress = soReuseAddress;
    }

    public boolean getSoReuseAddresst(){
    	return soReuseAddress;
    }

    public void setSoLingerOn(boolean soLingerOn){
    	this.soLingerOn = soLingerOn;
    }

    public boolean getSoLingerOn(){
    	return soLingerOn;
    }

    public void setSoLingerTime(int soLingerTime){
    	this.soLingerTime = soLingerTime;
    }

    public int getSoLingerTime(){
    	return soLingerTime;
    }

    public void setSoTimeout(int soTimeout){
    	this.soTimeout = soTimeout;
    }

    public int getSoTimeoutt(){
    	return soTimeout;
    }

    public void setSoTrafficClass(int soTrafficClass){
    	this.soTrafficClass = soTrafficClass;
    }

    public int getSoTrafficClass(){
    	return soTrafficClass;
    }

    public void setPerformanceConnectionTime(int performanceConnectionTime){
    	this.performanceConnectionTime = performanceConnectionTime;
    }

    public int getPerformanceConnectionTime(){
    	return performanceConnectionTime;
    }

    public void setPerformanceLatency(int performanceLatency){
    	this.performanceLatency = performanceLatency;
    }

    public int getPerformanceLatency(){
    	return performanceLatency;
    }

    public void setPerformanceBandwidth(int performanceBandwidth){
    	this.performanceBandwidth = performanceBandwidth;
    }

    public int getPerformanceBandwidth(){
    	return performanceBandwidth;
    }

    /**
     * Builds a fresh SocketProperties from the current field values; called once per start, and
     * both the server socket and each accepted socket are configured from this object.
     */
    protected void socketOption() {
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

    protected void initSelector() throws IOException {

        selector = SelectorProvider.provider().openSelector();
        serverSocketChannel = ServerSocketChannel.open();
        // The channel must be non-blocking before it can be registered with the selector, and its
        // options are applied before bind.
        serverSocketChannel.configureBlocking(false);
        socketProperties.setProperties(serverSocketChannel.socket());
        InetAddress inetAddress = null;

        if (serverBindAddress == null) {
            inetAddress = InetAddress.getLocalHost();
        } else {
            byte[] addr = new byte[4];
            String strAddr = serverBindAddress;
            int pos;
            for (int i = 0; i < addr.length; i++) {
                if (i != addr.length - 1) {
                    pos = strAddr.indexOf('.');
                    // A missing or trailing dot throws here: "1.2.3" fails at the third part, and
                    // "1.2.3." fails because the dot is the last character; extra parts such as
                    // "1.2.3.4.5" instead reach parseInt("4.5") and throw NumberFormatException.
                    if (pos == -1 || pos == strAddr.length() - 1) {
                        throw new IllegalArgumentException("Bad serverBindAddress : " + serverBindAddress);
                    }
                    // Numbers above 255 are not rejected; the cast wraps them, so 256 becomes 0.
                    addr[i] = (byte) Integer.parseInt(strAddr.substring(0, pos));
                    strAddr = strAddr.substring(pos + 1);
                } else {
                    addr[i] = (byte) Integer.parseInt(strAddr);
                }
            }
            inetAddress = InetAddress.getByAddress(addr);
        }

        // Binds to the configured port and registers the server channel for accept events only;
        // client channels are added later by accept.
        InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, port);
        serverSocketChannel.socket().bind(inetSocketAddress);
        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
    }

    protected void closeSelector() {

        // Each close failure is ignored so the selector is still closed; closing an already closed
        // channel again has no effect.
        if (serverSocketChannel != null) {
            try {
                serverSocketChannel.close();
            } catch (IOException e) {
                //ignore
            }
        }
        if (serverSocketChannel != null) {
            try {
                serverSocketChannel.close();
            } catch (IOException e) {
                //ignore
            }
        }
        // Closing the selector deregisters every channel still registered with it, so the client
        // keys become invalid while the client channels themselves stay open.
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }

    /**
     * Gives the servant the shared protocol and stores it under its id; a servant whose id is
     * already present replaces the earlier entry. The result is always true.
     */
    public synchronized boolean entryServant(Servant servant) {

        servant.setProtocol(providerProtocol);
        String key = servant.getId();
        servants.put(key, servant);
        return true;
    }

    public synchronized boolean ejectServant(String servantID) {
        return ejectServant(servantID, null);
    }

    /**
     * An unknown id counts as success and returns true. When the servant's close() reports false,
     * the entry stays in the map and false is returned, so a later call can try again. A given
     * reason is appended after a space, e.g. "connection closed.  timeout".
     */
    public synchronized boolean ejectServant(String servantID, String reason) {

        // The cast expects every stored servant to be a SocketPushMessageProviderServant; any
        // other Servant type added through entryServant would throw ClassCastException here and in
        // the report methods.
        SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)servants.get(servantID);
        if(servant != null){
            String reasonString = reason == null ? (String)"" : (String)(" " + reason);
            getLogger().write("TRACE", "provider(" + servant.getIpInfo() + ") : connection closed. " + reasonString);
            boolean result = servant.close();
            if(!result){
                return false;
            }
            servants.remove(servantID);
        }
        return true;
    }

    /**
     * Returns null when no servant has that id.
     */
    public SocketPushMessageProviderServant findServant(String servantName) {

        return (SocketPushMessageProviderServant)servants.get(servantName);
    }

    public void acceptMonitorer(Monitor pMonitor) {

        pMonitor.registerMonitorable(this);
    }

    private static final String DEFAULT_MONITOR_TARGET_NAME = "Socket Push Message Provider";
    private String monitorTargetName = DEFAULT_MONITOR_TARGET_NAME;
    /**
     * Fixed position of this module among the monitor's reports; there is no setter.
     */
    private final int MONITOR_REPORT_ORDER = 20;

    public void setMonitorTargetName(String pMonitorTargetName) {
        monitorTargetName = pMonitorTargetName;
    }

    public String getMonitorTargetName() {
        return monitorTargetName;
    }

    public int getMonitorReportOrder() {
        return MONITOR_REPORT_ORDER;
    }

    /**
     * A negative level returns an empty buffer; otherwise the report is a module header, the
     * servant count and one line per servant from getServantDetailReport, each ended by
     * IOUtil.LFCR.
     */
    public StringBuffer getMonitorReport(int pReportLevel) {

        if (pReportLevel < 0)
            return new StringBuffer();

        StringBuffer buf = new StringBuffer();
        buf.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
        buf.append("\tConnected Provider Count = " + getServantCount()).append(IOUtil.LFCR);
        buf.append(getServantDetailReport()).append(IOUtil.LFCR);
        return buf;
    }

    /**
     * Only the per-servant provide counts are reset; the map itself is unchanged.
     */
    public void resetMonitorStatus() {

        Iterator itr = servants.keySet().iterator();
        while(itr.hasNext()){
            String servantID = (String)itr.next();
            SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)servants.get(servantID);
            if(servant != null)
                servant.resetProvideCount();
        }
    }

    /**
     * Counts entries whose value is non-null by walking the keys, unlike getProviderNumber, which
     * returns servants.size().
     */
    public int getServantCount() {

        int count = 0;
        Iterator itr = servants.keySet().iterator();
        while(itr.hasNext()){
            String servantID = (String)itr.next();
            SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)servants.get(servantID);
            if(servant != null)
                count ++;
        }
        return count;
    }

    public String getServantDetailReport() {

        int count = 0;
        StringBuffer buf = new StringBuffer();
        Iterator itr = servants.keySet().iterator();
        while(itr.hasNext()){
            String servantID = (String)itr.next();
            SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)servants.get(servantID);
            if(servant != null) {
                count++;
                Socket socket = servant.getSocketChannel().socket();
                InetAddress inetAddress = socket.getInetAddress();
                if(inetAddress == null)
                    continue;
                String ipInfo = inetAddress.getHostAddress() + ':' + socket.getPort();
                buf.append("\t\tServant").append(count).append("(");
                buf.append(ipInfo);
                buf.append(", ").append(servant.getUserProfile().getId());
                buf.append(")");
                buf.append(" :\tProviding Count=").append(servant.getProvideCount());
                buf.append(IOUtil.LFCR);
            }
        }
        return buf.toString();
    }

    /**
     * Runs on the daemon thread: provide waits for selector events and consume dispatches them.
     * The lifecycle callbacks all return true and do nothing else.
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

        public SocketReader() {

        }

        public Object provide(DaemonControl pSender) throws Throwable {

            Set selectedKeys;
            try {
                // select(100) blocks for at most 100 ms; zero ready keys yields null, which
                // consume turns into a short sleep.
                if (selector.select(100) <= 0) {
                    return null;
                }
                // The selected-key set is returned as is, so consume must remove each handled key
                // from it; the selector never removes keys from this set by itself.
                selectedKeys = selector.selectedKeys();
            } catch (Throwable throwable) {
                // Any failure in select leads to a rebuild: the map from clientsOf for the old
                // selector is taken, the old selector and server channel are closed, and after a 5
                // second pause initSelector binds again and registerClients is given that map and
                // the new selector. If rebinding fails with an IOException, everything is closed
                // again and the map goes to closeClients.
                if (throwable instanceof java.lang.RuntimeException) {
                    getLogger().write("ERROR", "provider : exception occured.", throwable);
                } else {
                    getLogger().write("WARN", "provider : exception occured.", throwable);
                }
                // reopen the selector after a pause
                Map<SocketChannel, Object> clients = clientsOf(selector);
                closeSelector();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    //ignore
                }
                try {
                    initSelector();
                    registerClients(clients, selector);
                }catch (IOException e) {
                    closeSelector();
                    closeClients(clients);
                    getLogger().write("DEBUG", "provider : exception occured.", throwable);
                }
                return null;
            }
            return selectedKeys;
        }

        public void consume(Object context, DaemonControl sender) throws Throwable {

            // A null context means provide found no ready keys or has just recovered from an
            // error.
            if(context == null) {
                try {
                    //need care to prevent CPU hanging by 100% when there is a problem about selector.select.
                    Thread.sleep(SLEEP_TIME_WHEN_NOTING_IN_QUEUE);
                }catch (InterruptedException e) {
                    //ignore
                }
                return;
            }

            Set selectedKeys = (Set)context;

            try {
                // Each key is handled on its own: an accept failure is only logged, and a read
                // failure affects just that connection.
                Iterator itr = selectedKeys.iterator();
                while(itr.hasNext()) {
                    SelectionKey selectedKey = (SelectionKey)itr.next();
                    try {
                        if(selectedKey.isAcceptable()) {
                            ServerSocketChannel serverSocketChannel = (ServerSocketChannel)selectedKey.channel();
                            try {
                                accept(serverSocketChannel);
                            }catch(IOException e) {
                                getLogger().write("TRACE", "provider : exception occured.", e);
                            }
                        } else if (selectedKey.isReadable()) {
                            SocketChannel socketChannel = (SocketChannel)selectedKey.channel();
                            try {
                                // read already disposes the connection for
                                // ConnectionClosedException, runtime exceptions and errors, so the
                                // ConnectionClosedException branch below does nothing more; an
                                // IOException is disposed here, while MessageSendException and
                                // ProtocolMismatchException are only logged and the connection
                                // stays registered.
                                read(selectedKey, socketChannel);
                            }catch(IOException e) {
                            	//message recive error
                                dispose(selectedKey, socketChannel);
                                getLogger().write("TRACE", "provider : exception occured.", e);
                            }catch(ConnectionClosedException e) {
                            	//socket close error
                            }catch(MessageSendException e) {
                                // The remote address is built only for the log message; an empty
                                // string is logged when there is no socket.
                                String ipInfo = "";
                                if(socketChannel != null) {
                                    Socket socket = socketChannel.socket();
                                    if(socket != null)
                                        ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                                }

                                getLogger().write("TRACE", "provider(" + ipInfo + ") : exception occured.", e);
                            }catch(ProtocolMismatchException e) {
                                String ipInfo = "";
                                if(socketChannel != null) {
                                    Socket socket = socketChannel.socket();
                                    if(socket != null)
                                        ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                                }

                                getLogger().write("WARN", "provider(" + ipInfo + ") : exception occured.", e);
                            }
                        }
                    }
                    catch (CancelledKeyException e) {
                        //ignore
                    }
                    finally {
                        // In finally so it runs even after CancelledKeyException: a key left
                        // invalid by dispose or by the peer is cancelled, and removing it through
                        // the iterator keeps it from being handled again after the next select.
                        if(!selectedKey.isValid()) {
                            selectedKey.cancel();
                        }
                        itr.remove();
                    }
                }
            }catch (Throwable e) {
                // A RuntimeException or Error rethrown by read ends this batch and is logged here
                // instead of being passed on to the daemon.
                if (e instanceof RuntimeException) {
                    getLogger().write("ERROR", "provider : exception occured.", e);
                } else {
                    getLogger().write("WARN", "provider : exception occured.", e);
                }
            }
        }

        public void garbage() {
        }

        /**
         * accept on a non-blocking server channel returns null when no connection is pending,
         * which the null check below handles.
         */
        private void accept(ServerSocketChannel serverSocketChannel) throws IOException{

            SocketChannel socketChannel = serverSocketChannel.accept();
            if(serverSocketChannel == null) {
                return;
            }
            if(socketChannel == null) {
                return;
            }

            // Keep-alive from isKeepAlive is applied first, so any keep-alive setting made by
            // socketProperties.setProperties comes later and wins; the channel must be
            // non-blocking before it is registered.
            socketChannel.socket().setKeepAlive(isKeepAlive);
            socketChannel.configureBlocking(false);
            socketProperties.setProperties(socketChannel.socket());
            // Registered with the current selector for read events, which consume routes to read.
            socketChannel.register(selector, SelectionKey.OP_READ);
        }

        /**
         * Delegates decoding to the protocol service. An AnalyzeProcessException closes the
         * connection and is logged but not rethrown; RuntimeException, ConnectionClosedException
         * and Error close it and are rethrown; IOException, ProtocolMismatchException and
         * MessageSendException pass through untouched, leaving consume to decide.
         */
        private void read(SelectionKey selectedKey, SocketChannel socketChannel)
                                throws IOException, ProtocolMismatchException, MessageSendException, ConnectionClosedException{

            try {
                providerProtocol.analyze(selectedKey, socketChannel);
            } catch (AnalyzeProcessException e) {
                dispose(selectedKey, socketChannel);
                String ipInfo = "";
                if(socketChannel != null) {
                    Socket socket = socketChannel.socket();
                    if(socket != null)
                        ipInfo = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
                getLogger().write("TRACE", "provider(" + ipInfo + ") : exception occured.", e);
            } catch (RuntimeException e) {
                dispose(selectedKey, socketChannel);
                throw e;
            } catch (ConnectionClosedException e) {
                dispose(selectedKey, socketChannel);
                throw e;
            } catch (Error e) {
                dispose(selectedKey, socketChannel);
                throw e;
            }
        }

        /**
         * Closes the channel and cancels its key; IO errors from finishConnect or close are
         * ignored so the cancel still runs, and cancelling an already cancelled key has no effect.
         */
        private void dispose(SelectionKey selectedKey, SocketChannel socketChannel) {

            try {
                socketChannel.finishConnect();
                socketChannel.close();
            } catch (IOException ioe) {
                //ignore
            }
            selectedKey.cancel();
        }

        /**
         * Same as the two-argument form but takes the channel from the key itself.
         */
        private void dispose(SelectionKey selectedKey) {

            SocketChannel socketChannel = (SocketChannel)selectedKey.channel();

            try {
                socketChannel.finishConnect();
                socketChannel.close();
            } catch (IOException ioe) {
                //ignore
            }
            selectedKey.cancel();
        }
    }

    @Override
    public String getProviderAddress() {
        InetAddress inetAddress = null;
        if(serverBindAddress == null) {
            try {
                inetAddress = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }else {
            byte[] addr = new byte[4];
            String strAddr = serverBindAddress;
            int pos;
            for(int i=0;i<addr.length; i++) {
                if(i != addr.length-1) {
                    pos = strAddr.indexOf('.');
                    if(pos == -1 || pos == strAddr.length() - 1) {
                        throw new IllegalArgumentException("Bad serverBindAddress : " + serverBindAddress);
                    }
                    addr[i] = (byte)Integer.parseInt(strAddr.substring(0, pos));
                    strAddr = strAddr.substring(pos+1);
                }else {
                    addr[i] = (byte)Integer.parseInt(strAddr);
                }
            }
            try {
                inetAddress = InetAddress.getByAddress(addr);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        return inetAddress.getHostAddress();
    }

    /**
     * Raw map size, including any entry whose value is null.
     */
    @Override
    public int getProviderNumber() {
        return servants.size();
    }

    @Override
    public ArrayList<String> getConnectProviderList() {
        ArrayList<String> list = new ArrayList<>();
        Iterator itr = servants.keySet().iterator();
        while(itr.hasNext()){
            String servantID = (String)itr.next();
            SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)servants.get(servantID);
            if(servant != null) {
                Socket socket = servant.getSocketChannel().socket();
                InetAddress inetAddress = socket.getInetAddress();
                if(inetAddress == null)
                    continue;
                String ipInfo = inetAddress.getHostAddress() + ':' + socket.getPort() + ':' + servant.getProvideCount();

                list.add(ipInfo);
            }
        }
        return list;
    }

    /**
     * Null until startService has run.
     */
    public SocketPushMessageProviderProtocolService getProviderProtocol() {
        return this.providerProtocol;
    }
}
