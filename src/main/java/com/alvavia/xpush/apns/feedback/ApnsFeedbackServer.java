package com.alvavia.xpush.apns.feedback;

import com.alvavia.xpush.apns.ApnsSSLConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * Client for the APNS feedback service. It opens an SSL socket to the production or sandbox host
 * on port 2196 and reads fixed 38-byte tuples.
 */
public class ApnsFeedbackServer {
	/**
	 * the APNS feedback addr (release env)
	 */
    private static final String APNS_FEEDBACK_ADDR = "feedback.push.apple.com";

    /**
	 * the APNS feedback addr (development env)
	 */
    private static final String APNS_FEEDBACK_SANDBOX_ADDR = "feedback.sandbox.push.apple.com";
    /**
	 * the APNS feedback port
	 */
    private static final int APNS_FEEDBACK_PORT = 2196;
    
    /**
	 * feedback tuple length
	 */
    private static final int FEEDBACK_TUPLE_LENGTH = 38;
    
    /**
	 * 연결에 사용할 SSL 세션
	 */
    private ApnsSSLConnection sslConnection;
    
    /**
	 * 프록시 설정
	 */
    private Proxy proxy;
    
    /**
	 * APNS Feedback Server 에 연결하여 세션을 생성한다.
	 * 
	 * @param keyStore 담고 있는 인증서
	 * @param passwd 인증서 패스워드
	 * @return 객체
	 */
    public static ApnsFeedbackServer open( String keyStore, String passwd ) {
    	// Defaults the keystore type to PKCS12.
    	return open(keyStore, passwd, "PKCS12");
    }
    
    /**
	 * APNS Feedback Server 에 연결하여 세션을 생성한다.
	 * 
	 * @param keyStore 담고 있는 인증서
	 * @param passwd 인증서 패스워드
	 * @param type PKCS12, ...
	 * @return 객체
	 */
    public static ApnsFeedbackServer open( String keyStore, String passwd, String type ) {
    	ApnsSSLConnection sslConnection = ApnsSSLConnection.init(keyStore, passwd, type);
    	// Returns null when the SSL connection cannot be initialised, so callers must check for
    	// null before use.
    	if(sslConnection == null){
    		return null;
    	}
    	
    	ApnsFeedbackServer server = new ApnsFeedbackServer();
    	server.setSslConnection(sslConnection);
    	return server;
    }
    
    /**
     * Apple에 커넥션을 획득하여 피드백을 수신한다.
     *
     * @param  production True if you want to connect to Apple's Production APNS servers, false for Sandbox.
     * @return 피드백에 대한 정보
     */
    public FeedbackData requestFeedback( boolean production ) {
    	// Reads at most one tuple. The proxy field is not applied here, so the connection uses
    	// whatever proxy it already holds.
    	SSLSocket sslSocket = null;

		try {
			if (production) {
				sslSocket = getSslConnection().getSSLSocket(APNS_FEEDBACK_ADDR, APNS_FEEDBACK_PORT);

			} else {
				sslSocket = getSslConnection().getSSLSocket(APNS_FEEDBACK_SANDBOX_ADDR, APNS_FEEDBACK_PORT);
			}

		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		BufferedInputStream bis = null;

		try {
			// Connect failures above are only printed, so a null socket is the only sign that no
			// connection was made.
			if (sslSocket == null) {
				return null;
			}
			bis = new BufferedInputStream(sslSocket.getInputStream());
			byte[] tuple = new byte[FEEDBACK_TUPLE_LENGTH];
			int read = 0;
			int offset = 0;

			// A single read may return fewer bytes than asked for, so keep reading until the tuple
			// is full or the stream ends.
			do {
				read = bis.read(tuple, offset, FEEDBACK_TUPLE_LENGTH - offset);
				offset += read;
			} while (offset < FEEDBACK_TUPLE_LENGTH && read >= 0);

			return new FeedbackData(tuple);
		} catch (SocketTimeoutException ste) {
			// 타임아웃이면 수신할 피드백이 없는 것으로 본다
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		return null;
    }
    
    /**
     * Apple에 커넥션을 획득하여 피드백을 수신한다.
     *
     * @param  production True if you want to connect to Apple's Production APNS servers, false for Sandbox.
     * @return 피드백에 대한 정보
     */
    public FeedbackData[] receiveFeedback( boolean production ) {
    	SSLSocket sslSocket = null;

		try {
			// The proxy is pushed into the shared connection before each socket is opened. A null
			// proxy is passed on as is.
			getSslConnection().setProxy(proxy);
			if (production) {
				sslSocket = getSslConnection().getSSLSocket(APNS_FEEDBACK_ADDR, APNS_FEEDBACK_PORT);

			} else {
				sslSocket = getSslConnection().getSSLSocket(APNS_FEEDBACK_SANDBOX_ADDR, APNS_FEEDBACK_PORT);
			}

		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();

		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		BufferedInputStream bis = null;

		try {
			if (sslSocket == null) {
				return null;
			}
			bis = new BufferedInputStream(sslSocket.getInputStream());
			byte[] tuple = new byte[FEEDBACK_TUPLE_LENGTH];
			int read = 0;
			int offset = 0;

			List<FeedbackData> data = new ArrayList<FeedbackData>();
			
			// Each pass of the outer loop collects one FeedbackData per complete 38-byte tuple.
			// The same buffer is refilled for every tuple.
			do {
				do {
					read = bis.read(tuple, offset, FEEDBACK_TUPLE_LENGTH - offset);
					offset += read;
				} while (offset < FEEDBACK_TUPLE_LENGTH && read >= 0);
				
				// The stream ended, either between tuples or inside one. A partly filled tuple is
				// dropped.
				if(read < 0){
					break;
				}
				
				data.add(new FeedbackData(tuple));
				
				read = 0;
				offset = 0;
			} while (true);

			// An empty stream gives an empty array, not null.
			return data.toArray(new FeedbackData[data.size()]);
		} catch (SocketTimeoutException ste) {
			// 타임아웃이면 null 을 반환한다
		} catch (IOException ioe) {
			ioe.printStackTrace();
			
		} finally {
			// Closes the stream and socket on every exit once reading has started, including a
			// timeout.
			try {
				if (bis != null) {
					bis.close();
				}
				if (sslSocket != null) {
					sslSocket.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// Reached on timeout or I/O error. Tuples already collected are discarded and null is
		// returned.
		return null;
    }
    
    public ApnsSSLConnection getSslConnection() {
		return sslConnection;
	}

	public void setSslConnection(ApnsSSLConnection sslConnection) {
		this.sslConnection = sslConnection;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
}
