/*
 * Creates a server-mode SSLEngine from a keystore path and password taken from the certificate
 * info. Every enabled cipher suite whose name contains "_DHE_" is disabled before the engine is
 * returned.
 */
package com.alvavia.xpush.ssl;

import com.alvavia.xpush.service.certificate.CertificatesInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class SSLEngineFactory {

	/**
	 * SSL Engine 객체를 생성한다.
	 * DHE 계열 암호화 스위트는 사용하지 않는다.
	 * 
	 * @param certificateInfo
	 * 
	 * @return SSLEngine
	 */
	public static SSLEngine createSSLEngine(CertificatesInfo certificateInfo) {
		SSLEngine sslEngine;
		String path = certificateInfo.getPath();
		String password = certificateInfo.getPassword();
		SSLContext sslContext = new SSLContextFactory().createServerSSLContext(path, password);
		sslEngine = sslContext.createSSLEngine();
		
		String[] cipherSuites = sslEngine.getEnabledCipherSuites();
		// The suites are copied into a mutable list so that removals do not touch the array being
		// iterated; a list from Arrays.asList alone could not shrink.
		List<String> allowedCipherSuites = new ArrayList<String>(Arrays.asList(cipherSuites));
		for (String cipherSuite : cipherSuites) {
	        // The match needs an underscore before "DHE". So TLS_DHE_RSA_WITH_AES_128_GCM_SHA256
	        // is removed, while TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is kept because "C" precedes
	        // its "DHE_".
	        if(cipherSuite.contains("_DHE_")) allowedCipherSuites.remove(cipherSuite);
	    }
		sslEngine.setEnabledCipherSuites(allowedCipherSuites.toArray(new String[allowedCipherSuites.size()]));
		// Server mode makes the engine wait for the client hello instead of starting the handshake
		// itself.
		sslEngine.setUseClientMode(false);		
		return sslEngine;
	}
}
