package com.alvavia.xpush.apns;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Apple Push Notification Service와 SSL 통신을 하는 객체.<br/>
 * Apple Push Notification Service와 SSL 통신을 수행하는 SSLSocket을 생성한다.<br/>
 * 
 */
public class ApnsSSLConnection {

	/**
	 * Set only through the one-argument constructor, which init calls after the context is fully
	 * initialised; init returns null rather than an instance when any step fails.
	 */
	private SSLContext sslContext;
	/**
	 * Null means a direct connection. The proxy-taking getSSLSocket overloads store their argument
	 * here, so it also applies to later calls on this instance.
	 */
	private Proxy proxy;

	/**
	 * 기본 생성자.<br/>
	 * 인스턴스 변수는 NULL로 남는다.
	 */
	private ApnsSSLConnection() {}

	/**
	 * 파라미터로 받은 Apple로부터 받은 서버 인증서를 이용해 통신을 위한 환경변수를 설정하는 생성자
	 * 
	 * @param sslContext
	 *            Security를 위한 SSLContext 환경 변수
	 */
	private ApnsSSLConnection(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	/**
	 * 파라미터로 받은 SSL 인증서(PKCS12)를 이용해 keyStore를 초기화한 후 ApnsSSLConnection을 생성한다.
	 *
	 * @param certPath
	 *            SSL 인증서 경로
	 * @param certPassword
	 *            Apple Push Notification Service 암호
	 * @return 성공 : ApnsSSLConnection, 실패 : null
	 */
	public static ApnsSSLConnection init(String certPath, String certPassword) {
		// Uses PKCS12 as the keystore type.
		return init(certPath, certPassword, APNS_KEYSTORE_TYPE);
	}

	/**
	 * Apple Push Notification Service 인증서 및 암호를 이용해 keyStore를 초기화한 후 ApnsSSLConnection을 생성한다.
	 *
	 * @param certPath
	 *            SSL 인증서 경로
	 * @param certPassword
	 *            Apple Push Notification Service 암호
	 * @param keystoreType
	 *            keystore 종류
	 * @return 성공 : ApnsSSLConnection, 실패 : null
	 */
	public static ApnsSSLConnection init(String certPath, String certPassword, String keystoreType) {
		// Every checked exception below is printed and turns into a null return, so callers must
		// check for null. A null certPassword throws NullPointerException out of this method
		// instead.
		KeyStore keyStore;
		try {
			keyStore = KeyStore.getInstance(keystoreType);
			// try-with-resources closes the certificate file even when load fails.
			try (FileInputStream in = new FileInputStream(certPath)) {
				keyStore.load(in, certPassword.toCharArray());
			}

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password unlocks both the store and its private key, so the two must match.
			kmf.init(keyStore, certPassword.toCharArray());
			KeyManager[] keyManagers = kmf.getKeyManagers();

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			TrustManager[] tm = { new TrustManager() {

				public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
					throw new CertificateException("Client is not trusted.");
				}

				public void checkServerTrusted(X509Certificate[] certificates, String authType) {}

				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			} };

			// The "TLS" protocol name lets the provider negotiate the version.
			SSLContext sslContext = SSLContext.getInstance(APNS_SSL_PROTOCOL);
			sslContext.init(keyManagers, tm, null);
			// 기본 TrustManager로 다시 초기화한다
			sslContext.init(keyManagers, null, null);

			return new ApnsSSLConnection(sslContext);

		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 운영 또는 샌드박스 APNS 서버에 연결된 SSLSocket을 생성한다.
	 *
	 * @return 생성 성공 : SSLSocket
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	public SSLSocket getSSLSocket(boolean production) throws IOException, UnknownHostException {
		// Production and sandbox use different hosts but the same port, 2195.
		SSLSocket sslSocket = null;

		if (production) {
			sslSocket = getSSLSocket(ApnsServer.APNS_ADDR, ApnsServer.APNS_PORT);
		} else {
			sslSocket = getSSLSocket(ApnsServer.APNS_SANDBOX_ADDR, ApnsServer.APNS_PORT);
		}

		return sslSocket;
	}

	/**
	 * With a proxy, a plain socket is first connected through it, and TLS is then layered over it
	 * for the same host and port. autoClose is true, so closing the returned socket also closes
	 * the underlying one.
	 */
	public SSLSocket getSSLSocket(String addr, int port) throws IOException, UnknownHostException {
		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
		SSLSocket sslSocket = null;

		if (proxy != null) {
			Socket socket = new Socket(proxy);
			socket.connect(new InetSocketAddress(addr, port));
			sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, addr, port, true);
		} else {
			sslSocket = (SSLSocket) sslSocketFactory.createSocket(addr, port);
		}

		return sslSocket;
	}

	/**
	 * The given proxy replaces the stored one, and null clears it, so it affects every later call
	 * on this connection.
	 */
	public SSLSocket getSSLSocket(Proxy proxy, boolean production) throws IOException, UnknownHostException {
		setProxy(proxy);
		SSLSocket sslSocket = getSSLSocket(production);
		return sslSocket;
	}

	public SSLSocket getSSLSocket(Proxy proxy, String addr, int port) throws IOException, UnknownHostException {
		setProxy(proxy);
		SSLSocket sslSocket = getSSLSocket(addr, port);
		return sslSocket;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * APNS Keystore Type
	 */
	public static final String APNS_KEYSTORE_TYPE = "PKCS12";

	/**
	 * APNS SSL Protocol
	 */
	public static final String APNS_SSL_PROTOCOL = "TLS";

}
