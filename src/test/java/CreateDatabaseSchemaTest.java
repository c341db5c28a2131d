/*
 * Checks that CreateDatabaseSchema.main, run with no arguments, builds a schema the server
 * accepts: TableManange sees its tables, TableSchemeChecker reports version 2511, and the mobile
 * and notification tables exist.
 */
import static org.junit.Assert.*;

import com.alvavia.xpush.TestDatabase;
import com.alvavia.xpush.service.repository.job.TableSchemeChecker;
import com.alvavia.xpush.service.repository.job.sql.TableManange;
import com.alvavia.xpush.service.repository.job.sql.tableSql;

import java.sql.Connection;

import org.junit.Test;

/** CreateDatabaseSchema, run on an empty database with the shipped definition, as its README command does. */
public class CreateDatabaseSchemaTest {

	@Test
	public void makesTheTablesTheServerChecksAndThe2511QuerySetReads() throws Exception {
		try (Connection con = TestDatabase.connect()) {
			// Dropping first means the assertions pass only if main itself created the tables.
			TestDatabase.dropTables(con);

			CreateDatabaseSchema.main(new String[0]);

			assertTrue(new TableManange().isExistTables(con));
			assertEquals(2511, new TableSchemeChecker().versionOf(con));
			assertTrue(new tableSql().isExistTable(con, "T_MOBILE"));
			assertTrue(new tableSql().isExistTable(con, "T_NOTIFICATION"));
		}
	}
}
