/*
 * Tests the provider client against the running server's provider port 10082, observing results
 * through subscribers on port 10081 and through the provider service's servant count. One server
 * serves all tests, so each test uses its own topic id to keep pushes apart, and each closes its
 * clients.
 */
package com.alvavia.xpush.api;

import static com.alvavia.xpush.TestServer.*;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.fw.service.provider.LoginFailException;
import com.alvavia.xpush.fw.service.provider.PushMessageSet;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPSubChannel3;
import com.alvavia.xpush.service.provider.SocketPushMessageProviderService;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The provider API against the provider port of the server as the shipped definition joins it. */
public class PushMessageProviderTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	@Test
	public void pushMessageSetArrivesAndCloseEndsTheSession() throws Exception {
		XPSubChannel3 client = subscribe(10081, "CPDT", "2001");
		PushMessageProvider provider = new PushMessageProvider();
		provider.connect("127.0.0.1", 10082, "push", "pw");
		SocketPushMessageProviderService service = (SocketPushMessageProviderService) TestServer.service("SocketPushMessageProvider");
		// There is one servant per connected provider; the subscriber is not counted because it is
		// on the other port.
		assertEquals(1, service.getServantCount());

		PushMessageSet set = new PushMessageSet();
		set.addMessage(message("CPDT", "2001", "5800"));
		set.addMessage(message("CPDT", "2001", "5900"));
		// A null return means the set was sent with no failure to report.
		assertNull(provider.sendPushMessage(set));
		XPMessageData first = nextPush(client, 5000);
		assertNotNull("no push arrived", first);
		assertEquals("CPDT", first.getTopicType());
		assertEquals("2001", first.getTopicId());
		assertEquals("5800", first.getMessages().get(0));
		// The two messages of one set arrive as two separate pushes, in the order they were added.
		assertEquals("5900", nextPush(client, 5000).getMessages().get(0));

		provider.close();
		// Removing the servant happens after close returns, so the count is polled for up to about
		// one second (20 × 50 ms).
		for (int i = 0; i < 20 && service.getServantCount() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, service.getServantCount());
		client.close();
	}

	@Test(timeout = 10000)
	public void messageOverTheBufferLimitGetsABufferOfItsOwn() throws Exception {
		// No server is involved; only the number of buffers is checked, and the 10 second timeout
		// guards against building the set never finishing.
		char[] body = new char[999980]; // over the 999998-byte estimate, but its frame fits
		Arrays.fill(body, 'x');
		PushMessageSet set = new PushMessageSet();
		set.addMessage(message("CPDT", "2001", new String(body)));
		assertEquals(1, set.getByteBuffers().length);
	}

	@Test
	public void wrongPasswordThrowsLoginFailException() throws Exception {
		try {
			new PushMessageProvider().connect("127.0.0.1", 10082, "push", "wrong");
			fail("logged in with a wrong password");
		} catch (LoginFailException e) {
			// The exception text carries the server's auth-fail code.
			assertTrue(e.getMessage(), e.getMessage().contains(Constants.RESPONSE_AUTH_FAIL_STRING));
		}
	}

	@Test
	public void pushBeforeAuthIsDroppedAndTheConnectionClosed() throws Exception {
		XPSubChannel3 client = subscribe(10081, "CPDT", "2002");
		// A bare socket skips the login, so the PUSH is the first thing the server receives.
		SocketChannel raw = SocketChannel.open(new InetSocketAddress("127.0.0.1", 10082));
		raw.write(ByteBuffer.wrap(new PushMessageProvider().messageToByteArray(message("CPDT", "2002", "unauthenticated"))));
		raw.socket().setSoTimeout(5000);
		// A read returning -1 means the server closed the connection. A reply fails the assertion,
		// and 5 seconds of silence raises a timeout instead.
		assertEquals(-1, raw.socket().getInputStream().read());
		raw.close();

		PushMessageProvider provider = new PushMessageProvider();
		provider.connect("127.0.0.1", 10082, "push", "pw");
		provider.sendPushMessage(message("CPDT", "2002", "authenticated"));
		// The first push received is the authenticated one, which shows the earlier message never
		// reached the topic.
		assertEquals("authenticated", nextPush(client, 5000).getMessages().get(0));
		provider.close();
		client.close();
	}
}
