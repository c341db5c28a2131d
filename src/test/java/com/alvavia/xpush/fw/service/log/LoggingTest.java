package com.alvavia.xpush.fw.service.log;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.service.logDispatch.LogDispatcherService;
import com.alvavia.xpush.service.logDispatch.LogParser;
import com.alvavia.xpush.service.webMonitor.MonitorLog;
import com.nexacro.xapi.data.DataSet;
import com.nexacro.xapi.data.PlatformData;

import jp.ossc.nimbus.service.log.Logger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/** The Log service of the shipped definition: log/xpush.log as the web monitor's MonitorLog reads it, the LogDispatcher, slf4j. */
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
	public void aRecordReachesMonitorLogWithItsContinuationLinesAndTheRegisteredProcessors() throws Exception {
		List<String> lines = new CopyOnWriteArrayList<String>();
		LogDispatcherService.register(lines::add);
		String marker = "logging test " + System.nanoTime();
		Logger log = (Logger) TestServer.service("Log");
		log.write("ERROR", marker + "\n\nafter a blank line", new IllegalStateException("boom"));
		log.write("DEBUG", marker + " debug");
		LoggerFactory.getLogger(LoggingTest.class).warn(marker + " slf4j");

		lines.removeIf(line -> !line.contains(marker));
		assertEquals(2, lines.size());
		assertTrue(LogParser.ParseLogIntoLogEvent(lines.get(0)).toString().contains("level=ERROR, message=" + marker));
		assertTrue(lines.get(1).endsWith("[WARN]" + marker + " slf4j"));

		DataSet rows = monitorLog();
		int error = find(rows, "[ERROR]" + marker);
		assertEquals("0", rows.getString(error, "id"));
		String continuation = rows.getString(error, "description2");
		assertTrue(continuation, continuation.startsWith("\n\nafter a blank line\njava.lang.IllegalStateException: boom\n\tat "));
		assertEquals("10", rows.getString(find(rows, "[WARN]" + marker + " slf4j"), "id"));
		assertEquals(-1, find(rows, marker + " debug"));
	}

	private static int find(DataSet rows, String end) {
		int row = rows.getRowCount() - 1;
		while (row >= 0 && !rows.getString(row, "description").endsWith(end)) {
			row--;
		}
		return row;
	}

	/** MonitorLog's command 0 (the first page of log/xpush.log) as the web monitor calls it. */
	private static DataSet monitorLog() throws Exception {
		MonitorLog servlet = new MonitorLog();
		ServletContext context = proxy(ServletContext.class, "getAttribute", 1000000);
		servlet.init(proxy(ServletConfig.class, "getServletContext", context));
		byte[] body = ("<Root><Dataset id=\"IN_XPUSH_LOGFILENAME_DS\"><ColumnInfo><Column id=\"page\" type=\"STRING\" size=\"9\"/>"
				+ "</ColumnInfo><Rows><Row><Col id=\"page\">0</Col></Row></Rows></Dataset></Root>").getBytes(StandardCharsets.UTF_8);
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(LoggingTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
					switch (m.getName()) {
					case "getSession": return proxy(HttpSession.class, "getAttribute", "admin");
					case "getParameter": return "0";
					case "getInputStream": return new ServletInputStream() {
						public int read() {
							return in.read();
						}
					};
					default: return null;
					}
				});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpServletResponse response = proxy(HttpServletResponse.class, "getOutputStream", new ServletOutputStream() {
			public void write(int b) {
				out.write(b);
			}
		});
		servlet.service((javax.servlet.ServletRequest) request, response);
		return PlatformData.loadXml(new ByteArrayInputStream(out.toByteArray())).getDataSet("OUT_XPUSH_LOG_DS");
	}

	/** An interface whose method of that name returns the value, every other method null. */
	private static <T> T proxy(Class<T> type, String method, Object value) {
		return type.cast(Proxy.newProxyInstance(LoggingTest.class.getClassLoader(), new Class<?>[] {type},
				(p, m, a) -> method.equals(m.getName()) ? value : null));
	}
}
