/*
 * Single-channel subscriber client for the same push protocol: requests, replies and pushed
 * messages all share one non-blocking socket channel. login waits for the AUTH reply and stores
 * the session id. The NoWait methods only write their request and return, so their replies and any
 * KEEP answers arrive in the same stream that message reads. bye sends BYEC and reads on that
 * channel until BYEC comes back, then closes the channel and returns a pooled selector.
 */
package com.alvavia.xpush.message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class XPSubChannel2 implements XPChannel {
	private SocketChannel channel;
	private Selector selector;
	private String host;
	private int port;
	/**
	 * Default wait for connect, writes and reads; message(message, readTimeout) can override it
	 * for a single read.
	 */
	private long timeout = 30000;
	private String username;
	private String password;
	private String sessionId;
	
	/**
	 * Set when the selector came from XPUtils.selectorPool, so that close returns it there; a
	 * caller-supplied selector is not touched.
	 */
	private boolean internalSel = false;
	private SocketProperties socketProperties = Constants.DEFAULT_SOCKET_PROPERTIES;
	
	/**
	 * The channel must be non-blocking to work with the selector, so the mode is switched before
	 * it is stored.
	 */
	protected XPSubChannel2(SocketChannel channel, Selector selector) throws IOException {
		if (channel.isBlocking()) channel.configureBlocking(false);
		
		this.channel = channel;
		if (selector == null) {
			this.internalSel = true;
			this.selector = XPUtils.selectorPool.get();
		}
		else {
			this.selector = selector;
		}
		
		socketProperties.setProperties(this.channel.socket());
	}
	
	public static XPSubChannel2 open() throws IOException {
		return new XPSubChannel2(SocketChannel.open(), null);
	}
	
	public static XPSubChannel2 open(Selector selector) throws IOException {
		return new XPSubChannel2(SocketChannel.open(), selector);
	}

	@Override
	public void readMessage(XPMessage message) throws IOException,
			XPMessageException {
		// A negative count throws end of stream and zero throws a timeout; a positive count
		// returns with message filled in.
		int read = message.readMessage(selector, channel, timeout);
		if (read < 0) throw new XPMessageEOFException("end of stream");
		else if (read == 0) throw new XPMessageTimeoutException("timeout");
	}

	@Override
	public void writeMessage(XPMessage message) throws IOException,
			XPMessageException {
		// Same mapping as readMessage, applied to the number of bytes written.
		long wrote = XPMessage.writeMessage(selector, channel, message, timeout);
		if (wrote < 0) throw new XPMessageEOFException("end of stream");
		else if (wrote == 0) throw new XPMessageTimeoutException("timeout");
	}

	/**
	 * The copy shares the channel but borrows its own selector, and it starts with the default
	 * timeout and without host, credentials or session id.
	 */
	public XPSubChannel2 duplicate() throws IOException {
		return new XPSubChannel2(channel, null);
	}
	
	public XPSubChannel2 duplicate(Selector selector) throws IOException {
		return new XPSubChannel2(channel, selector);
	}

	public SocketChannel getChannel() {
		return channel;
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
	
	public void setSocketProperties(SocketProperties socketProperties) throws SocketException {
		this.socketProperties = socketProperties;
		if (channel != null) {
			this.socketProperties.setProperties(channel.socket());
		}
	}
	
	/**
	 * The finally block returns a borrowed selector even if closing the channel throws.
	 */
	public void close() throws IOException {
		try {
			if (channel != null && channel.isOpen()) channel.close();
		}
		finally {
			if (internalSel && selector != null) XPUtils.selectorPool.put(selector);
		}
	}
	
	/**
	 * Saves host and port for login to reuse and returns the boolean from XPUtils.connect
	 * unchanged.
	 */
	public boolean connect(String host, int port) throws IOException {
		this.host = host;
		this.port = port;
		return XPUtils.connect(selector, channel, new InetSocketAddress(host, port), timeout);
	}
	
	/**
	 * Connects first, using the host and port saved by connect, if the channel is not connected
	 * yet. It then authenticates with the password and keeps element 1 of the reply's messages as
	 * the session id; there is no data channel to authenticate.
	 */
	public void login(String username, String password) throws IOException, XPMessageException, XPMessageFormatException, XPMessageEOFException {
		this.username = username;
		this.password = password;
		
		if (!channel.isConnected()) {
			connect(host, port);
		}
		XPMessageData reply = auth(selector, channel, this.username, this.password, timeout);
		checkError(reply);
		this.sessionId = (String) reply.getMessages().get(1);
	}
	
	/**
	 * Writes KEEP and returns without reading; a reply that comes later shows up through message
	 * or is drained by byec.
	 */
	public void keepaliveNoWait() throws IOException, XPMessageException {
		sendKeep(selector, channel, timeout);
	}
	
	/**
	 * The ADDF reply is not awaited or checked here, so it arrives later among the messages that
	 * message returns.
	 */
	public void subscribeNoWait(String topic, String target) throws IOException, XPMessageException {
		sendAddf(selector, channel, topic, target, timeout);
	}
	
	public void unsubscribeNoWait(String topic, String target) throws IOException, XPMessageException {
		sendDelf(selector, channel, topic, target, timeout);
	}
	
	public XPMessage message(XPMessage message) throws IOException, XPMessageFormatException, XPMessageEOFException {
		return message(message, timeout);
	}
	
	/**
	 * Reads the next message of any kind from the single channel; null means nothing was read
	 * within readTimeout.
	 */
	public XPMessage message(XPMessage message, long readTimeout) throws IOException, XPMessageFormatException, XPMessageEOFException {
		int read = message.readMessage(selector, channel, readTimeout);
		if (read < 0) {
			throw new XPMessageEOFException("end of stream");
		}
		else if (read == 0) {
			return null;
		}
		return message;
	}
	
	/**
	 * close runs in the finally block, so the channel is closed and the selector returned even
	 * when the BYEC exchange throws.
	 */
	public void bye() throws IOException, XPMessageException {
		try {
			byec(selector, channel, timeout);
		}
		finally {
			close();
		}
	}
	
	/**
	 * Everything read before the closing BYEC, except KEEP, is appended to messages, including
	 * replies to earlier NoWait requests.
	 */
	public void bye(List<XPMessage> messages) throws IOException, XPMessageException {
		try {
			byec(selector, channel, messages, timeout);
		}
		finally {
			close();
		}
	}
	
	/**
	 * Only writes BYEC; the channel stays open and a borrowed selector stays out until close is
	 * called.
	 */
	public void byeNoWait() throws IOException, XPMessageException {
		sendByec(selector, channel, timeout);
	}
	
	public static boolean isOk(XPMessageData data) {
		return XPMessage.isOk(data);
	}

	public static void checkError(XPMessageData data) throws XPMessageException {
		XPMessage.checkError(data);
	}
	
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
		
		message.clearData();
		long read = message.readMessage(selector, channel, timeout);
		if (read < 0) throw new XPMessageEOFException("end of stream");
		else if (read == 0) return null;
		
		return (XPMessageData) message.getDatas().get(0);
	}

	/**
	 * Builds the same ADDF request as XPSubChannel.addf but stops after the write; a zero write
	 * count returns normally and only a negative one throws.
	 */
	protected static void sendAddf(Selector selector, SocketChannel channel, String topic, String target, long timeout) throws IOException, XPMessageException {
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
	}
	
	protected static void sendDelf(Selector selector, SocketChannel channel, String topic, String target, long timeout) throws IOException, XPMessageException {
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
	}
	
	/**
	 * KEEP is sent with no data block, and nothing is read back here.
	 */
	protected static void sendKeep(Selector selector, SocketChannel channel, long timeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.KEEP);
		long wrote = XPMessage.writeMessage(selector, channel, message, timeout);
		if (wrote < 0) throw new XPMessageEOFException("end of stream");
	}

	protected static void sendByec(Selector selector, SocketChannel channel, long timeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.BYEC);
		long wrote = XPMessage.writeMessage(selector, channel, message, timeout);
		if (wrote < 0) throw new XPMessageEOFException("end of stream");
	}
	
	protected static void byec(Selector selector, SocketChannel channel, long timeout) throws IOException, XPMessageException {
		byec(selector, channel, new ArrayList<XPMessage>(), timeout);
	}
	
	/**
	 * Reads on the same channel that BYEC was written to, so pushed messages and replies still
	 * pending come before the closing BYEC. A zero write count does not prevent the read loop from
	 * running.
	 */
	protected static void byec(Selector selector, SocketChannel channel, List<XPMessage> messages, long timeout) throws IOException, XPMessageException {
		XPMessage message = new XPMessage();
		message.setAction(Constants.Action.BYEC);
		long wrote = XPMessage.writeMessage(selector, channel, message, timeout);
		if (wrote < 0) throw new XPMessageEOFException("end of stream");
		
		while (true) {
			message.clearData();

			long read = message.readMessage(selector, channel, timeout);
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
					// The message object is cleared and reused on each pass, so a separate
					// instance from duplicate is what goes into the list.
					messages.add((XPMessage) message.duplicate());
				}
			}
		}
	}
}
