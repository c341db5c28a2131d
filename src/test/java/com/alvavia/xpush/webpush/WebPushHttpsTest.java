/*
 * Checks that the web publisher answers over TLS once IsHttps is on and CertificateService names a
 * keystore generated for the tests. keystore creates that keystore once with the JDK keytool.
 * HTTPS lists the definition edits as search and replacement pairs: TestServer.start gets them
 * directly, while the encrypted case applies them to a temporary copy and encrypts the password
 * there. assertServesTls trusts only the keystore's own certificate and expects a 200 from the
 * info route; TestServer.stop runs after each test.
 */
package com.alvavia.xpush.webpush;

import static org.junit.Assert.*;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.crypto.XPushPBEStringEncryptor;
import com.alvavia.xpush.server.XPushServer;
import com.alvavia.xpush.service.webPush.CertificatesPasswordEncryptor;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** HTTPS: with IsHttps on, the web publisher serves TLS with the keystore CertificateService names, its password plain or encrypted. */
public class WebPushHttpsTest {

	static final File KEYSTORE = new File(System.getProperty("xpush.home"), "target/webpush-test.jks");
	/**
	 * Even entries are texts of the shipped definition and each odd entry replaces the one before
	 * it. They turn TLS on, point Path at KEYSTORE and set the keystore's password.
	 */
	static final String[] HTTPS = {
			"<attribute name=\"IsHttps\">false</attribute>", "<attribute name=\"IsHttps\">true</attribute>",
			"<attribute name=\"Path\">conf/xpush.jks</attribute>", "<attribute name=\"Path\">" + KEYSTORE.getPath() + "</attribute>",
			"<attribute name=\"Password\">changeit</attribute>", "<attribute name=\"Password\">secret</attribute>" };

	@BeforeClass
	public static void keystore() throws Exception {
		// keytool -genkeypair refuses an alias that already exists in the store, so a keystore
		// from an earlier run is removed first.
		KEYSTORE.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEYSTORE.getPath(),
				"-storetype", "JKS", "-storepass", "secret", "-keypass", "secret", "-alias", "xpush", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
	}

	@After
	public void stop() {
		TestServer.stop();
	}

	static void assertServesTls() throws Exception {
		KeyStore trusted = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			trusted.load(in, "secret".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		// No key managers are needed on the client side. The self-signed certificate from the
		// keystore is the only trust anchor.
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:10080/XPUSH/info").openConnection();
		c.setSSLSocketFactory(tls.getSocketFactory());
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void plainPassword() throws Exception {
		TestServer.start(HTTPS);
		assertServesTls();
	}

	@Test
	public void passwordEncryptedByCertificatesPasswordEncryptor() throws Exception {
		// The replacements go into a temporary copy because encryptUserInfo rewrites the file it
		// is given.
		String text = new String(Files.readAllBytes(new File(TestServer.CONFIG).toPath()), StandardCharsets.UTF_8);
		for (int i = 0; i < HTTPS.length; i += 2) {
			text = text.replace(HTTPS[i], HTTPS[i + 1]);
		}
		File config = File.createTempFile("xpush_config", ".xml");
		config.deleteOnExit();
		Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
		CertificatesPasswordEncryptor encryptor = new CertificatesPasswordEncryptor();
		encryptor.setEncryptor(new XPushPBEStringEncryptor());
		encryptor.setPassword("encrypt");
		encryptor.encryptUserInfo(config);
		text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		// After encryption the plain password is gone from the copy and IsEncrypted is set, so the
		// server below must decrypt it to open the keystore.
		assertFalse(text.contains(">secret<"));
		assertTrue(text.contains("<attribute name=\"IsEncrypted\">true</attribute>"));

		new XPushServer(config.getPath());
		assertServesTls();
	}
}
