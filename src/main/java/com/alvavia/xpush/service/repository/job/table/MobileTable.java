/*
 * Ties the shared column helpers to the t_mobile table, so callers pass only a connection and a
 * column name, and each method forwards to this object's own CommonQueries instance. The methods
 * take plain strings; Column.OS.name() yields "OS".
 */
package com.alvavia.xpush.service.repository.job.table;

import java.sql.Connection;
import java.sql.SQLException;

public class MobileTable {

    private static final String TABLE_NAME = "t_mobile";

    private CommonQueries commonQueries = new CommonQueries();

    public enum Column {
        ID, USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE, REGISTERED_DATE, MODIFIED_DATE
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
