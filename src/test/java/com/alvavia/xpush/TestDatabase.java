/*
 * Opens JDBC connections with the URL, user and password read from the definition file, and offers
 * small helpers to drop, recreate and query the tables the tests use. connect needs the attributes
 * written in the plain form the regex expects.
 */
package com.alvavia.xpush;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alvavia.xpush.service.repository.job.sql.TableManange;

/** The database the shipped definition's DbcpService names, reached with plain JDBC. */
public class TestDatabase {

	public static final String[] TABLES = {"T_TOPIC", "T_MESSAGE", "T_USER_MESSAGE", "T_MOBILE", "T_NOTIFICATION"};

	public static Connection connect() throws Exception {
		// The definition is read as raw UTF-8 text, not parsed as XML, so the ampersand entity in
		// the URI has to be unescaped by hand.
		String config = new String(Files.readAllBytes(new File(TestServer.CONFIG).toPath()), StandardCharsets.UTF_8);
		return DriverManager.getConnection(attribute(config, "ConnectUri").replace("&amp;", "&"),
				attribute(config, "username"), attribute(config, "password"));
	}

	private static String attribute(String config, String name) {
		// Only the first matching attribute is taken. If none matches, find returns false and
		// group throws IllegalStateException.
		Matcher m = Pattern.compile("<attribute name=\"" + name + "\">([^<]*)</attribute>").matcher(config);
		m.find();
		return m.group(1);
	}

	public static void dropTables(Connection con) throws SQLException {
		try (Statement st = con.createStatement()) {
			for (String table : TABLES) {
				// IF EXISTS lets this run on an empty database without errors.
				st.executeUpdate("DROP TABLE IF EXISTS " + table);
			}
		}
	}

	/** Empty tables in the MySQL form of TableManange, the one CreateDatabaseSchema makes. */
	public static void freshSchema(Connection con) throws SQLException {
		dropTables(con);
		TableManange tables = new TableManange();
		// The dialect is chosen before createTables, which builds the tables from the selected
		// SQL.
		tables.replaceSql(1);
		tables.createTables(con);
	}

	public static void update(Connection con, String sql) throws SQLException {
		try (Statement st = con.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/** The first column of the first row, or null. */
	public static String value(Connection con, String sql) throws SQLException {
		try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// Only the first row is read; any later rows are ignored.
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
