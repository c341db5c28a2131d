/*
 * Runs the web management servlets over HTTP against a server built in-process from a temporary
 * copy of the home directory. start copies the definition, user and version files into the copy,
 * writes a known old log there, points the xpush.home property at the copy, builds the server and
 * starts the management web server on its Publisher service; stop undoes these steps. Each request
 * is nexacro PlatformData XML sent by post, which carries the session cookie from one call to the
 * next, and call parses the XML reply. Most tests log in first; the last one first checks every
 * page without a session.
 */
package com.alvavia.xpush.service.webMonitor;

import static org.junit.Assert.*;

import com.alvavia.xpush.server.XPushServer;
import com.alvavia.xpush.service.monitor.PushMonitorService;
import com.alvavia.xpush.service.publish.MiPlatformPublisherService;
import com.nexacro.xapi.data.DataSet;
import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.datatype.PlatformDataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jp.ossc.nimbus.core.ServiceManagerFactory;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web monitor over HTTP on the Publisher's WebPort, the server started as XPushServer.main does it, from a copy
 * of the shipped home (definition, users, version, log directory) so that saving the configuration rewrites the copy.
 */
public class WebMonitorTest {

	/**
	 * Two entries, the first followed by a tab-indented continuation line. The log page test
	 * expects that continuation in the first row's description2, and download must return this
	 * text unchanged. Its length stands for the file size because every character is ASCII, so
	 * chars and bytes agree.
	 */
	private static final String OLD_LOG = "[2026/01/01 00:00:00.000][ERROR]failed\n\tat somewhere\n[2026/01/01 00:00:01.000][WARN]late\n";
	/**
	 * Login rows give the JMX port, an empty JMX id and password, then the push id and password.
	 */
	private static final String LOGIN_COLUMNS = "JMXPORT,JMXID,JMXPASSWD,XPUSHID,XPUSHPASSWD";

	/**
	 * Kept so stop can restore the property, and used as the source of the copied files.
	 */
	private static String shippedHome;
	private static Path home;
	/**
	 * Stopped in stop before the service manager is destroyed.
	 */
	private static org.mortbay.jetty.Server web;

	/**
	 * The "name=value" part of the last Set-Cookie. JUnit builds a new instance for each test, so
	 * every test starts without a session.
	 */
	private String cookie;

	@BeforeClass
	public static void start() throws Exception {
		shippedHome = System.getProperty("xpush.home");
		home = Files.createTempDirectory("xpush-home");
		Files.createDirectories(home.resolve("conf"));
		Files.createDirectories(home.resolve("log"));
		Files.createDirectories(home.resolve("V13PushManager/V13PushManager"));
		for (String file : new String[] {"conf/xpush_config.xml", "conf/user.properties", "version.properties"}) {
			Files.copy(Paths.get(shippedHome, file), home.resolve(file));
		}
		Files.write(home.resolve("log/old.log"), OLD_LOG.getBytes(StandardCharsets.UTF_8));
		// Set before the server is built, so the log directory the log pages list is the one in
		// the copy, which is where old.log is.
		System.setProperty("xpush.home", home.toString());
		// The server object is not kept; its services are reached through ServiceManagerFactory
		// under the manager name "PushServer". Saving the configuration rewrites this copied
		// definition, which configurationIsReadSavedToTheDefinitionAndReloaded reads back.
		new XPushServer(home.resolve("conf/xpush_config.xml").toString());
		web = XPushServer.WebManagementStart((MiPlatformPublisherService) ServiceManagerFactory.getServiceObject("PushServer", "Publisher"));
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
		// Destroys the services the constructor registered, after the web server has stopped.
		ServiceManagerFactory.findManager("PushServer").destroy();
		System.setProperty("xpush.home", shippedHome);
		FileUtils.deleteDirectory(home.toFile());
	}

	/** One request dataset: columns comma separated, one comma separated line of values per row. */
	private static PlatformData request(String name, String columns, String... rows) {
		DataSet ds = new DataSet();
		ds.setName(name);
		String[] names = columns.split(",");
		for (String column : names) {
			ds.addColumn(column, PlatformDataType.STRING);
		}
		for (String row : rows) {
			int r = ds.newRow();
			// The limit -1 keeps trailing empty values. For example, "PushMonitor,Port,10093,,,"
			// gives six values for six columns; without it the array would hold three and
			// values[c] would run past its end.
			String[] values = row.split(",", -1);
			for (int c = 0; c < names.length; c++) {
				ds.set(r, names[c], values[c]);
			}
		}
		PlatformData data = new PlatformData();
		data.addDataSet(ds);
		return data;
	}

	private HttpURLConnection post(String servletAndQuery, PlatformData body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:10084/xpush/" + servletAndQuery).openConnection();
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		c.setDoOutput(true);
		// Setting doOutput makes HttpURLConnection send a POST; a null body is sent as zero bytes.
		c.getOutputStream().write(body == null ? new byte[0] : body.saveXml().getBytes(StandardCharsets.UTF_8));
		// Reading a header sends the request and waits for the response. Only the text before the
		// first ';' is kept, so "ID=abc; Path=/" becomes "ID=abc".
		String set = c.getHeaderField("Set-Cookie");
		if (set != null) {
			cookie = set.substring(0, set.indexOf(';'));
		}
		return c;
	}

	private PlatformData call(String servletAndQuery, PlatformData body) throws Exception {
		try (InputStream in = post(servletAndQuery, body).getInputStream()) {
			return PlatformData.loadXml(in);
		}
	}

	private String download(String fileName) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The file name goes into the query as given, without encoding, so path separators reach
		// the servlet unchanged.
		try (InputStream in = post("MonitorLog?command=3&filename=" + fileName, null).getInputStream()) {
			// Reads single bytes until read returns -1 at the end of the stream.
			for (int b; (b = in.read()) >= 0;) {
				bytes.write(b);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String code(PlatformData reply) {
		// In these tests "0" means success, "-1" a refused login and "9" no live session.
		return reply.getVariableList().getString("ErrorCode");
	}

	/** The description of the row of that name in a (name, description) dataset. */
	private static String described(PlatformData reply, String dataSet, String name) {
		DataSet ds = reply.getDataSet(dataSet);
		for (int i = 0; i < ds.getRowCount(); i++) {
			if (name.equals(ds.getString(i, "name"))) {
				return ds.getString(i, "description");
			}
		}
		// fail throws, so the return below exists only for the compiler.
		fail("no row " + name + " in " + dataSet);
		return null;
	}

	private void login() throws Exception {
		assertEquals("0", code(call("MonitorLogin", request("IN_XPUSH_LOGIN_SERVER_DS", LOGIN_COLUMNS, "10085,,,push,pw"))));
	}

	@Test
	public void sessionServesInformationAndMonitoringUntilLogout() throws Exception {
		// A wrong push password is refused with -1 and a message, and no session is opened.
		PlatformData refused = call("MonitorLogin", request("IN_XPUSH_LOGIN_SERVER_DS", LOGIN_COLUMNS, "10085,,,push,wrong"));
		assertEquals("-1", code(refused));
		assertEquals("xpush id password false", refused.getVariableList().getString("ErrorMsg"));
		login();

		PlatformData information = call("MonitorInformation", null);
		assertEquals("0", code(information));
		// The version comes from the copied version.properties.
		assertEquals("2.6.0.", described(information, "OUT_XPUSH_INFORMATION_SERVER_DS", "Version"));
		assertNotNull(described(information, "OUT_XPUSH_INFORMATION_SERVER_DS", "Timer start"));
		assertNotNull(described(information, "OUT_XPUSH_INFORMATION_JVM_DS", "ClassPath"));

		PlatformData figures = call("MonitorMonitoring", null);
		// Both figures follow from the shipped definition: two containers, and no provider is
		// connected during this test.
		assertEquals("2", described(figures, "OUT_XPUSH_MONITOR_PUBLISHER_DS", "Container Count"));
		assertEquals(0, figures.getDataSet("OUT_XPUSH_MONITOR_PROVIDER_DS").getRowCount());
		// eachContainerNumber picks which container's settings come back in
		// OUT_XPUSH_MONITOR_CONTAINER_DS.
		PlatformData container = call("MonitorMonitoring?eachContainerNumber=2", null);
		assertEquals("10000", described(container, "OUT_XPUSH_MONITOR_CONTAINER_DS", "poolKeepAliveTime"));

		assertEquals("logout success", call("MonitorLogout", null).getVariableList().getString("ErrorMsg"));
		// The cookie is still sent, but after logout it no longer opens a session, so the answer
		// is "9".
		assertEquals("9", code(call("MonitorInformation", null)));
	}

	@Test
	public void logPagesFileListAndDownloadComeFromTheLogDirectory() throws Exception {
		login();
		DataSet files = call("MonitorLog?command=1", null).getDataSet("OUT_XPUSH_LOGFILELIST_DS");
		String listed = "";
		for (int i = 0; i < files.getRowCount(); i++) {
			listed += files.getString(i, "filename") + "=" + files.getString(i, "filesize") + ";";
		}
		// Sizes are listed as "<n> byte". xpush.log is the file the running server writes, so it
		// is listed beside the planted file.
		assertTrue(listed, listed.contains("old.log=" + OLD_LOG.length() + " byte;") && listed.contains("xpush.log="));

		PlatformData page = call("MonitorLog?command=2", request("IN_XPUSH_LOGFILENAME_DS", "filename,page", "old.log,0"));
		assertEquals("1", page.getVariableList().getString("pageCount"));
		DataSet lines = page.getDataSet("OUT_XPUSH_LOGNAME_DS");
		// One row per entry. The tab line is not a row of its own; it is attached, with its
		// newline, to the first entry's description2.
		assertEquals(2, lines.getRowCount());
		assertEquals("0", lines.getString(0, "id"));
		assertEquals("\n\tat somewhere", lines.getString(0, "description2"));
		assertEquals("[2026/01/01 00:00:01.000][WARN]late", lines.getString(1, "description"));
		assertEquals("10", lines.getString(1, "id"));

		// An empty filename with command=0 pages the log the running server writes, so it holds
		// the publisher's startup line.
		DataSet today = call("MonitorLog?command=0", request("IN_XPUSH_LOGFILENAME_DS", "filename,page", ",0")).getDataSet("OUT_XPUSH_LOG_DS");
		String todayLines = "";
		for (int i = 0; i < today.getRowCount(); i++) {
			todayLines += today.getString(i, "description");
		}
		assertTrue(todayLines, todayLines.contains("[INFO]publisher server started"));

		assertEquals(OLD_LOG, download("old.log"));
	}

	@Test
	public void configurationIsReadSavedToTheDefinitionAndReloaded() throws Exception {
		login();
		// Each row is concatenated so that unused columns add nothing. A plain setting reads
		// "PushMonitor.Port=10083;", and a dependent one reads "Log.ConsoleLogger=0:20;", because
		// its attributeName and attributeValue are empty.
		DataSet simple = call("MonitorConfiguration?command=1", null).getDataSet("OUT_XPUSH_CONF_SIMPLE_DS");
		String settings = "";
		for (int i = 0; i < simple.getRowCount(); i++) {
			settings += simple.getString(i, "serviceName") + "." + simple.getString(i, "attributeName") + simple.getString(i, "dependsServiceName")
				+ "=" + simple.getString(i, "attributeValue") + simple.getString(i, "dependsAttributeValue") + ";";
		}
		assertTrue(settings, settings.contains("PushMonitor.Port=10083;") && settings.contains("Log.ConsoleLogger=0:20;"));

		// The first row changes a plain attribute. The second leaves attributeName and
		// attributeValue empty and sets PriorityRange of the ConsoleLogger that the Log service
		// depends on.
		PlatformData save = request("IN_XPUSH_CONF_SIMPLE_SAVE_DS", "serviceName,attributeName,attributeValue,dependsServiceName,dependsAttributeName,dependsAttributeValue",
			"PushMonitor,Port,10093,,,", "Log,,,ConsoleLogger,PriorityRange,0:10");
		assertEquals("0", code(call("MonitorConfiguration?command=2", save)));
		String definition = new String(Files.readAllBytes(home.resolve("conf/xpush_config.xml")), StandardCharsets.UTF_8);
		assertTrue(definition.contains("<attribute name=\"Port\">10093</attribute>"));
		assertTrue(definition.contains("<attribute name=\"PriorityRange\">0:10</attribute>"));

		// command=3 reloads from the saved definition. Afterwards PushMonitor reports the new
		// port, and a console connection on it is greeted with 'X'.
		assertEquals("0", code(call("MonitorConfiguration?command=3", null)));
		assertEquals(10093, ((PushMonitorService) ServiceManagerFactory.getServiceObject("PushServer", "PushMonitor")).getPort());
		try (Socket console = new Socket("127.0.0.1", 10093)) {
			assertEquals('X', console.getInputStream().read());
		}
		// The management session survives the reload.
		assertEquals("0", code(call("MonitorInformation", null)));
	}

	@Test
	public void withoutALiveSessionEveryPageAnswersNineAndDownloadsStayInTheLogDirectory() throws Exception {
		// This instance has no cookie yet, so each page, including logout, answers "9" with the
		// same message.
		for (String servlet : new String[] {"MonitorLogout", "MonitorLog?command=1", "MonitorConfiguration?command=1", "MonitorInformation", "MonitorMonitoring"}) {
			PlatformData reply = call(servlet, null);
			assertEquals(servlet, "9", code(reply));
			assertEquals("session invalidated.", reply.getVariableList().getString("ErrorMsg"));
		}
		login();
		// Logout may send a new Set-Cookie. Restoring the saved value replays the ended session's
		// own cookie.
		String ended = cookie;
		call("MonitorLogout", null);
		cookie = ended;
		assertEquals("9", code(call("MonitorMonitoring", null)));

		login();
		// A name that climbs out of the log directory to the user file yields an empty download.
		assertEquals("", download(".." + File.separator + "conf" + File.separator + "user.properties"));
	}
}
