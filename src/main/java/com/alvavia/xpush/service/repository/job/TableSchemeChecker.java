/*
 * Reports which of two schema versions the connected database has by probing for five date
 * columns: one in the topic table, two in the mobile table and two in the user message table.
 * versionOf returns 2511 only when all five exist and 2501 otherwise, so a database missing even
 * one column is reported as 2501.
 */
package com.alvavia.xpush.service.repository.job;

import com.alvavia.xpush.service.repository.job.table.MobileTable;
import com.alvavia.xpush.service.repository.job.table.TopicTable;
import com.alvavia.xpush.service.repository.job.table.UserMessageTable;

import java.sql.Connection;
import java.sql.SQLException;

public class TableSchemeChecker {

  public int versionOf(Connection connection) throws SQLException {
    TopicTable topic = new TopicTable();

    String topicColumn = TopicTable.Column.MODIFIED_DATE.toString();
    boolean topicColumnExists = topic.isColumnExists(connection, topicColumn);

    MobileTable mobile = new MobileTable();
    String registeredColumn = MobileTable.Column.REGISTERED_DATE.toString();
    String modifiedColumn = MobileTable.Column.MODIFIED_DATE.toString();
    boolean registeredColumnExists = mobile.isColumnExists(connection, registeredColumn);
    boolean modifiedColumnExists = mobile.isColumnExists(connection, modifiedColumn);

    UserMessageTable userMessage = new UserMessageTable();
    String receivedColumn = UserMessageTable.Column.RECEIVED_DATE.toString();
    String receiptedColumn = UserMessageTable.Column.RECEIPTED_DATE.toString();
    boolean receivedColumnExists = userMessage.isColumnExists(connection, receivedColumn);
    boolean receiptedColumnExists = userMessage.isColumnExists(connection, receiptedColumn);

    // All five probes are made against the connection before any result is tested, so none is
    // skipped when an earlier column is missing.
    if(
        topicColumnExists &&
            registeredColumnExists &&
            modifiedColumnExists &&
            receivedColumnExists &&
            receiptedColumnExists
        ) {
      return 2511;
    }

    return 2501;
  }

}
