/*
 * Subscriber-side client for a push protocol that keeps two non-blocking socket channels to one
 * host and port. The control channel carries AUTH, ADDF, DELF, KEEP and BYEC requests and their
 * replies, and the data channel is where pushed messages are read. Each request writes one
 * XPMessage and then reads one reply through the shared selector with a timeout; a negative count
 * is treated as end of stream and zero as a timeout. connect saves the host and port. login then
 * authenticates the control channel, keeps the returned session id, and connects and authenticates
 * the data channel with it. subscribe, keepalive and message follow, and bye sends BYEC, drains
 * the data channel and closes both channels.
 */
package com.alvavia.xpush.message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class XPSubChannel implements XPChannel {
	private SocketChannel channel;
	private SocketChannel dataChannel;
	private Selector selector;
	private String host;
	private int port;
	/**
	 * Default wait passed to every connect, write and read here, except reads given an explicit
	 * readTimeout; setTimeout changes it for later calls.
	 */
	private long timeout = 30000;
	private String username;
	private String password;
	private String sessionId;
	
	/**
	 * True when the selector was borrowed from XPUtils.selectorPool in the constructor, so close
	 * hands it back; a caller-supplied selector is left for its owner to manage.
	 */
	private boolean internalSel = false;
	/**
	 * Starts as the shared default from Constants; it is applied to both sockets in the
	 * constructor and again whenever setSocketProperties replaces it.
	 */
	private SocketProperties socketProperties = Constants.DEFAULT_SOCKET_PROPERTIES;
	
	/**
	 * Both channels must be non-blocking before they can be registered with a selector, so the
	 * mode is switched here, before any connect or read.
	 */
	protected XPSubChannel(SocketChannel channel, SocketChannel dataChannel, Selector selector) throws IOException {
		if (channel.isBlocking()) channel.configureBlocking(false);
		if (dataChannel.isBlocking()) dataChannel.configureBlocking(false);
		
		this.channel = channel;
		this.dataChannel = dataChannel;
		if (selector == null) {
			this.internalSel = true;
			this.selector = XPUtils.selectorPool.get();
		}
		else {
			this.selector = selector;
		}
		
		// Socket options are applied at construction, before either channel connects.
		socketProperties.setProperties(this.channel.socket());
		socketProperties.setProperties(this.dataChannel.socket());
	}
	
	public static XPSubChannel open() throws IOException {
		return new XPSubChannel(SocketChannel.open(), SocketChannel.open(), null);
	}
	
	public static XPSubChannel open(Selector selector) throws IOException {
		return new XPSubChannel(SocketChannel.open(), SocketChannel.open(), selector);
	}

	@Override
	public void readMessage(XPMessage message) throws IOException, XPMessageException {
		// A negative count becomes an end-of-stream exception and zero becomes a timeout
		// exception; a positive count returns normally with message filled in.
		int read = message.readMessage(selector, channel, timeout);
		if (read < 0) throw new XPMessageEOFException("end of stream");
		else if (read == 0) throw new XPMessageTimeoutException("timeout");
	}

	@Override
	public void writeMessage(XPMessage message) throws IOException, XPMessageException {
		// Same mapping as readMessage, applied to the number of bytes written on the control
		// channel.
		long wrote = XPMessage.writeMessage(selector, channel, message, timeout);
		if (wrote < 0) throw new XPMessageEOFException("end of stream");
		else if (wrote == 0) throw new XPMessageTimeoutException("timeout");
	}
	
	/**
	 * The copy wraps the same two channels and borrows its own pooled selector, but its fields
	 * start fresh: default timeout and no host, credentials or session id.
	 */
	public XPSubChannel duplicate() throws IOException {
		return new XPSubChannel(channel, dataChannel, null);
	}
	
	public XPSubChannel duplicate(Selector selector) throws IOException {
		return new XPSubChannel(channel, dataChannel, selector);
	}
	
	public SocketChannel getChannel() {
		return channel;
	}
	
	public SocketChannel getDataChannel() {
		return dataChannel;
	}
	
	public Selector getSelector() {
		return this.selector;
	}
	
	public String getHost() {
		return this.host;
	}
	
	public int getPort() {
		return this.port;
	}
	
	public long getTimeout() {
		return this.timeout;
	}
	
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public String getSessionId() {
		return this.sessionId;
	}
	
	/**
	 * The new properties take effect at once on whichever channels are non-null, as well as being
	 * kept in the field.
	 */
	public void setSocketProperties(SocketProperties socketProperties) throws SocketException {
		this.socketProperties = socketProperties;
		if (channel != null) {
			this.socketProperties.setProperties(channel.socket());
		}
		if (dataChannel != null) {
			this.socketProperties.setProperties(dataChannel.socket());
		}
	}
	
	/**
	 * The nested finally blocks make sure a failure closing the control channel still lets the
	 * data channel close, and that a failure in either still returns a borrowed selector to the
	 * pool.
	 */
	public void close() throws IOException {
		try {
			if (channel != null && channel.isOpen()) channel.close();
		}
		finally {
			try {
				if (dataChannel != null && dataChannel.isOpen()) dataChannel.close();
			}
			finally {
				if (internalSel && selector != null) XPUtils.selectorPool.put(selector);
			}
		}
	}
	
	/**
	 * Only the control channel is connected here; the saved host and port are reused by login and
	 * connectData, and the boolean from XPUtils.connect is returned unchanged.
	 */
	public boolean connect(String host, int port) throws IOException {
		this.host = host;
		this.port = port;
		return XPUtils.connect(selector, channel, new InetSocketAddress(host, port), timeout);
	}
	
	/**
	 * Connects the data channel to the host and port saved by connect, so connect must have been
	 * called first.
	 */
	private boolean connectData() throws IOException {
		dataChannel.configureBlocking(false);
		return XPUtils.connect(selector, dataChannel, new InetSocketAddress(host, port), timeout);
	}
	
	/**
	 * 로그인을 시도한다.
	 * connection timeout 이 발생하면 false 를 리턴한다.
	 * 
	 * timeout 이 발생하더라도 접속이 된 상태이다.
	 */
	public boolean login(String username, String password) throws IOException, XPMessageException, XPMessageFormatException, XPMessageEOFException {
		this.username = username;
		this.password = password;
		
		// A channel that is already connected skips this; if connect returns false, login stops
		// with false before any AUTH is sent.
		if (!channel.isConnected()) {
			if (!connect(host, port)) return false;
		}
		// The control channel authenticates with the password; a null reply means the write or the
		// read returned zero, which is a timeout.
		XPMessageData reply = auth(selector, channel, this.username, this.password, timeout);
		if (reply == null) return false;
		checkError(reply);
		// Once checkError has passed, element 1 of the reply's messages is kept as the session id;
		// for example, messages ["x", "abc"] give the session id "abc".
		this.sessionId = (String) reply.getMessages().get(1);
		
		if (!dataChannel.isConnected()) {
			if (!connectData()) return false;
		}
		
		// The data channel authenticates with the session id in place of the password, which is
		// why the control channel has to be authenticated first.
		reply = auth(selector, dataChannel, this.username, this.sessionId, timeout);
		if (reply == null) return false;
		checkError(reply);
		
		return true;
	}
	
	/**
	 * The request is written with the normal timeout, but the reply may take up to readTimeout.
	 */
	public boolean keepalive(long readTimeout) throws IOException, XPMessageException {
		return keep(selector, channel, timeout, readTimeout);
	}
	
	public XPMessage keepalive2(long readTimeout) throws IOException, XPMessageException {
		return keep2(selector, channel, timeout, readTimeout);
	}
	
	/**
	 * Returns false when the ADDF request or its reply timed out; an error reply makes checkError
	 * throw instead.
	 */
	public boolean subscribe(String topic, String target) throws IOException, XPMessageException {
		XPMessageData reply = addf(selector, channel, topic, target, timeout);
		if (reply == null) return false;
		checkError(reply);
		return true;
	}
	
	public boolean unsubscribe(String topic, String target) throws IOException, XPMessageException {
		XPMessageData reply = delf(selector, channel, topic, target, timeout);
		if (reply == null) return false;
		checkError(reply);
		return true;
	}
	
	public XPMessage message(XPMessage message) throws IOException, XPMessageFormatException, XPMessageEOFException {
		return message(message, timeout);
	}
	
	/**
	 * Reads the next pushed message from the data channel into the caller's object; unlike
	 * readMessage, a timeout returns null instead of throwing.
	 */
	public XPMessage message(XPMessage message, long readTimeout) throws IOException, XPMessageFormatException, XPMessageEOFException {
		int read = message.readMessage(selector, dataChannel, readTimeout);
		if (read < 0) {
			throw new XPMessageEOFException("end of stream");
		}
		else if (read == 0) {
			return null;
		}
		return message;
	}
	
	/**
	 * The finally block closes both channels and returns the selector whether or not the BYEC
	 * exchange succeeds or throws.
	 */
	public void bye() throws IOException, XPMessageException {
		try {
			byec(selector, channel, dataChannel, timeout);
		}
		finally {
			close();
		}
	}
	
	/**
	 * Pushed messages that arrive on the data channel before the closing BYEC are added to
	 * messages, which must be mutable, instead of being dropped.
	 */
	public void bye(List<XPMessage> messages) throws IOException, XPMessageException {
		try {
			byec(selector, channel, dataChannel, messages, timeout);
		}
		finally {
			close();
		}
	}
	
	public static boolean isOk(XPMessageData data) {
		return XPMessage.isOk(data);
	}

	public static void checkError(XPMessageData data) throws XPMessageException {
		XPMessage.checkError(data);
	}
	
	/**
	 * Sends AUTH with the two values in order, then reuses the same message object for the reply
	 * and returns its first data block; a zero count on the write or the read returns null.
	 */
	protected static XPMessageData auth(Selector selector, SocketChannel channel, String username, String secret, long timeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.AUTH);
		
		XPMessageData data = new XPMessageData();
		data.addMessage(username);
		data.addMessage(secret);
		data.compile();
		
		message.addData(data);
		
		long wrote = XPMessage.writeMessage(selector, channel, message, timeout);
		if (wrote < 0) throw new XPMessageEOFException("end of stream");
		else if (wrote == 0) return null;
		
		// The outgoing data block is removed so that the reply read into this object is not mixed
		// with the request.
		message.clearData();
		long read = message.readMessage(selector, channel, timeout);
		if (read < 0) throw new XPMessageEOFException("end of stream");
		else if (read == 0) return null;
		
		return (XPMessageData) message.getDatas().get(0);
	}
	
	/**
	 * ADDF sets topic and target on the data block and also lists them as its two messages; apart
	 * from that, the write-then-read exchange is the same as in auth.
	 */
	protected static XPMessageData addf(Selector selector, SocketChannel channel, String topic, String target, long timeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.ADDF);
		
		XPMessageData data = new XPMessageData();
		data.setTopic(topic, target);
		data.addMessage(topic);
		data.addMessage(target);
		data.compile();
		
		message.addData(data);
		
		long wrote = XPMessage.writeMessage(selector, channel, message, timeout);
		if (wrote < 0) throw new XPMessageEOFException("end of stream");
		else if (wrote == 0) return null;
		
		message.clearData();
		long read = message.readMessage(selector, channel, timeout);
		if (read < 0) throw new XPMessageEOFException("end of stream");
		else if (read == 0) return null;
		
		return (XPMessageData) message.getDatas().get(0);
	}
	
	/**
	 * The same exchange as addf, with the DELF action.
	 */
	protected static XPMessageData delf(Selector selector, SocketChannel channel, String topic, String target, long timeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.DELF);
		
		XPMessageData data = new XPMessageData();
		data.setTopic(topic, target);
		data.addMessage(topic);
		data.addMessage(target);
		data.compile();
		
		message.addData(data);
		
		long wrote = XPMessage.writeMessage(selector, channel, message, timeout);
		if (wrote < 0) throw new XPMessageEOFException("end of stream");
		else if (wrote == 0) return null;
		
		message.clearData();
		long read = message.readMessage(selector, channel, timeout);
		if (read < 0) throw new XPMessageEOFException("end of stream");
		else if (read == 0) return null;
		
		return (XPMessageData) message.getDatas().get(0);
	}
	
	/**
	 * KEEP carries no data block. The method returns true only when the reply's header action is
	 * KEEP and its header size is 1; any other reply read in time, or a zero count on either step,
	 * gives false.
	 */
	protected static boolean keep(Selector selector, SocketChannel channel, long timeout, long readTimeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.KEEP);
		
		long wrote = XPMessage.writeMessage(selector, channel, message, timeout);
		if (wrote < 0) throw new XPMessageEOFException("end of stream");
		else if (wrote == 0) return false;
		
		message.clearData();
		long read = message.readMessage(selector, channel, readTimeout);
		if (read < 0) throw new XPMessageEOFException("end of stream");
		else if (read == 0) return false;
		

		if (message.getHeader().getAction() == Constants.Action.KEEP && message.getHeader().size() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike keep, whatever reply arrives is returned for the caller to inspect, and null is
	 * returned when either step times out.
	 */
	protected static XPMessage keep2(Selector selector, SocketChannel channel, long timeout, long readTimeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.KEEP);
		
		long wrote = XPMessage.writeMessage(selector, channel, message, timeout);
		if (wrote < 0) throw new XPMessageEOFException("end of stream");
		else if (wrote == 0) return null;
		
		message.clearData();
		long read = message.readMessage(selector, channel, readTimeout);
		if (read < 0) throw new XPMessageEOFException("end of stream");
		else if (read == 0) return null;
		
		return message;
	}
	
	protected static void byec(Selector selector, SocketChannel channel, SocketChannel dataChannel, long timeout) throws IOException, XPMessageException {
		byec(selector, channel, dataChannel, new ArrayList<XPMessage>(), timeout);
	}
	
	/**
	 * BYEC is written on the control channel, but the answer is read from the data channel.
	 * Reading goes on until a BYEC arrives there or a read times out, and end of stream throws. A
	 * zero write count does not stop it; only a negative one throws.
	 */
	protected static void byec(Selector selector, SocketChannel channel, SocketChannel dataChannel, List<XPMessage> messages, long timeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.BYEC);
		long wrote = XPMessage.writeMessage(selector, channel, message, timeout);
		if (wrote < 0) throw new XPMessageEOFException("end of stream");
		
		while (true) {
			message.clearData();

			long read = message.readMessage(selector, dataChannel, timeout);
			if (read < 0) {
				throw new XPMessageEOFException("end of stream");
			}
			else if (read == 0) {
				break;
			}
			else {
				// BYEC 를 받을 때까지 읽으며, KEEP 은 제외한다.
				if (message.getHeader().getAction() == Constants.Action.BYEC) break;
				if (message.getHeader().getAction() != Constants.Action.KEEP) {
					// The same message object is cleared and refilled on the next pass, so the
					// list stores the instance returned by duplicate.
					messages.add((XPMessage) message.duplicate());
				}
			}
		}
	}
}
