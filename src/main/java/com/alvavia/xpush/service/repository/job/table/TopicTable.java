/*
 * Ties the shared column helpers to the t_topic table, so callers pass only a connection and a
 * column name, and each method forwards to this object's own CommonQueries instance. The methods
 * take plain strings; Column.TOPIC_ID.name() yields "TOPIC_ID".
 */
package com.alvavia.xpush.service.repository.job.table;

import java.sql.Connection;
import java.sql.SQLException;

public class TopicTable {

    private static final String TABLE_NAME = "t_topic";

    private CommonQueries commonQueries = new CommonQueries();

    public enum Column {
        ID, USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, MODIFIED_DATE, ACTIVE
    }

    public boolean isColumnExists(Connection conn, String columnName) throws SQLException {
        return commonQueries.isColumnExists(conn, TABLE_NAME, columnName);
    }

    public int addColumn(Connection conn, String columnName, String columnType) throws SQLException {
        return commonQueries.addColumn(conn, TABLE_NAME, columnName, columnType);
    }

    public int dropColumn(Connection conn, String columnName) throws SQLException {
        return commonQueries.dropColumn(conn, TABLE_NAME, columnName);
    }

}
