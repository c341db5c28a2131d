package com.alvavia.xpush.server;

import static org.junit.Assert.*;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPSubChannel3;
import com.alvavia.xpush.service.publish.MiPlatformPublisherService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server as the shipped definition joins it: start, subscribe, push. */
public class PushServerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	@Test
	public void startsFromTheShippedDefinition() {
		MiPlatformPublisherService publisher = (MiPlatformPublisherService) TestServer.service("Publisher");
		assertTrue(publisher.isRunning());
	}

	@Test
	public void subscriberReceivesWhatAProviderPushesToItsTopic() throws Exception {
		XPSubChannel3 client = TestServer.subscribe(10081, "CPDT", "1001");

		PushMessageProvider provider = new PushMessageProvider();
		provider.connect("127.0.0.1", 10082, "id", "pw");
		PushMessage other = new PushMessage();
		other.setTopicType("CPDT");
		other.setTopicId("1002");
		other.addData("not for this client");
		provider.sendPushMessage(other);
		PushMessage pm = new PushMessage();
		pm.setTopicType("CPDT");
		pm.setTopicId("1001");
		pm.addData("10000");
		provider.sendPushMessage(pm);

		XPMessageData data = TestServer.nextPush(client, 5000);
		assertNotNull("no push arrived", data);
		assertEquals("CPDT", data.getTopicType());
		assertEquals("1001", data.getTopicId());
		assertEquals("10000", data.getMessages().get(0));
		provider.close();
		client.close();
	}
}
