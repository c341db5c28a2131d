/*
 * Builds and runs SQL that inspects or changes the columns of a caller-named table, so the
 * per-table wrapper classes share one implementation. Table and column names are placed into the
 * SQL text with String.format, because JDBC placeholders can only bind values and not identifiers.
 */
package com.alvavia.xpush.service.repository.job.table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class CommonQueries {

    /**
     * Reads the column list from the result-set metadata of a query for row id=1, so the answer
     * does not depend on that row existing, but the table must have an id column. Names are
     * compared ignoring case, so "user_id" matches USER_ID.
     */
    public boolean isColumnExists(Connection conn, String tableName, String columnName) throws SQLException {
        String sql = String.format("select * from %s where id=1", tableName);
        PreparedStatement pstmt = conn.prepareStatement(sql);
        ResultSet rs = pstmt.executeQuery();
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            String colName = rsmd.getColumnName(i);
            if (columnName.equalsIgnoreCase(colName))
                return true;
        }
        return false;
    }

    public int addColumn(Connection conn, String tableName, String columnName, String columnType) throws SQLException {
        String sql = String.format("alter table %s add column (%s %s)", tableName, columnName, columnType);
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
            // For a DDL statement the JDBC update count is normally 0, so the return value does
            // not show whether the column was added.
            return pstmt.executeUpdate();
        } catch (SQLException e) {
            // The exception is printed and then rethrown, so the caller still sees the failure,
            // and the finally block closes the statement on both paths.
            e.printStackTrace();
            throw e;
        } finally {
            if (pstmt != null) pstmt.close();
        }

    }

    public int dropColumn(Connection conn, String tableName, String columnName) throws SQLException {
        String sql = String.format("alter table %s drop column %s", tableName, columnName);
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
            return pstmt.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (pstmt != null) pstmt.close();
        }
    }
}
