package com.alvavia.xpush.apns;

import com.alvavia.xpush.apns.type.ErrorResponse;
import com.alvavia.xpush.apns.type.Notification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

/**
 * Apple Push Notification Service에 Push Notification을 전송하는 객체<br/>
 * Apple Push Notification Service에 Push Notification을 전송하고 결과 Error Response를 받는다.<br/>
 *
 */
public class ApnsServer {

	/**
	 * open stores whatever ApnsSSLConnection.init returned, including null.
	 */
	private ApnsSSLConnection sslConnection;

	/**
	 * 애플의 Push Notification Service에 대한 통신을 위한 객체 생성 및 오픈
	 *
	 * @param keyStorePath
	 *            SSL 인증서 경로
	 * @param keyStorePassword
	 *            Apple Push Notification SSL 접속 비밀번호
	 * @return ApnsServer 객체
	 */
	public static ApnsServer open(String keyStorePath, String keyStorePassword) {
		ApnsSSLConnection sslConn = ApnsSSLConnection.init(keyStorePath, keyStorePassword);
		ApnsServer apnsServer = new ApnsServer();
		apnsServer.setSslConnection(sslConn);
		return apnsServer;
	}

	/**
	 * APNS Notification 전송.<br/>
	 * Apple Push Notification Service에 Push Notification 전송.<br/>
	 * 푸시 수신 디바이스가 없는 경우 등 전송중인 notification에 대한 에러 응답을 받는다.<br/>
	 *
	 * @param notification
	 *            전송할 notification
	 * @return Apple Push Notification Service로부터 받은 Error Response (응답 수신 실패시 null)
	 */
	public ErrorResponse sendNotification(Notification notification, boolean production) {
		// Opens a new socket for each notification and never sets a read timeout, so the read
		// below waits until the server sends bytes or closes the stream. Only a connection failure
		// returns null before writing. A failed write is printed and the read is still attempted.
		SSLSocket sslSocket = null;

		try {
			if (production) {
				sslSocket = getSslConnection().getSSLSocket(APNS_ADDR, APNS_PORT);
			} else {
				sslSocket = getSslConnection().getSSLSocket(APNS_SANDBOX_ADDR, APNS_PORT);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (sslSocket == null) {
			return null;
		}

		BufferedOutputStream output = null;
		try {
			output = new BufferedOutputStream(sslSocket.getOutputStream());
			output.write(notification.toByteArray());
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(sslSocket.getInputStream());
			// Loops because a single read may return fewer than the 6 bytes of an error response.
			byte[] msg = new byte[6]; // 에러 메시지의 경우 6 바이트
			int offset = 0;
			for (; offset < 6;) {
				int read = input.read(msg, offset, 6 - offset);
				offset += read;
				if (read < 0)
					break;
			}
			ErrorResponse errorResponse = new ErrorResponse(msg);

			return errorResponse;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} 		
	}

	public ApnsSSLConnection getSslConnection() {
		return sslConnection;
	}

	public void setSslConnection(ApnsSSLConnection sslConnection) {
		this.sslConnection = sslConnection;
	}

	/**
	 * Provider and ApnsSSLConnection also use these addresses and port to pick production or
	 * sandbox.
	 */
	public static final String APNS_ADDR = "gateway.push.apple.com";
	public static final String APNS_SANDBOX_ADDR = "gateway.sandbox.push.apple.com";
	public static final int APNS_PORT = 2195;
}
