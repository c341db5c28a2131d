/*
 * Tests a Reliability protocol server made strict for the whole class: a 1 s keep-alive, a servant
 * sweep every 200 ms, and one container holding one servant. One test speaks raw frames and stays
 * connected with empty KEEP frames. Another lets a client go silent and expects BYEC, then end of
 * stream. A third fills the only servant slot and expects the next login to be refused with no
 * entry. All tests share one server, so each ends its session by bye or ejection.
 */
package com.alvavia.xpush.service.publish;

import static com.alvavia.xpush.service.publish.ReliabilityProtocolTest.read;
import static com.alvavia.xpush.service.publish.ReliabilityProtocolTest.write;
import static org.junit.Assert.*;

import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageEOFException;
import com.alvavia.xpush.message.XPMessageException;
import com.alvavia.xpush.message.XPSubChannel3;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Reliability protocol with a keep-alive of 1 s (the protocol's KeepAlive) and one container of one servant. */
public class ReliabilityKeepAliveTest {

	@BeforeClass
	public static void start() throws Exception {
		// The first pair inserts KeepAlive right after the opening of the Reliability service
		// element. The other pairs swap the garbage interval, servant count and container count
		// for smaller values.
		TestServer.start(
				"MiPlatformPublisherReliabilityProtocolService\">",
				"MiPlatformPublisherReliabilityProtocolService\"><attribute name=\"KeepAlive\">1000</attribute>",
				"<attribute name=\"ServantGarbageInterval\">5000</attribute>",
				"<attribute name=\"ServantGarbageInterval\">200</attribute>",
				"<attribute name=\"MaxServantNum\">1000</attribute>", "<attribute name=\"MaxServantNum\">1</attribute>",
				"<attribute name=\"ContainerNum\">2</attribute>", "<attribute name=\"ContainerNum\">1</attribute>");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	/** The frames DemoKeepMessageClient writes: AUTH, ADDF, then KEEP, with version 00 02. */
	@Test
	public void rawFrameClientStaysConnectedWithKeep() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 10081)) {
			write(socket, 2, "AUTH", "id", "pw");
			assertEquals(Arrays.asList("AUTH", "OK"), read(socket).subList(0, 2));
			write(socket, 2, "ADDF", "NOTI", "TOBE");
			assertEquals(Arrays.asList("ADDF", "OK", "NOTI", "TOBE"), read(socket));
			// Four frames 500 ms apart span 2 s, twice the keep-alive, so the session outlives its
			// 1 s limit only through these frames. Each empty action sends a body of just FF, and
			// read turns the one-byte reply into an empty list.
			for (int i = 0; i < 4; i++) {
				Thread.sleep(500);
				write(socket, 2, "");
				assertEquals(Collections.emptyList(), read(socket));
			}
			write(socket, 2, "BYEC");
			assertEquals(Arrays.asList("BYEC"), read(socket));
		}
	}

	@Test
	public void silentClientIsEjectedOnceItsKeepAliveRunsOut() throws Exception {
		XPSubChannel3 client = XPSubChannel3.open();
		client.connect("127.0.0.1", 10081);
		client.login("id", "pw");
		long start = System.currentTimeMillis();
		XPMessage message = client.message(new XPMessage(), 3000);
		assertNotNull("not ejected", message);
		assertEquals(Constants.Action.BYEC, message.getHeader().getAction());
		// The 900 ms lower bound shows the BYEC came from the keep-alive running out, not straight
		// after login.
		assertTrue(System.currentTimeMillis() - start >= 900);
		try {
			client.message(new XPMessage(), 3000);
			fail("still connected");
		} catch (XPMessageEOFException e) {
			// closed by the server
		}
		client.close();
	}

	@Test
	public void fullContainerIsAnsweredNoEntry() throws Exception {
		// The first client holds the single servant slot (MaxServantNum 1, ContainerNum 1) while
		// the second tries to log in.
		XPSubChannel3 first = XPSubChannel3.open();
		first.connect("127.0.0.1", 10081);
		first.login("id", "pw");
		XPSubChannel3 second = XPSubChannel3.open();
		second.connect("127.0.0.1", 10081);
		try {
			second.login("push", "pw");
			fail("entered a full container");
		} catch (XPMessageException e) {
			assertEquals(Constants.RESPONSE_NO_ENTRY_STRING, e.getMessage());
		} finally {
			second.close();
		}
		first.bye();
	}
}
