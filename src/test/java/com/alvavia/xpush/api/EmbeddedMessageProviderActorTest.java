/*
 * Starts the server from a definition copy that has one extra service, the embedded provider. It
 * then checks that a subscriber to OPDT/ALL receives a push the provider produced without any
 * outside provider connecting.
 */
package com.alvavia.xpush.api;

import static com.alvavia.xpush.TestServer.*;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPSubChannel3;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An embedded provider actor named in the definition pushes to subscribers from inside the server. */
public class EmbeddedMessageProviderActorTest {

	@BeforeClass
	public static void start() throws Exception {
		// The manager's closing tag is replaced by the new service followed by that tag again, so
		// the service lands last inside the manager. Its depends element ties its start to
		// SocketPushMessageProvider.
		TestServer.start(" </manager>",
				"  <service name=\"EmbeddedPushMessageProvider\" code=\"com.alvavia.xpush.service.provider.EmbeddedPushMessageProviderService\">\n"
				+ "   <attribute name=\"SocketProviderProtocolName\">#SocketProviderProtocol</attribute>\n"
				+ "   <attribute name=\"QueueServiceNames\">#PublisherPushMessageQueue</attribute>\n"
				+ "   <attribute name=\"EmbeddedMessageProviderActorClassName\">EmbeddedPushMessageProviderActorSample</attribute>\n"
				+ "   <depends>SocketPushMessageProvider</depends>\n"
				+ "  </service>\n"
				+ " </manager>");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	@Test
	public void samplePushesReachASubscriber() throws Exception {
		XPSubChannel3 client = subscribe(10081, "OPDT", "ALL");
		// The 3000 ms wait relies on the sample actor pushing on its own within that time.
		XPMessageData data = nextPush(client, 3000);
		assertNotNull("no push from the embedded provider", data);
		assertEquals("OPDT", data.getTopicType());
		assertEquals("ALL", data.getTopicId());
		// The timestamp text is in the second message entry, index 1, not the first.
		assertTrue(data.getMessages().get(1), data.getMessages().get(1).startsWith("PUSHED CURRENT TIME : "));
		client.close();
	}
}
