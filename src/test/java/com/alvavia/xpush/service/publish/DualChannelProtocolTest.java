/*
 * Tests the publisher's DualChannel protocol against a server whose protocol service name is
 * changed from MiPlatformProtocol to MiPlatformProtocol3 for the whole class. One server is
 * started before the tests and stopped after them. The first test logs in, subscribes to one
 * topic, has a provider push to two topics, and checks that only the subscribed topic arrives,
 * skipping keep-alive frames on the way. The second checks that a wrong password and an empty one
 * are each refused with AUTH_FAIL.
 */
package com.alvavia.xpush.service.publish;

import static org.junit.Assert.*;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPMessageException;
import com.alvavia.xpush.message.XPSubChannel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Publisher with the DualChannel protocol: commands on a control socket, pushes on a data socket. */
public class DualChannelProtocolTest {

	@BeforeClass
	public static void start() throws Exception {
		// The arguments pair text in the definition with its replacement. The trailing < ends the
		// match at the closing tag, so only a value of exactly #MiPlatformProtocol is rewritten.
		TestServer.start("<attribute name=\"ProtocolServiceName\">#MiPlatformProtocol<",
				"<attribute name=\"ProtocolServiceName\">#MiPlatformProtocol3<");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	@Test
	public void dataSocketReceivesWhatAProviderPushesToItsTopic() throws Exception {
		XPSubChannel client = XPSubChannel.open();
		client.connect("127.0.0.1", 10081);
		assertTrue(client.login("id", "pw"));
		assertTrue(client.subscribe("CPDT", "1001"));

		PushMessageProvider provider = TestServer.provider();
		// 1002 is not subscribed and goes out first, so the first PUSH the client sees must be
		// 1001; a delivered 1002 would fail the topic check below.
		for (String topicId : new String[] { "1002", "1001" }) {
			PushMessage pm = new PushMessage();
			pm.setTopicType("CPDT");
			pm.setTopicId(topicId);
			pm.addData("10000");
			provider.sendPushMessage(pm);
		}

		XPMessage message;
		// KEEP frames can come in while waiting and are skipped. Each wait lasts at most 5 s, and
		// a null result (no frame) fails the test.
		do {
			message = client.message(new XPMessage(), 5000);
			assertNotNull("no push arrived", message);
		} while (message.getHeader().getAction() == Constants.Action.KEEP);
		assertEquals(Constants.Action.PUSH, message.getHeader().getAction());
		XPMessageData data = message.getDatas().get(0);
		assertEquals("CPDT", data.getTopicType());
		assertEquals("1001", data.getTopicId());
		assertEquals("10000", data.getMessages().get(0));
		provider.close();
		client.bye(); // BYEC on the control socket, answered with BYEC on the data socket
	}

	@Test(timeout = 20000)
	public void wrongPasswordIsRefused() throws Exception {
		// Each attempt gets its own connection, which is closed after the refusal so the next
		// attempt starts fresh.
		for (String password : new String[] { "wrong", "" }) {
			XPSubChannel client = XPSubChannel.open();
			client.connect("127.0.0.1", 10081);
			try {
				client.login("id", password);
				fail("logged in with a wrong password");
			} catch (XPMessageException e) {
				assertEquals("AUTH_FAIL", e.getMessage());
			}
			client.close();
		}
	}
}
