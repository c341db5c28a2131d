/*
 * Tests how reliable messages and read receipts are kept while the database is unreachable. The
 * server's connection pool reaches the database through a Relay from port 13306 to 3306, so
 * relay.down() cuts the database off and relay.up() brings it back. Failed writes are kept as
 * files under recover/ and replayed every 300 ms; a file that fails too often is moved to
 * recover_fail/. A low LimitFailCount makes the insert queue refuse new work. Both tests share one
 * server, so restore() brings the relay back and resets the limit after each.
 */
package com.alvavia.xpush.service.recover;

import static com.alvavia.xpush.TestDatabase.update;
import static com.alvavia.xpush.TestDatabase.value;
import static com.alvavia.xpush.TestServer.reli;
import static com.alvavia.xpush.service.publish.ReliabilityProtocolTest.read;
import static com.alvavia.xpush.service.publish.ReliabilityProtocolTest.write;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestDatabase;
import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.api.PushResponse;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPSubChannel3;
import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.RepositoryService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Reliable messages while the database is unreachable: the server reaches it through a relay that the test can cut.
 * Recover files go to recover/ and recover_fail/ under xpush.home; the test empties them.
 */
public class RecoverTest {

	/**
	 * The opening of the Reliability service element, used as an anchor: it is replaced with
	 * itself plus UserRegister set to true.
	 */
	private static final String PROTOCOL = "code=\"com.alvavia.xpush.service.publish.MiPlatformPublisherReliabilityProtocolService\">";
	private static final File RECOVER = new File(System.getProperty("xpush.home"), "recover");
	private static final File RECOVER_FAIL = new File(System.getProperty("xpush.home"), "recover_fail");
	/**
	 * Static, so one relay serves the whole class and outlives each test; the server is only ever
	 * given port 13306.
	 */
	private static final Relay relay = new Relay(13306, 3306);
	private static Connection con;
	private static RepositoryService repository;
	private static RepositoryQueueService insertQueue;

	@BeforeClass
	public static void start() throws Exception {
		con = TestDatabase.connect();
		TestDatabase.freshSchema(con);
		FileUtils.deleteDirectory(RECOVER);
		FileUtils.deleteDirectory(RECOVER_FAIL);
		relay.up();
		// Each pair is text in the definition and its replacement. The first pair points the pool
		// at the relay, and the second shortens the recover period to 300 ms.
		TestServer.start("127.0.0.1:3306", "127.0.0.1:13306", // the pool reaches the database through the relay
				"<attribute name=\"RecoverPeriod\">10000<", "<attribute name=\"RecoverPeriod\">300<",
				PROTOCOL, PROTOCOL + "<attribute name=\"UserRegister\">true</attribute>");
		repository = (RepositoryService) TestServer.service("RepositoryService");
		// The repository retries the database every 300 ms. A fail limit of 20 is more than the
		// first test causes, so its queues never block.
		repository.setRetryDBPeriodMillis(300);
		repository.setLimitFailCount(20);
		insertQueue = (RepositoryQueueService) TestServer.service("InsertMsgQueue");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
		relay.down();
		FileUtils.deleteDirectory(RECOVER);
		FileUtils.deleteDirectory(RECOVER_FAIL);
		con.close();
	}

	@Test(timeout = 20000)
	public void reliAndRectAreKeptInFilesReplayedOnceTheDatabaseIsBackOrSetAsideAfterTooManyTries() throws Exception {
		// Subscribes id to NOTI/ALL and gives it the unread message m1 (state 0), so the RECT
		// later has a row to mark and the pushes have a subscriber.
		update(con, "insert into T_TOPIC (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE) values ('id', 'NOTI', 'ALL', '20260101000000', 'Y')");
		update(con, "insert into T_MESSAGE (MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY) values ('m1', 'NOTI', 'ALL', '0010002hi')");
		update(con, "insert into T_USER_MESSAGE (USER_ID, MESSAGE_ID, MESSAGE_STATE) values ('id', 'm1', '0')");
		PushMessageProvider provider = TestServer.provider();
		XPSubChannel3 client = XPSubChannel3.open();
		client.connect("127.0.0.1", 10081);
		client.login("id", "pw");
		// From here on, every database access fails until relay.up().
		relay.down();

		// The push fails at once, but the failed insert is still kept as a recover file, which the
		// wait below tracks.
		assertEquals(Constants.RESPONSE_RELI_FAIL_STRING, provider.sendPushMessage(reli("lost")).getMessage());
		// replayed RecoverFailCount (3) times in vain, then moved
		waitFor(() -> contents(RECOVER_FAIL).contains("0010004lost") && contents(RECOVER).isEmpty());

		// Each of these pushes fails while the database is cut, and each leaves its own recover
		// file.
		for (String data : new String[] {"k1", "k2", "k3"}) {
			PushResponse response = provider.sendPushMessage(reli(data));
			assertFalse(response.isSucceed());
			assertEquals(Constants.RESPONSE_RELI_FAIL_STRING, response.getMessage());
		}
		XPMessage read = new XPMessage();
		XPMessageData data = new XPMessageData();
		data.setMessageId("m1");
		read.addData(data);
		// The read receipt for m1 is sent while the database is cut; the server still answers RECT
		// once the receipt is queued.
		client.sendRECT(read, "id");
		assertEquals(Constants.Action.RECT, client.message(new XPMessage(), 5000).getHeader().getAction()); // OK once queued
		// each file replayed once in vain (so written again with a fail count of 1), none lost
		waitFor(() -> contents(RECOVER).split("0016recoverFailCount00011", -1).length == 5);
		// The wait above needs four marked files: split with limit -1 keeps trailing empty pieces,
		// so four occurrences give five pieces, one each for k1, k2, k3 and the RECT file.
		String files = contents(RECOVER);
		assertTrue(files, files.contains("0010002k1") && files.contains("0010002k2") && files.contains("0010002k3") && files.contains("RECT"));

		relay.up();
		// Once the database answers, the replay stores k1 to k3 (the LIKE pattern matches exactly
		// their three bodies) and moves m1 from state 0 to 2.
		waitFor(() -> "3".equals(value(con, "select count(*) from T_MESSAGE where MESSAGE_BODY like '0010002k_'"))
				&& "2".equals(value(con, "select MESSAGE_STATE from T_USER_MESSAGE where MESSAGE_ID='m1'")));
		assertEquals("3", value(con, "select count(*) from T_USER_MESSAGE where MESSAGE_ID != 'm1'")); // k1-k3 for id
		waitFor(() -> contents(RECOVER).isEmpty());
		// lost was moved to recover_fail/ rather than replayed, so it never reaches T_MESSAGE.
		assertEquals("0", value(con, "select count(*) from T_MESSAGE where MESSAGE_BODY='0010004lost'"));
		provider.close();
		client.close();
	}

	@Test(timeout = 20000)
	public void aDeadDatabaseFailsEachRequestAndPastLimitFailCountTheQueuesRefuseUntilItAnswersAgain() throws Exception {
		PushMessageProvider provider = TestServer.provider();
		// With a limit of 1, a second failure blocks the insert queue, as the wait below checks.
		repository.setLimitFailCount(1);
		try (Socket socket = new Socket("127.0.0.1", 10081)) {
			write(socket, 2, "AUTH", "id", "pw");
			// The AUTH reply is read and dropped, so the next read gets the ADUI answer.
			read(socket);
			relay.down();
			write(socket, 2, "ADUI", "u", "NOTI", "ALL");
			// While the database is cut, each command answers DATABASE_ERROR with its own result
			// code (00, NG or F0) and echoes its arguments.
			assertEquals(asList("ADUI", "00", "DATABASE_ERROR", "u", "NOTI", "ALL"), read(socket));
			write(socket, 2, "MSGC", "u", "NOTI", "ALL");
			assertEquals(asList("MSGC", "NG", "DATABASE_ERROR", "u", "NOTI", "ALL"), read(socket));
			write(socket, 2, "RGST", "u", "token", "1", "10");
			assertEquals(asList("RGST", "F0", "DATABASE_ERROR", "u", "token"), read(socket));

			assertEquals(Constants.RESPONSE_RELI_FAIL_STRING, provider.sendPushMessage(reli("a")).getMessage());
			assertEquals(Constants.RESPONSE_RELI_FAIL_STRING, provider.sendPushMessage(reli("b")).getMessage());
			waitFor(() -> insertQueue.getQueueState() == 1); // more than 1 failure: blocked
			// Once the queue is blocked, c is refused at the queue instead of being kept as a
			// file.
			assertEquals(Constants.RESPONSE_RELI_FAIL_STRING, provider.sendPushMessage(reli("c")).getMessage());
			write(socket, 2, "ADUI", "u", "NOTI", "ALL");
			assertEquals(asList("ADUI", "H0", Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, "u", "NOTI", "ALL"), read(socket));
			assertFalse(contents(RECOVER).contains("0010001c")); // refused, not kept

			relay.up();
			// The queue state returns to 0 once the database answers again, and ADUI is accepted
			// after that.
			waitFor(() -> insertQueue.getQueueState() == 0);
			write(socket, 2, "ADUI", "u", "NOTI", "ALL");
			assertEquals(asList("ADUI", "OK", "u", "NOTI", "ALL"), read(socket));
			waitFor(() -> contents(RECOVER).isEmpty()); // a and b replayed
		} finally {
			provider.close();
		}
	}

	@After
	public void restore() throws Exception {
		// up() does nothing if the relay is already up, so this works whether or not a test ended
		// with the database cut.
		relay.up();
		repository.setLimitFailCount(20); // more than the first test's failures: no blocking there
	}

	/** The file names and contents of a directory, one after the other. */
	private static String contents(File dir) throws IOException {
		StringBuilder text = new StringBuilder();
		File[] files = dir.listFiles();
		// listFiles returns null for a missing directory, which is treated as empty. File names
		// are appended along with contents, so a search can match a name as well.
		for (File file : files == null ? new File[0] : files) {
			try {
				text.append(file.getName()).append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				// replayed and deleted meanwhile
			}
		}
		return text.toString();
	}

	/**
	 * There is no limit here; the test's 20 s timeout ends a wait whose condition never holds.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		while (!condition.call()) {
			Thread.sleep(100);
		}
	}

	/** Forwards a local port to the database's; down() drops every connection and refuses new ones. */
	static class Relay implements Runnable {
		private final int port;
		private final int target;
		private final List<Socket> sockets = new ArrayList<Socket>();
		private ServerSocket server;

		Relay(int port, int target) {
			this.port = port;
			this.target = target;
		}

		/**
		 * Binds at most one listener at a time, with reuse-address set so a quick re-bind of 13306
		 * after down() succeeds, and starts a new accept thread for it.
		 */
		synchronized void up() throws IOException {
			if (server == null) {
				server = new ServerSocket();
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress("127.0.0.1", port));
				new Thread(this, "relay").start();
			}
		}

		synchronized void down() throws IOException {
			if (server != null) {
				// Closing the listener makes accept throw in run, which ends that accept thread.
				server.close();
				server = null;
			}
			for (Socket socket : sockets) {
				socket.close();
			}
			sockets.clear();
		}

		@Override
		public void run() {
			// Keeps hold of the listener it was started for, so the check below can tell whether
			// down() or a later up() has replaced it.
			ServerSocket listening = server;
			try {
				while (true) {
					Socket in = listening.accept();
					// The outgoing connection is opened outside the lock, so down() can run in
					// between; the check inside the lock closes such a late pair.
					Socket out = new Socket("127.0.0.1", target);
					synchronized (this) {
						if (server != listening) { // down() ran while this one connected
							in.close();
							out.close();
							return;
						}
						sockets.add(in);
						sockets.add(out);
					}
					// One pipe thread copies each direction. A pipe ends when either side closes,
					// and try-with-resources then closes the other side's stream.
					pipe(in, out);
					pipe(out, in);
				}
			} catch (IOException e) {
				// closed by down()
			}
		}

		private static void pipe(Socket from, Socket to) {
			Thread thread = new Thread(() -> {
				byte[] buffer = new byte[8192];
				try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
					// read returns -1 at end of stream, and a socket closed by down() throws;
					// either one stops the copy.
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
				} catch (IOException e) {
					// one side closed
				}
			}, "relay-pipe");
			// Daemon threads, so pipes still blocked on a read never keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}
	}
}
