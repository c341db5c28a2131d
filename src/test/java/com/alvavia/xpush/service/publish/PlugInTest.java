package com.alvavia.xpush.service.publish;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.fw.service.provider.PushMessageSet;
import com.alvavia.xpush.fw.service.publish.MessageFormatter;
import com.alvavia.xpush.fw.service.publish.PublishContainer;
import com.alvavia.xpush.fw.service.publish.TobePublishContainerService;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPMessageException;
import com.alvavia.xpush.message.XPSubChannel3;

import org.junit.Test;

/** Plug-ins named by class in the definition, each loaded and called on its path. */
public class PlugInTest {

	private static final String AUTHENTICATOR = "com.alvavia.xpush.fw.service.auth.UserPropertiesAuthenticator";
	private static final String FACTORY = "<attribute name=\"MaxServantNum\">1000</attribute>";
	private static final String PROVIDER = "<attribute name=\"Port\">10082</attribute>";

	@Test
	public void eachAuthenticatorIsAskedAndOnlyTheUserPropertiesOneRefusesAWrongPassword() throws Exception {
		for (String name : new String[] {AUTHENTICATOR, "com.alvavia.xpush.fw.service.auth.UserProfileDummyAuthenticator"}) {
			TestServer.start(AUTHENTICATOR, name);
			try {
				assertNull(name, refusal("id", "pw"));
				assertEquals(name, name.equals(AUTHENTICATOR) ? "AUTH_FAIL" : null, refusal("id", "wrong"));
			} finally {
				TestServer.stop();
			}
		}
	}

	@Test
	public void theMessageFormatterIsGivenToTheServantAndFormatsWhatIsPushed() throws Exception {
		TestServer.start(FACTORY, FACTORY + "<attribute name=\"MessageFormatterClassName\">" + Quoting.class.getName() + "</attribute>");
		try {
			XPSubChannel3 client = subscribe();
			push(message("10000"));
			assertEquals("[10000] for id", receive(client).getMessages().get(0));
			client.close();
		} finally {
			TestServer.stop();
		}
	}

	@Test
	public void eachPushedMessageProcessorIsGivenToTheServantAndCalledAfterThePush() throws Exception {
		File list = new File("SuccessMessageList.txt");
		for (String name : new String[] {"DummyPushedMessageProcessor", "PushedMessageProcessorSample"}) {
			list.delete();
			TestServer.start(FACTORY, FACTORY + "<attribute name=\"PushedMessageProcessorClassName\">" + name + "</attribute>");
			try {
				XPSubChannel3 client = subscribe();
				assertEquals(name, servant().pushedMessageProcessor.getClass().getName());
				push(message("10000"));
				assertEquals("10000", receive(client).getMessages().get(0));
				client.close();
				if (name.equals("PushedMessageProcessorSample")) {
					assertTrue(read(list).contains("SUCCESS   USER ID :id Message Type :CPDT Message ID:1001"));
				}
			} finally {
				TestServer.stop();
				list.delete();
			}
		}
	}

	@Test
	public void theReceivedMessageProcessorRecordsEachMessageAProviderSends() throws Exception {
		File list = new File("ReceivedMessageList.txt");
		list.delete();
		TestServer.start(PROVIDER, PROVIDER + "<attribute name=\"ReceivedMessageProcessorClassName\">ReceivedMessageProcessorSample</attribute>");
		try {
			PushMessageSet set = new PushMessageSet();
			set.addMessage(message("1"));
			set.addMessage(message("2"));
			PushMessageProvider provider = new PushMessageProvider();
			provider.connect("127.0.0.1", 10082, "id", "pw");
			provider.sendPushMessage(message("10000"));
			provider.sendPushMessage(set);
			provider.close();
			String text = read(list);
			assertTrue(text, text.contains(" Message Type: CPDT Message ID: 1001 Value: 10000\r\n"));
			assertTrue(text, text.contains(" Message Type: CPDT Message ID: 1001 Value: 1\r\n"));
			assertTrue(text, text.contains(" Message Type: CPDT Message ID: 1001 Value: 2\r\n"));
		} finally {
			TestServer.stop();
			list.delete();
		}
	}

	/** A formatter that shows it was called: each message in brackets, for the servant's user. */
	public static class Quoting implements MessageFormatter {
		public List<byte[]> format(UserProfile user, String actionType, String channelId, List<byte[]> messages) {
			List<byte[]> formatted = new ArrayList<byte[]>();
			for (byte[] message : messages) {
				formatted.add(("[" + new String(message, StandardCharsets.UTF_8) + "] for " + user.getId()).getBytes(StandardCharsets.UTF_8));
			}
			return formatted;
		}
	}

	/** null when the login is accepted, else the reason the server gave. */
	private static String refusal(String id, String password) throws Exception {
		XPSubChannel3 client = XPSubChannel3.open();
		try {
			client.connect("127.0.0.1", 10081);
			client.login(id, password);
			return null;
		} catch (XPMessageException e) {
			return e.getMessage();
		} finally {
			client.close();
		}
	}

	private static XPSubChannel3 subscribe() throws Exception {
		XPSubChannel3 client = XPSubChannel3.open();
		client.connect("127.0.0.1", 10081);
		client.login("id", "pw");
		client.subscribeNoWait("CPDT", "1001");
		Thread.sleep(300);
		return client;
	}

	private static MiPlatformPublisherServant servant() {
		MiPlatformPublisherService publisher = (MiPlatformPublisherService) TestServer.service("Publisher");
		for (PublishContainer container : publisher.getContainer()) {
			for (Object servant : ((TobePublishContainerService) container).getMonitorablePublishServants()) {
				return (MiPlatformPublisherServant) servant;
			}
		}
		throw new AssertionError("no servant");
	}

	private static PushMessage message(String value) {
		PushMessage message = new PushMessage();
		message.setMessageType("CPDT");
		message.setMessageId("1001");
		message.addData(value);
		return message;
	}

	private static void push(PushMessage message) throws Exception {
		PushMessageProvider provider = new PushMessageProvider();
		provider.connect("127.0.0.1", 10082, "id", "pw");
		provider.sendPushMessage(message);
		provider.close();
	}

	private static XPMessageData receive(XPSubChannel3 client) throws Exception {
		XPMessage message;
		do {
			message = client.message(new XPMessage(), 5000);
			assertNotNull("no push arrived", message);
		} while (message.getHeader().getAction() != Constants.Action.PUSH);
		return message.getDatas().get(0);
	}

	/** The file a sample plug-in appends to, once it has something in it. */
	private static String read(File file) throws Exception {
		for (int i = 0; i < 20 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
