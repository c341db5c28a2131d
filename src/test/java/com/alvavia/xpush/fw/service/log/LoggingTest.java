/*
 * Writes records through the definition's Log service and through slf4j, and checks what
 * LogDispatcherService passes to a processor registered by the test. The server is started once
 * for the class and stopped after it.
 */
package com.alvavia.xpush.fw.service.log;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.service.logDispatch.LogDispatcherService;
import com.alvavia.xpush.service.logDispatch.LogParser;

import jp.ossc.nimbus.service.log.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/** The Log service of the shipped definition: its records as the LogDispatcher hands them on, slf4j. */
public class LoggingTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() {
		TestServer.stop();
	}

	@Test
	public void aRecordReachesTheRegisteredProcessorsAndSlf4jArgumentsAreFilledIn() throws Exception {
		List<String> lines = new CopyOnWriteArrayList<String>();
		// Lines from the server itself also reach the processor, so every record in this test
		// carries a nanoTime marker, and lines without it are dropped below.
		LogDispatcherService.register(lines::add);
		String marker = "logging test " + System.nanoTime();
		Logger log = (Logger) TestServer.service("Log");
		log.write("ERROR", marker + "\n\nafter a blank line", new IllegalStateException("boom"));
		log.write("DEBUG", marker + " debug");
		LoggerFactory.getLogger(LoggingTest.class).warn("{} slf4j {}", marker, 7);

		lines.removeIf(line -> !line.contains(marker));
		// Only two lines are expected, the ERROR record and the slf4j warning, so the DEBUG record
		// must not reach the processors; the warning's two {} placeholders must be filled with the
		// marker and 7.
		assertEquals(2, lines.size());
		assertTrue(LogParser.ParseLogIntoLogEvent(lines.get(0)).toString().contains("level=ERROR, message=" + marker));
		assertTrue(lines.get(1), lines.get(1).endsWith("[WARN]" + marker + " slf4j 7"));
	}
}
