package v23x;

import static org.junit.Assert.*;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.fw.service.provider.PushMessageSet;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageEOFException;
import com.alvavia.xpush.message.XPMessageException;
import com.alvavia.xpush.message.XPSubChannel2;
import com.alvavia.xpush.message.XPSubChannel3;

import java.io.DataInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Publisher with the SingleChannel protocol (v1 frames, pushes without an action). */
public class SingleChannelProtocolTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start("<attribute name=\"ProtocolServiceName\">#MiPlatformProtocol<",
				"<attribute name=\"ProtocolServiceName\">#MiPlatformProtocol2<");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	@Test
	public void v23xClientReceivesWhatAProviderPushesToItsTopic() throws Exception {
		XpushV23xClient client = new XpushV23xClient();
		assertTrue(client.connect("127.0.0.1", 10081));
		// With a 5000 ms read timeout, a push that never arrives makes readFully throw instead of
		// hanging the test.
		client.socket.setSoTimeout(5000);
		assertTrue(client.doAUTH("id", "pw"));
		assertTrue(client.doADDF("CPDT", "1001"));

		PushMessageProvider provider = TestServer.provider();
		PushMessage other = new PushMessage();
		other.setTopicType("CPDT");
		other.setTopicId("1002");
		other.addData("not for this client");
		// This message goes to topic 1002, which the client never added. If it were delivered, the
		// first frame read would fail the TopicId assertion.
		provider.sendPushMessage(other);
		PushMessageSet set = new PushMessageSet(); // a set goes out message by message
		for (String price : new String[] { "10000", "10100" }) {
			PushMessage pm = new PushMessage();
			pm.setMessageType("CPDT");
			pm.setMessageId("1001");
			pm.addData(price);
			set.addMessage(pm);
		}
		provider.sendPushMessage(set);

		DataInputStream in = new DataInputStream(client.bis);
		for (String price : new String[] { "10000", "10100" }) {
			byte[] body;
			do { // KEEP frames are 000001 FF
				byte[] length = new byte[6];
				in.readFully(length);
				// The length prefix is six ASCII decimal digits; for example, "000001" gives a
				// 1-byte body.
				body = new byte[Integer.parseInt(new String(length))];
				in.readFully(body);
			} while (body.length <= 1);
			XpushV23xClient.TopicTypeIdMessage message = client.new ReadMessage(client).getMessage(body);
			assertEquals("CPDT", message.TopicType);
			assertEquals("1001", message.TopicId);
			assertEquals(price, message.messageList.get(0));
		}
		provider.close();
		client.close();
	}

	@Test
	public void wrongPasswordAndV2FramesAreRefused() throws Exception {
		XPSubChannel2 wrongPassword = XPSubChannel2.open();
		wrongPassword.connect("127.0.0.1", 10081);
		try {
			wrongPassword.login("id", "wrong");
			fail("logged in with a wrong password");
		} catch (XPMessageException e) {
			assertEquals("AUTH_FAIL", e.getMessage());
		}
		try {
			// After AUTH_FAIL, a read must end in EOF within 5000 ms, which shows that the server
			// closed the connection.
			wrongPassword.message(new XPMessage(), 5000);
			fail("the connection stayed open");
		} catch (XPMessageEOFException e) {
			// closed by the server
		}
		wrongPassword.close();

		XPSubChannel3 v2 = XPSubChannel3.open();
		v2.connect("127.0.0.1", 10081);
		try {
			// The same valid credentials are used as in the first test, so PROTOCOL_VERSION_ERROR
			// comes from the frame version alone.
			v2.login("id", "pw");
			fail("logged in with a version 2 frame");
		} catch (XPMessageException e) {
			assertEquals("PROTOCOL_VERSION_ERROR", e.getMessage());
		}
		v2.close();
	}
}
