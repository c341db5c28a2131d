/*
 * Treats browsers as SockJS subscribers of the web publisher, over both websocket and
 * xhr-streaming. Session gives both transports one interface: the subclasses supply send and next,
 * frame skips heartbeats, and message unwraps an "a" frame into a map. subscribeAndReceive runs
 * the same script on each transport. The static helpers login, push, publisher and post are also
 * used by the other test classes in this package.
 */
package com.alvavia.xpush.webpush;

import static org.junit.Assert.*;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.service.publish.MiPlatformPublisherService;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Browsers as subscribers: SockJS over websocket and xhr-streaming on the web publisher of the shipped definition. */
public class WebPushTest {

	/**
	 * SockJS paths are base, server segment "000", session id, then the transport.
	 */
	static final String BASE = "http://127.0.0.1:10080/XPUSH/000/";
	static final ObjectMapper mapper = new ObjectMapper();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	/** One SockJS session as a browser sees it: send JSON actions, read the frames (heartbeats skipped; null once it ended). */
	abstract static class Session {
		/**
		 * Sends one JSON action, written with single quotes.
		 */
		abstract void send(String json) throws Exception;

		/**
		 * The next raw frame, or null once the session has ended.
		 */
		abstract String next() throws Exception;

		String frame() throws Exception {
			String frame;
			do {
				frame = next();
			} while (frame != null && frame.matches("h+"));
			return frame;
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> message() throws Exception {
			String frame = frame();
			assertTrue("not a message frame: " + frame, frame != null && frame.startsWith("a"));
			// An "a" frame holds a JSON array of strings, and only its first element is parsed as
			// an object. For example, a["{\"Action\":\"KEEP\"}"] becomes {Action=KEEP}.
			return mapper.readValue(mapper.readValue(frame.substring(1), String[].class)[0], Map.class);
		}

		static String body(String json) throws Exception {
			// Turns single quotes into double quotes and wraps the action in a one-element array,
			// the form SockJS expects for a sent message.
			return mapper.writeValueAsString(new String[] { json.replace('\'', '"') });
		}
	}

	static class WebSocket extends Session {
		/**
		 * Filled by the Netty event loop thread and drained by the test thread.
		 */
		final BlockingQueue<String> frames = new LinkedBlockingQueue<String>();
		final Channel channel;

		WebSocket(String session) throws Exception {
			// One single-thread event loop for each connection, shut down when its channel closes.
			final EventLoopGroup group = new NioEventLoopGroup(1);
			final URI uri = new URI("ws://127.0.0.1:10080/XPUSH/000/" + session + "/websocket");
			channel = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					// The HTTP codec and aggregator carry the upgrade handshake; the protocol
					// handler performs it and handles control frames; the last handler queues each
					// text frame.
					ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(65536),
							new WebSocketClientProtocolHandler(uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders(), 65536),
							new SimpleChannelInboundHandler<TextWebSocketFrame>() {
								@Override
								protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
									frames.add(frame.text());
								}

								@Override
								public void channelInactive(ChannelHandlerContext ctx) {
									// A queue cannot hold null, so an empty string marks the end
									// of the connection and next turns it back into null.
									frames.add("");
								}
							});
				}
			}).connect(uri.getHost(), uri.getPort()).sync().channel();
			channel.closeFuture().addListener(f -> group.shutdownGracefully());
		}

		void send(String json) throws Exception {
			channel.writeAndFlush(new TextWebSocketFrame(body(json)));
		}

		String next() throws Exception {
			// Waits up to 5 seconds, and fails the test on silence, so that silence is never taken
			// for an ended session.
			String frame = frames.poll(5, TimeUnit.SECONDS);
			assertNotNull("no frame", frame);
			return frame.isEmpty() ? null : frame;
		}
	}

	static class XhrStreaming extends Session {
		final String session;
		final HttpURLConnection stream;
		final BufferedReader in;

		XhrStreaming(String session) throws Exception {
			this.session = session;
			// Getting the input stream sends the streaming POST and keeps its response open for
			// reading frames.
			stream = post(session + "/xhr_streaming", null);
			in = new BufferedReader(new InputStreamReader(stream.getInputStream(), StandardCharsets.UTF_8));
		}

		void send(String json) throws Exception {
			// xhr_send answers 204 when the session accepts the message.
			assertEquals(204, post(session + "/xhr_send", body(json)).getResponseCode());
		}

		/** The server ends a stream by closing the connection, without a last chunk. */
		String next() throws Exception {
			try {
				// Each line of the stream is one frame.
				return in.readLine();
			} catch (SocketTimeoutException e) {
				throw e;
			} catch (IOException e) {
				return null;
			}
		}
	}

	static HttpURLConnection post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		c.setRequestMethod("POST");
		// Bounds every read so that a silent stream fails instead of hanging.
		c.setReadTimeout(5000);
		// Without a body the POST is sent empty.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return c;
	}

	static void push(String... topicIds) throws Exception {
		// Sends one CPDT message with a single data item per topic id, then closes the provider.
		PushMessageProvider provider = TestServer.provider();
		for (String topicId : topicIds) {
			PushMessage pm = new PushMessage();
			pm.setTopicType("CPDT");
			pm.setTopicId(topicId);
			pm.addData("10000");
			provider.sendPushMessage(pm);
		}
		provider.close();
	}

	static MiPlatformPublisherService publisher() {
		return (MiPlatformPublisherService) TestServer.service("Publisher");
	}

	static String login(Session session) throws Exception {
		// Every SockJS session starts with the open frame "o".
		assertEquals("o", session.frame());
		session.send("{'Action':'AUTH','ID':'id','PW':'pw'}");
		Map<String, Object> auth = session.message();
		assertEquals("OK", auth.get("Result"));
		// The SessionID is the key other tests pass to findServant.
		return (String) auth.get("SessionID");
	}

	/** Wrong password: NG and the session ends. Then a login subscribes, gets the pushes of its topics only, keeps alive and says bye. */
	static void subscribeAndReceive(Session bad, Session session) throws Exception {
		assertEquals("o", bad.frame());
		bad.send("{'Action':'AUTH','ID':'id','PW':'wrong'}");
		assertEquals("NG", bad.message().get("Result"));
		// After NG the server ends the session, so the next frame is the end.
		assertNull(bad.frame());

		String sessionId = login(session);
		session.send("{'Action':'ADDF','TopicType':'CPDT','TopicId':'1001'}");
		assertEquals("OK", session.message().get("Result"));
		session.send("{'Action':'ADDF','TopicType':'CPDT','TopicId':'1002'}");
		assertEquals("OK", session.message().get("Result"));
		session.send("{'Action':'DELF','TopicType':'CPDT','TopicId':'1002'}");
		Map<String, Object> delf = session.message();
		assertEquals("DELF", delf.get("Action"));
		assertEquals("OK", delf.get("Result"));

		// The topics are pushed in order: 1002 was removed and 1003 was never added. The next
		// message being 1001 therefore shows that neither of the others was delivered.
		push("1002", "1003", "1001");
		Map<String, Object> pushed = session.message();
		assertEquals("PUSH", pushed.get("Action"));
		assertEquals("1001", pushed.get("TopicId"));
		assertEquals(Arrays.asList("10000"), pushed.get("Message"));

		session.send("{'Action':'KEEP'}");
		assertEquals("KEEP", session.message().get("Action"));
		session.send("{'Action':'BYEC'}");
		assertEquals("BYEC", session.message().get("Action"));
		// After BYEC the server sends the SockJS close frame with code 1000.
		assertEquals("c[1000,\"Go away!\"]", session.frame());
		assertNull(publisher().findServant(sessionId));
	}

	@Test
	public void websocketSubscriberReceivesPushesOfItsTopics() throws Exception {
		subscribeAndReceive(new WebSocket("ws-bad"), new WebSocket("ws"));
	}

	@Test
	public void xhrStreamingSubscriberReceivesPushesOfItsTopics() throws Exception {
		XhrStreaming xhr = new XhrStreaming("xhr");
		subscribeAndReceive(new XhrStreaming("xhr-bad"), xhr);
		// After the close frame the server closes the stream, so the next read gives null.
		assertNull("the stream goes on after its close frame", xhr.frame());
	}

	@Test
	public void unknownRoutesAndFramesForAClosedSessionAreNotFound() throws Exception {
		// Both an unknown transport and a path outside the XPUSH prefix answer 404.
		assertEquals(404, ((HttpURLConnection) new URL(BASE + "s/jsonp").openConnection()).getResponseCode());
		assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:10080/other/info").openConnection()).getResponseCode());

		XhrStreaming gone = new XhrStreaming("gone");
		String sessionId = login(gone);
		// Dropping the stream ends the session. The loop waits up to 5 seconds for the servant to
		// go, then checks that sending to that session answers 404.
		gone.stream.disconnect();
		for (int i = 0; i < 50 && publisher().findServant(sessionId) != null; i++) {
			Thread.sleep(100);
		}
		assertNull(publisher().findServant(sessionId));
		assertEquals(404, post("gone/xhr_send", Session.body("{'Action':'KEEP'}")).getResponseCode());
	}

	@Test
	public void jsonWithoutAnActionIsDroppedAndTheSessionGoesOn() throws Exception {
		WebSocket session = new WebSocket("no-action");
		login(session);
		// This action has no Action field. The next message being the KEEP reply shows it was
		// dropped without a reply and without ending the session.
		session.send("{'TopicType':'CPDT','TopicId':'1001'}");
		session.send("{'Action':'KEEP'}");
		assertEquals("KEEP", session.message().get("Action"));
		session.channel.close();
	}

	@Test(timeout = 20000)
	public void sampleClientLogsInAndReceivesPushes() throws Exception {
		// Runs the sample client in its own JVM on this test's classpath, with host and port as
		// arguments; stderr is merged into the output read below.
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"v26x.WebSocketClient", "127.0.0.1", "10080").redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			String line;
			// Skips output until the subscription line; line is null if the process ends first.
			while ((line = out.readLine()) != null && !line.equals("ADDF : OK, TopicType:CPDT, TopicId:1001")) {
			}
			assertNotNull("the sample did not subscribe", line);
			push("1001");
			while ((line = out.readLine()) != null && !line.startsWith("[READ MESSAGE]")) {
			}
			assertEquals("[READ MESSAGE] -> Action:PUSH, TopicType:CPDT, TopicId:1001, Message:[10000]", line);
		} finally {
			// Kills the sample even when an assertion fails.
			client.destroy();
		}
	}
}
