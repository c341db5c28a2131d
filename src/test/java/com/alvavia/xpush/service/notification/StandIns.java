package com.alvavia.xpush.service.notification;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alvavia.xpush.TestServer;

import org.junit.Assume;

/**
 * The stand-ins of stubs/standin as processes, with their keystores made by keytool into target/stand-ins (the
 * test JVM trusts its truststore.p12 and reaches them through the hosts file, see pom.xml), and the server started
 * with the APNs client keystore and an API key in place of the definition's placeholders.
 */
public class StandIns {

	/**
	 * Resolved against the xpush.home property; when that property is unset, File(null, child)
	 * takes the path as relative to the working directory.
	 */
	public static final File DIR = new File(System.getProperty("xpush.home"), "target/stand-ins");
	public static final String PASSWORD = "changeit";
	public static final String API_KEY = "test-api-key";
	public static final String BUNDLE_ID = "com.alvavia.ios";
	public static final String PROJECT_NUMBER = "1234567890";

	public static final File APNS_RECORD = new File(DIR, "apns.txt");
	public static final File FCM_RECORD = new File(DIR, "fcm.txt");

	/**
	 * Every process started is kept here, so stop() also ends the ones that started before a later
	 * one failed.
	 */
	private static final List<Process> processes = new ArrayList<Process>();

	/**
	 * Starts the APNs stand-in refusing those tokens and the FCM one with those answers (id=answer); skips the test
	 * in a JVM that does not map the push servers' names to this machine (pom.xml's stand-ins execution does).
	 */
	public static void start(String[] refusedTokens, String... fcmAnswers) throws Exception {
		// Checked first, so a skipped test makes no keystores and starts no process.
		Assume.assumeNotNull(System.getProperty("jdk.net.hosts.file"));
		keystores();
		// Records from an earlier run are removed so records() counts only this run's lines.
		APNS_RECORD.delete();
		FCM_RECORD.delete();
		start("standin.ApnsStandIn", APNS_RECORD, refusedTokens);
		start("standin.FcmStandIn", FCM_RECORD, fcmAnswers);
	}

	public static void stop() throws Exception {
		for (Process p : processes) {
			p.destroy();
			// Waits for each exit so the next start() does not overlap the old processes.
			p.waitFor();
		}
		processes.clear();
	}

	/** The server from the shipped definition with the stand-ins' keystore and key, and these replacements. */
	public static void startServer(String... replacements) throws Exception {
		String keystore = new File(DIR, "apns.p12").getPath();
		List<String> all = new ArrayList<String>(Arrays.asList("YOUR_APNS_KEYSTORE.p12", keystore,
				"YOUR_APNS_KEYSTORE_PASSWORD", PASSWORD, "YOUR_FCM_API_KEY", API_KEY,
				"YOUR_IOS_BUNDLE_ID", BUNDLE_ID, "YOUR_FCM_PROJECT_NUMBER", PROJECT_NUMBER));
		// Entries go in pairs, the text sought and then its replacement, as in the defaults above.
		all.addAll(Arrays.asList(replacements));
		TestServer.start(all.toArray(new String[all.size()]));
	}

	/** The lines a stand-in recorded, once it has recorded that many (or after 10 seconds). */
	public static List<String> records(File record, int count) throws Exception {
		List<String> lines = new ArrayList<String>();
		// 100 polls of 100 ms make the 10-second limit; on timeout the shorter list is returned,
		// so callers must check its size.
		for (int i = 0; i < 100; i++) {
			// A file not yet created keeps the previous list, which is empty at first.
			lines = record.exists() ? Files.readAllLines(record.toPath(), StandardCharsets.UTF_8) : lines;
			if (lines.size() >= count) {
				break;
			}
			Thread.sleep(100);
		}
		return lines;
	}

	private static void start(String main, File record, String[] args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), main, new File(DIR, "standin.p12").getPath(), PASSWORD, record.getPath()));
		command.addAll(Arrays.asList(args));
		// Errors are merged into the output so a failure message is the line read below.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		processes.add(p);
		// Blocks until the process prints its first line; null means it exited without printing.
		String ready = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
		if (ready == null || !ready.contains("stand-in on")) {
			// Also ends the processes started before this one, and this one.
			stop();
			throw new IllegalStateException(main + ": " + ready);
		}
	}

	/** The stand-ins' key (for the five host names), the trust store with its certificate, the APNs client key. */
	private static void keystores() throws Exception {
		// apns.p12 is made last, so its presence means every earlier step succeeded; delete the
		// directory to make them again.
		if (new File(DIR, "apns.p12").exists()) {
			return;
		}
		DIR.mkdirs();
		// One certificate names all five hosts, so both processes can use the same key store.
		keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=fcm.googleapis.com",
				"-ext", "SAN=dns:fcm.googleapis.com,dns:gateway.push.apple.com,dns:gateway.sandbox.push.apple.com,"
						+ "dns:feedback.push.apple.com,dns:feedback.sandbox.push.apple.com",
				"-keystore", "standin.p12");
		keytool("-exportcert", "-alias", "standin", "-keystore", "standin.p12", "-file", "standin.cer");
		keytool("-importcert", "-noprompt", "-alias", "standin", "-file", "standin.cer", "-keystore", "truststore.p12");
		// javapns takes only a certificate issued by "Apple" for digital signatures
		keytool("-genkeypair", "-alias", "apns", "-keyalg", "RSA", "-validity", "3650",
				"-dname", "CN=Apple Push Services: " + BUNDLE_ID + ", O=Apple Inc.", "-ext", "KeyUsage=digitalSignature",
				"-keystore", "apns.p12");
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(Arrays.asList(args));
		// Every call uses the same store type and PASSWORD, which the processes and startServer
		// rely on.
		command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", PASSWORD));
		Process p = new ProcessBuilder(command).directory(DIR).redirectErrorStream(true).start();
		// Output is drained before waitFor so a full pipe cannot block keytool.
		String output = new String(readAll(p), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IllegalStateException("keytool " + args[0] + ": " + output);
		}
	}

	private static byte[] readAll(Process p) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = p.getInputStream().read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
