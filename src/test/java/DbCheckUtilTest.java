/*
 * Runs DbCheckUtil.main through a jdbc:edb URL and checks that its console output reports a
 * successful connection. The test is skipped rather than failed when no plain postgres connection
 * can be opened.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Assume;
import org.junit.Test;

/** DbCheckUtil through the com.edb.Driver stand-in against the machine's PostgreSQL (skipped where none answers). */
public class DbCheckUtilTest {

	private static final String URL = "//127.0.0.1:5432/test";

	@Test
	public void connectsThroughTheEdbDriverWhenTheDatabaseHasADualView() throws Exception {
		Connection setup = null;
		try {
			setup = DriverManager.getConnection("jdbc:postgresql:" + URL, "postgres", "");
		} catch (SQLException e) {
			// assumeNoException marks the test as skipped, so machines without the database do not
			// fail.
			Assume.assumeNoException("no PostgreSQL at " + URL, e);
		}
		try (Connection c = setup; Statement s = c.createStatement()) {
			// The dual view is created only for this check and is dropped in the finally block
			// even when main throws.
			s.execute("CREATE OR REPLACE VIEW dual AS SELECT 'X'::varchar(1) AS dummy");
			PrintStream console = System.out;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Output is captured with autoflush so the assertion sees everything main printed, and
			// the original stream is restored in finally.
			System.setOut(new PrintStream(out, true));
			try {
				DbCheckUtil.main(new String[] {"postgres", "", "jdbc:edb:" + URL, "0"});
			} finally {
				System.setOut(console);
				s.execute("DROP VIEW dual");
			}
			assertTrue(out.toString(), out.toString().contains("--> Database connection success"));
		}
	}
}
