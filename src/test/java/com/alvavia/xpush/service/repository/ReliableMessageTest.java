/*
 * Drives reliable (RELI) messages end to end. A provider publishes to a running server, which
 * stores each message in T_MESSAGE and T_USER_MESSAGE and pushes it to a socket subscriber. A
 * subscriber's REQD, ACKN and RECT then move rows through states 0, 1 and 2. Each test seeds
 * tables over the shared JDBC connection and talks to the server. It then reads rows with value,
 * or polls them with waitFor because some updates land after the answer. The next helper filters
 * KEEP traffic out of the subscriber's stream.
 */
package com.alvavia.xpush.service.repository;

import static com.alvavia.xpush.TestDatabase.update;
import static com.alvavia.xpush.TestDatabase.value;
import static com.alvavia.xpush.TestServer.provider;
import static com.alvavia.xpush.TestServer.reli;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestDatabase;
import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.api.PushResponse;
import com.alvavia.xpush.fw.service.provider.PushMessageSet;
import com.alvavia.xpush.fw.service.provider.ResponsePushMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPSubChannel3;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reliable messages through the server from the shipped definition and its database, over sockets. */
public class ReliableMessageTest {

	/**
	 * Shared by every test and both helpers; opened before the server starts and closed only after
	 * it stops.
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
	public void emptyTables() throws Exception {
		// Rows naming a message go first, then messages and topics, so each test begins with all
		// three tables empty.
		update(con, "delete from T_USER_MESSAGE");
		update(con, "delete from T_MESSAGE");
		update(con, "delete from T_TOPIC");
	}

	@Test(timeout = 10000) // a provider waits for its answer without a time limit
	public void reliFromAProviderIsStoredAnsweredWithItsIdAndSentToSubscribers() throws Exception {
		// Both users hold an active NOTI/ALL topic, so storing the message should add one
		// T_USER_MESSAGE row for each, which is the count of 2 checked below.
		update(con, "insert into T_TOPIC (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE) values "
				+ "('id', 'NOTI', 'ALL', '20260101000000', 'Y'), ('other', 'NOTI', 'ALL', '20260101000000', 'Y')");
		// The subscription is made before publishing so that the stored RELI has a socket to be
		// pushed to.
		XPSubChannel3 client = TestServer.subscribe(10081, "NOTI", "ALL");
		PushMessageProvider provider = provider();

		PushResponse response = provider.sendPushMessage(reli("hello"));
		assertTrue(response.isSucceed());
		ResponsePushMessage stored = response.getResponseMessage();
		assertEquals("ALL", stored.getTopic().getId());
		String id = stored.getMessageId();
		// "hello" is stored as field count 001, then length 0005, then the text.
		assertEquals("0010005hello", value(con, "select MESSAGE_BODY from T_MESSAGE where MESSAGE_ID='" + id + "'"));
		assertEquals("2", value(con, "select count(*) from T_USER_MESSAGE where MESSAGE_ID='" + id + "' and MESSAGE_STATE='0'"));
		// The subscriber must receive the same id the provider was answered with.
		assertEquals(id, next(client, Constants.Action.RELI).getDatas().get(0).getMessageId());

		PushMessageSet set = new PushMessageSet();
		set.setActionType(Constants.ACTION_RELI_STRING);
		set.addMessage(reli("a"));
		set.addMessage(reli("b"));
		// A set of two RELIs adds two messages to the one already stored, so T_MESSAGE is polled
		// until it reaches 3.
		response = provider.sendPushMessage(set);
		assertTrue(response.isSucceed());
		assertEquals("3", waitFor("select count(*) from T_MESSAGE", "3"));
		provider.close();
		client.close();
	}

	@Test
	public void reqdSendsTheUnreceivedMessagesRectIsAnsweredAcknIsNot() throws Exception {
		update(con, "insert into T_MESSAGE (MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE) values "
				+ "('m1', 'NOTI', 'ALL', '0010002hi', '20260101000001'), ('m2', 'NOTI', 'ALL', '0010003bye', '20260101000002'), "
				+ "('m3', 'NOTI', 'ALL', '0010004read', '20260101000003')");
		// m3 is already in state 2 and the 'other' row belongs to a different user, so only m1 and
		// m2 should come back to 'id'.
		update(con, "insert into T_USER_MESSAGE (USER_ID, MESSAGE_ID, MESSAGE_STATE) values "
				+ "('id', 'm1', '0'), ('id', 'm2', '0'), ('id', 'm3', '2'), ('other', 'm1', '0')");
		XPSubChannel3 client = TestServer.subscribe(10081, "NOTI", "ALL");

		client.sendREQD("id", "NOTI", "ALL");
		next(client, Constants.Action.REQD); // the client reads no result field: the RELIs that follow say OK
		Map<String, XPMessage> sent = new HashMap<String, XPMessage>();
		// Exactly two RELIs are read and kept by id, so the test does not depend on their order.
		for (int i = 0; i < 2; i++) {
			XPMessage reli = next(client, Constants.Action.RELI);
			sent.put(reli.getDatas().get(0).getMessageId(), reli);
		}
		assertEquals("hi", sent.get("m1").getDatas().get(0).getMessages().get(0));
		assertTrue(sent.containsKey("m2"));

		// ACKN goes first and expects no answer, so the first non-KEEP message after both sends
		// must be the RECT reply.
		client.sendACKN(sent.get("m1"), "id");
		client.sendRECT(sent.get("m2"), "id");
		assertEquals(Constants.Action.RECT, next(client, null).getHeader().getAction()); // OK once queued for the update
		// ACKN is expected to raise m1 to 1 and RECT to raise m2 to 2, while the other user's m1
		// row stays at 0.
		assertEquals("1", waitFor("select MESSAGE_STATE from T_USER_MESSAGE where USER_ID='id' and MESSAGE_ID='m1'", "1"));
		assertEquals("2", waitFor("select MESSAGE_STATE from T_USER_MESSAGE where USER_ID='id' and MESSAGE_ID='m2'", "2"));
		assertEquals("0", value(con, "select MESSAGE_STATE from T_USER_MESSAGE where USER_ID='other'"));
		client.close();
	}

	@Test(timeout = 10000)
	public void reliAboveMessageSizeIsRefusedOneAtTheSizeFitsTheTable() throws Exception {
		PushMessageProvider provider = provider();
		// stored as 3 digits of field count, 4 of field length, then the field: MessageSize 4000 is the column's size
		PushResponse response = provider.sendPushMessage(reli(new String(new char[3994]).replace('\0', 'x')));
		assertFalse(response.isSucceed());
		assertEquals(Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE, response.getMessage());
		assertTrue(provider.sendPushMessage(reli(new String(new char[3993]).replace('\0', 'x'))).isSucceed());
		assertEquals("4000", value(con, "select length(MESSAGE_BODY) from T_MESSAGE"));
		provider.close();
	}

	/** The next message of that action (any action but KEEP if null), within 5 seconds. */
	private static XPMessage next(XPSubChannel3 client, Constants.Action action) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			// Each poll waits at most 1000 ms, so a call can end up to about a second past the
			// 5-second deadline.
			XPMessage message = client.message(new XPMessage(), 1000);
			// Messages of other actions are dropped, not kept for a later call.
			if (message != null && message.getHeader().getAction() != Constants.Action.KEEP
					&& (action == null || message.getHeader().getAction() == action)) {
				return message;
			}
		}
		throw new AssertionError("no " + action + " arrived");
	}

	/** The query's value once it is the expected one, or after 5 seconds. */
	private static String waitFor(String sql, String expected) throws Exception {
		String v = null;
		// Up to 50 reads 100 ms apart; v holds the last read, so on a timeout the caller's
		// assertEquals reports the value actually found.
		for (int i = 0; i < 50 && !expected.equals(v = value(con, sql)); i++) {
			Thread.sleep(100);
		}
		return v;
	}
}
