/*
 * Tests the SQL behind reliable messages directly on the database. A query set fans a message out
 * to one T_USER_MESSAGE row per active topic user and applies ACKN and RECT responses to those
 * rows. QuerySetChooser picks the query set class from the database name, the trigger policy and
 * whether T_USER_MESSAGE has a RECEIPTED_DATE column. Each test gets its own connection and a
 * rebuilt schema, and the schema is rebuilt again afterwards because one test drops a column.
 */
package com.alvavia.xpush.service.repository.job.sql;

import static com.alvavia.xpush.TestDatabase.update;
import static com.alvavia.xpush.TestDatabase.value;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestDatabase;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.service.repository.RepositoryPolicy;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules reliable messages rest on, against the MySQL form of the schema in the real database. */
public class ReliableSqlTest {

	/**
	 * Passed to the query set and chooser calls as their logger.
	 */
	private final Logger log = ServiceManagerFactory.getLogger();
	private Connection con;

	@Before
	public void schema() throws Exception {
		con = TestDatabase.connect();
		TestDatabase.freshSchema(con);
	}

	@After
	public void close() throws Exception {
		TestDatabase.freshSchema(con); // the schema the server reads, whatever a test altered
		con.close();
	}

	@Test
	public void storingAddsARowPerActiveTopicUserAcknAndRectOnlyRaiseTheirOwnRow() throws Exception {
		update(con, "insert into T_TOPIC (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE) values "
				+ "('a', 'NOTI', 'ALL', '20260101000000', 'Y'), ('b', 'NOTI', 'ALL', '20260101000000', 'Y'), "
				+ "('c', 'NOTI', 'ALL', '20260101000000', 'Y'), ('gone', 'NOTI', 'ALL', '20260101000000', 'N'), "
				+ "('a', 'NOTI', 'TOBE', '20260101000000', 'Y')");
		QuerySet sql = new reliableSql2511();
		// a, b and c are active on NOTI/ALL, 'gone' is inactive and a's TOBE topic has another id,
		// so 3 rows are added.
		assertEquals(3, sql.insertTopicMessage(con, "m", "NOTI", "ALL"));
		// c's row is set to state 2 before the responses, to check that a later ACKN does not
		// lower it.
		update(con, "update T_USER_MESSAGE set MESSAGE_STATE='2' where USER_ID='c'");

		List<Object> responses = new ArrayList<Object>();
		// Every response names message "m", the id stored above, with one user each and c answered
		// twice.
		responses.add(response(Constants.Action.ACKN, "a"));
		responses.add(response(Constants.Action.RECT, "b"));
		responses.add(response(Constants.Action.ACKN, "c"));
		responses.add(response(Constants.Action.RECT, "c"));
		sql.updateTopicMessage(con, responses, log);

		// ACKN gives state 1 and a RECEIVED_DATE only; RECT gives state 2 and a RECEIPTED_DATE
		// only.
		assertEquals("1", state("a"));
		assertNotNull(value(con, "select RECEIVED_DATE from T_USER_MESSAGE where USER_ID='a' and RECEIPTED_DATE is null"));
		assertEquals("2", state("b"));
		assertNotNull(value(con, "select RECEIPTED_DATE from T_USER_MESSAGE where USER_ID='b' and RECEIVED_DATE is null"));
		// c stays at 2 after its ACKN, and no response adds a row.
		assertEquals("2", state("c"));
		assertEquals("3", value(con, "select count(*) from T_USER_MESSAGE"));
	}

	@Test
	public void theQuerySetFollowsTheSchemaAndTheTriggerPolicy() throws Exception {
		RepositoryPolicy trigger = new RepositoryPolicy();
		RepositoryPolicy noTrigger = new RepositoryPolicy();
		noTrigger.setUseOfTrigger(false);
		QuerySetChooser chooser = new QuerySetChooser();

		// With RECEIPTED_DATE present, the 2511 classes are chosen, and Oracle without triggers
		// gets its own one.
		assertEquals(reliableSql2511.class, chooser.chooseQuerySet(con, "MySQL", trigger, log).getClass());
		assertEquals(reliableSql2511.class, chooser.chooseQuerySet(con, "MySQL", noTrigger, log).getClass());
		assertEquals(reliableSql2511.class, chooser.chooseQuerySet(con, "Oracle", trigger, log).getClass());
		assertEquals(OracleSql2511DontUseTrigger.class, chooser.chooseQuerySet(con, "Oracle", noTrigger, log).getClass());

		// Dropping the column makes the chooser fall back to reliableSql for MySQL with triggers
		// and OracleSqlDontUseTrigger for Tibero without.
		update(con, "alter table T_USER_MESSAGE drop column RECEIPTED_DATE");
		assertEquals(reliableSql.class, chooser.chooseQuerySet(con, "MySQL", trigger, log).getClass());
		assertEquals(OracleSqlDontUseTrigger.class, chooser.chooseQuerySet(con, "Tibero", noTrigger, log).getClass());
	}

	/**
	 * Wraps one response as the update receives it: action, user and message id set, nothing else.
	 */
	private static PublishableMessage response(Constants.Action action, String userId) {
		XPMessageData data = new XPMessageData();
		data.setAction(action);
		data.setUserId(userId);
		data.setMessageId("m");
		return new PublishableMessage(data);
	}

	private String state(String userId) throws Exception {
		return value(con, "select MESSAGE_STATE from T_USER_MESSAGE where USER_ID='" + userId + "'");
	}
}
