package com.alvavia.xpush.webpush;

import static org.junit.Assert.*;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.webpush.WebPushTest.WebSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A SockJS session ends when its client goes away, or sends nothing for longer than the Netty protocol's TimeOut. */
public class WebPushSessionEndTest {

	@BeforeClass
	public static void start() throws Exception {
		// TimeOut drops from 30000 to 1000 ms, so the silent session ends well inside the test's
		// 10 s limit.
		TestServer.start("<attribute name=\"TimeOut\">30000</attribute>", "<attribute name=\"TimeOut\">1000</attribute>");
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	@Test(timeout = 10000)
	public void sessionEndsWhenTheClientGoesAwayOrFallsSilent() throws Exception {
		WebSocket away = new WebSocket("away");
		String awayId = WebPushTest.login(away);
		away.channel.close();
		WebSocket silent = new WebSocket("silent");
		long start = System.currentTimeMillis(); // the timeout counts from the last frame the server got: the AUTH
		String silentId = WebPushTest.login(silent);
		// frame() only returns null once the server has closed the session. The next line checks
		// this did not happen before the 1000 ms TimeOut.
		assertNull(silent.frame());
		assertTrue(System.currentTimeMillis() - start >= 1000);
		// the server closes the session, then ejects its servant
		for (int i = 0; i < 20 && WebPushTest.publisher().findServant(silentId) != null; i++) {
			Thread.sleep(50);
		}
		assertNull(WebPushTest.publisher().findServant(awayId));
		assertNull(WebPushTest.publisher().findServant(silentId));
	}
}
