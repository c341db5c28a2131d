/*
 * Picks the QuerySet implementation for a connection from the schema version reported by
 * TableSchemeChecker and the DBMS name, combined with the repository policy's trigger setting. A
 * new instance is built on every call and nothing is cached.
 */
package com.alvavia.xpush.service.repository.job.sql;

import com.alvavia.xpush.service.repository.RepositoryPolicy;
import com.alvavia.xpush.service.repository.job.TableSchemeChecker;
import com.alvavia.xpush.util.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;

import jp.ossc.nimbus.service.log.Logger;

public class QuerySetChooser {
    public QuerySetChooser() {
    }

    /**
     * Version 2511 selects the 2511 classes, while 2501 and every other version select the
     * original classes and log 2.5.1. Within a version, a name matching 'Oracle' or 'Tibero'
     * through containsIgnoreCase, with triggers not in use, gets the sequence-based DontUseTrigger
     * class, and any other combination gets the reliableSql class. For example, 'Tibero 6' with
     * triggers off at version 2511 returns OracleSql2511DontUseTrigger, while a name containing
     * neither word at version 3000 returns reliableSql.
     */
    public QuerySet chooseQuerySet(Connection connection, String currentDbmsName, RepositoryPolicy repositoryPolicy, Logger log) throws SQLException {
        QuerySet querySet = null;
        TableSchemeChecker checker = new TableSchemeChecker();
        // The schema version is read from this connection before any query set exists, so the
        // connection must already be usable here.
        int dbVersion = checker.versionOf(connection);
        log.write("DEBUG", "currentDbmsName:" + currentDbmsName);
        switch(dbVersion) {
            case 2501:
                if (StringUtils.containsIgnoreCase(currentDbmsName, "Oracle") && !repositoryPolicy.isUseOfTrigger()) {
                    querySet = new OracleSqlDontUseTrigger();
                } else if (StringUtils.containsIgnoreCase(currentDbmsName, "Tibero") && !repositoryPolicy.isUseOfTrigger()) {
                    querySet = new OracleSqlDontUseTrigger();
                } else {
                    querySet = new reliableSql();
                }

                log.write("INFO", "Query set version: 2.5.1.");
                break;
            case 2511:
                if (StringUtils.containsIgnoreCase(currentDbmsName, "Oracle") && !repositoryPolicy.isUseOfTrigger()) {
                    querySet = new OracleSql2511DontUseTrigger();
                } else if (StringUtils.containsIgnoreCase(currentDbmsName, "Tibero") && !repositoryPolicy.isUseOfTrigger()) {
                    querySet = new OracleSql2511DontUseTrigger();
                } else {
                    querySet = new reliableSql2511();
                }

                log.write("INFO", "Query set version: 2.5.11.");
                break;
            // Any version other than 2501 and 2511 falls back to the same choice as 2501.
            default:
                if (StringUtils.containsIgnoreCase(currentDbmsName, "Oracle") && !repositoryPolicy.isUseOfTrigger()) {
                    querySet = new OracleSqlDontUseTrigger();
                } else if (StringUtils.containsIgnoreCase(currentDbmsName, "Tibero") && !repositoryPolicy.isUseOfTrigger()) {
                    querySet = new OracleSqlDontUseTrigger();
                } else {
                    querySet = new reliableSql();
                }

                log.write("INFO", "Query set version: 2.5.1.");
        }

        return querySet;
    }
}
