/*
 * Runs the push server with its definition rewritten by text replacements, seeds user u1 with
 * devices, calls NotificationTest.reli for a message id, and checks what arrives: rows in
 * T_NOTIFICATION and T_MOBILE, the request lines StandIns writes to its APNS and FCM record files,
 * the server's DEBUG log, and, by reflection, the processor class each notifier service loaded.
 * Class setup starts StandIns and the database once and hands the connection to NotificationTest,
 * whose helpers every test uses. Before each test, all tables, the log and both record files are
 * emptied and the devices seeded again. Each server test stops the server in finally so the next
 * one can start its own.
 */
package com.alvavia.xpush.service.notification;

import static com.alvavia.xpush.TestDatabase.update;
import static com.alvavia.xpush.TestDatabase.value;
import static com.alvavia.xpush.service.notification.NotificationTest.A;
import static com.alvavia.xpush.service.notification.NotificationTest.B;
import static com.alvavia.xpush.service.notification.StandIns.APNS_RECORD;
import static com.alvavia.xpush.service.notification.StandIns.FCM_RECORD;
import static com.alvavia.xpush.service.notification.StandIns.records;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestDatabase;
import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.service.notification.type.NotificationPayload;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The other connectors the definition can name, and the plug-ins it names by class, on the notification path. */
public class NotificationConnectorTest {

	/**
	 * The second test names the processors with this prefix and gets the packaged classes; the
	 * first names them bare, and their class names come back without a package.
	 */
	private static final String PACKAGE = "com.alvavia.xpush.service.notification.";
	/**
	 * Relative to xpush.home; start() points LogPath here, and devices() and log() delete and read
	 * xpush.log under it.
	 */
	private static final String LOG = "target/notification-log";

	private static Connection con;

	@BeforeClass
	public static void start() throws Exception {
		// These arguments match the failures the first test expects: B answers InvalidToken and g2
		// answers NotRegistered, while A and g1 succeed.
		StandIns.start(new String[] {B}, "g2=NotRegistered");
		con = TestDatabase.connect();
		TestDatabase.freshSchema(con);
		// NotificationTest's helpers run on this static connection, so it must be set before any
		// test calls them.
		NotificationTest.con = con;
	}

	@AfterClass
	public static void stop() throws Exception {
		StandIns.stop();
		if (con != null) {
			con.close();
		}
	}

	@Before
	public void devices() throws Exception {
		for (String table : TestDatabase.TABLES) {
			update(con, "delete from " + table);
		}
		// Without this delete, log() could find text written by an earlier test's server.
		new File(System.getProperty("xpush.home"), LOG + "/xpush.log").delete();
		// Truncating both record files makes records() see only this test's requests.
		Files.write(APNS_RECORD.toPath(), new byte[0]);
		Files.write(FCM_RECORD.toPath(), new byte[0]);
		// Device A is on OS "1" and g1 on OS "2"; the multi-app test sets bundle ids by these OS
		// values.
		NotificationTest.subscribe("u1");
		NotificationTest.device("u1", A, "1");
		NotificationTest.device("u1", "g1", "2");
	}

	@Test(timeout = 30000)
	public void javapnsAndTheMulticastGcmConnectorWithTheDefaultPackageProcessors() throws Exception {
		// Adding the two failing tokens gives two devices per OS, one good and one failing.
		NotificationTest.device("u1", B, "1");
		NotificationTest.device("u1", "g2", "2");
		// The arguments come in pairs, each text followed by what replaces it: Javapns instead of
		// the XPush APNS connector, Badge off, and both processors named by bare class names.
		start("connector.XPushApnsConnector<", "connector.JavapnsConnector<",
				"<attribute name=\"Badge\">true", "<attribute name=\"Badge\">false",
				"<attribute name=\"ApnsInfo\">InfoApns</attribute>", "<attribute name=\"ApnsInfo\">InfoApns</attribute>"
						+ "<attribute name=\"PushedApnsNotificationProcessorName\">PushedApnsNotificationProcessorImpl</attribute>",
				"<attribute name=\"FcmInfo\">InfoFcm</attribute>", "<attribute name=\"FcmInfo\">InfoFcm</attribute>"
						+ "<attribute name=\"PushedGcmNotificationProcessorName\">PushedGcmNotificationProcessorImpl</attribute>");
		try {
			assertEquals("PushedApnsNotificationProcessorImpl", plugIn("ApnsNotifier", "pushedApnsNotificationProcessor"));
			assertEquals("PushedGcmNotificationProcessorImpl", plugIn("GcmNotifier", "pushedGcmNotificationProcessor"));
			String id = NotificationTest.reli();

			// The query's format, token:RESULT:ERROR_CODE sorted by token: the delivered devices
			// show 2, the failing ones 0 with the code their gateway answered.
			String expected = A + ":2:NoErrorsEncountered," + B + ":0:InvalidToken,g1:2:NoErrorsEncountered,g2:0:NotRegistered";
			assertEquals(expected, NotificationTest.waitFor(results(id), expected));
			// Both failing tokens must also end up marked REGISTER='N' in T_MOBILE.
			assertEquals(B + ":N,g2:N", NotificationTest.waitFor(unregistered(), B + ":N,g2:N"));
			List<String> apns = records(APNS_RECORD, 3);
			// The APNS record must start with a gateway line and have the feedback line third.
			assertTrue(apns.toString(), apns.get(0).startsWith("gateway\t1\t") && apns.get(2).equals("feedback\t1"));
			List<String> fcm = records(FCM_RECORD, 1);
			// The multicast connector sends g1 and g2 in one request; the regex accepts the two
			// ids in either order.
			assertEquals("one request for both ids", 1, fcm.size());
			assertTrue(fcm.get(0), fcm.get(0).matches(".*\"registration_ids\":\\[\"g[12]\",\"g[12]\"\\].*"));
			// Waiting for the GCM processor's line, then checking that the APNS processor logged
			// A's result too.
			String log = log("Pushed Notification GCM Process");
			assertTrue(log.contains("Pushed Notification Apns Process: ApnsResult [statusCode=NoErrorsEncountered, device=" + A));
			assertTrue(log.contains("Pushed Notification GCM Process: GcmResult [errorCode=NotRegistered, registraionId=g2"));
		} finally {
			TestServer.stop();
		}
	}

	@Test(timeout = 30000)
	public void multiAppConnectorsWithTheirInfoServicesTheServiceProcessorsAndTheFormatterSample() throws Exception {
		// The multi-app connectors take the device's bundle id, so each OS gets the one its
		// connector is set up with.
		update(con, "update T_MOBILE set BUNDLE_ID='" + StandIns.BUNDLE_ID + "' where OS='1'");
		update(con, "update T_MOBILE set BUNDLE_ID='" + StandIns.PROJECT_NUMBER + "' where OS='2'");
		// Besides switching IsMultiApp and both connectors, the last pair adds
		// NotificationFormatterSample right after the GCM queue attribute.
		start("<attribute name=\"IsMultiApp\">false", "<attribute name=\"IsMultiApp\">true",
				"connector.XPushApnsConnector<", "connector.XPushApnsConnectorMultiApp<",
				"connector.GcmHttpConnector<", "connector.GcmHttpConnectorMultiApp<",
				"<attribute name=\"ApnsInfo\">InfoApns</attribute>", "<attribute name=\"ApnsInfo\">InfoApns</attribute>"
						+ "<attribute name=\"PushedApnsNotificationProcessorName\">" + PACKAGE + "PushedApnsNotificationProcessorImpl</attribute>",
				"<attribute name=\"FcmInfo\">InfoFcm</attribute>", "<attribute name=\"FcmInfo\">InfoFcm</attribute>"
						+ "<attribute name=\"PushedGcmNotificationProcessorName\">" + PACKAGE + "PushedGcmNotificationProcessorImpl</attribute>",
				"<attribute name=\"GcmNotifiableQueueServiceName\">#GcmNotifiableQueue</attribute>",
				"<attribute name=\"GcmNotifiableQueueServiceName\">#GcmNotifiableQueue</attribute>"
						+ "<attribute name=\"NotificationFormatterName\">NotificationFormatterSample</attribute>");
		try {
			assertEquals(PACKAGE + "PushedApnsNotificationProcessorImpl", plugIn("ApnsNotifier", "pushedApnsNotificationProcessor"));
			assertEquals(PACKAGE + "PushedGcmNotificationProcessorImpl", plugIn("GcmNotifier", "pushedGcmNotificationProcessor"));
			String id = NotificationTest.reli();

			// Only A and g1 are seeded here, so both rows show success.
			String expected = A + ":2:NoErrorsEncountered,g1:2:NoErrorsEncountered";
			assertEquals(expected, NotificationTest.waitFor(results(id), expected));
			// A sorts before g1, so the APNS bundle id must come first in the concatenation.
			assertEquals(StandIns.BUNDLE_ID + "," + StandIns.PROJECT_NUMBER, value(con,
					"select group_concat(BUNDLE_ID order by DEVICE_TOKEN) from T_NOTIFICATION where MESSAGE_ID='" + id + "'"));
			String apns = records(APNS_RECORD, 1).get(0);
			// The formatter sample's prefix and param01 must reach both the APNS and the FCM
			// request.
			assertTrue(apns, apns.contains("\"prefix\":\"prefix\"") && apns.contains("\"param01\":\"user parameter 01\""));
			String fcm = records(FCM_RECORD, 1).get(0);
			assertTrue(fcm, fcm.contains("\"prefix\":\"prefix\"") && fcm.contains("\"param01\":\"user parameter 01\""));
			// The multi-app processors log under their own text, so the wait is on the multi-app
			// GCM line.
			String log = log("Pushed Notification MultiApp GCM Process");
			assertTrue(log.contains("Pushed Notification MultiApp Apns Process: ApnsResult [statusCode=NoErrorsEncountered, device=" + A));
		} finally {
			TestServer.stop();
		}
	}

	/** The size check measures each param under the key the connectors send it with. */
	@Test
	public void thePayloadJsonHoldsItsParams() {
		NotificationPayload payload = new NotificationPayload();
		payload.addParam("topicType", "NOTI");
		// A new payload gives nParam "1" and the text "null" for prefix, message and postfix; the
		// added param follows under its own key, so the JSON ends with "topicType":"NOTI".
		assertTrue(payload.toJsonString(), payload.toJsonString().endsWith("\"nParam\":\"1\",\"prefix\":\"null\",\"message\":\"null\",\"postfix\":\"null\",\"topicType\":\"NOTI\"}"));
	}

	/** The server with these replacements, logging DEBUG to the log directory of the tests. */
	private static void start(String... replacements) throws Exception {
		// Four extra slots hold two more pairs: LogPath log becomes LOG, and PriorityRange 0:30
		// becomes 0:40.
		String[] all = new String[replacements.length + 4];
		System.arraycopy(replacements, 0, all, 0, replacements.length);
		all[replacements.length] = "<attribute name=\"LogPath\">log</attribute>";
		all[replacements.length + 1] = "<attribute name=\"LogPath\">" + LOG + "</attribute>";
		all[replacements.length + 2] = "<attribute name=\"PriorityRange\">0:30</attribute>";
		all[replacements.length + 3] = "<attribute name=\"PriorityRange\">0:40</attribute>";
		StandIns.startServer(all);
	}

	private static String plugIn(String service, String field) throws Exception {
		// The processor is read from a private field of the live service instance, so
		// setAccessible is needed before the read.
		Field f = TestServer.service(service).getClass().getDeclaredField(field);
		f.setAccessible(true);
		// The runtime class of the field's value is what the definition named, whatever type the
		// field is declared with.
		return f.get(TestServer.service(service)).getClass().getName();
	}

	private static String results(String id) {
		// Only rows with an ERROR_CODE are shown, so a device not yet answered is left out until
		// its gateway replies.
		return "select group_concat(DEVICE_TOKEN, ':', RESULT, ':', ERROR_CODE order by DEVICE_TOKEN) from T_NOTIFICATION"
				+ " where MESSAGE_ID='" + id + "' and ERROR_CODE is not null";
	}

	private static String unregistered() {
		return "select group_concat(DEVICE_TOKEN, ':', REGISTER order by DEVICE_TOKEN) from T_MOBILE where REGISTER='N'";
	}

	/** The server's log, once it has that text (or after 5 seconds). */
	private static String log(String text) throws Exception {
		String log = "";
		// At most 50 reads 100 ms apart; a missing file reads as empty, and the last read is
		// returned even when the text never appeared, leaving the caller's asserts to fail.
		for (int i = 0; i < 50 && !log.contains(text); i++) {
			File file = new File(System.getProperty("xpush.home"), LOG + "/xpush.log");
			log = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
			Thread.sleep(100);
		}
		return log;
	}
}
