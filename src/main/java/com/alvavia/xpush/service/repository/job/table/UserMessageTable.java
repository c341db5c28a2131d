/*
 * Ties the shared column helpers to the t_user_message table, so callers pass only a connection
 * and a column name, and each method forwards to this object's own CommonQueries instance. The
 * methods take plain strings; Column.MESSAGE_STATE.name() yields "MESSAGE_STATE".
 */
package com.alvavia.xpush.service.repository.job.table;

import java.sql.Connection;
import java.sql.SQLException;

public class UserMessageTable {

    private static final String TABLE_NAME = "t_user_message";

    private CommonQueries commonQueries = new CommonQueries();

    public enum Column {
        ID, USER_ID, MESSAGE_ID, MESSAGE_STATE, CHECK_DATE, RECEIVED_DATE, RECEIPTED_DATE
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
