/*
 * Holds the state shared by servants bound to one socket channel: id, protocol, user profile,
 * authenticator, logger and keep-alive bookkeeping. The constructor sets isConnect from whether a
 * channel was given, and starts the keep-alive clock only when a timeout is configured.
 * keepAlive() then refreshes that clock each time a KEEP arrives while the servant is connected.
 * Subclasses decide liveness and how to close, and close() delegates to close(false).
 */
package com.alvavia.xpush.fw.io;

import com.alvavia.xpush.fw.service.auth.Authenticator;
import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.publish.PublishProtocol;

import java.nio.channels.SocketChannel;

import jp.ossc.nimbus.service.log.Logger;

/**
 * Base of the servants bound to a single socket channel (provider, monitor console).
 * Subclasses supply {@link #isAlive()} and {@link #close(boolean)}.
 */
public abstract class DefaultServant implements Servant {

	protected String id;
	protected SocketChannel socketChannel;
	protected PublishProtocol publishProtocol;
	protected Logger logger;
	protected Authenticator authenticator;
	protected UserProfile userProfile;

	protected boolean isAlive = true;
	protected boolean isConnect = false;
	protected boolean isNoConnectAlive = false;

	// keep-alive timeout in ms, -1 for none
	protected long keepAlive = -1L;
	/**
	 * Time in ms of the last KEEP, or -1 when keep-alive is off or no channel was given.
	 */
	protected long keepAliveReceiveTime = -1L;

	protected String ipInfo;
	protected IOUtil ioUtil = new IOUtil();

	public DefaultServant(SocketChannel socketChannel, Authenticator authenticator, Logger logger, UserProfile userProfile, long keepAlive) {
		this.socketChannel = socketChannel;
		this.authenticator = authenticator;
		this.logger = logger;
		this.userProfile = userProfile;
		this.keepAlive = keepAlive;

		// A servant built without a channel counts as not connected, so keepAlive() ignores it
		// from then on.
		isConnect = (socketChannel != null);
		if (isConnect && keepAlive != -1L) {
			keepAliveReceiveTime = System.currentTimeMillis();
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

	@Override
	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	@Override
	public PublishProtocol getProtocol() {
		return publishProtocol;
	}

	@Override
	public void setProtocol(PublishProtocol publishProtocol) {
		this.publishProtocol = publishProtocol;
	}

	@Override
	public SocketChannel getSocketChannel() {
		return socketChannel;
	}

	@Override
	public boolean isConnect() {
		return isConnect;
	}

	/**
	 * @return "ip:port" of the client, kept after the channel is closed
	 */
	public String getIpInfo() {
		// The address is resolved once; later calls return the cached string without touching the
		// channel.
		if (ipInfo == null) {
			ipInfo = ioUtil.getIpInfo(socketChannel);
		}
		return ipInfo;
	}

	@Override
	public String getAllIpInfo() {
		return getIpInfo();
	}

	/**
	 * Records a KEEP received from the client.
	 */
	public void keepAlive() {
		if (!isConnect) return;

		keepAliveReceiveTime = System.currentTimeMillis();
	}

	@Override
	public boolean close() {
		return close(false);
	}
}
