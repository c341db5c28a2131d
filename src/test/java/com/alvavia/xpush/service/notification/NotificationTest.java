/*
 * Starts StandIns and the server once for the class, with a KeepAlive of 2000 added to
 * MiPlatformPublisherReliabilityProtocolService, and checks notifications sent to the devices in
 * T_MOBILE. StandIns gets B and F as refused tokens and results for g2, g3 and g4, and the records
 * it writes per request are read back through records. Each test empties every table and both
 * record files first. The static helpers and con are shared with NotificationConnectorTest in the
 * same package.
 */
package com.alvavia.xpush.service.notification;

import static com.alvavia.xpush.TestDatabase.update;
import static com.alvavia.xpush.TestDatabase.value;
import static com.alvavia.xpush.service.notification.StandIns.APNS_RECORD;
import static com.alvavia.xpush.service.notification.StandIns.FCM_RECORD;
import static com.alvavia.xpush.service.notification.StandIns.records;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestDatabase;
import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.api.PushResponse;
import com.alvavia.xpush.fw.service.provider.MobileNotification;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPSubChannel3;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Notifications from the shipped definition through the APNs and FCM stand-ins, with MariaDB. */
public class NotificationTest {

	/**
	 * Tokens of 64 copies of one character, for example A is 'a' repeated 64 times; all three sort
	 * before the Android ids starting with g in the ordered results.
	 */
	static final String A = token('a'), B = token('b'), F = token('f');

	/**
	 * Package-visible so that NotificationConnectorTest can put its own connection here before
	 * using the helpers.
	 */
	static Connection con;

	@BeforeClass
	public static void start() throws Exception {
		StandIns.start(new String[] {B, F}, "g2=NotRegistered", "g3=canonical:g3new", "g4=InvalidRegistration");
		con = TestDatabase.connect();
		TestDatabase.freshSchema(con);
		StandIns.startServer("MiPlatformPublisherReliabilityProtocolService\">",
				"MiPlatformPublisherReliabilityProtocolService\"><attribute name=\"KeepAlive\">2000</attribute>");
	}

	@AfterClass
	public static void stop() throws Exception {
		StandIns.stop();
		// When setup failed before the connection was made, the server was never started, so only
		// StandIns is stopped.
		if (con == null) {
			return; // skipped
		}
		TestServer.stop();
		con.close();
	}

	@Before
	public void empty() throws Exception {
		for (String table : TestDatabase.TABLES) {
			update(con, "delete from " + table);
		}
		Files.write(APNS_RECORD.toPath(), new byte[0]);
		Files.write(FCM_RECORD.toPath(), new byte[0]);
	}

	@Test(timeout = 20000)
	public void montFromAProviderReachesApnsForIosAndFcmForAndroidAndIsAnsweredOk() throws Exception {
		PushMessageProvider provider = TestServer.provider();
		// mont carries the OS and token itself: A goes out as iOS and g1 as Android, and both
		// answers must report success, the Android one with action MONT.
		PushResponse ios = provider.sendPushMessage(mont(MobileNotification.OS_iOS, A));
		PushResponse android = provider.sendPushMessage(mont(MobileNotification.OS_Andorid, "g1"));
		provider.close();
		assertTrue(ios.isSucceed());
		assertEquals("MONT", android.getAction());
		assertTrue(android.isSucceed());

		String apns = records(APNS_RECORD, 1).get(0);
		// The APNs record starts with gateway, a number and the token, separated by tabs; the FCM
		// record starts with the API key.
		assertTrue(apns, apns.startsWith("gateway\t2\t" + A + "\t"));
		assertTrue(apns, apns.contains("\"alert\":\"hello\""));
		String fcm = records(FCM_RECORD, 1).get(0);
		assertTrue(fcm, fcm.startsWith("key=" + StandIns.API_KEY + "\t"));
		assertTrue(fcm, fcm.contains("\"registration_ids\":[\"g1\"]") && fcm.contains("\"message\":\"hello\""));
		// Results are stored asynchronously, so waitFor polls until both rows show RESULT 2.
		assertEquals("2", waitFor("select count(*) from T_NOTIFICATION where RESULT='2'", "2"));
	}

	@Test(timeout = 20000)
	public void reliForAnOfflineSubscriberWithRegisteredDevicesIsNotifiedWithItsUnreadCountAndRecorded() throws Exception {
		// register goes through the sample client's RGST request, while device inserts rows into
		// T_MOBILE directly.
		subscribe("u1");
		register("u1", A, "1");
		register("u1", "g1", "2");
		assertEquals("2", value(con, "select count(*) from T_MOBILE where USER_ID='u1' and REGISTER='Y'"));
		// The earlier row with state 0 is expected to count together with the new message, giving
		// a badge of 2, a number in the APNs payload and a string in the FCM one.
		update(con, "insert into T_USER_MESSAGE (USER_ID, MESSAGE_ID, MESSAGE_STATE) values ('u1', 'earlier', '0')");

		String id = reli();
		String apns = records(APNS_RECORD, 1).get(0);
		assertTrue(apns, apns.contains(A) && apns.contains("\"badge\":2") && apns.contains("\"alert\":\"hello\""));
		String fcm = records(FCM_RECORD, 1).get(0);
		assertTrue(fcm, fcm.contains("\"registration_ids\":[\"g1\"]") && fcm.contains("\"badge\":\"2\""));
		assertEquals("2", waitFor("select count(*) from T_NOTIFICATION where MESSAGE_ID='" + id
				+ "' and RESULT='2' and ERROR_CODE='NoErrorsEncountered' and TOPIC_TYPE='NOTI' and TOPIC_ID='ALL'", "2"));
	}

	@Test(timeout = 30000)
	public void invalidTokenNotRegisteredFeedbackAndACanonicalIdUnregisterTheDevice() throws Exception {
		subscribe("u1");
		device("u1", A, "1");
		device("u1", B, "1");
		device("u2", F, "1"); // refused too, but not subscribed: only the feedback service names it
		for (String id : new String[] {"g1", "g2", "g3", "g4"}) {
			device("u1", id, "2");
		}

		String id = reli();
		String results = "select group_concat(DEVICE_TOKEN, ':', RESULT, ':', ERROR_CODE order by DEVICE_TOKEN) from T_NOTIFICATION"
				+ " where MESSAGE_ID='" + id + "' and RESULT is not null and ERROR_CODE is not null";
		// A, g1 and g3 succeed with result 2; B (InvalidToken), g2 (NotRegistered) and g4
		// (InvalidRegistration) get result 0.
		assertEquals(A + ":2:NoErrorsEncountered," + B + ":0:InvalidToken,g1:2:NoErrorsEncountered,g2:0:NotRegistered,"
				+ "g3:2:NoErrorsEncountered,g4:0:InvalidRegistration", waitFor(results, A + ":2:NoErrorsEncountered," + B
				+ ":0:InvalidToken,g1:2:NoErrorsEncountered,g2:0:NotRegistered,g3:2:NoErrorsEncountered,g4:0:InvalidRegistration"));
		String registered = "select group_concat(DEVICE_TOKEN, ':', REGISTER order by DEVICE_TOKEN) from T_MOBILE";
		// Afterwards B, F (named only by the feedback), g2 and g3 (answered with a canonical id)
		// are unregistered, while g4 keeps REGISTER Y despite its error.
		String expected = A + ":Y," + B + ":N," + F + ":N,g1:Y,g2:N,g3:N,g4:Y";
		assertEquals(expected, waitFor(registered, expected));

		List<String> apns = records(APNS_RECORD, 3);
		// summary sorts the entries, so the order of the requests does not matter; the feedback
		// record counts the two tokens B and F.
		assertEquals("each token is sent once, the refused one too, and feedback is read",
				"[feedback 2, gateway " + A + ", gateway " + B + "]", summary(apns));
		// One FCM record per Android id, four in all.
		assertEquals(4, records(FCM_RECORD, 4).size());
	}

	/** "push" is online while logged in through the Publisher, offline once ejected by keep-alive. */
	@Test(timeout = 30000)
	public void onlyRegisteredActiveDevicesOfActiveSubscribersWhoAreOfflineAreNotified() throws Exception {
		subscribe("u1");
		subscribe("u2");
		subscribe("push");
		// gone's subscription is inactive and other subscribes to another topic, so neither is a
		// target; u1's unregistered and inactive devices must be skipped as well.
		update(con, "insert into T_TOPIC (USER_ID, TOPIC_TYPE, TOPIC_ID, ACTIVE) values ('gone', 'NOTI', 'ALL', 'N'), "
				+ "('other', 'NOTI', 'OTHER', 'Y')");
		device("u1", "g1", "2");
		update(con, "insert into T_MOBILE (USER_ID, DEVICE_TOKEN, OS, REGISTER, ACTIVE) values "
				+ "('u1', 'unregistered', '2', 'N', 'Y'), ('u1', 'inactive', '2', 'Y', 'N')");
		for (String user : new String[] {"u2", "push", "gone", "other"}) {
			device(user, user, "2");
		}
		XPSubChannel3 client = XPSubChannel3.open();
		client.connect("127.0.0.1", 10081);
		// push is logged in through the Publisher and so online, which leaves only g1 and u2 to be
		// notified.
		client.login("push", "pw");
		String notified = "select group_concat(DEVICE_TOKEN order by DEVICE_TOKEN) from T_NOTIFICATION where MESSAGE_ID='";
		String id = reli();
		assertEquals("g1,u2", waitFor(notified + id + "' and ERROR_CODE is not null", "g1,u2"));
		// Without the error-code filter the list is the same, so no row is created for any skipped
		// device.
		assertEquals("g1,u2", value(con, notified + id + "'"));
		assertEquals(2, records(FCM_RECORD, 2).size());

		// With the KeepAlive of 2000 set at startup, the idle client receives BYEC within 10 s;
		// push is then offline and is notified on the next RELI.
		assertEquals(Constants.Action.BYEC, client.message(new XPMessage(), 10000).getHeader().getAction());
		client.close();
		id = reli();
		assertEquals("g1,push,u2", waitFor(notified + id + "' and ERROR_CODE is not null", "g1,push,u2"));
	}

	static String token(char c) {
		// new char[64] is filled with '\0', and each of those is replaced by c.
		return new String(new char[64]).replace('\0', c);
	}

	static void subscribe(String user) throws Exception {
		// An active subscription to NOTI/ALL, the topic that reli sends to.
		update(con, "insert into T_TOPIC (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE) values ('" + user
				+ "', 'NOTI', 'ALL', '20260101000000', 'Y')");
	}

	/** RGST by the sample ClientMobileRegister (of the default package). */
	static void register(String user, String token, String os) throws Exception {
		// ClientMobileRegister has no package, so it is loaded by its simple name and its static
		// main is called with user, token and OS; an exception thrown inside arrives wrapped in
		// InvocationTargetException.
		Class.forName("ClientMobileRegister").getMethod("main", String[].class).invoke(null, (Object) new String[] {user, token, os});
	}

	static void device(String user, String token, String os) throws Exception {
		// Inserts a device that is registered and active, without going through RGST.
		update(con, "insert into T_MOBILE (USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE) values ('" + user + "', '"
				+ token + "', '" + os + "', '1', 'Y', 'Y')");
	}

	static MobileNotification mont(String os, String token) {
		// The "message" entry "hello" is what later appears as alert in the APNs record and as
		// message in the FCM one.
		MobileNotification mb = new MobileNotification();
		mb.setOs(os);
		mb.setDeviceToken(token);
		mb.addData("message", "hello");
		return mb;
	}

	/** A RELI to NOTI/ALL from a provider; its stored message id. */
	static String reli() throws Exception {
		PushMessageProvider provider = TestServer.provider();
		PushResponse response = provider.sendPushMessage(TestServer.reli("hello"));
		provider.close();
		assertTrue(response.isSucceed());
		return response.getResponseMessage().getMessageId();
	}

	/** The APNs records as their kind and token (gateway) or tuple count (feedback), sorted. */
	static String summary(List<String> records) {
		List<String> s = new ArrayList<String>();
		for (String line : records) {
			String[] f = line.split("\t");
			// A gateway line gives field 2, the token, and a feedback line gives field 1, the
			// count; "gateway\t2\t" followed by A becomes "gateway " followed by A.
			s.add(f[0] + " " + (f[0].equals("gateway") ? f[2] : f[1]));
		}
		Collections.sort(s);
		return s.toString();
	}

	/** The query's value once it is the expected one, or after 10 seconds. */
	static String waitFor(String sql, String expected) throws Exception {
		String v = null;
		// Polls up to 100 times at 100 ms and returns the last value read, so on a timeout the
		// caller's assertEquals shows what the query actually gave.
		for (int i = 0; i < 100 && !expected.equals(v = value(con, sql)); i++) {
			Thread.sleep(100);
		}
		return v;
	}
}
