/*
 * Drives the monitor console on port 10083 as a line-based text client: each test reads the
 * server's output up to an expected piece of text and sends commands ending in CRLF. Setup starts
 * the server and opens the socket with a 5 s read timeout, so a reply that never comes fails the
 * test instead of hanging it. The tests cover login, the help, status, push, trace and shutdown
 * commands, input before login and unknown commands, and the topic commands on T_TOPIC.
 */
package com.alvavia.xpush.service.monitor;

import static org.junit.Assert.*;

import com.alvavia.xpush.TestDatabase;
import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPSubChannel3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The monitor console of the shipped definition (PushMonitor, port 10083) over a socket, as a terminal client uses it. */
public class PushMonitorConsoleTest {

	/**
	 * What the console writes after each command once logged in; send waits for it to know that a
	 * reply is complete.
	 */
	private static final String PROMPT = "X-PUSH> ";

	private Socket console;

	@Before
	public void start() throws Exception {
		TestServer.start();
		console = new Socket("127.0.0.1", 10083);
		console.setSoTimeout(5000);
	}

	@After
	public void stop() throws Exception {
		console.close();
		// The shutdown test stops the server through the console, so stop calls TestServer.stop
		// only while the PushServer manager is still registered.
		if (ServiceManagerFactory.findManager("PushServer") != null) {
			TestServer.stop();
		}
	}

	/** What the console writes up to and including end; everything if it closes first. */
	private String until(String end) throws IOException {
		StringBuilder sb = new StringBuilder();
		InputStream in = console.getInputStream();
		// Reads one byte at a time and checks the buffer after each byte, so reading stops right
		// after end and later output stays unread for the next call. Each byte is cast to a char,
		// so only single-byte text compares correctly.
		for (int c; sb.indexOf(end) < 0 && (c = in.read()) >= 0;) {
			sb.append((char) c);
		}
		return sb.toString();
	}

	private String send(String line, String end) throws IOException {
		console.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		return until(end);
	}

	@Test
	public void personLogsInAndRunsTheCommands() throws Exception {
		// A wrong password is answered with "login failed" and the login id prompt again, after
		// which a new login with id/pw succeeds.
		assertTrue(until("login id : ").startsWith("X-PUSH Server "));
		send("id", "password : ");
		assertTrue(send("wrong", "login id : ").contains("login failed"));
		send("id", "password : ");
		send("pw", PROMPT);
		assertTrue(send("help", PROMPT).contains("usage)   push MessageType MessageId value1 value2 ..."));

		// A real subscriber on port 10081 makes show status count one client and gives the
		// console's push command a receiver; the sleep gives the server time to take the
		// subscription.
		XPSubChannel3 client = XPSubChannel3.open();
		client.connect("127.0.0.1", 10081);
		client.login("id", "pw");
		client.subscribeNoWait("CPDT", "1001");
		Thread.sleep(300);
		assertTrue(send("show status", PROMPT).contains("Total Client Count = 1"));
		assertTrue(send("reset status", PROMPT).contains("Status Reset = "));

		assertTrue(send("push CPDT 1001 1001 5800", PROMPT).contains("message received"));
		XPMessage message;
		// Other messages can arrive before the push, so messages are read until one has the PUSH
		// action; a null after 5 s fails the test. The value 5800 sent on the command line is
		// expected at index 1 of the first data's messages.
		do {
			message = client.message(new XPMessage(), 5000);
			assertNotNull("no push arrived", message);
		} while (message.getHeader().getAction() != Constants.Action.PUSH);
		assertEquals("5800", message.getDatas().get(0).getMessages().get(1));
		client.close();

		// After show trace the console writes server events; the second client's login must appear
		// as a Publisher INFO line with a SessionID before the AUTH text, and "." ends the trace
		// and returns to the prompt.
		send("show trace", "for stop trace\r\n");
		XPSubChannel3 other = XPSubChannel3.open();
		other.connect("127.0.0.1", 10081);
		other.login("id", "pw");
		assertTrue(until("Action=AUTH, UserId=id").contains("[INFO][Publisher] SessionID="));
		send(".", PROMPT);
		other.close();

		send("shutdown", PROMPT);
		// Shutdown is not awaited by the console, so the test polls up to 50 times at 100 ms (5 s)
		// for the PushServer manager to disappear.
		for (int i = 0; i < 50 && ServiceManagerFactory.findManager("PushServer") != null; i++) {
			Thread.sleep(100);
		}
		assertNull("the server did not stop", ServiceManagerFactory.findManager("PushServer"));
	}

	@Test
	public void commandsBeforeLoginAreTakenAsTheIdAndUnknownOnesRefused() throws Exception {
		until("login id : ");
		// Before login every line is taken as the login id, so commands such as show status and
		// quit only lead to the password prompt, and the following password fails.
		assertEquals("password : ", send("show status", "password : "));
		assertEquals("login failed\r\nlogin id : ", send("pw", "login id : "));
		assertEquals("password : ", send("quit", "password : "));
		assertEquals("login failed\r\nlogin id : ", send("pw", "login id : "));

		send("id", "password : ");
		send("pw", PROMPT);
		assertEquals("invalid command. type help for help\r\n" + PROMPT, send("show", PROMPT));
		// After quit the console writes nothing more and closes the connection, so until reads to
		// the end of the stream and returns empty text.
		assertEquals("", send("quit", "never written"));
	}

	/** add topic, add topics from conf/<file>, search topic and del topic on T_TOPIC of the definition's DbcpService. */
	@Test
	public void topicCommandsWorkOnTheTopicTable() throws Exception {
		// The console reads topic files from conf under xpush.home; the file's third line has no
		// three fields and is expected to count as the one failure.
		File file = new File(System.getProperty("xpush.home"), "conf/console-topics-test.csv");
		Files.write(file.toPath(), "u1,NOTI,A\nu2,NOTI,B\nnot a topic\n".getBytes(StandardCharsets.US_ASCII));
		try (Connection con = TestDatabase.connect()) {
			// The schema is reset so that the row counts and search results below depend only on
			// this test.
			TestDatabase.freshSchema(con);
			until("login id : ");
			send("id", "password : ");
			send("pw", PROMPT);
			assertTrue(send("help", PROMPT).contains("usage)   add topic [userID:topicType:topicID]"));
			assertEquals("Success 1 row added (Fail Count : 0)\r\n" + PROMPT, send("add topic u1:CPDT:1001", PROMPT));
			assertEquals("Success 2 row added (Fail Count : 1)\r\n" + PROMPT, send("add topics console-topics-test.csv", PROMPT));
			assertEquals("Y", TestDatabase.value(con, "select ACTIVE from T_TOPIC where USER_ID='u2' and TOPIC_ID='B'"));
			assertTrue(send("add topics none.csv", PROMPT).endsWith("none.csv File Not Found\r\n" + PROMPT));
			// Adding a topic that already exists is expected to add no row and count one failure.
			assertEquals("Success 0 row added (Fail Count : 1)\r\n" + PROMPT, send("add topic u1:CPDT:1001", PROMPT));

			String found = send("search topic u1:*:*", PROMPT);
			assertTrue(found.startsWith("User_ID              Topic_TYPE   Topic_ID\r\n"));
			assertTrue(found.contains("u1                   CPDT         1001\r\n"));
			assertTrue(found.contains("u1                   NOTI         A\r\n"));
			assertFalse(found.contains("u2"));
			// An asterisk matches any value in its field, so deleting *:NOTI:* removes the two
			// rows from the file and leaves only u1:CPDT:1001; a topic with a single field is
			// refused as an invalid command.
			assertEquals("2 row deleted\r\n" + PROMPT, send("del topic *:NOTI:*", PROMPT));
			assertEquals("1", TestDatabase.value(con, "select count(*) from T_TOPIC"));
			assertTrue(send("del topic u1", PROMPT).startsWith("invalid command. type help for help (del topic u1)"));
		} finally {
			file.delete();
		}
	}
}
