/*
 * Checks three places where a secret is stored encrypted with a key and read back with the key
 * taken from the encrypt.key system property: the CertificateService keystore password in a
 * service definition, the DBCP user and password in a copied server home, and the user.properties
 * used for login. Each test writes its own temporary file or home and encrypts it with the
 * production encryptor classes. It then starts the side that reads the value and compares what
 * that side sees. encrypt.key is process-wide state, so clearKey removes it after every test.
 */
package com.alvavia.xpush.crypto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.fw.service.auth.AuthenticateException;
import com.alvavia.xpush.fw.service.auth.UserPropertiesEncryptAuthenticator;
import com.alvavia.xpush.server.XPushServer;
import com.alvavia.xpush.service.certificate.CertificateService;
import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.dbConPool.DbcpUserInfoEncryptor;
import com.alvavia.xpush.service.webPush.CertificatesPasswordEncryptor;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.junit.After;
import org.junit.Test;

/** Passwords encrypted with a key (-Dencrypt.key) and decrypted where the server reads them. */
public class EncryptionTest {

	/**
	 * The key given to the encryptors and then set as encrypt.key; the wrong-key case relies only
	 * on it differing from "wrong-key".
	 */
	private static final String KEY = "test-key";

	/**
	 * Tests and passwordAtStart set encrypt.key as a system property, so it is cleared after each
	 * test; otherwise a later test in the same JVM would start with a stale key.
	 */
	@After
	public void clearKey() {
		System.clearProperty("encrypt.key");
	}

	@Test
	public void theKeystorePasswordEncryptedInADefinitionIsDecryptedWhenCertificateServiceStarts() throws Exception {
		// The definition starts with the password in clear and IsEncrypted false, and names
		// XPushPBEStringEncryptor as the class CertificateService decrypts with.
		File file = File.createTempFile("xpush_config", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), ("<server>\n <manager name=\"PushServer\">\n"
				+ "  <service name=\"CertificateService\" code=\"com.alvavia.xpush.service.certificate.CertificateService\">\n"
				+ "   <attribute name=\"Path\">conf/xpush.jks</attribute>\n"
				+ "   <attribute name=\"Password\">changeit</attribute>\n"
				+ "   <attribute name=\"IsEncrypted\">false</attribute>\n"
				+ "   <attribute name=\"CertificatesPasswordEncryptorClassName\">" + XPushPBEStringEncryptor.class.getName()
				+ "</attribute>\n  </service>\n </manager>\n</server>\n").getBytes(UTF_8));
		CertificatesPasswordEncryptor encryptor = new CertificatesPasswordEncryptor();
		encryptor.setEncryptor(new XPushPBEStringEncryptor());
		encryptor.setPassword(KEY);
		// encryptUserInfo rewrites the file in place; the checks below expect IsEncrypted switched
		// to true and the Password text replaced by something else.
		encryptor.encryptUserInfo(file);

		String text = new String(Files.readAllBytes(file.toPath()), UTF_8);
		assertTrue(text, text.contains("<attribute name=\"IsEncrypted\">true</attribute>"));
		// The group captures the Password attribute's text up to the next tag, which after
		// encryption is the cipher text.
		Matcher cipher = Pattern.compile("name=\"Password\">([^<]+)<").matcher(text);
		assertTrue(cipher.find());
		assertNotEquals("changeit", cipher.group(1));
		// With the right key the started service must hold the clear password; with a wrong key it
		// is expected to start anyway and keep the stored cipher text unchanged.
		assertEquals("changeit", passwordAtStart(file, KEY));
		assertEquals("a wrong key leaves the cipher text", cipher.group(1), passwordAtStart(file, "wrong-key"));
	}

	@Test
	public void theServerReachesTheDatabaseWithTheUserDbcpUserInfoEncryptorEncryptedInACopyOfTheHome() throws Exception {
		// The test works on a copy of the shipped config in a temporary home, so encrypting it
		// leaves TestServer.CONFIG as it is.
		File home = Files.createTempDirectory("xpush").toFile();
		File config = new File(home, "conf/xpush_config.xml");
		// deleteOnExit deletes in reverse order of registration, so registering home, then conf,
		// then the file removes the file first and each directory once it is empty.
		home.deleteOnExit();
		config.getParentFile().mkdir();
		config.getParentFile().deleteOnExit();
		config.deleteOnExit();
		Files.copy(new File(TestServer.CONFIG).toPath(), config.toPath());
		// DbcpUserInfoEncryptor.main finds the config through xpush.home, so the property points
		// at the copy during the call and is put back in finally for the other tests.
		String shippedHome = System.getProperty("xpush.home");
		System.setProperty("xpush.home", home.getPath());
		try {
			DbcpUserInfoEncryptor.main(new String[] {KEY});
		} finally {
			System.setProperty("xpush.home", shippedHome);
		}

		String text = new String(Files.readAllBytes(config.toPath()), UTF_8);
		// This definition spells the flag isEncrypted in lower case, unlike the certificate one;
		// the second check asserts that the clear value xpush no longer appears as any attribute
		// text.
		assertTrue(text, text.contains("<attribute name=\"isEncrypted\">true</attribute>"));
		assertFalse("user and password are encrypted", text.contains(">xpush</attribute>"));
		// The server is started from the encrypted copy with the key set; a valid connection from
		// DbcpService shows it decrypted both user and password.
		System.setProperty("encrypt.key", KEY);
		new XPushServer(config.getPath());
		try (Connection con = ((DBCPService) TestServer.service("DbcpService")).getConnection()) {
			assertTrue(con.isValid(5));
		} finally {
			TestServer.stop();
		}
	}

	@Test
	public void usersLogInFromAnEncryptedUserProperties() throws Exception {
		File file = File.createTempFile("user", ".properties");
		file.deleteOnExit();
		// The properties file maps id to "pw" encrypted with KEY; the anonymous subclass's
		// initializer points the authenticator's userPropertiesPath at this file.
		Files.write(file.toPath(), ("id=" + new XPushPBEStringEncryptor().encrypt("pw", KEY) + "\n").getBytes(UTF_8));
		UserPropertiesEncryptAuthenticator authenticator = new UserPropertiesEncryptAuthenticator() {
			{
				userPropertiesPath = file.getPath();
			}
		};
		System.setProperty("encrypt.key", KEY);
		assertEquals("id", authenticator.authenticate("id", "pw").getId());
		// A wrong password and an unknown id must each end in AuthenticateException; if
		// authenticate returns normally, fail ends the test.
		for (String[] refused : new String[][] {{"id", "wrong"}, {"nobody", "pw"}}) {
			try {
				authenticator.authenticate(refused[0], refused[1]);
				fail("logged in as " + refused[0] + "/" + refused[1]);
			} catch (AuthenticateException expected) {
			}
		}
	}

	/**
	 * Loads the definition as a Nimbus manager with encrypt.key set to the given key and returns
	 * the password held by the started CertificateService. It unloads the manager in finally, so
	 * the same file can be loaded again by the next call.
	 */
	private static String passwordAtStart(File definition, String key) {
		System.setProperty("encrypt.key", key);
		assertTrue(ServiceManagerFactory.loadManager(definition.getPath()));
		try {
			return ((CertificateService) ServiceManagerFactory.getServiceObject("PushServer", "CertificateService")).getPassword();
		} finally {
			ServiceManagerFactory.unloadManager(definition.getPath());
		}
	}
}
