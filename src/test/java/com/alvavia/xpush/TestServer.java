/*
 * Starts and stops the server through the PushServer service manager and builds the client objects
 * the tests share: a subscriber with one topic, a provider on port 10082, and push messages. start
 * either uses the definition under xpush.home or writes an edited copy to a temporary file. stop
 * and service must come after start, since both look the manager up by name.
 */
package com.alvavia.xpush;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPSubChannel3;
import com.alvavia.xpush.server.XPushServer;

import jp.ossc.nimbus.core.ServiceManagerFactory;

/** Starts the server from the shipped definition, or from a copy with some text replaced (pairs of from, to). */
public class TestServer {

	/**
	 * If xpush.home is not set, the path begins with null, so the tests need that system property.
	 */
	public static final String CONFIG = System.getProperty("xpush.home") + "/conf/xpush_config.xml";

	public static void start(String... replacements) throws Exception {
		String config = CONFIG;
		if (replacements.length > 0) {
			String text = new String(Files.readAllBytes(new File(CONFIG).toPath()), StandardCharsets.UTF_8);
			// Pairs are applied in order, each to the text the earlier pairs left, and replace
			// changes every occurrence, not only the first.
			for (int i = 0; i < replacements.length; i += 2) {
				// A missing from-text is an error rather than a silent no-op, so a test cannot run
				// against an unedited definition.
				if (!text.contains(replacements[i])) {
					throw new IllegalArgumentException(replacements[i] + " is not in the definition");
				}
				text = text.replace(replacements[i], replacements[i + 1]);
			}
			File file = File.createTempFile("xpush_config", ".xml");
			// The copy is removed when the JVM exits, not at stop.
			file.deleteOnExit();
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			config = file.getPath();
		}
		// The constructor alone starts the server; the object itself is not kept.
		new XPushServer(config);
	}

	public static void stop() {
		ServiceManagerFactory.findManager("PushServer").destroy();
	}

	public static Object service(String name) {
		return ServiceManagerFactory.findManager("PushServer").getServiceObject(name);
	}

	/** A subscriber logged in as id/pw on that port, with that topic added. */
	public static XPSubChannel3 subscribe(int port, String type, String id) throws Exception {
		XPSubChannel3 client = XPSubChannel3.open();
		client.connect("127.0.0.1", port);
		client.login("id", "pw");
		client.subscribeNoWait(type, id);
		// subscribeNoWait does not wait, so the ADDF reply is read here within 5000 ms, confirming
		// the topic was added before any push is sent.
		assertEquals(Constants.Action.ADDF, client.message(new XPMessage(), 5000).getHeader().getAction());
		return client;
	}

	/** The data of the next PUSH, or null when none comes within the timeout. */
	public static XPMessageData nextPush(XPSubChannel3 client, long timeout) throws Exception {
		XPMessage message;
		// Messages other than PUSH are skipped. Each wait gets the full timeout again, so the
		// total wait can exceed it.
		do {
			message = client.message(new XPMessage(), timeout);
			if (message == null) {
				return null;
			}
		} while (message.getHeader().getAction() != Constants.Action.PUSH);
		// Only the first data block of the message is returned.
		return message.getDatas().get(0);
	}

	/** A provider logged in as id/pw on 10082. */
	public static PushMessageProvider provider() throws Exception {
		PushMessageProvider provider = new PushMessageProvider();
		provider.connect("127.0.0.1", 10082, "id", "pw");
		return provider;
	}

	/** A RELI to NOTI/ALL. */
	public static PushMessage reli(String value) throws Exception {
		PushMessage pm = message("NOTI", "ALL", value);
		pm.setActionType(Constants.ACTION_RELI_STRING);
		return pm;
	}

	public static PushMessage message(String type, String id, String value) throws Exception {
		PushMessage pm = new PushMessage();
		pm.setMessageType(type);
		pm.setMessageId(id);
		pm.addData(value);
		return pm;
	}
}
