/*
 * Drives the subscriber side of a push-protocol connection over a non-blocking SocketChannel. Each
 * instance pairs the channel with a Selector: either one passed in, or one borrowed from
 * XPUtils.selectorPool that close hands back. The instance methods pass the stored selector,
 * channel and timeout to static helpers. Each helper builds an XPMessage with one action and at
 * most one XPMessageData, then writes it either as bytes from toByteBuffer or through
 * XPMessage.writeMessage. Calls go in this order: connect, then login (which reconnects to the
 * stored host and port if the socket is not connected), then subscribe, acknowledge and read
 * calls, and bye last.
 */
package com.alvavia.xpush.message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class XPSubChannel3
{
	/**
	 * Wait passed to selector-based reads, writes and connect. It does not govern the
	 * XPUtils.write calls made with toByteBuffer output, which always pass a fixed 30000.
	 */
	private long timeout = 30000;
	/**
	 * Applied to the socket in the constructor, and again whenever setSocketProperties is called.
	 */
	private SocketProperties socketProperties = Constants.DEFAULT_SOCKET_PROPERTIES;
	
	private SocketChannel channel;	
	private Selector selector;
	private String host;
	private int port;
	
	private String username;
	private String password;
	private String sessionId;
	
	/**
	 * True only when the selector came from the pool, so close returns that one and leaves a
	 * caller-supplied selector alone.
	 */
	private boolean internalSel = false;
	
	protected XPSubChannel3(SocketChannel channel, Selector selector) throws IOException
	{
		// Non-blocking mode is forced before the channel is stored, because the reads, writes and
		// connect here all pass the selector along with a timeout.
		if(channel.isBlocking())
			channel.configureBlocking(false);
		
		this.channel = channel;
		
		if(selector == null)
		{
			internalSel = true;
			this.selector = XPUtils.selectorPool.get();
		}
		else
			this.selector = selector;
		
		socketProperties.setProperties(this.channel.socket());
	}
	
	public static XPSubChannel3 open() throws IOException
	{
		return new XPSubChannel3(SocketChannel.open(), null);
	}
	
	public static XPSubChannel3 open(Selector selector) throws IOException
	{
		return new XPSubChannel3(SocketChannel.open(), selector);
	}
	
	public void readMessage(XPMessage message) throws IOException, XPMessageException
	{
		// A negative result means end of stream and zero means nothing arrived within timeout.
		// Both become exceptions here, unlike message, which returns null on zero.
		long result = message.readMessage(selector, channel, timeout);
		if(result < 0)
			throw new XPMessageEOFException("end of stream");
		if(result == 0)
			throw new XPMessageTimeoutException("timeout");
	}
	
	public void writeMessage(XPMessage message) throws IOException, XPMessageException
	{
		long result = XPMessage.writeMessage(selector, channel, message, timeout);
		if(result < 0)
			throw new XPMessageEOFException("end of stream");
		if(result == 0)
			throw new XPMessageTimeoutException("timeout");
	}
	
	/**
	 * The copy shares the same SocketChannel but borrows its own pooled selector, so closing
	 * either copy closes the socket for both.
	 */
	public XPSubChannel3 duplicate() throws IOException
	{
		return new XPSubChannel3(channel, null);
	}
	
	public XPSubChannel3 duplicate(Selector selector) throws IOException
	{
		return new XPSubChannel3(channel, selector);
	}
	
	public SocketChannel getChannel()
	{
		return channel;
	}
	
	public Selector getSelector()
	{
		return selector;
	}

	public String getHost()
	{
		return host;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public long getTimeout()
	{
		return timeout;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}
	
	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * If a channel exists, the new properties take effect on its socket at once, so a
	 * SocketException can surface here.
	 */
	public void setSocketProperties(SocketProperties socketProperties) throws SocketException
	{
		this.socketProperties = socketProperties;
		
		if(this.channel != null)
			this.socketProperties.setProperties(this.channel.socket());
	}	
	
	public void close() throws IOException
	{
		// The channel is closed inside try, so a pooled selector is still put back even if closing
		// the channel throws.
		try
		{
			if(channel != null)
				channel.close();
		}
		finally
		{
			if(internalSel && (selector != null))
				XPUtils.selectorPool.put(selector);
		}
	}
	
	public boolean connect(String host, int port) throws IOException
	{
		// Host and port are kept so that login can reconnect with them later.
		this.host = host;
		this.port = port;
			
		return XPUtils.connect(selector, channel, new InetSocketAddress(host, port), timeout);
	}
	
	public void login(String username, String password) throws IOException, XPMessageException, XPMessageFormatException, XPMessageEOFException
	{
		this.username = username;
		this.password = password;
		
		// Reconnects with the values from the last connect call; if connect was never called,
		// these are still null and 0.
		if(channel.isConnected() == false)
			connect(host, port);
			
		XPMessageData data = auth(selector, channel, this.username, this.password, timeout);
		XPSubChannel3.checkError(data);
			
		// After checkError has seen the reply, its second message item is taken as the session id.
		sessionId = (String)data.getMessages().get(1);
	}
	
	public void keepaliveNoWait() throws IOException, XPMessageException
	{
		sendKeep(selector, channel, timeout);		
	}
		
	public void subscribeNoWait(String topicType, String topicId) throws IOException, XPMessageException
	{
		sendAddf(selector, channel, topicType, topicId, timeout);
	}
	
	public void unsubscribeNoWait(String topicType, String topicId) throws IOException, XPMessageException
	{
		sendDelf(selector, channel, topicType, topicId, timeout);
	}
	
	public void sendREQD(String userId, String topicType, String topicId) throws IOException, XPMessageException
	{
		sendREQD(selector, channel, userId, topicType, topicId, timeout);
	}
	
	public void sendRECT(XPMessage message, String userId) throws IOException, XPMessageException
	{
		sendRECT(selector, channel, message, userId, timeout);
	}
	
	public void sendACKN(XPMessage message, String userId) throws IOException, XPMessageException
	{
		sendACKN(selector, channel, message, userId, timeout);
	}
		
	/**
	 * Uses the timeout argument rather than the field. A zero read result yields null so callers
	 * can poll, while a negative one throws.
	 */
	public XPMessage message(XPMessage message, long timeout) throws IOException, XPMessageFormatException, XPMessageEOFException
	{
		int result;
		
		result = message.readClientMessage(selector, channel, timeout);

		if(result < 0)
		{
			throw new XPMessageEOFException("end of stream");
		}
		if(result == 0)
		{
			return null;
		}
		return message;
	}
	
	/**
	 * close runs in finally, so the socket is closed and a pooled selector returned even if the
	 * BYEC exchange fails.
	 */
	public void bye() throws IOException, XPMessageException
	{
		try
		{			
			byec(selector, channel, timeout);
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Messages the server sends before its own BYEC reply, other than KEEP, are appended to list
	 * before the socket closes.
	 */
	public void bye(List<XPMessage> list) throws IOException, XPMessageException
	{
		try
		{
			byec(selector, channel, list, timeout);
		}
		finally
		{
			close();
		}
	}		
	
	public void byeNoWait() throws IOException, XPMessageException
	{
		sendByec(selector, channel, timeout);
	}
	
	public static boolean isOk(XPMessageData data)
	{
		return XPMessage.isOk(data);
	}
	
	public static void checkError(XPMessageData data) throws XPMessageException
	{
		XPMessage.checkError(data);
	}
	
	/**
	 * Sends AUTH with the user id and password as its two fields, then reads the reply into the
	 * same message. The write always waits with 30000 whatever timeout is; a read timeout returns
	 * null rather than throwing.
	 */
	protected static XPMessageData auth(Selector selector, SocketChannel channel, String userId, String password, long timeout) throws IOException, XPMessageException
	{
		XPMessage    message = new XPMessage();
		XPMessageData   data = null;
		long          result;	
		
		message.setAction(Constants.Action.AUTH);		
		
		data = new XPMessageData();
		data.addField(userId);
		data.addField(password);

		message.addData(data);
		
		if ( XPUtils.write(channel, toByteBuffer(message), 30000) < 0L) throw new XPMessageEOFException("end of stream");
		
		// Clearing the request's data first means get(0) below sees the reply's data block.
		message.clearData();
		
		result = message.readMessage(selector, channel, timeout);

		if(result < 0L) throw new XPMessageEOFException("end of stream");
		if(result == 0L) return null;
		
		return (XPMessageData) message.getDatas().get(0);		
	}
	
	protected static void sendAddf(Selector selector, SocketChannel channel, String topictype, String topicid, long timeout) throws IOException, XPMessageException
	{
		XPMessage message = new XPMessage();
		XPMessageData data = null;
		
		message.setAction(Constants.Action.ADDF);
		
		data = new XPMessageData();
		data.setTopic(topictype, topicid);
		
		message.addData(data);

		if ( XPUtils.write(channel, toByteBuffer(message), 30000) < 0L) throw new XPMessageEOFException("end of stream");
	}
	
	/**
	 * DELF has no case in toByteBuffer, so it goes through XPMessage.writeMessage. The topic is
	 * set both as the topic and as two message items, and compiled before sending.
	 */
	protected static void sendDelf(Selector selector, SocketChannel channel, String topictype, String topicid, long timeout) throws IOException, XPMessageException
	{
		XPMessage    message = new XPMessage();
		XPMessageData   data = null;
		long          result;			

		message.setAction(Constants.Action.DELF);
		
		data = new XPMessageData();
		data.setTopic(topictype, topicid);
		data.addMessage(topictype);
		data.addMessage(topicid);
		
		data.compile();

		message.addData(data);

		result = XPMessage.writeMessage(selector, channel, message, timeout);
		if(result < 0L) throw new XPMessageEOFException("end of stream");
	}

	protected static void sendREQD(Selector selector, SocketChannel channel, String userId, String topictype, String topicid, long timeout) throws IOException, XPMessageException 
	{
		XPMessage message = new XPMessage();
		XPMessageData data = null;
		
		message.setAction(Constants.Action.REQD);
		
		data = new XPMessageData();
		data.setUserId(userId);
		data.setTopic(topictype, topicid);
		
		message.addData(data);

		if ( XPUtils.write(channel, toByteBuffer(message), 30000) < 0L) throw new XPMessageEOFException("end of stream");
	}
	
	protected static void sendRECT(Selector selector, SocketChannel channel, XPMessage pubMessage, String userId, long timeout) throws IOException, XPMessageException
	{				
		XPMessage    subMessage = new XPMessage();
		XPMessageData   subData = null;
		// The id comes from the first data block of the received message, so a message with no
		// data blocks makes get(0) throw IndexOutOfBoundsException.
		String messageId = pubMessage.getDatas().get(0).getMessageId();
	
		subMessage.setAction(Constants.Action.RECT);
		
		subData = new XPMessageData();
		subData.setUserId(userId);
		subData.setMessageId(messageId);
		
		subMessage.addData(subData);

		if ( XPUtils.write(channel, toByteBuffer(subMessage), 30000) < 0L) throw new XPMessageEOFException("end of stream");
	}
	
	protected static void sendACKN(Selector selector, SocketChannel channel, XPMessage pubMessage, String userId, long timeout) throws IOException, XPMessageException
	{			
		XPMessage    subMessage = new XPMessage();
		XPMessageData   subData = null;
		String messageId = pubMessage.getDatas().get(0).getMessageId();
		
		subMessage.setAction(Constants.Action.ACKN);
		
		subData = new XPMessageData();
		subData.setUserId(userId);
		subData.setMessageId(messageId);
		
		subMessage.addData(subData);

		if ( XPUtils.write(channel, toByteBuffer(subMessage), 30000) < 0L) throw new XPMessageEOFException("end of stream");
	}
	
	protected static void sendKeep(Selector selector, SocketChannel channel, long timeout) throws IOException, XPMessageException
	{
		XPMessage message = new XPMessage();
		XPMessageData data = null;
		
		message.setAction(Constants.Action.KEEP);

		data = new XPMessageData();
		message.addData(data);
		
		if ( XPUtils.write(channel, toByteBuffer(message), 30000) < 0L) throw new XPMessageEOFException("end of stream");
	}

	/**
	 * BYEC has no toByteBuffer case either, so writeMessage serializes it; unlike byec, this does
	 * not wait for a reply.
	 */
	protected static void sendByec(Selector selector, SocketChannel channel, long timeout) throws IOException, XPMessageException
	{
		XPMessage message = new XPMessage();
		long result;
		
		message.setAction(Constants.Action.BYEC);
		
		result = XPMessage.writeMessage(selector, channel, message, timeout);
		if(result < 0L) throw new XPMessageEOFException("end of stream");
	}
	
	protected static void byec(Selector selector, SocketChannel channel, long timeout) throws IOException, XPMessageException
	{
		byec(selector, channel, new ArrayList<XPMessage>(), timeout);
	}

	protected static void byec(Selector selector, SocketChannel channel, List<XPMessage> list, long timeout) throws IOException, XPMessageException
	{		
		XPMessage message = new XPMessage();
		long      result;
		
		message.setAction(Constants.Action.BYEC);
		
		result = XPMessage.writeMessage(selector, channel, message, timeout);
		if(result < 0L) throw new XPMessageEOFException("end of stream");
		
		// One message object is reused on every pass. A timeout ends quietly, the server's BYEC
		// breaks out, and KEEP is dropped. Everything else is duplicated into list, because
		// clearData and the next read overwrite message.
		while(true)
		{
			message.clearData();
			
			result = message.readMessage(selector, channel, timeout);
			
			if(result < 0L) throw new XPMessageEOFException("end of stream");
			if(result == 0L) return;			
			if(message.getHeader().getAction() == Constants.Action.BYEC) break;
			if(message.getHeader().getAction() != Constants.Action.KEEP)
				list.add(message.duplicate());
		}
	}
	
	/**
	 * Serializes the actions that have a case below. Capacity is always six bytes more than the
	 * size given to setSizeVersion2, and one byte is reserved for each separator and for the
	 * terminator. For AUTH with fields "ab" and "xyz", the size is 4+2+1+3+1 = 11 and the capacity
	 * is 17.
	 */
	public static ByteBuffer toByteBuffer(XPMessage message)
	{
		ByteBuffer buffer = null;
		XPMessageHeader header = message.getHeader();
		List<XPMessageData> datas = message.getDatas();
		switch(header.getAction())
		{
		case AUTH:
			{
				XPMessageData data = datas.get(0);
				byte[] field0 = data.getFields().get(0).getBytes();
				byte[] field1 = data.getFields().get(1).getBytes();
				buffer = ByteBuffer.allocate(10 + field0.length + 1 + field1.length + 1);
				header.setSizeVersion2(4 + field0.length + 1 + field1.length + 1, Constants.ACTION_AUTH);
				header.writeTo(buffer);
				buffer.put(field0);
				buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
				buffer.put(field1);
				buffer.put(Constants.TERMINATOR_ARRAY);
			}
			break;
		case REQD:
			{
				XPMessageData data = datas.get(0);
				byte[] userId = data.getUserId().getBytes();
				byte[] topicType = data.getTopicType().getBytes();
				byte[] topicId = data.getTopicId().getBytes();
				buffer = ByteBuffer.allocate(10 + userId.length + 1 + topicType.length + 1 + topicId.length + 1);
				header.setSizeVersion2(4 + userId.length + 1 + topicType.length + 1 + topicId.length + 1, Constants.ACTION_REQD);
				header.writeTo(buffer);
				buffer.put(userId);
				buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
				buffer.put(topicType);
				buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
				buffer.put(topicId);
				buffer.put(Constants.TERMINATOR_ARRAY);
			}
			break;
		case KEEP:
			{
				XPMessageData data = datas.get(0);
				// KEEP carries no fields: size 1 covers only the terminator and no action code is
				// passed, giving a seven-byte buffer.
				buffer = ByteBuffer.allocate(7);
				header.setSizeVersion2(1, null);
				header.writeTo(buffer);
				buffer.put(Constants.TERMINATOR_ARRAY);
			}
			break;
		case ADDF:
			{
				XPMessageData data = datas.get(0);
				byte[] topicType = data.getTopicType().getBytes();
				byte[] topicId = data.getTopicId().getBytes();
				buffer = ByteBuffer.allocate(10 +  topicType.length + 1 + topicId.length + 1);
				header.setSizeVersion2(4 + topicType.length + 1 + topicId.length + 1, Constants.ACTION_ADDF);
				header.writeTo(buffer);
				buffer.put(topicType);
				buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
				buffer.put(topicId);
				buffer.put(Constants.TERMINATOR_ARRAY);
			}
			break;
		case RECT:
			{
				XPMessageData data = datas.get(0);
				byte[] userId = data.getUserId().getBytes();
				buffer = ByteBuffer.allocate(10 + userId.length + 1 + data.getMessageId().length() + 1);
				header.setSizeVersion2(4 + userId.length + 1 + data.getMessageId().length() + 1, Constants.ACTION_RECT);
				header.writeTo(buffer);
				buffer.put(userId);
				buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
				buffer.put(data.getMessageId().getBytes());
				buffer.put(Constants.TERMINATOR_ARRAY);
			}
			break;
		case ACKN:
			{
				XPMessageData data = datas.get(0);
				byte[] userId = data.getUserId().getBytes();
				buffer = ByteBuffer.allocate(10 + userId.length + 1 + data.getMessageId().length() + 1);
				header.setSizeVersion2(4 + userId.length + 1 + data.getMessageId().length() + 1, Constants.ACTION_ACKN);
				header.writeTo(buffer);
				buffer.put(userId);
				buffer.put(Constants.COLUMN_SEPARATOR_ARRAY);
				buffer.put(data.getMessageId().getBytes());
				buffer.put(Constants.TERMINATOR_ARRAY);
			}
			break;
		default:
			break;
		}
		// flip sets the limit to the bytes written and the position to zero, so the following
		// write sends exactly them.
		buffer.flip();
		return buffer;
	}
}
