/*
 * Runs a second server as a child JVM from a temporary home, so two independent servers listen
 * side by side. In that home's definition, every >1008 text becomes >1009 and TCP/IP joining is
 * switched off. The test gives one PushMessageService configs for both provider ports and checks
 * that a set put on its queue reaches subscribers on each server. It then checks that the service
 * reaches the second server again after that server is killed and restarted.
 */
package com.alvavia.xpush.api;

import static com.alvavia.xpush.TestServer.*;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.fw.service.provider.PushMessageSet;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPSubChannel3;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** PushMessageService against two servers: the in-process one and a second server process with other ports (1009x for 1008x). */
public class PushMessageServiceTest {

	static File home;
	static Process second;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		home = Files.createTempDirectory("xpush-second").toFile();
		new File(home, "conf").mkdirs();
		new File(home, "log").mkdirs();
		String config = new String(Files.readAllBytes(new File(TestServer.CONFIG).toPath()), StandardCharsets.UTF_8);
		Files.write(new File(home, "conf/xpush_config.xml").toPath(),
				config.replace(">1008", ">1009").replace("JoinTcpipEnable\">true", "JoinTcpipEnable\">false") // no cluster
						.getBytes(StandardCharsets.UTF_8));
		// The second home needs user.properties beside its definition, so it is copied from the
		// first.
		Files.copy(new File(new File(TestServer.CONFIG).getParentFile(), "user.properties").toPath(), new File(home, "conf/user.properties").toPath());
		startSecond();
	}

	@AfterClass
	public static void stop() throws Exception {
		second.destroy();
		second.waitFor();
		TestServer.stop();
	}

	/** Starts the second server as its own process and waits for its provider port. */
	static void startSecond() throws Exception {
		second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dxpush.home=" + home,
				"-cp", System.getProperty("java.class.path"), "com.alvavia.xpush.server.XPushServer")
				.redirectErrorStream(true).redirectOutput(new File(home, "out.log")).start();
		// Polls the provider port every 100 ms and gives up after about 30 seconds (300 tries) or
		// as soon as the process has exited.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", 10092).close();
				return;
			} catch (java.io.IOException e) {
				assertTrue("second server did not start", i < 300 && second.isAlive());
				Thread.sleep(100);
			}
		}
	}

	static PushMessageSet set(String value) throws Exception {
		PushMessageSet set = new PushMessageSet();
		set.addMessage(message("OPDT", "ALL", value));
		return set;
	}

	@Test
	public void fansOutToEveryServerAndRestartsAProviderWhoseServerWentAway() throws Exception {
		XPSubChannel3 first = subscribe(10081, "OPDT", "ALL");
		XPSubChannel3 other = subscribe(10091, "OPDT", "ALL");
		PushMessageService service = PushMessageService.newInstance();
		service.addServerConfig("127.0.0.1", 10082, "push", "pw");
		service.addServerConfig("127.0.0.1", 10092, "push", "pw");
		service.startService();
		try {
			service.getQueue().put(set("both"));
			assertEquals("both", nextPush(first, 5000).getMessages().get(0));
			assertEquals("both", nextPush(other, 5000).getMessages().get(0));

			other.close();
			// Calling destroy and then waitFor makes sure the old process has ended before the new
			// one binds the same ports.
			second.destroy();
			second.waitFor();
			startSecond();
			other = subscribe(10091, "OPDT", "ALL");
			XPMessageData data = null;
			// Sets are put repeatedly, up to 50 tries with 200 ms waits, giving the service about
			// 10 seconds to reach the restarted server. Sets sent before that may never arrive, so
			// only the first arrival is checked.
			for (int i = 0; i < 50 && data == null; i++) {
				service.getQueue().put(set("again"));
				data = nextPush(other, 200);
			}
			assertNotNull("the provider to the restarted server was not restarted", data);
			assertEquals("again", data.getMessages().get(0));
		} finally {
			service.stopService();
			first.close();
			other.close();
		}
	}
}
