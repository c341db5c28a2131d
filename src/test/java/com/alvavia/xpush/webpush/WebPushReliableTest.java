/*
 * Drives the reliable actions of a browser over the SockJS websocket client of WebPushTest,
 * against the server and a test database. start connects, builds a fresh schema and starts the
 * server. Before each test, rows empties the four tables and seeds two messages that user id has
 * not yet received, under NOTI/ALL. Each test checks the JSON replies, then reads the rows the
 * server wrote through the shared connection, polling with waitFor where no reply signals the
 * write.
 */
package com.alvavia.xpush.webpush;

import static com.alvavia.xpush.TestDatabase.update;
import static com.alvavia.xpush.TestDatabase.value;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestDatabase;
import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.service.publish.MiPlatformPublisherReliabilityNettyProtocolService;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The reliable actions of a browser over a websocket, against the server of the shipped definition and its database. */
public class WebPushReliableTest {

	/**
	 * Used both to seed rows and to check what the server stored.
	 */
	private static Connection con;

	@BeforeClass
	public static void start() throws Exception {
		con = TestDatabase.connect();
		TestDatabase.freshSchema(con);
		TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
		con.close();
	}

	@Before
	public void rows() throws Exception {
		// Emptied before each test so counts and states always start from the seed below.
		for (String table : new String[] {"T_USER_MESSAGE", "T_MESSAGE", "T_TOPIC", "T_MOBILE"}) {
			update(con, "delete from " + table);
		}
		// m1 is registered before m2, and the first test expects RELI for m1, then for m2, in that
		// order.
		update(con, "insert into T_MESSAGE (MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE) values "
				+ "('m1', 'NOTI', 'ALL', '0010002hi', '20260101000001'), ('m2', 'NOTI', 'ALL', '0010003bye', '20260101000002')");
		// State 0 marks a message not yet handled for the user. ACKN moves it to 1 and RECT to 2,
		// as the first test shows.
		update(con, "insert into T_USER_MESSAGE (USER_ID, MESSAGE_ID, MESSAGE_STATE) values ('id', 'm1', '0'), ('id', 'm2', '0')");
	}

	@Test
	public void reqdAcknRectRgstUnrgAreAnsweredAndStoredAduiIsRefusedWithoutUserRegister() throws Exception {
		WebPushTest.WebSocket session = new WebPushTest.WebSocket("reliable");
		WebPushTest.login(session);

		session.send("{'Action':'REQD','UserID':'id','TopicType':'NOTI','TopicId':'ALL'}");
		// REQD is answered OK first; then one RELI frame follows for each message still in state
		// 0.
		assertEquals(reply("REQD", "OK", "UserID", "id", "TopicType", "NOTI", "TopicId", "ALL"), session.message());
		// RELI frames carry no Result, hence the null.
		assertEquals(reply("RELI", null, "TopicType", "NOTI", "TopicId", "ALL", "MessageID", "m1", "Message", Arrays.asList("hi")), session.message());
		assertEquals("m2", session.message().get("MessageID"));

		session.send("{'Action':'ACKN','UserID':'id','MessageID':'m1'}"); // not answered
		session.send("{'Action':'RECT','UserID':'id','MessageID':'m2'}");
		assertEquals(reply("RECT", "OK", "MessageID", "m2"), session.message());
		// ACKN gets no reply, so the stored state is the only sign it was handled; waitFor polls
		// until it appears.
		assertEquals("1", waitFor("select MESSAGE_STATE from T_USER_MESSAGE where USER_ID='id' and MESSAGE_ID='m1'", "1"));
		assertEquals("2", waitFor("select MESSAGE_STATE from T_USER_MESSAGE where USER_ID='id' and MESSAGE_ID='m2'", "2"));

		// nothing left in state 0: REQD is answered and no RELI follows
		session.send("{'Action':'REQD','UserID':'id','TopicType':'NOTI','TopicId':'ALL'}");
		assertEquals("OK", session.message().get("Result"));
		session.send("{'Action':'KEEP'}");
		assertEquals("KEEP", session.message().get("Action"));

		String device = "{'Action':'%s','UserID':'id','DeviceToken':'tok','OS':'A','OS_version':'14'}";
		session.send(String.format(device, "RGST"));
		assertEquals(reply("RGST", "OK", "UserID", "id", "DeviceToken", "tok"), session.message());
		// concat_ws joins the row's columns into one string to compare in a single assertion.
		assertEquals("id A 14 Y Y", value(con, "select concat_ws(' ', USER_ID, OS, OS_VERSION, REGISTER, ACTIVE) from T_MOBILE where DEVICE_TOKEN='tok'"));
		session.send(String.format(device, "RGST"));
		Map<String, Object> again = session.message();
		// A second RGST with the same token is refused with F1.
		assertEquals("F1", again.get("Result"));
		assertEquals("ALREADY_REGISTERED_DEVICE", again.get("ErrorMessage"));
		session.send(String.format(device, "UNRG"));
		assertEquals(reply("UNRG", "OK", "UserID", "id", "DeviceToken", "tok"), session.message());
		// UNRG keeps the device row and sets its REGISTER flag to N.
		assertEquals("N", value(con, "select REGISTER from T_MOBILE where DEVICE_TOKEN='tok'"));

		// UserRegister is off, as on the socket protocol of the definition
		session.send("{'Action':'ADUI','UserID':'id','TopicType':'NOTI','TopicId':'NEWS'}");
		Map<String, Object> adui = session.message();
		assertEquals("H0", adui.get("Result"));
		assertEquals("ADUI_CONF_REGISTER", adui.get("ErrorMessage"));
		assertEquals("0", value(con, "select count(*) from T_TOPIC"));
		session.channel.close();
	}

	@Test
	public void withUserRegisterAduiAndUnuiChangeTheUsersTopicsMsgcCountsItsUnreceivedMessages() throws Exception {
		// The flag is switched on for this test only. finally restores it, so the other test,
		// which expects ADUI to be refused, does not depend on the order the tests run in.
		MiPlatformPublisherReliabilityNettyProtocolService protocol = (MiPlatformPublisherReliabilityNettyProtocolService) TestServer
				.service("MiPlatformReliabilityNettyProtocol");
		protocol.setUserRegister(true);
		try {
			WebPushTest.WebSocket session = new WebPushTest.WebSocket("topics");
			WebPushTest.login(session);

			session.send("{'Action':'ADUI','UserID':'id','TopicType':'NOTI','TopicId':'NEWS'}");
			assertEquals(reply("ADUI", "OK", "UserID", "id", "TopicType", "NOTI", "TopicId", "NEWS"), session.message());
			assertEquals("id NOTI NEWS Y", value(con, "select concat_ws(' ', USER_ID, TOPIC_TYPE, TOPIC_ID, ACTIVE) from T_TOPIC"));

			session.send("{'Action':'MSGC','UserID':'id','TopicType':'NOTI','TopicId':'*'}");
			// A TopicId of '*' counts per topic. The two seeded messages in state 0 give NOTI/ALL
			// a count of "2"; NEWS has none, so its count is "0".
			assertEquals(reply("MSGC", "OK", "UserID", "id", "MsgcList", Arrays.asList(count("NOTI", "ALL", "2"))), session.message());
			session.send("{'Action':'MSGC','UserID':'id','TopicType':'NOTI','TopicId':'NEWS'}");
			assertEquals(Arrays.asList(count("NOTI", "NEWS", "0")), session.message().get("MsgcList"));

			session.send("{'Action':'UNUI','UserID':'id','TopicType':'NOTI','TopicId':'NEWS'}");
			assertEquals(reply("UNUI", "OK", "UserID", "id", "TopicType", "NOTI", "TopicId", "NEWS"), session.message());
			assertEquals("0", value(con, "select count(*) from T_TOPIC"));
			session.channel.close();
		} finally {
			protocol.setUserRegister(false);
		}
	}

	/** A JSON reply: its action, its result (none if null) and the other fields as name, value pairs. */
	private static Map<String, Object> reply(String action, String result, Object... fields) {
		// A HashMap compared with equals against the parsed reply, so key order does not matter.
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("Action", action);
		if (result != null) {
			reply.put("Result", result);
		}
		// fields must come as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < fields.length; i += 2) {
			reply.put((String) fields[i], fields[i + 1]);
		}
		return reply;
	}

	private static Map<String, Object> count(String type, String id, String count) {
		// For example, count("NOTI", "ALL", "2") gives {type=NOTI, id=ALL, count=2}, once the
		// Action added by reply is removed.
		Map<String, Object> item = reply("", null, "type", type, "id", id, "count", count);
		item.remove("Action");
		return item;
	}

	/** The query's value once it is the expected one, or after 5 seconds. */
	private static String waitFor(String sql, String expected) throws Exception {
		String v = null;
		// At most 50 tries, 100 ms apart. The last value read is returned even when it is not the
		// expected one, so the caller's assertEquals shows it.
		for (int i = 0; i < 50 && !expected.equals(v = value(con, sql)); i++) {
			Thread.sleep(100);
		}
		return v;
	}
}
