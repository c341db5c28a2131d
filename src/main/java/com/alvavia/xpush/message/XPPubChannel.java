/*
 * Wraps a non-blocking SocketChannel and a Selector into a publishing client that sends and
 * receives XPMessage frames under a per-channel timeout. Instances come from open or duplicate;
 * the constructor switches the socket to non-blocking mode, borrows a selector from
 * XPUtils.selectorPool when none is given, and applies socket properties. A session typically runs
 * connect, login (an AUTH exchange that stores the session id), publish or keepalive calls, then
 * bye, which sends BYEC and closes. The protected static auth, keep and byec methods each do one
 * request/response exchange on a passed selector and channel, treating a zero I/O result as a
 * timeout and a negative one as end of stream.
 */
package com.alvavia.xpush.message;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.List;

public class XPPubChannel implements XPChannel
{
    /**
     * Default timeout handed to every connect, read and write on this channel; setTimeout only
     * affects calls made afterwards.
     */
    private long               timeout          = 30000L;
    /**
     * Starts as the shared default properties object and is applied to the socket in the
     * constructor; setSocketProperties replaces it and reapplies it to the open socket.
     */
    private SocketProperties   socketProperties = Constants.DEFAULT_SOCKET_PROPERTIES;
    private SocketChannel      channel;
    private Selector           selector        = null;
    private String             host;
    private int                port;
    private String             username;
    private String             password;
    private String             sessionId;
    /**
     * True only when the constructor borrowed the selector from XPUtils.selectorPool, so close
     * knows to return it; a caller-supplied selector is never put back into the pool.
     */
    private boolean            internalSel     = false; 
    
    /**
     * The channel must be non-null because isBlocking is called on it first; non-blocking mode is
     * needed because NIO only allows non-blocking channels to be registered with a Selector.
     */
    protected XPPubChannel(SocketChannel channel, Selector selector) throws IOException {
        if( channel.isBlocking() ) {
            channel.configureBlocking(false);
        }
        this.channel = channel;
        if( selector == null ) {
            internalSel = true;
            // No selector given, so one is borrowed from the pool and owned by this instance until
            // close.
            this.selector = XPUtils.selectorPool.get();
        } else {
            this.selector = selector;
        }
        //Tcp property
        socketProperties.setProperties(this.channel.socket());
    }
    
    /**
     * Returns an unconnected channel; connect must run before I/O, or login can connect using host
     * and port stored by an earlier connect.
     */
    public static XPPubChannel open() throws IOException {
        return new XPPubChannel(SocketChannel.open(), null);
    }

    public static XPPubChannel open(Selector selector) throws IOException {
        return new XPPubChannel(SocketChannel.open(), selector);
    }
    
    /*===================================================
     * 메시지 송/수신 (오픈된 후 송/수신하기 위해 사용하는 메서드들)
     ===================================================*/
    /* (non-Javadoc)
     * @see com.alvavia.xpush.message.XPChannel#readMessage(com.alvavia.xpush.message.XPMessage)
     */
    public void readMessage(XPMessage message) throws IOException, XPMessageException {
        // Only a result of 0 is reported as a timeout; any other result, including a negative one,
        // returns normally.
        long rst = message.readMessage(selector, channel, timeout);
        if( rst == 0L ) {
            throw new XPMessageTimeoutException("timeout");
        }
    }
    
    /* (non-Javadoc)
     * @see com.alvavia.xpush.message.XPChannel#writeMessage(com.alvavia.xpush.message.XPMessage)
     */
    public void writeMessage(XPMessage message) throws IOException, XPMessageException {
        long rst = XPMessage.writeMessage(selector, channel, message, timeout);
        if( rst == 0L ) {
            throw new XPMessageTimeoutException("timeout");
        }
    }
    
    /**
     * The duplicate shares the same SocketChannel but borrows its own selector, so closing either
     * instance closes the socket for both.
     */
    public XPPubChannel duplicate() throws IOException {
        return new XPPubChannel(channel, null);
    }
    
    public XPPubChannel duplicate(Selector selector) throws IOException {
        return new XPPubChannel(channel, selector);
    }
    
    /*
     * Instance Member Getter/Setter 
     */
    public SocketChannel getChannel() {
        return channel;
    }
    
    public Selector getSelector() {
        return selector;
    }
    
    public String getHost() {
        return host;
    }
    
    public int getPort() {
        return port;
    }
    
    public long getTimeout() {
        return timeout;
    }
    
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    
    public String getUsername() {
        return username;
    }
    
    public String getPassword() {
        return password;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    
    /*===================================================
     * 소켓옵션 및 자원관리
     ===================================================*/
    
    public void setSocketProperties(SocketProperties socketProperties)
            throws SocketException {
        this.socketProperties = socketProperties;
        // Reapplies the new properties straight away so they take effect on an already opened
        // socket.
        if( channel != null ) {
            this.socketProperties.setProperties(channel.socket());
        }
    }
    
    public void close() throws IOException {
        // The finally block returns a pooled selector even when closing the channel throws.
        try {
            if( channel != null ) {
                channel.close();
            }
        } finally {
            if( internalSel && selector != null ) {
                XPUtils.selectorPool.put(selector);
            }
        }
    }
    
    /*===================================================
     * 메시지 담당 편의메서드 (여러 메서드를 묶어놓은 편의 메서드) 
     ===================================================*/
    /**
     * host 와 port 에 연결한다.
     * 
     * @param host
     * @param port
     * @return
     * @throws IOException
     */
    public boolean connect(String host, int port) throws IOException {
        // Host and port are kept so login can reconnect with them when the channel is not
        // connected; the boolean from XPUtils.connect is returned unchanged.
        this.host = host;
        this.port = port;
        boolean rst = XPUtils.connect(selector, channel
                , new InetSocketAddress(host, port)
                , this.timeout);
        return rst;
    }
    
    /**
     * 메시지를 전송하기 위해 인증을 수행한다.
     * 
     * 
     * @param username
     * @param password
     * @throws IOException
     * @throws XPMessageException
     * @throws XPMessageFormatException
     */
    public void login(String username, String password) throws IOException, XPMessageException, XPMessageFormatException, XPMessageEOFException {
        //Connect
        this.username = username;
        this.password = password;
        // Relies on host and port from a previous connect call; the result of this connect is not
        // checked before authenticating.
        if( channel.isConnected() == false ) {
            this.connect(this.host, this.port);
        }
        //Auth
        XPMessageData rst = XPPubChannel.auth(selector, channel, this.username, this.password, timeout);
        checkError(rst);
        // The session id is read as the second value (index 1) of the first data block in the AUTH
        // reply.
        this.sessionId = (String) rst.getMessages().get(1);
    }
    
    /**
     * 메시지를 발행한다.
     * 
     * @param message
     * @throws IOException
     * @throws XPMessageFormatException
     * @throws XPMessageTimeoutException
     */
    public void publish(XPMessage message) throws IOException, XPMessageFormatException, XPMessageTimeoutException {
        // The message is compiled before writing; a negative write result becomes EOFException and
        // 0 becomes a timeout.
        message.compile();
        long rst = XPMessage.writeMessage(selector, channel, message, timeout);
        if( rst < 0 ) {
            throw new EOFException("end of stream");
        }
        if( rst == 0L ) {
            throw new XPMessageTimeoutException("timeout");
        }
    }      
    
    /**
     * 메시지를 발행한다.
     * 
     * @param message
     * @throws IOException
     * @throws XPMessageFormatException
     * @throws XPMessageTimeoutException
     */
    public void publish(XPMessage[] message) throws IOException, XPMessageFormatException, XPMessageTimeoutException {
        for( XPMessage m : message ) {
            m.compile();
        }
        // All compiled messages are written in one call; any result of 0 or below is reported as a
        // timeout.
        long rst = XPMessage.writeMessage(selector, channel, message, timeout);
        if( rst <= 0 ) {
            throw new XPMessageTimeoutException("timeout");
        }
    }
    
    /**
     * 메시지를 발행한다.
     * 
     * @param message
     * @throws IOException
     * @throws XPMessageFormatException
     * @throws XPMessageTimeoutException
     */
    public void publish(List<XPMessage> message) throws IOException, XPMessageFormatException, XPMessageTimeoutException {
        for( XPMessage m : message ) {
            m.compile();
        }
        // Here only a result of exactly 0 raises a timeout; a negative result returns normally.
        long rst = XPMessage.writeMessage(selector, channel, message, timeout);
        if( rst == 0 ) {
            throw new XPMessageTimeoutException("timeout");
        }
    }
    
    /**
     * Session 을 유지하기 위해 KEEP 메시지를 보내고 받는다.
     * 
     * @throws IOException
     * @throws XPMessageException 
     * @throws XPMessageFormatException 
     * @throws XPMessageEOFException
     */
    public boolean keepalive(long timeout) throws IOException, XPMessageException, XPMessageFormatException, XPMessageEOFException {
        // The instance timeout bounds sending the KEEP request, while the argument bounds waiting
        // for the reply.
        boolean alive = XPPubChannel.keep(selector, channel, this.timeout, timeout);
        return alive;
    }
    
    /**
     * 클라이언트로 부터 수신된 메시지 처리
     * 
     * @return 
     * @throws IOException
     * @throws XPMessageEOFException
     */
    public XPMessage message(XPMessage message) throws IOException, XPMessageFormatException, XPMessageEOFException {
        return message(message, this.timeout);
    }
    
    /**
     * 클라이언트로 부터 수신된 메시지 처리
     * 
     * @return 
     * @throws IOException
     * @throws XPMessageEOFException
     */
    public XPMessage message(XPMessage message, long timeout) throws IOException, XPMessageFormatException, XPMessageEOFException {
        //Read Message (Direct)
        long rst = message.readMessage(selector, channel, timeout);
        // Unlike readMessage, a negative result raises XPMessageEOFException and 0 returns null,
        // so callers can poll with a short timeout and test for null.
        if( rst < 0 ) {
            throw new XPMessageEOFException("end of stream");
        }
        if( rst == 0L ) {
            return null;
        }
        return message;
    }
    
    /**
     * 세션을 종료한다.
     * 
     * @throws IOException
     * @throws XPMessageException
     */
    public void bye() throws IOException, XPMessageException {
        try {
            // byec always closes the socket itself; close then also returns a pooled selector, and
            // closing an already closed NIO channel has no effect.
            XPPubChannel.byec(selector, channel, this.timeout);
        } finally {
            this.close();
        }
    }

    
    /*===================================================
     * 주요 유틸성 메서드들 
     ===================================================*/
    /**
     * 실행 결과가 OK 인지 여부를 리턴한다.
     * 
     * @param message
     * @return
     */
    public static boolean isOk(XPMessageData message) {
        return XPMessage.isOk(message);
    }
    
    /**
     * 에러 발생 시 예외처리를 수행한다.
     * 
     * @param message
     * @throws XPMessageException
     */
    public static void checkError(XPMessageData message) throws XPMessageException {
        XPMessage.checkError(message);
    }
    
    /*===================================================
     * 클라이언트용 API : 메시지 송/수신 후 리턴하는 메서드는 리턴값을 가진다.
     ===================================================*/
    /**
     * username, password 로 세션을 생성한다.
     * 
     * @param selector
     * @param channel
     * @param username
     * @param password
     * @return
     * @throws IOException
     * @throws XPMessageException 
     */
    protected static XPMessageData auth(Selector selector, SocketChannel channel, String username, String password, long timeout) throws IOException, XPMessageException {
        //Send
        XPMessage send = new XPMessage();
        // The AUTH request carries one data block holding username then password, compiled before
        // it is attached to the message.
        send.setAction(Constants.Action.AUTH);
        XPMessageData data1 = new XPMessageData();
        data1.addMessage(username);
        data1.addMessage(password);
        data1.compile();
        send.addData(data1);
        long rst = XPMessage.writeMessage(selector, channel, send, timeout);
        if( rst < 0 ) {
            throw new XPMessageEOFException("end of stream");
        }
        if( rst == 0L ) {
            return null;
        }
        // Clearing the sent data lets the same XPMessage object act as the buffer for the reply.
        send.clearData();
        //Read
        rst = send.readMessage(selector, channel, timeout);
        if( rst < 0 ) {
            throw new XPMessageEOFException("end of stream");
        }
        if( rst == 0L ) {
            return null;
        }
        // Returns the first data block of the reply; a timeout on either the write or the read
        // yields null instead.
        XPMessageData data2 = send.getDatas().get(0);
        return data2;
    }
    
    /**
     * 세션을 계속 활성화 한다.
     * 
     * @param selector
     * @param channel
     * @param writeTimeout
     * @param readTimeout
     * @throws IOException
     * @throws XPMessageException 
     */
    protected static boolean keep(Selector selector, SocketChannel channel, long writeTimeout, long readTimeout) throws IOException, XPMessageException {
        //Send
        XPMessage send = new XPMessage();
        // The KEEP request carries no data block, only the action.
        send.setAction(Constants.Action.KEEP);
        long rst = XPMessage.writeMessage(selector, channel, send, writeTimeout);
        if( rst < 0 ) {
            throw new XPMessageEOFException("end of stream");
        }
        if( rst == 0L ) {
            return false;
        }
        send.clearData();
        //Read
        rst = send.readMessage(selector, channel, readTimeout);
        if( rst < 0 ) {
            throw new XPMessageEOFException("end of stream");
        }
        if( rst == 0L ) {
            return false;
        }
        // The session counts as alive only when the reply action is KEEP and its header reports a
        // size of 1; any other reply returns false.
        if( send.getHeader().getAction() == Constants.Action.KEEP && send.getHeader().size() == 1 ) {
            return true;
        }
        return false;
    }
    
    /**
     * 세션을 닫는다.
     * 
     * @param selector
     * @param channel
     * @param timeout
     * @throws IOException
     * @throws XPMessageException 
     */
    protected static void byec(Selector selector, SocketChannel channel, long timeout) throws IOException, XPMessageException {
        // BYEC is sent, then the reply is read with the same timeout and its content is not
        // inspected; the finally block closes the channel in every case, including failures.
        try {
            XPMessage send = new XPMessage();
            send.setAction(Constants.Action.BYEC);
            long rst = XPMessage.writeMessage(selector, channel, send, timeout);
            if( rst < 0 ) {
                throw new XPMessageEOFException("end of stream");
            }
            send.clearData();
            send.readMessage(selector, channel, timeout);
            if( rst < 0 ) {
                throw new XPMessageEOFException("end of stream");
            }
        } finally {
            channel.close();
        }
    }
    
    
}
