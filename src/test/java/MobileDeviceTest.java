/*
 * Drives device registration on port 10081 against a fresh schema and one server shared by all
 * tests, reading results back from T_MOBILE. The sample clients run in order, so each one sees the
 * row the previous one left. The raw-socket test checks that a duplicate registration is refused
 * and that UNRG on a token clears the REGISTER flag of every row with that token.
 */
import static com.alvavia.xpush.TestDatabase.update;
import static com.alvavia.xpush.TestDatabase.value;
import static com.alvavia.xpush.service.publish.ReliabilityProtocolTest.read;
import static com.alvavia.xpush.service.publish.ReliabilityProtocolTest.write;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestDatabase;
import com.alvavia.xpush.TestServer;

import java.net.Socket;
import java.sql.Connection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mobile devices in T_MOBILE (RGST, UNRG), through the server from the shipped definition. */
public class MobileDeviceTest {

	/**
	 * Joins user, OS, OS version, REGISTER and ACTIVE into one string so that one comparison
	 * checks the whole row, for example 0000000001:1:4.3:Y:Y.
	 */
	private static final String DEVICE = "select concat(USER_ID, ':', OS, ':', OS_VERSION, ':', REGISTER, ':', ACTIVE) from T_MOBILE "
			+ "where DEVICE_TOKEN='test-device-0001-iOS3'";
	private static Connection con;

	@BeforeClass
	public static void start() throws Exception {
		con = TestDatabase.connect();
		TestDatabase.freshSchema(con);
		TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
		con.close();
	}

	@Before
	public void emptyTable() throws Exception {
		// Each test starts with no devices, so the row count of 1 and the two-character REGISTER
		// string depend on nothing left over from other tests.
		update(con, "delete from T_MOBILE");
	}

	@Test
	public void theSamplesRegisterAndUnregisterADevice() throws Exception {
		ClientMobileRegister.main(new String[0]); // before AUTH
		assertEquals("0000000001:1:4.3:Y:Y", value(con, DEVICE));
		ClientMobileUnregister.main(new String[0]);
		assertEquals("0000000001:1:4.3:N:Y", value(con, DEVICE));
		ClientMobileRegister2.main(new String[0]); // after AUTH and ADDF
		assertEquals("0000000001:1:4.3:Y:Y", value(con, DEVICE));
		ClientMobileUnregister2.main(new String[0]);
		assertEquals("0000000001:1:4.3:N:Y", value(con, DEVICE));
		// Registering again after unregistering reuses the same row instead of adding a second
		// one.
		assertEquals("1", value(con, "select count(*) from T_MOBILE"));
	}

	@Test
	public void aRegisteredDeviceIsRefusedAndUnregisteringATokenUnregistersItForEveryUser() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 10081)) {
			write(socket, 2, "AUTH", "id", "pw");
			// The AUTH reply is read but not checked; it only has to arrive before RGST is sent.
			read(socket);
			write(socket, 2, "RGST", "u1", "token", "1", "10");
			assertEquals(asList("RGST", "OK", "u1", "token"), read(socket));
			write(socket, 2, "RGST", "u1", "token", "1", "10");
			assertEquals(asList("RGST", "F1", "ALREADY_REGISTERED_DEVICE", "u1", "token"), read(socket));
			// The same token under a second user is accepted, which gives two rows.
			write(socket, 2, "RGST", "u2", "token", "2", "11");
			assertEquals("OK", read(socket).get(1));

			write(socket, 2, "UNRG", "u1", "token", "1", "10");
			assertEquals(asList("UNRG", "OK", "u1", "token"), read(socket));
			// NN means both rows, u1's and u2's, are now unregistered, although only u1 sent UNRG.
			assertEquals("NN", value(con, "select group_concat(REGISTER separator '') from T_MOBILE"));
		}
	}
}
