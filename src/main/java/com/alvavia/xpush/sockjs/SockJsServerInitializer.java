/*
 * Builds the Netty pipeline for each connection of the SockJS server. SockJsServer copies its
 * settings in before binding, and initChannel runs for each accepted channel. It optionally adds
 * TLS from a JKS keystore, then HTTP decoding and encoding, 1 MiB request aggregation and chunked
 * writes. The preflight handlers follow, then a new ServiceRouter that shares the server's
 * SessionManager. Any failure while building the TLS context is logged and thrown as an Error from
 * initChannel.
 */
package com.alvavia.xpush.sockjs;

import com.alvavia.xpush.sockjs.handler.PreflightHandler;
import com.alvavia.xpush.sockjs.handler.PreflightHandlerOutbound;
import com.alvavia.xpush.sockjs.handler.ServiceRouter;
import com.alvavia.xpush.sockjs.session.SessionManager;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SockJsServerInitializer extends ChannelInitializer<SocketChannel> {
	private static final Logger logger = LoggerFactory.getLogger(SockJsServerInitializer.class);
	private final SessionManager sessionMap;
	private String serviceDomain;
	private long timeout;
	private long port;
	private boolean isHttps = false;
	private String certPath = null;
	private String certPassword = null;

	/**
	 * Package-private: SockJsServer creates it, passing the one SessionManager all routers share.
	 */
	SockJsServerInitializer(SessionManager sessionMap) {
		this.sessionMap = sessionMap;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		logger.debug("initialize SockJS handlers:" + ch + ", Server setting isHTTPS:" + getIsHttps());
		ChannelPipeline p = ch.pipeline();

		if (getIsHttps()) {
			// A fresh SSLContext, and so a fresh read of the keystore file, is built for every
			// accepted HTTPS connection.
			SSLEngine sslEngine = getServerSSLContext(getCertPath(), getCertPassword()).createSSLEngine();

			String[] defaultCipherSuites = sslEngine.getEnabledCipherSuites();
			// Copied into a mutable list so removals leave the array being iterated untouched.
			List<String> enabledCipherSuitesList = new ArrayList<String>(Arrays.asList(defaultCipherSuites));

			// Drop every DHE-based cipher suite from the enabled list
			for (String defaultCipherSuite : defaultCipherSuites) {
				// Example: TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 contains _DHE_ and is removed,
				// while TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is kept because the character before
				// DHE is C, not an underscore.
				if (defaultCipherSuite.contains("_DHE_")) {
					enabledCipherSuitesList.remove(defaultCipherSuite);
				}
			}

			sslEngine.setEnabledCipherSuites(enabledCipherSuitesList.toArray(new String[enabledCipherSuitesList.size()]));
			// Server mode has to be set before the handshake starts, which happens once the
			// SslHandler becomes active.
			sslEngine.setUseClientMode(false);
			// Added first so inbound bytes are decrypted before HTTP decoding and outbound HTTP
			// bytes are encrypted last.
			p.addLast("ssl", new SslHandler(sslEngine));
		}
		// The encoder handles only outbound responses, so its place relative to the inbound
		// decoder does not change decoding order.
		p.addLast("httpResponseEncoder", new HttpResponseEncoder());
		p.addLast("httpRequestDecoder", new HttpRequestDecoder());
		// Joins a request's parts into one full request for the handlers after it.
		p.addLast("httpObjectAggregator", new HttpObjectAggregator(1048576)); //max length: 1mb
		p.addLast("chunkedWriteHandler", new ChunkedWriteHandler());
		// Preflight handlers see requests before the router, and responses the router writes pass
		// back through the outbound one on their way to the encoder.
		p.addLast("preflightHandlerOutbound", new PreflightHandlerOutbound());
		p.addLast("preflightHandler", new PreflightHandler());
		// A new router per channel, configured from the values copied in at open; only the
		// SessionManager is shared.
		ServiceRouter router = new ServiceRouter();
		router.setSessionManager(getSessionMap());
		router.setServiceDomain(getServiceDomain());
		router.setTimeout(getTimeout());
		router.setPort(getPort());
		p.addLast(router);
	}

	public SessionManager getSessionMap() {
		return sessionMap;
	}

	public String getServiceDomain() {
		return serviceDomain;
	}

	public void setServiceDomain(String serviceDomain) {
		this.serviceDomain = serviceDomain;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getPort() {
		return port;
	}

	public void setPort(long port) {
		this.port = port;
	}

	public void setIsHttps(boolean https) {
		this.isHttps = https;
	}

	public boolean getIsHttps() {
		return this.isHttps;
	}

	public void setCertPath(String path) {
		this.certPath = path;
	}

	public String getCertPath() {
		return this.certPath;
	}

	public void setCertPassword(String password) {
		this.certPassword = password;
	}

	public String getCertPassword() {
		return this.certPassword;
	}

	public SSLContext getServerSSLContext(String certPath, String certPassword) {
		SSLContext serverContext = null;

		// Uses the JVM's configured key manager algorithm, falling back to SunX509 when the
		// security property is unset.
		String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
		if (algorithm == null) {
			algorithm = "SunX509";
		}

		try {
			KeyStore ks = KeyStore.getInstance("JKS");

			try (FileInputStream keyStoreStream = new FileInputStream(certPath)) {
				// The same password opens the keystore here and the private key below, so both
				// must match.
				ks.load(keyStoreStream, certPassword.toCharArray());
			}

			// Set up key manager factory to use our key store
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
			kmf.init(ks, certPassword.toCharArray());

			// Initialize the SSLContext to work with our key managers.
			serverContext = SSLContext.getInstance("TLS");
			// Null trust managers and random source make JSSE use its defaults; no client
			// certificate is requested.
			serverContext.init(kmf.getKeyManagers(), null, null);

		} catch (KeyStoreException e) {
			logger.error("initialize SockJS handlers:KeyStoreException:" + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (NoSuchAlgorithmException e) {
			logger.error("initialize SockJS handlers:NoSuchAlgorithmException:" + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (CertificateException e) {
			logger.error("initialize SockJS handlers:CertificateException:" + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (FileNotFoundException e) {
			logger.error("initialize SockJS handlers:FileNotFoundException:" + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (IOException e) {
			logger.error("initialize SockJS handlers:IOException:" + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (UnrecoverableKeyException e) {
			logger.error("initialize SockJS handlers:UnrecoverableKeyException:" + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (KeyManagementException e) {
			logger.error("initialize SockJS handlers:KeyManagementException:" + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		} catch (Exception e) {
			logger.error("initialize SockJS Exception:" + e);
			throw new Error("Failed to initialize the server-side SSLContext", e);
		}

		// Never null when reached, since every failure above throws.
		return serverContext;
	}
}
