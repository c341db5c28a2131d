// Stand-in for the EnterpriseDB JDBC driver, written for X-PUSH (not the vendor library):
// hands on to the PostgreSQL JDBC driver (org.postgresql.Driver, needed at run time).
package com.edb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for URLs {@code jdbc:edb:...}: each is rewritten to {@code jdbc:postgresql:...}
 * (e.g. {@code jdbc:edb://localhost:5432/xpush}) and handed to the PostgreSQL driver.
 * Registers itself with DriverManager when loaded.
 */
public class Driver implements java.sql.Driver {

    private static final String URL_PREFIX = "jdbc:edb:";
    private static final String POSTGRESQL_URL_PREFIX = "jdbc:postgresql:";
    private static final String POSTGRESQL_DRIVER = "org.postgresql.Driver";

    private static volatile java.sql.Driver target;

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static java.sql.Driver target() throws SQLException {
        if (target == null) {
            try {
                target = (java.sql.Driver) Class.forName(POSTGRESQL_DRIVER).newInstance();
            } catch (Exception e) {
                throw new SQLException("PostgreSQL JDBC driver " + POSTGRESQL_DRIVER + " not available", e);
            }
        }
        return target;
    }

    private static String toPostgresqlUrl(String url) {
        return POSTGRESQL_URL_PREFIX + url.substring(URL_PREFIX.length());
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        return target().connect(toPostgresqlUrl(url), info);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return target().getPropertyInfo(acceptsURL(url) ? toPostgresqlUrl(url) : url, info);
    }

    public int getMajorVersion() {
        try {
            return target().getMajorVersion();
        } catch (SQLException e) {
            return 0;
        }
    }

    public int getMinorVersion() {
        try {
            return target().getMinorVersion();
        } catch (SQLException e) {
            return 0;
        }
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
