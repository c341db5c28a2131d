/*
 * Servant for a socket-connected provider that counts provided messages, releases its socket and
 * login on close, and judges liveness. Liveness rests on connection state, keep-alive timing and a
 * probe send. close and isAlive share the inherited socketChannel, isAlive and isNoConnectAlive
 * fields. close resets them so that later isAlive calls return false.
 */
package com.alvavia.xpush.service.provider;

import com.alvavia.xpush.fw.io.DefaultServant;
import com.alvavia.xpush.fw.service.auth.AuthenticateSystemException;
import com.alvavia.xpush.fw.service.auth.Authenticator;
import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.provider.PushMessageProviderServant;
import com.alvavia.xpush.fw.service.publish.MonitorableServant;
import com.alvavia.xpush.message.Constants;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import jp.ossc.nimbus.service.log.Logger;
import com.alvavia.xpush.api.MessageSendException;

public class SocketPushMessageProviderServant extends DefaultServant implements PushMessageProviderServant, MonitorableServant {
	

	/**
	 * Running count of provided messages, raised by increaseProvideCount and cleared by
	 * resetProvideCount.
	 */
	protected int provideCount = 0;
	

	@Override
	public int getProvideCount() {
		return provideCount;
	}
	
	public void resetProvideCount() {
		this.provideCount = 0;
	}
	
	public void increaseProvideCount() {
		increaseProvideCount(1);
	}
	
	public void increaseProvideCount(int increaseCount) {
		this.provideCount = this.provideCount + increaseCount;
	}
	
	public SocketPushMessageProviderServant(SocketChannel socket, Authenticator auth, Logger logger, UserProfile profile, long keepAlive) {
		super(socket, auth, logger, profile, keepAlive);
	}	
	
	@Override
	public boolean close(boolean isForceLogout) {
		boolean success = true;

		// A goodbye action is sent first. A failed send still reaches the close in finally, and
		// the channel reference is nulled whether or not it was still open.
		if (socketChannel != null) {
			if (socketChannel.isConnected() || socketChannel.isOpen()) {
				try {
					publishProtocol.sendMessage(socketChannel, new Object[] {Constants.ACTION_BYEC_STRING, null});
				} catch (MessageSendException e) {
					// the peer may already be gone; the socket is closed below anyway
				} finally {
					try {
						socketChannel.finishConnect();
						socketChannel.close();
					} catch (IOException e) {
						logger.write("WARN", "provider : socket closing exception", e);
					}
				}
			}
			socketChannel = null;
		}

		// The result is false only when logout throws AuthenticateSystemException; socket errors
		// are just logged.
		try {
			authenticator.logout(userProfile);
		} catch (AuthenticateSystemException e) {
			success = false;
		}
		isAlive = false;
		userProfile = null;
		this.isNoConnectAlive = false;
		return success;
	}

	@Override
	public boolean isAlive() {
		// Without a connection, the first call only sets isNoConnectAlive and returns the current
		// flag. The second such call marks the servant dead, giving one check of grace.
		if (!this.isConnect) {
			if (this.isNoConnectAlive) {
				isAlive = false;
			} else {
				this.isNoConnectAlive = true;
			}
		} else if (isAlive && socketChannel != null) {
			// A value of -1 in either keepAlive or keepAliveReceiveTime turns the timeout off. For
			// example, keepAlive 30000 with the last keep-alive 45000 ms ago marks the servant
			// dead without probing.
			if (this.keepAlive != -1 && this.keepAliveReceiveTime != -1) {
				
				if (this.keepAlive < (System.currentTimeMillis() - this.keepAliveReceiveTime)) {
					isAlive = false;
					return isAlive;
				}				
			}
			
			// Holds the channel's monitor while checking and probing. An empty two-element message
			// is sent, and a failed send or a closed channel marks the servant dead.
			synchronized (socketChannel) {
				if (socketChannel != null && socketChannel.isConnected() && socketChannel.isOpen()) {
					try {
						// empty probe message to check that the peer is still reachable
						publishProtocol.sendMessage(socketChannel, new Object[] { null, null });
					} catch (MessageSendException e) {
						isAlive = false;
					}
				} else {
					isAlive = false;
				}
			}
		}
		return isAlive;
	}	
}
