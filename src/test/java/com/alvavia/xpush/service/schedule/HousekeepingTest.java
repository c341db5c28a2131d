/*
 * Runs the three housekeeping tasks of the server's cron scheduler in turn against seeded
 * T_MESSAGE, T_USER_MESSAGE and T_NOTIFICATION rows, and checks what each leaves behind. The order
 * matters: each task's assertions include the rows that earlier tasks already removed.
 */
package com.alvavia.xpush.service.schedule;

import static com.alvavia.xpush.TestDatabase.update;
import static com.alvavia.xpush.TestDatabase.value;
import static org.junit.Assert.*;

import com.alvavia.xpush.TestDatabase;
import com.alvavia.xpush.TestServer;

import it.sauronsoftware.cron4j.TaskTable;

import java.sql.Connection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The cron scheduler of the shipped definition and its three tasks, each launched through its cron4j scheduler. */
public class HousekeepingTest {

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

	@Test
	public void theTasksDeleteReadMessagesExpiredMessagesAndTheirNotifications() throws Exception {
		// 'expired' has an expiration date in the past and 'valid' one in the future; the other
		// three have none.
		update(con, "insert into T_MESSAGE (MESSAGE_ID, TOPIC_TYPE, TOPIC_ID, MESSAGE_BODY, REGISTER_DATE, EXPIRATION_DATE) values "
				+ "('read', 'NOTI', 'ALL', 'b', '20260101000000', null), ('unread', 'NOTI', 'ALL', 'b', '20260101000000', null), "
				+ "('received', 'NOTI', 'ALL', 'b', '20260101000000', null), ('expired', 'NOTI', 'ALL', 'b', '29990101000000', '20200101000000'), "
				+ "('valid', 'NOTI', 'ALL', 'b', '29990101000000', '29991231000000')");
		// 'read' is read by both users and 'unread' only by a, so b's state 0 row should keep that
		// message.
		update(con, "insert into T_USER_MESSAGE (USER_ID, MESSAGE_ID, MESSAGE_STATE) values ('a', 'read', '2'), ('b', 'read', '2'), "
				+ "('a', 'unread', '2'), ('b', 'unread', '0'), ('a', 'received', '1'), ('a', 'expired', '0'), ('a', 'valid', '0')");
		// 'gone' names no stored message at all.
		update(con, "insert into T_NOTIFICATION (MESSAGE_ID, DEVICE_TOKEN, TOPIC_TYPE) values "
				+ "('expired', 't', 'NOTI'), ('valid', 't', 'NOTI'), ('unread', 't', 'NOTI'), ('gone', 't', 'NOTI')");

		launch(DeleteMessageTask.class); // read rows; the message once no unread row is left
		// 'read' and both its rows are gone, while a's read row of 'unread' is removed and the
		// message stays for b.
		assertEquals("expired,received,unread,valid", value(con, "select group_concat(MESSAGE_ID order by MESSAGE_ID) from T_MESSAGE"));
		assertEquals("expired:0,received:1,unread:0,valid:0", userMessages());

		launch(DeleteExpiredNotificationTask.class); // those of expired or missing messages
		assertEquals("unread,valid", value(con, "select group_concat(MESSAGE_ID order by MESSAGE_ID) from T_NOTIFICATION"));

		launch(DeleteExpiredMessageTask.class); // expired by today, with their rows
		assertEquals("received,unread,valid", value(con, "select group_concat(MESSAGE_ID order by MESSAGE_ID) from T_MESSAGE"));
		// Only the 'expired' message and its single row differ from the state after the first
		// task.
		assertEquals("received:1,unread:0,valid:0", userMessages());
	}

	/** Runs the definition's task of that class as cron4j does when its pattern matches. */
	private static void launch(Class<?> type) throws Exception {
		CronTabScheduleService cron = (CronTabScheduleService) TestServer.service("CronTabScheduler");
		// Tasks are searched by class and the first match is run; the test fails if none matches.
		TaskTable tasks = cron.getTaskCollector().getTasks();
		for (int i = 0; i < tasks.size(); i++) {
			if (type.isInstance(tasks.getTask(i))) {
				// join waits for the launched task to end, so the assertions see its work.
				cron.scheduler.launch(tasks.getTask(i)).join();
				return;
			}
		}
		fail("no " + type.getSimpleName() + " in the definition");
	}

	private static String userMessages() throws Exception {
		// Lists rows as "message:state" ordered by message id, e.g. "received:1".
		return value(con, "select group_concat(MESSAGE_ID, ':', MESSAGE_STATE order by MESSAGE_ID) from T_USER_MESSAGE");
	}
}
