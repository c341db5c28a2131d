package com.alvavia.xpush.ssl;

import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds TLS contexts from JKS keystore files; the same password opens the store and its keys.
 */
public class SSLContextFactory {
	/**
	 * Server SSLContext 객체를 생성한다.
	 * 
	 * @param path
	 * @param password
	 * 
	 * @return SSLContext
	 */
	public SSLContext createServerSSLContext(String path, String password) {
		SSLContext serverContext = null;
		// The JVM security property picks the key manager algorithm, with SunX509 used when the
		// property is unset.
		String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
        if (algorithm == null) {
            algorithm = "SunX509";
        }

        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            // try-with-resources closes the file even when load throws, for example on a wrong
            // password.
            try (FileInputStream in = new FileInputStream(path)) {
                ks.load(in, password.toCharArray());
            }
     
            // Set up key manager factory to use our key store
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
            kmf.init(ks, password.toCharArray());
     
            // Initialize the SSLContext to work with our key managers.
            serverContext = SSLContext.getInstance("TLS");
            // Null trust managers and a null random make the installed providers supply the
            // defaults.
            serverContext.init(kmf.getKeyManagers(), null, null);
        } catch (Exception e) {
            // Any failure, such as a missing file, a wrong password or an unknown algorithm,
            // becomes an Error. Callers never get a checked exception or a null context.
            throw new Error("Failed to initialize the server-side SSLContext", e);
        }

		return serverContext;
	}

	public SSLContext createClientSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
		String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
        if (algorithm == null) {
            algorithm = "SunX509";
        }
		
        SSLContext clientContext = null;
		clientContext = SSLContext.getInstance("TLS");
		// All nulls: the key managers, trust managers and randomness come from the installed
		// security providers.
		clientContext.init(null, null, null);

		return clientContext;
	}

	public SSLContext createClientSSLContext(String path, String password) {
		String algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
        if (algorithm == null) {
            algorithm = "SunX509";
        }

        SSLContext clientContext = null;
        try {
        	KeyStore ks = KeyStore.getInstance("JKS");
	        try (FileInputStream in = new FileInputStream(path)) {
	            ks.load(in, password.toCharArray());
	        }
	 
	        // Set up factory to create TrustManager
	        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        // Here the keystore acts as the trust store: its certificates decide which server
	        // certificates are accepted.
	        trustManagerFactory.init(ks);
	     
	        // Set up X509TrustManager to do the verification of the server's certificate
	        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
	        clientContext = SSLContext.getInstance("TLS");
	        clientContext.init(null, trustManagers, null);
        } catch (Exception e) {
        	throw new Error("Failed to initialize the server-side SSLContext", e);
        }
        
		return clientContext;
	}
}
