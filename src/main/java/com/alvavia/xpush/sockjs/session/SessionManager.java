/*
 * Holds open SockJS sessions in a concurrent map keyed by the session id from the URL. `open`
 * registers a new SockJsConnection only if the id is free, notifies the ConnectionListener, and
 * ties removal and close notification to the channel's close future. `get` lets xhr_send requests
 * reach a session opened on another channel.
 */
package com.alvavia.xpush.sockjs.session;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SockJS 세션 id(URL의 {session})별로 열린 세션을 보관한다.
 */
public class SessionManager {
	private static final Logger logger = LoggerFactory.getLogger(SessionManager.class);
	private final ConcurrentMap<String, SockJsConnection> sessions = new ConcurrentHashMap<String, SockJsConnection>();
	private volatile ConnectionListener connectionListener;

	public ConnectionListener getConnectionListener() {
		return connectionListener;
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	/**
	 * 채널에 새 세션을 열고 ConnectionListener에게 알린다. 채널이 닫히면 세션도 닫힌다.
	 *
	 * @return 새 세션, 같은 id의 세션이 이미 열려 있으면 null
	 */
	public SockJsConnection open(final String sessionId, Channel channel) {
		final SockJsConnection connection = new SockJsConnection(sessionId, channel);
		// The atomic insert decides the winner for a contested id; the loser's connection object
		// is dropped unregistered, and its caller gets null.
		if (sessions.putIfAbsent(sessionId, connection) != null) {
			return null;
		}
		logger.debug("open " + connection);

		// The volatile field is read once, so a concurrent `setConnectionListener(null)` cannot
		// slip in between the check and the call.
		ConnectionListener listener = connectionListener;
		if (listener != null) {
			try {
				listener.onConnection(connection);
			} catch (RuntimeException e) {
				logger.warn("onConnection(" + connection + ") failed:" + e, e);
			}
		}

		// If the channel is already closed, Netty runs the listener at once, so cleanup still
		// happens.
		channel.closeFuture().addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				// The two-argument remove only removes the entry if it still maps to this
				// connection, so a newer session reusing the id stays registered.
				sessions.remove(sessionId, connection);
				logger.debug("close " + connection);
				connection.closed();
			}
		});
		return connection;
	}

	public SockJsConnection get(String sessionId) {
		return sessions.get(sessionId);
	}
}
