/*
 * Forms a two-member Hazelcast cluster: this JVM runs the shipped definition through TestServer,
 * and a child java process runs XPushServer from a temporary home whose config moves every port
 * text starting with 1008 to 1009. Setup waits until this server sees one other node and the child
 * listens on 10092. The test pushes through this server to a subscriber on the child's port 10091,
 * then ends the child and waits for this server to drop the node and its subscriber. Teardown
 * kills the child if still alive, stops this server and deletes the temporary home.
 */
package com.alvavia.xpush.service.node;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.api.PushMessageProvider;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPSubChannel3;
import com.alvavia.xpush.service.connection.ConnectionManagerService;
import com.alvavia.xpush.service.connection.User;
import com.alvavia.xpush.service.node.hazel.NodeManagerService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two servers joined by Hazelcast: this one from the shipped definition, the other a child java
 * process started the README's way from a copy of the home with other ports.
 */
public class ClusterTest {

	private static File home;
	private static Process second;

	@BeforeClass
	public static void start() throws Exception {
		// the first member waits 5 s before it lets another join: not in a test
		System.setProperty("hazelcast.wait.seconds.before.join", "0");
		TestServer.start();
		home = Files.createTempDirectory("xpush-second").toFile();
		File conf = new File(home, "conf");
		conf.mkdir();
		// replace(">1008", ">1009") rewrites every element text that begins with 1008, for example
		// 10081 to 10091 and 10082 to 10092, so the two servers do not share ports.
		String text = new String(Files.readAllBytes(new File(TestServer.CONFIG).toPath()), StandardCharsets.UTF_8);
		Files.write(new File(conf, "xpush_config.xml").toPath(),
				text.replace(">1008", ">1009").getBytes(StandardCharsets.UTF_8));
		// The child reads everything from its own conf directory, so user.properties is copied
		// next to the rewritten config.
		Files.copy(new File(new File(TestServer.CONFIG).getParentFile(), "user.properties").toPath(),
				new File(conf, "user.properties").toPath());
		// The child runs with this JVM's java and classpath, gets hazelcast.socket.bind.any=false,
		// and writes its output and errors to server.out in its home.
		second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dxpush.home=" + home,
				"-Dhazelcast.socket.bind.any=false", "-cp", System.getProperty("java.class.path"),
				"com.alvavia.xpush.server.XPushServer").redirectErrorStream(true)
				.redirectOutput(new File(home, "server.out")).start();
		waitFor(() -> nodeManager().getAnotherNodeCount() == 1 && listens(10092), "the second server did not join");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (second != null && second.isAlive()) {
			// waitFor after destroyForcibly makes sure the process has ended before its home is
			// deleted below.
			second.destroyForcibly().waitFor();
		}
		TestServer.stop();
		System.clearProperty("hazelcast.wait.seconds.before.join");
		// Sorting the walked paths in reverse order puts each file before its directory, so every
		// directory is already empty when delete reaches it.
		Files.walk(home.toPath()).sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	@Test
	public void aPushToOneServerReachesTheOthersSubscriberAndALeavingServerIsSeen() throws Exception {
		// The subscriber sits on the second server while the provider talks to this one, so the
		// data only arrives if the push crosses the cluster.
		XPSubChannel3 client = TestServer.subscribe(10091, "CPDT", "1001");
		PushMessageProvider provider = TestServer.provider();
		PushMessage pm = new PushMessage();
		pm.setTopicType("CPDT");
		pm.setTopicId("1001");
		pm.addData("10000");
		provider.sendPushMessage(pm);
		XPMessageData data = TestServer.nextPush(client, 5000);
		assertNotNull("no push arrived through the other server", data);
		assertEquals("10000", data.getMessages().get(0));
		provider.close();

		ConnectionManagerService connections = (ConnectionManagerService) TestServer.service("ConnectionManager");
		User user = new User();
		user.setUserID("id");
		// The user logged in on the other server counts as online here; after the child ends, this
		// server must see zero other nodes and then the user offline, each within 30 s.
		assertTrue("the other server's subscriber is not online here", connections.isOnline(user));
		second.destroy();
		waitFor(() -> nodeManager().getAnotherNodeCount() == 0, "the second server's leaving was not seen");
		waitFor(() -> !connections.isOnline(user), "the leaving server's subscriber stayed online");
		client.close();
		second.waitFor();
	}

	private static NodeManagerService nodeManager() {
		return (NodeManagerService) TestServer.service("NodeManager");
	}

	private static boolean listens(int port) {
		try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
			return true;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/**
	 * Polls every 100 ms and fails with the given message once 30 s pass without the condition
	 * holding.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition, String failure) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(failure, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
