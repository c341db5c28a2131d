/*
 * Extends Protocol with message sending: plain sends addressed by an id or an NIO SocketChannel,
 * and reliability sends to a Netty Channel or a SocketChannel. Each reports failure through
 * MessageSendException.
 */
package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.fw.io.Protocol;

import io.netty.channel.Channel;

import java.nio.channels.SocketChannel;

import com.alvavia.xpush.api.MessageSendException;

public interface PublishProtocol extends Protocol{

	public void sendMessage(Object id, Object msg) throws MessageSendException;

	public void sendMessage(SocketChannel channel, Object msg) throws MessageSendException;
	
	public void sendReliabiltyMessage(final Channel channel, final Object msg) throws MessageSendException;
	
	public void sendReliabiltyMessage(SocketChannel channel, Object msg) throws MessageSendException;
	
}
