/*
 * Extends the base publisher servant to push messages to one client over a Netty channel or, when
 * that is null, over controlChannel. It adds its own send counters and an unbounded queue. Typed
 * publishables are checked against messageTypeMap, formatted, optionally gathered in
 * messageBuffer, then written by sendPublishable through publishProtocol, with
 * processPushedMessage told of success or failure. Send paths drop messages silently once closing
 * is set and throw when isConnect finds no live channel. close sets closing, says goodbye, logs
 * out, then clears connection state, either when the Netty close future completes or at once for
 * controlChannel.
 */
package com.alvavia.xpush.service.publish;

import com.alvavia.xpush.fw.service.auth.AuthenticateSystemException;
import com.alvavia.xpush.fw.service.auth.Authenticator;
import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.publish.IMessageReceiver;
import com.alvavia.xpush.fw.service.publish.Publishable;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessageData;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.service.log.Logger;
import com.alvavia.xpush.api.MessageSendException;

public class MiPlatformPublisherServant2 extends MiPlatformPublisherServant implements IMessageReceiver {

	/**
	 * Servant전용 Queue .
	 */
	LinkedBlockingQueue servantQueue = null;

	/**
	 * pushCount counts sends made through the typed sendMessage path and reliCount those made by
	 * sendReliabiltyMessage; each send also raises the inherited publishCount.
	 */
	long pushCount = 0;
	long reliCount = 0;

	/**
	 * Zeroes the inherited publishCount together with both local counters, so all three totals
	 * restart from the same point.
	 */
	public void resetPublishCount() {
		publishCount = 0;
		this.pushCount = 0;
		this.reliCount = 0;
	}

	public long getPushCount() {
		return this.pushCount;
	}

	public long getReliCount() {
		return this.reliCount;
	}

	public LinkedBlockingQueue getLinkedBlockingQueue() {
		return this.servantQueue;
	}

	/**
	 * keepAlive() runs here and stamps the receive time only if the channel is already connected;
	 * otherwise keepAliveReceiveTime is left as it was.
	 */
	public MiPlatformPublisherServant2(Channel channel, Authenticator authenticator, Logger logger, UserProfile userProfile, long keepAlive) {
		super(channel, authenticator, logger, userProfile, keepAlive);
		keepAlive();
		servantQueue = new LinkedBlockingQueue();
	}

	/**
	 * Same steps for a socket channel; the send and close paths use controlChannel whenever
	 * channel is null.
	 */
	public MiPlatformPublisherServant2(SocketChannel channel, Authenticator authenticator, Logger logger, UserProfile userProfile, long keepAlive) {
		super(channel, authenticator, logger, userProfile, keepAlive);
		keepAlive();
		servantQueue = new LinkedBlockingQueue();
	}

	/**
	 * The stamp taken here is what isAlive compares against the keepAlive interval; no stamp is
	 * taken while disconnected.
	 */
	public void keepAlive() {
		if (!isConnect()) {
			return;
		}
		keepAliveReceiveTime = System.currentTimeMillis();
	}

	public LinkedBlockingQueue getServantQueue() {
		return this.servantQueue;
	}

	/**
	 * Socket연결이 정상 상태인지 체크한다.
	 * 
	 * @return 성공여부
	 */
	public boolean isConnect() {
		// The Netty channel takes priority: when it is set, controlChannel is not consulted at
		// all.
		if (channel != null) {
			if (channel.isActive() && channel.isOpen()) {
				return true;
			} else {
				return false;
			}
		} else if (controlChannel != null) {
			// Locking controlChannel serialises this check with close, which holds the same lock
			// while it sends BYEC and then nulls the field.
			synchronized (controlChannel) {
				if (controlChannel != null && controlChannel.isConnected()) {
					return true;
				} else {
					return false;
				}
			}

		}
		return false;
	}

	/**
	 * Publisher Client에게 메시지를 전달한다.
	 * 
	 * @param message 전송할 메시지 객체
	 * @throws MessageSendException 메시지 전송시 에러가 발생하면 던진다.
	 */

	public void sendMessage(Object message) throws MessageSendException {
		// Once close has begun, sends are dropped silently instead of failing.
		if (closing.get()) {
			return;
		}
		if (!isConnect()) {
			throw new MessageSendException("No available channel");
		}

		// Only Publishable objects pass; the cast then dispatches to the typed overload, which
		// also checks type and id against messageTypeMap.
		if (!(message instanceof Publishable)) {
			throw new MessageSendException("The sending message is not publishable.");
		}

		sendMessage((Publishable)message);
	}

	/**
	 * Reliability sends skip the messageTypeMap check and the buffer and use the protocol's
	 * reliability call; publishCount and reliCount both rise. A non-Publishable argument fails the
	 * cast with ClassCastException.
	 */
	public void sendReliabiltyMessage(Object message) throws MessageSendException {
		if (closing.get()) {
			return;
		}
		if (!isConnect()) {
			throw new MessageSendException("No available channel");
		}
		Publishable publishable = (Publishable)message;
		publishable = formatMessage(publishable);
		// Send message
		if (this.getChannel() != null) {
			publishProtocol.sendReliabiltyMessage(this.getChannel(), publishable);
		} else {
			publishProtocol.sendReliabiltyMessage(this.controlChannel, publishable);

		}
		processPushedMessage(publishable);

		publishCount++;
		reliCount++;
	}

	/**
	 * Checks topic type, id and connection, then only enqueues onto servantQueue. Type and id are
	 * checked before closing, so a closing servant still throws for a message that lacks them. The
	 * argument must be a PublishableMessage.
	 */
	public void sendMessageQueue(Object message) throws MessageSendException {

		XPMessageData data = ((PublishableMessage)message).getData();

		String messageType = data.getTopicType();
		String messageId = data.getTopicId();

		if (messageType == null) {
			throw new MessageSendException("Not defined message type");
		}

		if (messageId == null) {
			throw new MessageSendException("Not defined message id");
		}

		if (closing.get()) {
			return;
		}
		if (!isConnect()) {
			throw new MessageSendException("No available channel");
		}
		getServantQueue().offer(message);

	}

	public void sendMessage(Publishable publishable) throws MessageSendException {

		String messageType = publishable.getMessageType();
		String messageId = publishable.getMessageId();

		if (messageType == null) {
			throw new MessageSendException("Not defined message type");
		}

		if (messageId == null) {
			throw new MessageSendException("Not defined message id");
		}

		// A message is accepted only when its id is registered under its type. Otherwise every
		// registered type is logged with its ids before the failure; type T1 with ids a and b logs
		// <T1,<a,b>>.
		Set<String> messageIdSet = messageTypeMap.get(messageType);
		if (messageIdSet == null || !messageIdSet.contains(messageId)) {

			for (String mType : messageTypeMap.keySet()) {
				Set<String> messageList = messageTypeMap.get(mType);
				String listString = new String();
				for (String id : messageList) {
					// Joins ids with commas, the first id taken without a leading comma.
					listString = listString.length() <= 0 ? id : listString + "," + id;
				}
				logger.write("ERROR", "<" + mType + ",<" + listString + ">>");
			}
			throw new MessageSendException("Unknown message id <" + messageType + "," + messageId + ">");
		}

		if (closing.get()) {
			return;
		}
		if (!isConnect()) {
			throw new MessageSendException("No available channel");
		}

		if (logger.isDebugWrite()) {
			String debugMessage = ((PublishableMessage)publishable).getData().print("MiPlatformPublisherServant2 Send message attribute");
			logger.write("DEBUG", debugMessage);
		}

		try {
			// isBusy stays true through formatting and sending and is reset in finally even when a
			// send throws.
			isBusy = true;
			publishable = formatMessage(publishable);
			if (publishable == null) {
				throw new MessageSendException("Message is null");
			}
			// With buffering on, the message joins messageBuffer and the buffer decides whether a
			// batch is ready. A null array means nothing is sent yet and the counters stay
			// unchanged.
			if (getBufferingMaxCount() > 0) {
				synchronized (this.messageBuffer) {
					messageBuffer.add(messageType, publishable);
					MiPlatformPublisherServant.BufferedPublishable[] bpArray = messageBuffer.getPublishables();
					if (bpArray == null) {
						return;
					}
					// Sending stops as soon as closing is set; each buffered item actually sent
					// adds one to publishCount and to pushCount.
					for (int i = 0; i < bpArray.length && !closing.get(); i++) {
						sendPublishable(bpArray[i].getMessageType(), bpArray[i]);
						processPushedMessage(bpArray[i]);
						publishCount++;
						pushCount++;
					}
				}
			} else {
				if (!closing.get()) {
					sendPublishable(publishable.getMessageType(), publishable);
					processPushedMessage(publishable);
					publishCount++;
					pushCount++;
				}
			}
		} finally {
			isBusy = false;
		}
	}

	/**
	 * Writes one message with its type through publishProtocol on whichever channel is present. On
	 * a MessageSendException, RuntimeException or Error, processPushedMessage gets the failure
	 * before it is rethrown, so callers see the original throwable. An Error is passed on as a
	 * plain Exception that carries only its message.
	 */
	protected void sendPublishable(String messageType, Publishable publishable) throws MessageSendException {
		if (closing.get()) {
			return;
		}

		if (!isConnect()) {
			throw new MessageSendException("No available channel");
		}

		try {
			if (logger.isDebugWrite()) {
				String debugMessage = ((PublishableMessage)publishable).getData().print("MiPlatformPublisherServant2 sendPublishable message attribute");
				logger.write("DEBUG", debugMessage);
			}
			// Send message
			if (channel != null) {
				publishProtocol.sendMessage(channel, new Object[] { messageType, publishable });
			} else {
				publishProtocol.sendMessage(controlChannel, new Object[] { messageType, publishable });
			}
			if (logger.isDebugWrite()) {
				if (publishable instanceof PublishableMessage) {
					logger.write("DEBUG", "publisher(" + getAllIpInfo() + ") : pushed to client. message=" + ((PublishableMessage)publishable).getDebugString(logger));
				} else if (publishable instanceof BufferedPublishable) {
					logger.write("DEBUG", "publisher(" + getAllIpInfo() + ") : pushed to client. message=" + ((BufferedPublishable)publishable).getDebugString(logger));
				} else {
					logger.write("DEBUG", "publisher(" + getAllIpInfo() + ") : pushed to client. message=" + publishable.toString());
				}
			} else {
				logger.write("DEBUG", "publisher(" + getAllIpInfo() + ") : pushed to client.");
			}
		} catch (MessageSendException e) {
			processPushedMessage(publishable, e);
			throw e;
		} catch (RuntimeException e) {
			processPushedMessage(publishable, e);
			throw e;
		} catch (Error e) {
			processPushedMessage(publishable, new Exception(e.getMessage()));
			throw e;
		}
	}

	/**
	 * Returns false when disconnected. A keepAlive of zero or less turns the timeout off.
	 * Otherwise the servant is stale once more than keepAlive ms have passed since the last stamp;
	 * keepAlive 30000 with the last stamp 31000 ms ago gives false. With no stamp (-1), the
	 * previous isAlive value is returned.
	 */
	public boolean isAlive() {
		if (!isConnect()) {
			isAlive = false;
		} else {
			if (keepAlive <= 0) {
				return true;
			}
			if (keepAlive != -1 && keepAliveReceiveTime != -1) {
				if (keepAlive < System.currentTimeMillis() - keepAliveReceiveTime) {
					isAlive = false;
				} else {
					isAlive = true;
				}
			}
		}
		return isAlive;
	}

	/**
	 * Sets closing first so concurrent sends stop, then returns at once, with no goodbye, when no
	 * channel is live. processed is never changed, so the result is always true.
	 */
	public boolean close(boolean clear) {
		closing.set(true);
		boolean processed = true;
		if (!isConnect()) {
			return processed;
		}

		// Async
		if (channel != null) {

			// publishProtocol must be the reliability Netty protocol service here. A BYEC JSON
			// response and a close message go out and the user is logged out. The fields are
			// cleared only when the close future completes, after this method has returned.
			MiPlatformPublisherReliabilityNettyProtocolService miPlatformProtocol = (MiPlatformPublisherReliabilityNettyProtocolService)publishProtocol;
			HashMap dto = miPlatformProtocol.makeOkResponseJsonBYEC();

			miPlatformProtocol.sendJsonMessage(channel, dto);
			miPlatformProtocol.sendCloseMessage(channel);
			try {
				authenticator.logout(getUserProfile());
			} catch (AuthenticateSystemException e) {
				e.printStackTrace();
			}

			channel.closeFuture().addListener(new ChannelFutureListener() {

				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					channel = null;
					controlChannel = null;
					isConnect = false;
					isAlive = false;
					userProfile = null;
					isNoConnectAlive = false;
				}
			});

		} else {
			// sync
			synchronized (controlChannel) {
				try {
					PublishableMessage message = new PublishableMessage();
					message.getData().setAction(Constants.Action.BYEC);
					publishProtocol.sendMessage(this.controlChannel, new Object[] { Constants.ACTION_BYEC_STRING, message });

					try {
						this.controlChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

				} catch (MessageSendException e) {
					try {
						this.controlChannel.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				} catch (RuntimeException e) {
					throw e;
				} catch (Error e) {
					throw e;
				} finally {
					try {
						authenticator.logout(getUserProfile());
					} catch (AuthenticateSystemException e) {
					}
					this.controlChannel = null;
					isConnect = false;
					isAlive = false;
					userProfile = null;
					isNoConnectAlive = false;
				}
			}
		}

		return processed;
	}

	/**
	 * Enqueue entry point for IMessageReceiver; a refused offer is only logged, never thrown.
	 */
	@Override
	public void putMessageToQueue(PublishableMessage message) {
		if (!servantQueue.offer(message)) {
			logger.write("ERROR", "fail offer() :" + message.getDebugString());
		}

	}

}
