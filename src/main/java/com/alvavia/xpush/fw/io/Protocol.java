package com.alvavia.xpush.fw.io;

import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import jp.ossc.nimbus.service.publish.AnalyzeProcessException;

/**
 * Wire protocol: reads the client's frames and answers them.
 */
public interface Protocol {

	/**
	 * Sets the servant registry the protocol works with.
	 */
	public void setProtocolUser(ProtocolUser protocolUser);

	/**
	 * Reads and handles a frame from a channel the selector reported readable.
	 */
	public void analyze(SelectionKey key, SocketChannel channel)
		throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException;

	/**
	 * Reads and handles the first frame (AUTH) of a newly accepted channel.
	 */
	public void analyze(SocketChannel channel)
		throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException;

	/**
	 * Writes a string to the channel.
	 */
	public void write(SocketChannel channel, String message) throws MessageSendException;
}
