/*
 * Exercises topic requests on a subscriber socket that logs in as id/pw before each test. The
 * server's definition copy turns UserRegister and AutoInsertTopic on, and results are read from
 * T_TOPIC, T_MESSAGE and T_USER_MESSAGE. The protocol service is fetched once so tests can switch
 * its modes at run time. Each switch is undone in a finally block, because the server and the
 * connection are shared by every test in the class. T_TOPIC is emptied before each test, but the
 * message tables are emptied only inside the test that fills them.
 */
import static com.alvavia.xpush.TestDatabase.update;
import static com.alvavia.xpush.TestDatabase.value;
import static com.alvavia.xpush.service.publish.ReliabilityProtocolTest.read;
import static com.alvavia.xpush.service.publish.ReliabilityProtocolTest.write;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestDatabase;
import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.service.publish.MiPlatformPublisherReliabilityProtocolService;
import com.alvavia.xpush.service.repository.RepositoryQueueService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.sql.Connection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** User topics in T_TOPIC (ADUI, UNUI, MSGC, ADDF), through a server whose Reliability protocol has UserRegister and AutoInsertTopic on. */
public class UserTopicTest {

	/**
	 * This text, closing bracket included, locates the protocol service in the definition. The
	 * replacement appends two attribute elements right after it, inside that service element.
	 */
	private static final String PROTOCOL = "code=\"com.alvavia.xpush.service.publish.MiPlatformPublisherReliabilityProtocolService\">";
	private static Connection con;
	private static MiPlatformPublisherReliabilityProtocolService protocol;
	private Socket socket;

	@BeforeClass
	public static void start() throws Exception {
		con = TestDatabase.connect();
		TestDatabase.freshSchema(con);
		// TestServer.start rejects the pair if this text is absent, so a changed definition stops
		// here instead of starting a server with the modes off.
		TestServer.start(PROTOCOL, PROTOCOL + "<attribute name=\"UserRegister\">true</attribute>"
				+ "<attribute name=\"AutoInsertTopic\">true</attribute>");
		// The cast to the concrete class makes setUserRegister and setAutoInsertTopicMode
		// reachable.
		protocol = (MiPlatformPublisherReliabilityProtocolService) TestServer.service("MiPlatformProtocol");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
		con.close();
	}

	@Before
	public void login() throws Exception {
		update(con, "delete from T_TOPIC");
		// A new socket per test keeps one test's unread replies from reaching the next, and the
		// @After method closes it.
		socket = new Socket("127.0.0.1", 10081);
		write(socket, 2, "AUTH", "id", "pw");
		assertEquals("OK", read(socket).get(1));
	}

	@After
	public void close() throws Exception {
		socket.close();
	}

	@Test
	public void aduiStoresATopicUnuiRemovesItMsgcCountsUnreadMessagesAddfStoresAndSubscribes() throws Exception {
		String user = "0002@sample.example";
		// The sample prints its response, and the row check below confirms the request reached the
		// database under the sample's own user.
		assertTrue(output(() -> SampeClientADUI.main(new String[0])).contains("ADUI response data : ADUIOK"));
		assertEquals("Y", value(con, "select ACTIVE from T_TOPIC where USER_ID='" + user + "' and TOPIC_TYPE='NOTI' and TOPIC_ID='ALL'"));

		update(con, "delete from T_USER_MESSAGE");
		update(con, "delete from T_MESSAGE");
		// Three messages on NOTI/ALL and one on NOTI/TOBE produce the unread counts asserted
		// below.
		update(con, "insert into T_MESSAGE (MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY) values "
				+ "('m1', 'NOTI', 'ALL', 'b'), ('m2', 'NOTI', 'ALL', 'b'), ('m3', 'NOTI', 'ALL', 'b'), ('m4', 'NOTI', 'TOBE', 'b')");
		update(con, "insert into T_USER_MESSAGE (USER_ID, MESSAGE_ID, MESSAGE_STATE) values ('" + user + "', 'm1', '0'), "
				+ "('" + user + "', 'm2', '1'), ('" + user + "', 'm3', '2'), ('" + user + "', 'm4', '0'), ('other', 'm1', '0')");
		write(socket, 2, "MSGC", user, "NOTI", "*"); // unread: state 0 only, of that user, per topic
		// Worked count: for this user, ALL has m1 in state 0, m2 in state 1 and m3 in state 2, so
		// 1 unread. TOBE has m4 in state 0, so 1. The other user's m1 is not counted.
		assertEquals(asList("MSGC", "OK", user, "NOTI", "*", "NOTI", "ALL", "1", "NOTI", "TOBE", "1"), read(socket));
		write(socket, 2, "MSGC", user, "CPDT", "*");
		// A type with no messages answers with one entry holding the requested id * and a count of
		// 0, not with an empty list.
		assertEquals(asList("MSGC", "OK", user, "CPDT", "*", "CPDT", "*", "0"), read(socket));

		write(socket, 2, "UNUI", user, "NOTI", "ALL");
		assertEquals(asList("UNUI", "OK", user, "NOTI", "ALL"), read(socket));
		// UNUI deletes the row rather than setting ACTIVE to N.
		assertEquals("0", value(con, "select count(*) from T_TOPIC"));

		// ADDF carries no user field, so the row is stored under the login id.
		write(socket, 2, "ADDF", "NOTI", "TOBE");
		assertEquals(asList("ADDF", "OK", "NOTI", "TOBE"), read(socket));
		assertEquals("Y", value(con, "select ACTIVE from T_TOPIC where USER_ID='id' and TOPIC_TYPE='NOTI' and TOPIC_ID='TOBE'"));
	}

	@Test
	public void aduiActivatesAnInactiveTopicAndAddsNoSecondRow() throws Exception {
		// The existing row is inactive. ADUI for ALL and TOBE must activate it and insert only
		// TOBE, which is why two active rows are expected.
		update(con, "insert into T_TOPIC (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE) values ('u', 'NOTI', 'ALL', '20260101000000', 'N')");
		write(socket, 2, "ADUI", "u", "NOTI", "ALL", "TOBE");
		assertEquals(asList("ADUI", "OK", "u", "NOTI", "ALL", "TOBE"), read(socket));
		assertEquals("2", value(con, "select count(*) from T_TOPIC where USER_ID='u' and ACTIVE='Y'"));
		// REGISTER_DATE keeps its inserted value, while MODIFIED_DATE is set by the update.
		assertEquals("20260101000000", value(con, "select REGISTER_DATE from T_TOPIC where TOPIC_ID='ALL'"));
		assertNotNull(value(con, "select MODIFIED_DATE from T_TOPIC where TOPIC_ID='ALL'"));
	}

	@Test
	public void addfAppendsTopicsOrReplacesTheUsersTopics() throws Exception {
		update(con, "insert into T_TOPIC (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE) values ('other', 'NOTI', 'ALL', '20260101000000', 'Y')");
		write(socket, 2, "ADDF", "NOTI", "ALL");
		read(socket);
		write(socket, 2, "ADDF", "CPDT", "1001", "1002");
		read(socket);
		// In append mode the login user gains ALL, 1001 and 1002, three rows, while the other
		// user's ALL row is untouched.
		assertEquals("3", value(con, "select count(*) from T_TOPIC where USER_ID='id'"));

		// Replace mode is switched on for one request only and restored in finally, because the
		// other tests expect append.
		protocol.setAutoInsertTopicMode(MiPlatformPublisherReliabilityProtocolService.AUTO_INSERT_TOPIC_REPLACE);
		try {
			write(socket, 2, "ADDF", "NOTI", "TOBE");
			assertEquals(asList("ADDF", "OK", "NOTI", "TOBE"), read(socket));
		} finally {
			protocol.setAutoInsertTopicMode(MiPlatformPublisherReliabilityProtocolService.AUTO_INSERT_TOPIC_APPEND);
		}
		// Only TOBE remains for id, and the other user's row survives, so replacing touches only
		// the requesting user's topics.
		assertEquals("TOBE", value(con, "select group_concat(TOPIC_ID) from T_TOPIC where USER_ID='id'"));
		assertEquals("1", value(con, "select count(*) from T_TOPIC where USER_ID='other'"));
	}

	@Test
	public void withoutUserRegisterAduiAndUnuiAreRefusedAndABlockedQueueRefusesEachRequestOnce() throws Exception {
		// With UserRegister off, ADUI answers H0 and UNUI answers NG; each reply names the reason
		// code and echoes the fields.
		protocol.setUserRegister(false);
		try {
			write(socket, 2, "ADUI", "u", "NOTI", "ALL");
			assertEquals(asList("ADUI", "H0", "ADUI_CONF_REGISTER", "u", "NOTI", "ALL"), read(socket));
			write(socket, 2, "UNUI", "u", "NOTI", "ALL");
			assertEquals(asList("UNUI", "NG", "UNUI_CONF_REGISTER", "u", "NOTI", "ALL"), read(socket));
		} finally {
			protocol.setUserRegister(true);
		}

		RepositoryQueueService queue = (RepositoryQueueService) TestServer.service("InsertTopicMsgQueue");
		// While the queue is blocked, ADUI, ADDF and MSGC each get exactly one reply with the
		// offer-fail code, read straight after the write.
		queue.setQueueState(RepositoryQueueService.QUEUE_BLOCK);
		try {
			String fail = Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING;
			write(socket, 2, "ADUI", "u", "NOTI", "ALL");
			assertEquals(asList("ADUI", "H0", fail, "u", "NOTI", "ALL"), read(socket));
			write(socket, 2, "ADDF", "NOTI", "ALL");
			assertEquals(asList("ADDF", "NG", fail, "NOTI", "ALL"), read(socket));
			write(socket, 2, "MSGC", "u", "NOTI", "ALL");
			assertEquals(asList("MSGC", "NG", fail, "u", "NOTI", "ALL"), read(socket));
		} finally {
			queue.setQueueState(RepositoryQueueService.QUEUE_OPEN);
		}
		// Nothing reached T_TOPIC, neither while UserRegister was off nor while the queue was
		// blocked.
		assertEquals("0", value(con, "select count(*) from T_TOPIC"));
	}

	/** What the sample prints. */
	private static String output(Runnable sample) {
		// System.out is swapped for an autoflushing buffer while the sample runs and restored in
		// finally even if the sample throws. The text is decoded with the platform default
		// charset.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			sample.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}
}
