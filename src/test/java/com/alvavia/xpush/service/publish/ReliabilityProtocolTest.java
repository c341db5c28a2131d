/*
 * Tests the Reliability protocol of the unmodified definition on port 10081, both through the
 * XPSubChannel3 client and through hand-built frames. The write and read helpers encode and decode
 * version-2 frames and are shared with the keep-alive and recover tests; nextPush is shared with
 * the plug-in tests. One test takes a session through subscribe, unsubscribe, keep-alive and bye.
 * The others check the refusals for a command sent before AUTH and for a frame of version 0.
 */
package com.alvavia.xpush.service.publish;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPSubChannel3;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Reliability protocol (v2 frames, port 10081) of the shipped definition. */
public class ReliabilityProtocolTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	@Test
	public void subscriberAddsDeletesKeepsAndSaysBye() throws Exception {
		XPSubChannel3 client = XPSubChannel3.open();
		client.connect("127.0.0.1", 10081);
		client.login("id", "pw");
		// The NoWait calls only send, so each reply is read afterwards as the next message by
		// assertReply.
		client.subscribeNoWait("CPDT", "1001");
		assertReply(client, Constants.Action.ADDF, "OK");
		client.subscribeNoWait("CPDT", "1003");
		assertReply(client, Constants.Action.ADDF, "OK");

		PushMessageProvider provider = TestServer.provider();
		// 1002 is not subscribed and goes first, so the next push seen must carry 1001.
		push(provider, "1002");
		push(provider, "1001");
		assertEquals("1001", nextPush(client).getTopicId());

		client.unsubscribeNoWait("CPDT", "1001");
		assertReply(client, Constants.Action.DELF, "OK");
		// After DELF, 1001 is no longer delivered, so the next push seen must be 1003.
		push(provider, "1001");
		push(provider, "1003");
		assertEquals("1003", nextPush(client).getTopicId());
		provider.close();

		client.keepaliveNoWait();
		assertEquals(Constants.Action.KEEP, client.message(new XPMessage(), 5000).getHeader().getAction());
		client.byeNoWait();
		assertEquals(Constants.Action.BYEC, client.message(new XPMessage(), 5000).getHeader().getAction());
		client.close();
	}

	@Test
	public void commandBeforeAuthIsAnsweredNoSession() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 10081)) {
			write(socket, 2, "ADDF", "CPDT", "1001");
			assertEquals(Arrays.asList("ADDF", "NG", Constants.RESPONSE_NO_SESSION_STRING, "CPDT", "1001"), read(socket));
		}
	}

	@Test
	public void frameOfAnotherVersionIsRefused() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 10081)) {
			write(socket, 0, "AUTH", "id", "pw");
			assertEquals(Arrays.asList("AUTH", "NG", Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING), read(socket));
		}
	}

	private static void push(PushMessageProvider provider, String topicId) throws Exception {
		PushMessage message = new PushMessage();
		message.setTopicType("CPDT");
		message.setTopicId(topicId);
		message.addData("price of " + topicId);
		provider.sendPushMessage(message);
	}

	static XPMessageData nextPush(XPSubChannel3 client) throws Exception {
		// Waits at most 5000 ms; a null result means no push arrived and fails here.
		XPMessageData data = TestServer.nextPush(client, 5000);
		assertNotNull("no push arrived", data);
		return data;
	}

	private static void assertReply(XPSubChannel3 client, Constants.Action action, String result) throws Exception {
		XPMessage message = client.message(new XPMessage(), 5000);
		assertNotNull("no reply", message);
		assertEquals(action, message.getHeader().getAction());
		// The result code is the first field of the reply's first data entry.
		assertEquals(result, message.getDatas().get(0).getMessages().get(0));
	}

	/** Writes a v2 frame as the raw-frame samples do: 2-byte version, 4-byte length, action, fields, FF. */
	public static void write(Socket socket, int version, String action, String... fields) throws IOException {
		StringBuilder body = new StringBuilder(action);
		for (int i = 0; i < fields.length; i++) {
			// Fields are joined by 0x11, with no separator between the action and the first field.
			// For example, AUTH with id and pw gives the body AUTHid, 0x11, pw, FF, which is 10
			// bytes.
			body.append(i == 0 ? "" : "\u0011").append(fields[i]);
		}
		byte[] bytes = body.append('\u00ff').toString().getBytes(StandardCharsets.ISO_8859_1);
		OutputStream out = socket.getOutputStream();
		// ByteBuffer is big-endian by default. The AUTH example becomes 00 02, 00 00 00 0A, then
		// the 10 body bytes, 16 bytes in all.
		out.write(ByteBuffer.allocate(6 + bytes.length).putShort((short) version).putInt(bytes.length).put(bytes).array());
		out.flush();
	}

	/** Reads a v2 frame: its action, then its fields (an empty list for KEEP). */
	public static List<String> read(Socket socket) throws IOException {
		socket.setSoTimeout(5000);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// Any reply whose version is not 2 fails here. readInt is big-endian, which matches how
		// write encodes the length.
		assertEquals(2, in.readShort());
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		List<String> frame = new ArrayList<String>();
		// A one-byte body (just the FF terminator) is a KEEP reply and yields an empty list.
		if (body.length > 1) {
			// The text skips the 4-byte action and the final terminator byte, and is split on 0x11
			// or 0x12. For example, ADDFOK, 0x11, NOTI, 0x11, TOBE, FF reads as ADDF, OK, NOTI,
			// TOBE.
			String text = new String(body, 4, body.length - 5, StandardCharsets.ISO_8859_1);
			frame.add(new String(body, 0, 4, StandardCharsets.ISO_8859_1));
			if (!text.isEmpty()) {
				frame.addAll(Arrays.asList(text.split("[\u0011\u0012]")));
			}
		}
		return frame;
	}
}
