/*
 * Calls the web management servlets over HTTP and checks their replies and the database. Each call
 * wraps X-API XML in a Root element, made as Parameters for searches and logins or as a Dataset
 * with typed rows for saves, posts it, and parses the answer as PlatformData. Imports instead send
 * one multipart file. Tests compare ErrorCode and ErrorMsg through reply(), pick dataset columns
 * by index through rows(), and query tables directly over the shared connection. Class setup
 * starts the server, then the web server from its Publisher service; they are stopped in reverse
 * order, and each test gets a fresh schema.
 */
package com.alvavia.xpush.service.webManagement;

import static com.alvavia.xpush.TestDatabase.update;
import static com.alvavia.xpush.TestDatabase.value;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestDatabase;
import com.alvavia.xpush.TestServer;
import com.alvavia.xpush.server.XPushServer;
import com.alvavia.xpush.service.publish.MiPlatformPublisherService;
import com.nexacro.xapi.data.DataSet;
import com.nexacro.xapi.data.PlatformData;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web management servlets on the Publisher's WebPort (10084, under /xpush) over HTTP, with X-API XML in and out,
 * the server started from the shipped definition and its web server as XPushServer.main starts it.
 */
public class WebManagementTest {

	/**
	 * Save bodies use these columns in this order, and a row's comma separated values line up with
	 * them.
	 */
	private static final String TOPIC_COLUMNS = "ID,UserID,TopicType,TopicId,RegisterDate,Active";
	private static final String MOBILE_COLUMNS = "Id,UserId,DeviceId,OS,OS_VERSION,Removed,Active";

	private static Connection con;
	private static org.mortbay.jetty.Server web;

	@BeforeClass
	public static void start() throws Exception {
		con = TestDatabase.connect();
		TestServer.start();
		// WebManagementStart needs the running Publisher service, so it can only follow
		// TestServer.start.
		web = XPushServer.WebManagementStart((MiPlatformPublisherService) TestServer.service("Publisher"));
	}

	@AfterClass
	public static void stop() throws Exception {
		web.stop();
		TestServer.stop();
		con.close();
	}

	@Before
	public void emptyTables() throws Exception {
		// Tests expect the first inserted row to get id 1, which holds only with a fresh schema
		// before each test.
		TestDatabase.freshSchema(con);
	}

	private static String parameters(String... namesAndValues) {
		StringBuilder sb = new StringBuilder("<Parameters>");
		// Names and values alternate, so the array must have an even length or the value read runs
		// past its end; values go into the XML unescaped.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			sb.append("<Parameter id=\"").append(namesAndValues[i]).append("\">").append(namesAndValues[i + 1]).append("</Parameter>");
		}
		return sb.append("</Parameters>").toString();
	}

	/** The search parameters of a servlet: names, then values, comma separated. */
	private static String search(String names, String values) {
		// For example, names "UserId,Index" with values "*,0" give UserId=* and Index=0.
		return parameters(interleave(names.split(","), values.split(",")));
	}

	private static String[] interleave(String[] names, String[] values) {
		// The names set the length; values past the last name are ignored.
		String[] out = new String[names.length * 2];
		for (int i = 0; i < names.length; i++) {
			out[2 * i] = names[i];
			out[2 * i + 1] = values[i];
		}
		return out;
	}

	/** A dataset; each row is "insert|update|delete|normal:" and comma separated values, an empty value left out. */
	private static String dataSet(String name, String columns, String... rows) {
		String[] names = columns.split(",");
		StringBuilder sb = new StringBuilder("<Dataset id=\"" + name + "\"><ColumnInfo>");
		for (String column : names) {
			sb.append("<Column id=\"").append(column).append("\" type=\"STRING\" size=\"255\"/>");
		}
		sb.append("</ColumnInfo><Rows>");
		for (String row : rows) {
			// Example: "insert:,u1,CPDT,1001,,Y" gives type insert and values "", u1, CPDT, 1001,
			// "", Y, so ID and RegisterDate get no Col.
			String type = row.substring(0, row.indexOf(':'));
			// A "normal" row is sent without a type attribute; every other type becomes the
			// attribute as written.
			sb.append(type.equals("normal") ? "<Row>" : "<Row type=\"" + type + "\">");
			// The limit -1 keeps trailing empty values, so a row ending in a comma still lines up,
			// its last column left out.
			String[] values = row.substring(type.length() + 1).split(",", -1);
			for (int c = 0; c < values.length; c++) {
				if (!values[c].isEmpty()) {
					sb.append("<Col id=\"").append(names[c]).append("\">").append(values[c]).append("</Col>");
				}
			}
			sb.append("</Row>");
		}
		return sb.append("</Rows></Dataset>").toString();
	}

	private static PlatformData call(String servlet, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:10084/xpush/" + servlet).openConnection();
		c.setDoOutput(true);
		// The Root element wraps whatever Parameters or Dataset the caller built.
		c.getOutputStream().write(("<Root>" + body + "</Root>").getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return PlatformData.loadXml(in);
		}
	}

	/** A multipart upload of the file field upfile0, as the client's Import sends it. */
	private static PlatformData upload(String servlet, String fileName, String content) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:10084/xpush/" + servlet).openConnection();
		c.setDoOutput(true);
		// The fixed boundary marks the single part below and closes with the same boundary
		// followed by "--".
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XPUSHBOUNDARY");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--XPUSHBOUNDARY\r\nContent-Disposition: form-data; name=\"upfile0\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: text/csv\r\n\r\n" + content + "\r\n--XPUSHBOUNDARY--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return PlatformData.loadXml(in);
		} finally {
			new File(fileName).delete(); // the servlet renames the upload to the client's file name in its working directory
		}
	}

	private static String reply(PlatformData data) {
		// For example "0 Save Success" or "-1 Exception".
		return data.getVariableList().getString("ErrorCode") + " " + data.getVariableList().getString("ErrorMsg");
	}

	/** The rows of a dataset, each as its values comma separated. */
	private static String rows(PlatformData data, String name, int... columns) {
		DataSet ds = data.getDataSet(name);
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < ds.getRowCount(); r++) {
			for (int c : columns) {
				// A value is followed by ";" when its index is the last one asked for and by ","
				// otherwise, so rows(data, name, 0, 1, 3) gives "1,2,1;" for one row.
				sb.append(ds.getString(r, c)).append(c == columns[columns.length - 1] ? ";" : ",");
			}
		}
		return sb.toString();
	}

	@Test
	public void loginChecksTheLastUserOfUserProperties() throws Exception {
		// Only the push/pw pair logs in; a wrong password and the user id "id" are both refused
		// the same way.
		assertEquals("0 id password success", reply(call("login", parameters("id", "push", "pw", "pw"))));
		assertEquals("-1 id password false", reply(call("login", parameters("id", "push", "pw", "wrong"))));
		assertEquals("-1 id password false", reply(call("login", parameters("id", "id", "pw", "pw"))));
	}

	@Test
	public void userTopicsAreSearchedInsertedUpdatedAndDeleted() throws Exception {
		// Inserts carry no ID, so the three topics get ids 1 to 3 in order.
		assertEquals("0 Save Success", reply(call("reliable/UserTopic/Save", dataSet("RELI_DATASET_SEARCH", TOPIC_COLUMNS,
				"insert:,u1,CPDT,1001,,Y", "insert:,u2,CPDT,1002,,N", "insert:,u3,NOTI,ALL,,Y"))));
		PlatformData found = call("reliable/UserTopic/Search",
				search("UserId,TopicType,TopicId,Active,Index,Limit", "*,CPDT,*,*,0,1"));
		assertEquals("0 search success", reply(found));
		assertEquals("1,u1,CPDT,1001,Y;", rows(found, "RELI_DATASET_SEARCH", 0, 1, 2, 3, 5));
		assertEquals("0,2,1,0;", rows(found, "RELI_DATASET_SEARCH_ETC", 0, 1, 2, 3));

		// The normal row is left as it is, topic 1 gets a new TopicId and Active N, and topic 2 is
		// deleted, leaving two rows.
		assertEquals("0 Save Success", reply(call("reliable/UserTopic/Save", dataSet("RELI_DATASET_SEARCH", TOPIC_COLUMNS,
				"normal:3,u3,NOTI,ALL,,Y", "update:1,u1,CPDT,2001,,N", "delete:2,u2,CPDT,1002,,N"))));
		// Filtering on Active N finds just the updated topic.
		found = call("reliable/UserTopic/Search", search("UserId,TopicType,TopicId,Active,Index,Limit", "*,*,*,N,0,10"));
		assertEquals("1,u1,CPDT,2001,N;", rows(found, "RELI_DATASET_SEARCH", 0, 1, 2, 3, 5));
		assertEquals("2", value(con, "select count(*) from T_TOPIC"));
	}

	@Test
	public void importInsertsEachLineOfTheUploadedFile() throws Exception {
		// Each line is UserId, TopicType, TopicId and Active; two lines make two topics, the
		// second inactive.
		assertEquals("0 Import Success", reply(upload("reliable/UserTopic/Import", "topics-import-test.csv", "u1,CPDT,1001,Y\nu2,CPDT,1002,N\n")));
		assertEquals("N", value(con, "select ACTIVE from T_TOPIC where USER_ID='u2' and TOPIC_TYPE='CPDT' and TOPIC_ID='1002'"));
		assertEquals("2", value(con, "select count(*) from T_TOPIC"));

		// A mobile line holds user, token, OS, version, Removed and Active, stored as USER_ID,
		// DEVICE_TOKEN, OS, OS_VERSION, REGISTER and ACTIVE.
		assertEquals("0 Import Success", reply(upload("Mobile/User/Import", "mobiles-import-test.csv", "m1,token1,A,13,N,Y\n")));
		assertEquals("m1,A,13,N,Y", value(con, "select concat_ws(',', USER_ID, OS, OS_VERSION, REGISTER, ACTIVE) from T_MOBILE where DEVICE_TOKEN='token1'"));

		// a line without its Active field
		assertEquals("-1 Exception", reply(upload("reliable/UserTopic/Import", "topics-import-test.csv", "u3,CPDT,1003\n")));
		assertEquals("2", value(con, "select count(*) from T_TOPIC"));

		// a bad line after a good one: the good one is rolled back with it
		assertEquals("-1 Exception", reply(upload("reliable/UserTopic/Import", "topics-import-test.csv", "u3,CPDT,1003,Y\nu4,CPDT,1004\n")));
		assertEquals("2", value(con, "select count(*) from T_TOPIC"));
		// A short second line fails the mobile import, and the count shows the good line before it
		// is not kept either.
		assertEquals("-1 ArrayIndexOutOfBoundsException", reply(upload("Mobile/User/Import", "mobiles-import-test.csv", "m2,token2,A,13,N,Y\nm3,token3\n")));
		assertEquals("1", value(con, "select count(*) from T_MOBILE"));
	}

	@Test
	public void mobileUsersAreSearchedInsertedUpdatedAndDeleted() throws Exception {
		assertEquals("0 Save Success", reply(call("Mobile/User/Save", dataSet("MOBILE_DATASET_USER", MOBILE_COLUMNS,
				"insert:,m1,token1,A,13,N,Y", "insert:,m2,token2,I,17,N,Y", "insert:,m3,token3,A,12,Y,N"))));
		// A Removed value other than those used above is refused, with the column and value in the
		// message.
		assertEquals("-1 Removed:X", reply(call("Mobile/User/Save", dataSet("MOBILE_DATASET_USER", MOBILE_COLUMNS,
				"insert:,m4,token4,A,13,X,Y"))));
		// m1 gets version 14 and Active N, and m2 is deleted.
		assertEquals("0 Save Success", reply(call("Mobile/User/Save", dataSet("MOBILE_DATASET_USER", MOBILE_COLUMNS,
				"update:1,m1,token1,A,14,N,N", "delete:2,m2,token2,I,17,N,Y"))));

		// OS A matches m1 and m3; Index 1 with Limit 1 skips m1 and returns m3.
		PlatformData found = call("Mobile/User/Search", search("UserId,OS,Removed,Active,Index,Limit", "*,A,*,*,1,1"));
		assertEquals("0 search success", reply(found));
		assertEquals("3,m3,token3,A,12,Y,N;", rows(found, "MOBILE_DATASET_USER", 0, 1, 2, 3, 4, 5, 6));
		assertEquals("1,2,1;", rows(found, "MOBILE_DATASET_ETC", 0, 1, 3));
		// After the update, m1 is the only user both not removed and inactive.
		found = call("Mobile/User/Search", search("UserId,OS,Removed,Active,Index,Limit", "*,*,N,N,0,10"));
		assertEquals("1,m1,token1,A,14,N,N;", rows(found, "MOBILE_DATASET_USER", 0, 1, 2, 3, 4, 5, 6));

		// a backslash in a value is stored as it is
		assertEquals("0 Save Success", reply(call("Mobile/User/Save", dataSet("MOBILE_DATASET_USER", MOBILE_COLUMNS,
				"insert:,corp\\m5,token5,A,13,N,Y"))));
		assertEquals("corp\\m5", value(con, "select USER_ID from T_MOBILE where DEVICE_TOKEN='token5'"));
	}

	@Test
	public void reliableMessagesAreSearchedUpdatedAndDeleted() throws Exception {
		// The stored body is not the text searches show: the MessageBody column comes back as
		// hello.
		update(con, "insert into T_MESSAGE (MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE) values "
				+ "('M1', 'NOTI', 'ALL', '0010005hello', '20260101000000')");
		// Two users share message M1, so one search yields two rows with ids 1 and 2.
		update(con, "insert into T_USER_MESSAGE (USER_ID, MESSAGE_ID, MESSAGE_STATE) values ('u1', 'M1', '0'), ('u2', 'M1', '0')");
		String columns = "ID,UserID,TopicType,TopicId,MessageBody,RegisterDate,MessageState,CheckDate";
		String filter = "UserId,TopicType,TopicId,Index,Limit";

		PlatformData found = call("reliable/Message/Search", search(filter, "*,NOTI,*,0,10"));
		assertEquals("0 search success", reply(found));
		assertEquals("1,u1,NOTI,ALL,hello,0;2,u2,NOTI,ALL,hello,0;", rows(found, "RELI_DATASET_SEARCH_MESSAGE", 0, 1, 2, 3, 4, 6));

		// u1's state becomes 2 and u2's row is deleted; the trailing comma leaves CheckDate out.
		assertEquals("0 Save Success", reply(call("reliable/Message/Save", dataSet("RELI_DATASET_SEARCH_MESSAGE", columns,
				"update:1,u1,NOTI,ALL,hello,20260101000000,2,", "delete:2,u2,NOTI,ALL,hello,20260101000000,0,"))));
		found = call("reliable/Message/Search", search(filter, "*,*,*,0,10"));
		assertEquals("1,u1,2;", rows(found, "RELI_DATASET_SEARCH_MESSAGE", 0, 1, 6));

		// an inserted row goes to T_TOPIC without ACTIVE, which the schema requires: refused, no topic made
		assertEquals("-1 SQLException", reply(call("reliable/Message/Save", dataSet("RELI_DATASET_SEARCH_MESSAGE", columns,
				"insert:,u3,NOTI,ALL,hi,,,"))));
		assertEquals("0", value(con, "select count(*) from T_TOPIC"));
	}

	@Test
	public void notificationsAreSearchedUpdatedAndDeleted() throws Exception {
		// Searches take UserId and OS from T_MOBILE through the device token, so the mobile row
		// must exist.
		update(con, "insert into T_MOBILE (USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE) values ('m1', 'token1', 'A', '13', 'N', 'Y')");
		update(con, "insert into T_NOTIFICATION (MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE, TOPIC_ID, MESSAGE, CHECK_DATE, RESULT) values "
				+ "('M1', 'token1', 'NOTI', 'ALL', 'hello', '20260101000000', '0'), ('M2', 'token1', 'NOTI', 'ONE', 'bye', '20260101000000', '0')");
		String columns = "Id,UserId,TopicType,TopicId,Message,CheckDate,DeviceId,OS,OS_VERSION,Removed,Active,Result";
		String filter = "UserId,TopicType,TopicId,Index,Limit";

		PlatformData found = call("Mobile/Message/Search", search(filter, "m1,*,*,0,10"));
		assertEquals("0 search success", reply(found));
		// Both notifications of token1 come back, user m1 and OS A joined in, each with Result 0.
		assertEquals("1,m1,ALL,hello,token1,A,0;2,m1,ONE,bye,token1,A,0;", rows(found, "MOBILE_DATASET_MESSAGE", 0, 1, 3, 4, 6, 7, 11));

		// Notification 1 gets Result 1 and notification 2 is deleted.
		assertEquals("0 Save Success", reply(call("Mobile/Message/Save", dataSet("MOBILE_DATASET_MESSAGE", columns,
				"update:1,m1,NOTI,ALL,hello,20260101000000,token1,A,13,N,Y,1", "delete:2,m1,NOTI,ONE,bye,20260101000000,token1,A,13,N,Y,0"))));
		found = call("Mobile/Message/Search", search(filter, "*,NOTI,*,0,10"));
		assertEquals("1,ALL,1;", rows(found, "MOBILE_DATASET_MESSAGE", 0, 3, 11));
	}

	/** A missing id on an update is refused with the row's fields (rows before it stay); an empty or missing id on a delete matches no row. */
	@Test
	public void emptyOrMissingIdsAreAnsweredAsTheServletSays() throws Exception {
		// The insert before the id-less update is kept, as the count of topic 1001 checks.
		assertEquals("-1 Id:null, UserID:u1, TopicType:CPDT, TopicId:2001, Active:N", reply(call("reliable/UserTopic/Save",
				dataSet("RELI_DATASET_SEARCH", TOPIC_COLUMNS, "insert:,u1,CPDT,1001,,Y", "update:,u1,CPDT,2001,,N"))));
		assertEquals("1", value(con, "select count(*) from T_TOPIC where TOPIC_ID='1001'"));

		assertEquals("0 Save Success", reply(call("reliable/UserTopic/Save", dataSet("RELI_DATASET_SEARCH", TOPIC_COLUMNS,
				"delete:,u1,CPDT,1001,,Y").replace("<Row type=\"delete\">", "<Row type=\"delete\"><Col id=\"ID\"></Col>"))));
		assertEquals("0 Save Success", reply(call("reliable/UserTopic/Save", dataSet("RELI_DATASET_SEARCH", TOPIC_COLUMNS,
				"delete:,u1,CPDT,1001,,Y"))));
		// Neither delete matched, so topic 1001 from the first call is still the only row.
		assertEquals("1", value(con, "select count(*) from T_TOPIC"));
	}
}
