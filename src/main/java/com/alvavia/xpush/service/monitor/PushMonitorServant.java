/*
 * Extends DefaultServant with a login status string and the last command, and overrides close and
 * isAlive so liveness follows the socket. close releases the socket, logs out only a logged-in
 * user, then clears every state field so the servant reads as disconnected.
 */
package com.alvavia.xpush.service.monitor;

import com.alvavia.xpush.fw.io.DefaultServant;
import com.alvavia.xpush.fw.service.auth.AuthenticateSystemException;
import com.alvavia.xpush.fw.service.auth.Authenticator;
import com.alvavia.xpush.fw.service.auth.UserProfile;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import jp.ossc.nimbus.service.log.Logger;

/**
 * 모니터 콘솔 접속자.
 * 로그인 상태(NONE, ID_REQUESTED, PASSWORD_REQUESTED, LOGINED)와 직전 명령을 가진다.
 */
public class PushMonitorServant extends DefaultServant {

	/**
	 * Compared by equals in isStatus, so setStatus must not be given null; close resets it to
	 * "NONE".
	 */
	private String status = "NONE";

	/** 직전에 실행한 명령 (PushMonitorProtocolService 에서 읽고 쓴다) */
	PushMonitorCommand lastCommand;

	public PushMonitorServant(SocketChannel socket, Authenticator auth, Logger logger, UserProfile profile, long keepAlive) {
		super(socket, auth, logger, profile, keepAlive);
	}

	public boolean isStatus(String status) {
		return this.status.equals(status);
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return 콘솔 입력 문자셋
	 */
	public String getCharsetName() {
		return ioUtil.getCharsetName();
	}

	@Override
	public boolean close(boolean isForceLogout) {
		// Becomes false only when logout throws; a socket close failure is logged but does not
		// change the result.
		boolean success = true;

		if (socketChannel != null) {
			try {
				socketChannel.close();
			} catch (IOException e) {
				logger.write("WARN", "monitor : socket closing exception", e);
			}
			// Nulling the field makes a second close skip the socket step.
			socketChannel = null;
		}

		// Checked before status is reset below, so the logout decision must stay ahead of that
		// reset.
		if (isStatus("LOGINED") && userProfile != null) {
			try {
				authenticator.logout(userProfile);
			} catch (AuthenticateSystemException e) {
				success = false;
			}
		}
		status = "NONE";
		isAlive = false;
		isConnect = false;
		userProfile = null;
		return success;
	}

	@Override
	public boolean isAlive() {
		// Once the socket is closed or gone, isAlive turns false and nothing here sets it back.
		if (isAlive && (socketChannel == null || !socketChannel.isOpen())) {
			isAlive = false;
		}
		return isAlive;
	}
}
