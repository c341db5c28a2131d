/*
 * Tests that plug-in classes named in the server definition are loaded and used: authenticators, a
 * message formatter, pushed-message processors and a received-message processor. Each test starts
 * its own server with one piece of definition text replaced, and stops it in a finally block. The
 * effects show up in login results, in the pushed text, in the servant's processor field, and in
 * files the sample processors write to the working directory.
 */
package com.alvavia.xpush.service.publish;

import static com.alvavia.xpush.TestServer.message;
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
import com.alvavia.xpush.message.XPMessageException;
import com.alvavia.xpush.message.XPSubChannel3;

import org.junit.Test;

/** Plug-ins named by class in the definition, each loaded and called on its path. */
public class PlugInTest {

	/**
	 * This is the authenticator class named in the definition. Replacing it with another name
	 * swaps the plug-in, and replacing it with itself keeps the shipped one.
	 */
	private static final String AUTHENTICATOR = "com.alvavia.xpush.fw.service.auth.UserPropertiesAuthenticator";
	/**
	 * FACTORY and PROVIDER are existing attribute lines used as anchors: a test replaces one with
	 * itself followed by a new attribute, which inserts that attribute beside it.
	 */
	private static final String FACTORY = "<attribute name=\"MaxServantNum\">1000</attribute>";
	private static final String PROVIDER = "<attribute name=\"Port\">10082</attribute>";

	@Test
	public void eachAuthenticatorIsAskedAndOnlyTheUserPropertiesOneRefusesAWrongPassword() throws Exception {
		for (String name : new String[] {AUTHENTICATOR, "com.alvavia.xpush.fw.service.auth.UserProfileDummyAuthenticator"}) {
			TestServer.start(AUTHENTICATOR, name);
			try {
				assertNull(name, refusal("id", "pw"));
				// Only the properties-based authenticator refuses the wrong password; with the
				// dummy one the login passes and refusal returns null.
				assertEquals(name, name.equals(AUTHENTICATOR) ? "AUTH_FAIL" : null, refusal("id", "wrong"));
			} finally {
				TestServer.stop();
			}
		}
	}

	@Test
	public void theMessageFormatterIsGivenToTheServantAndFormatsWhatIsPushed() throws Exception {
		// Quoting is a nested class, so getName gives its binary name with a $, which is the form
		// the definition needs to load it.
		TestServer.start(FACTORY, FACTORY + "<attribute name=\"MessageFormatterClassName\">" + Quoting.class.getName() + "</attribute>");
		try {
			XPSubChannel3 client = TestServer.subscribe(10081, "CPDT", "1001");
			push(message("CPDT", "1001", "10000"));
			// The expected text is Quoting's output for the message 10000 pushed to a servant
			// whose user id is id.
			assertEquals("[10000] for id", ReliabilityProtocolTest.nextPush(client).getMessages().get(0));
			client.close();
		} finally {
			TestServer.stop();
		}
	}

	@Test
	public void eachPushedMessageProcessorIsGivenToTheServantAndCalledAfterThePush() throws Exception {
		File list = new File("SuccessMessageList.txt");
		// The names have no package, so the processor classes sit in the default package. Only the
		// sample writes SuccessMessageList.txt; for the dummy, the test checks only that the push
		// still arrives.
		for (String name : new String[] {"DummyPushedMessageProcessor", "PushedMessageProcessorSample"}) {
			list.delete();
			TestServer.start(FACTORY, FACTORY + "<attribute name=\"PushedMessageProcessorClassName\">" + name + "</attribute>");
			try {
				XPSubChannel3 client = TestServer.subscribe(10081, "CPDT", "1001");
				assertEquals(name, servant().pushedMessageProcessor.getClass().getName());
				push(message("CPDT", "1001", "10000"));
				assertEquals("10000", ReliabilityProtocolTest.nextPush(client).getMessages().get(0));
				client.close();
				if (name.equals("PushedMessageProcessorSample")) {
					assertTrue(read(list).contains("SUCCESS   USER ID :id Message Type :CPDT Message ID:1001"));
				}
			} finally {
				TestServer.stop();
				// The list is removed after each run, so the next run and later tests never read
				// an old entry.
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
			set.addMessage(message("CPDT", "1001", "1"));
			set.addMessage(message("CPDT", "1001", "2"));
			PushMessageProvider provider = TestServer.provider();
			provider.sendPushMessage(message("CPDT", "1001", "10000"));
			// A set is sent as well as a single message, so each message inside the set must be
			// recorded on its own line.
			provider.sendPushMessage(set);
			provider.close();
			String text = read(list);
			// The \r\n is matched as part of each line, so a value is checked whole: without it,
			// "Value: 1" would also match inside "Value: 10000".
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
		/**
		 * Builds a new list with one entry per input message, in the same order.
		 */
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

	private static MiPlatformPublisherServant servant() {
		MiPlatformPublisherService publisher = (MiPlatformPublisherService) TestServer.service("Publisher");
		for (PublishContainer container : publisher.getContainer()) {
			// Returns the first servant of the first container. The callers have subscribed
			// exactly one client by then, so this is that client's servant.
			for (Object servant : ((TobePublishContainerService) container).getMonitorablePublishServants()) {
				return (MiPlatformPublisherServant) servant;
			}
		}
		// Reached when no container holds a servant, for example before any client has logged in.
		throw new AssertionError("no servant");
	}

	private static void push(PushMessage message) throws Exception {
		PushMessageProvider provider = TestServer.provider();
		provider.sendPushMessage(message);
		provider.close();
	}

	/** The file a sample plug-in appends to, once it has something in it. */
	private static String read(File file) throws Exception {
		// Waits up to 2 s (20 × 100 ms) for the file to appear, then 200 ms more so that appends
		// still in progress can land. If the file never appears, readAllBytes throws.
		for (int i = 0; i < 20 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
