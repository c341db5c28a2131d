package com.alvavia.xpush.apns;

import com.alvavia.xpush.apns.feedback.ApnsFeedbackServer;
import com.alvavia.xpush.apns.feedback.FeedbackData;
import com.alvavia.xpush.apns.type.ErrorResponse;
import com.alvavia.xpush.apns.type.Notification;
import com.alvavia.xpush.apns.type.Payload;
import com.alvavia.xpush.apns.type.Result;
import com.alvavia.xpush.apns.type.StatusCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocket;

/**
 * 애플의 Push Notification Service 통신을 위한 객체. <br/>
 * Push Notification Servce에 Push Notification을 전송하고 결과 Error Response를 받는다.<br/>
 * 
 * 
 */
public class Provider {
	private ApnsSSLConnection sslConn;
	private ApnsFeedbackServer feedbackServer;
	/**
	 * Applied on every send and copied into the feedback server. Null means a direct connection.
	 */
	private Proxy proxy; 

	/**
	 * 애플의 Push Notification Service에 대한 통신을 위한 객체 생성 및 오픈
	 * 
	 * @param certificatePath
	 *            SSL 인증서 경로
	 * @param certPasswd
	 *            Apple Push Notification SSL 접속 비밀번호
	 * @return Provider 객체 (실패시 null)
	 */
	public static Provider open(String certificatePath, String certPasswd) {
		// Uses PKCS12 as the keystore type.
		return open(certificatePath, certPasswd, "PKCS12");
	}

	/**
	 * 애플의 Push Notification Service에 대한 통신을 위한 객체 생성 및 오픈
	 * 
	 * @param certificatePath
	 *            SSL 인증서 경로
	 * @param certPasswd
	 *            Apple Push Notification SSL 접속 비밀번호
	 * @param keystoreType
	 *            PKCS12 / JKS
	 * @return Provider 객체 (실패시 null)
	 */
	public static Provider open(String certificatePath, String certPasswd, String keystoreType) {
		// Unlike ApnsServer.open, this returns null when the certificate cannot be loaded.
		ApnsSSLConnection sslConn = ApnsSSLConnection.init(certificatePath, certPasswd, keystoreType);
		if (sslConn == null) {
			return null;
		}
		Provider provider = new Provider();
		provider.setSslConn(sslConn);

		return provider;
	}

	/**
	 * APNS Notification 전송.<br/>
	 * Apple Push Notification Service에 Push Notification 전송.<br/>
	 * 푸시 수신 디바이스가 없는 경우 등 전송중인 notification에 대한 에러 응답을 받는다.<br/>
	 * 
	 * @param payload
	 * 
	 * @param tokens
	 *            전송할 디바이스 토큰 목록
	 * @return Apple Push Notification Service로부터 받은 결과
	 */
	public Result[] provide(Payload payload, String[] tokens, boolean production) {
		// Each token is sent over its own connection, one after another. Tokens whose send
		// returned null are dropped, so the array can be shorter than tokens and its positions
		// need not match them. An empty tokens array gives an empty result.
		List<Result> result = new ArrayList<Result>();
		for (String token : tokens) {
			Result rt = provide(payload, token, production);
			if (rt != null)
				result.add(rt);
		}

		return (Result[]) result.toArray(new Result[result.size()]);
	}

	/**
	 * Only the map keys are used, as device tokens; the values are ignored. A key that is not a
	 * String throws ClassCastException.
	 */
	public Result[] provide(Payload payload, Map tokens, boolean production) {
		List<Result> result = new ArrayList<Result>();
		Set tokenSet = tokens.keySet();
		for (Iterator iter = tokenSet.iterator(); iter.hasNext();) {
			String token = (String) iter.next();
			Result rt = provide(payload, token, production);
			if (rt != null)
				result.add(rt);
		}

		return (Result[]) result.toArray(new Result[result.size()]);
	}

	/**
	 * APNS Notification 전송.<br/>
	 * Apple Push Notification Service에 Push Notification 전송.<br/>
	 * 푸시 수신 디바이스가 없는 경우 등 전송중인 notification에 대한 에러 응답을 받는다.<br/>
	 * 
	 * @param payload
	 *            전송할 payload
	 * @param token
	 *            디바이스 토큰
	 * @return Apple Push Notification Service로부터 받은 결과
	 */
	public Result provide(Payload payload, String token, boolean production) {
		Notification notification = new Notification();
		notification.setPayload(payload);
		notification.setDeviceToken(token);

		ErrorResponse errMsg = sendNotification(notification, production);

		if (errMsg != null) {
			int errorFrameIndex = errMsg.getIdentifier();
			int requestFrameIndex = notification.getIdentifier();

			StatusCode status = errMsg.getStatus();

			// sendNotification copies notification.getIdentifier() into every response it returns,
			// so this branch is the one normally taken.
			if (errorFrameIndex == requestFrameIndex) {
				String token1 = notification.getDeviceToken();
				// The result carries the payload JSON as its message.
				String message = notification.getPayload().toJsonString();

				Result result = new Result();
				result.setStatusCode(status);
				result.setToken(token1);
				result.setMessage(message);

				return result;
			} else {
				Result result = new Result();
				result.setStatusCode(status);
				result.setMessage("Can't find a message(ID: " + errorFrameIndex + ") has occured error");

				return result;
			}
		} else { // 전송 실패
			// Reached when the connection or the read failed. The array overloads drop these.
			return null;
		}
	}

	/**
	 * Same as provide(Payload, String, boolean), but both result forms are tagged with appid as
	 * the bundle id.
	 */
	public Result provideMultiApp(Payload payload, String token, String appid, boolean production) {
		Notification notification = new Notification();
		notification.setPayload(payload);
		notification.setDeviceToken(token);

		ErrorResponse errMsg = sendNotification(notification, production);

		if (errMsg != null) {
			int errorFrameIndex = errMsg.getIdentifier();
			int requestFrameIndex = notification.getIdentifier();

			StatusCode status = errMsg.getStatus();

			if (errorFrameIndex == requestFrameIndex) {
				String token1 = notification.getDeviceToken();
				String message = notification.getPayload().toJsonString();

				Result result = new Result();
				result.setBundle_id(appid);
				result.setStatusCode(status);
				result.setToken(token1);
				result.setMessage(message);

				return result;
			} else {
				Result result = new Result();
				result.setBundle_id(appid);
				result.setStatusCode(status);
				result.setMessage("Can't find a message(ID: " + errorFrameIndex + ") has occured error");

				return result;
			}
		} else { // 전송 실패
			return null;
		}
	}

	/**
	 * 애플의 Push Notification Service로부터 수신한 피드백
	 * 
	 * @return 피드백 객체 배열
	 */
	public FeedbackData[] checkFeedback(String certificatePath, String certPasswd, boolean production) {
		return checkFeedback(certificatePath, certPasswd, "PKCS12", production);
	}

	/**
	 * 애플의 Push Notification Service로부터 수신한 피드백
	 * 
	 * @param certificatePath
	 * @param certPasswd
	 * @param keystoreType
	 *            PKCS12 / JKS
	 * @return 피드백 객체 배열
	 */
	public FeedbackData[] checkFeedback(String certificatePath, String certPasswd, String keystoreType, boolean production) {
		// Opens a separate feedback connection from the given certificate on each call instead of
		// reusing sslConn, then applies this provider's current proxy.
		ApnsFeedbackServer feedbackServer = ApnsFeedbackServer.open(certificatePath, certPasswd, keystoreType);

		if (feedbackServer == null) {
			return null;
		}
		
		feedbackServer.setProxy(proxy);
		FeedbackData[] fbdArray = feedbackServer.receiveFeedback(production);
		return fbdArray;
	}

	private ErrorResponse sendNotification(Notification notification, boolean production) {
		SSLSocket sslSocket = null;
		try {
			// Also stores this provider's proxy in the shared sslConn.
			sslSocket = getSslConn().getSSLSocket(proxy, production);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (sslSocket == null) {
			return null;
		}

		try {
			// The server writes nothing for a successful notification, so this 800 ms timeout
			// bounds the wait. An error response arriving later is not seen, and the send is
			// reported as success.
			sslSocket.setSoTimeout(800);
		} catch (SocketException e1) {
			e1.printStackTrace();
		}

		BufferedOutputStream output = null;
		try {
			// A failed write is printed, and the code still goes on to read.
			output = new BufferedOutputStream(sslSocket.getOutputStream());
			output.write(notification.toByteArray());
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 응답 메시지
		BufferedInputStream input = null;
		ErrorResponse errMsg = null;
		try {
			input = new BufferedInputStream(sslSocket.getInputStream());
			byte[] msg = new byte[6]; // 에러 메시지의 경우 6 바이트
			int offset = 0;
			for (; offset < 6;) {
				int read = input.read(msg, offset, 6 - offset);
				offset += read;
				if (read < 0) {
					break;
				}
			}

			errMsg = new ErrorResponse(msg);
			// The identifier read from the server is replaced with the request's own, so provide
			// always finds a matching identifier.
			errMsg.setIdentifier(notification.getIdentifier());

		} catch (SocketTimeoutException e) {
			// 제한 시간 내 응답이 없으면 전송 성공으로 간주
			errMsg = new ErrorResponse();
			errMsg.setStatus(StatusCode.NoErrorsEncountered);
			errMsg.setIdentifier(notification.getIdentifier());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closes the streams and then the socket on every path, including the timeout path.
			try {
				output.close();
				input.close();
				sslSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return errMsg;
	}

	public ApnsSSLConnection getSslConn() {
		return sslConn;
	}

	public void setSslConn(ApnsSSLConnection sslConn) {
		this.sslConn = sslConn;
	}

	public ApnsFeedbackServer getFeedbackServer() {
		return feedbackServer;
	}

	public void setFeedbackServer(ApnsFeedbackServer feedbackServer) {
		this.feedbackServer = feedbackServer;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
}
