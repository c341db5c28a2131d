/*
 * Adds schema checks and statement wrappers to plainSql for TableManange: table and index
 * existence lookups through DatabaseMetaData or a PostgreSQL catalog query, a table listing
 * printed to standard output, and drop and execute calls that turn an SQLException into a logged
 * false. Names are compared without regard to case, so an identifier stored in upper or lower case
 * still matches. None of the methods close the Connection.
 */
package com.alvavia.xpush.service.repository.job.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

/**
 * for creating table and general sql statement
 *
 */
public class tableSql extends plainSql {

    /**
     * Only the PostgreSQL query is used, inside isExistIndex. It lists every index visible to the
     * account, so a match is made on the index name alone, whatever its table.
     */
    public static final String selectIndexesOnPostgres = "SELECT indexname FROM pg_indexes";
    public static final String selectIndexesOnOracle = "SELECT index_name FROM dba_indexes";
    
    //PostgreSQL의 제품명(productName)
    public static final String PostgreSQL = "PostgreSQL";
    /**
     * Compared with getDatabaseProductName using exact, case-sensitive equals, so only these two
     * spellings take the PostgreSQL path.
     */
    public static final String PostgresPlusAdvancedServer = "EnterpriseDB";
    private Logger      logger = ServiceManagerFactory.getLogger();

    /**
     * Lists every table in the current catalog across all schemas. An SQLException is logged, not
     * thrown.
     */
    public void showTables(Connection conn) {
    	ResultSet rs = null;
    	
    	try {
    		DatabaseMetaData metaData = conn.getMetaData();
    		//아래는 계정의 모든 테이블 정보를 가져온다 
    		rs = metaData.getTables(conn.getCatalog(), null, null, new String[]{"TABLE"});
    		while (rs.next()) {
    			System.out.println(
    				"   "
    				+ rs.getString("TABLE_CAT") + ", "
    				+ rs.getString("TABLE_SCHEM") + ", "
    				+ rs.getString("TABLE_NAME") + ", "
    				+ rs.getString("TABLE_TYPE") + ", "
    				+ rs.getString("REMARKS"));
    		}
    	} catch(SQLException sqle) {
    	    logger.write("ERROR", "SQLException occured!", sqle);
    	} finally {
    	    try {
    	    	if (rs != null)
    	    	{
                    rs.close();
    	    	}
    	    } catch(SQLException sqle) {
    	        
    	        sqle.printStackTrace();
    	    }
    	}
    }
    
    /**
     * Returns false when the metadata is missing, when no table matches, or when an SQLException
     * occurs. Tables in any schema of the current catalog count, so a table with the same name in
     * another schema also gives true.
     */
    public boolean isExistTable(Connection conn, String tableName) {
    	ResultSet rs = null;
    	boolean result = false;
    	
    	try {
    		DatabaseMetaData metaData = conn.getMetaData();
    		
        	if (metaData == null)
        	{
        		result = false;
        	}
        	else
        	{
        		// Null schema and name patterns fetch every table, and the match is done in Java,
        		// so t_topic matches T_TOPIC.
        		rs = metaData.getTables(conn.getCatalog(), null, null, new String[]{"TABLE"});
        		
        		while (rs.next())
        		{
        			//테이블 명의 대소문자를 구분하지 않고 비교
            		if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME")))
            		{
            			result = true;
            			break;
            		}	
        		}
        	}
    	} catch (SQLException sqle) {
    	    logger.write("ERROR", "SQLException occured!", sqle);
    	} finally {
    	    try {
    	    	if (rs != null)
    	    	{
    	    		rs.close();
    	    	}
    	    } catch (SQLException sqle) {
    	        sqle.printStackTrace();
    	    }
    	}        
    	return result;

    }

    /**
     * tableName narrows the search only on the metadata path. The PostgreSQL path matches
     * indexName against all indexes and does not use tableName.
     */
    public boolean isExistIndex(Connection conn, String tableName, String indexName) {
        ResultSet rs = null;
        boolean result = false;
        PreparedStatement stmt = null;

        try {
            DatabaseMetaData metaData = conn.getMetaData();
            
            if (metaData == null)
            {
                result = false;
            }
            else
            {
                String productName = metaData.getDatabaseProductName();
                
                //인덱스 명은 대소문자 비교하지 않음 
                if (productName.equals(PostgresPlusAdvancedServer) || productName.equals(PostgreSQL))
                {
                    stmt = conn.prepareStatement(selectIndexesOnPostgres);        	
                    result = isIn(stmt, indexName);
                }
                else
                {
                    // unique=false returns every index, not only unique ones, and approximate=true
                    // lets the driver use cached statistics. A row with a null INDEX_NAME never
                    // matches, because equalsIgnoreCase(null) is false.
                    rs = metaData.getIndexInfo(conn.getCatalog(), null, tableName, false, true);
                    
                    while (rs.next())
                    {
                        if (indexName.equalsIgnoreCase(rs.getString("INDEX_NAME")))
                        {
                            result = true;
                            break;
                        }   
                    }
                }
            }
        } catch (SQLException sqle) {
            logger.write("ERROR", "SQLException occured!", sqle);
        } finally {
            try {
                if (stmt != null)
                {
                    stmt.close();
                }
                if (rs != null)
                {
                    rs.close();
                }
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }        
        return result;

    }

    /**
     * The ResultSet is not closed here. It closes when isExistIndex closes stmt in its finally
     * block.
     */
    private boolean isIn(PreparedStatement stmt, String indexName) throws SQLException {
        ResultSet rs = stmt.executeQuery();
 
        while (rs.next())
        {
            if (rs.getString(1).equalsIgnoreCase(indexName))
            {
                return true;
            }               
        }
        
        return false;
    }    
    

    /**
     * The statement is built by string concatenation, so tableName must be a plain identifier.
     * Returns true when the DROP ran without an SQLException.
     */
    public boolean dropTable(Connection conn, String tableName) {
		
		String sql = "drop table " + tableName;
		
		try {
		    this.executeUpdateStatement(conn, sql);
		    return true;

		} catch (SQLException e) {
            logger.write("ERROR", "SQLException occured!", e);
		    return false;
		}
	
	}

    /**
     * Only SQLException becomes false. The NullPointerException that plainSql throws for a null
     * connection is not caught and reaches the caller.
     */
    public boolean excuteSql(Connection conn, String sql) {
        try {
            this.executeUpdateStatement(conn, sql);
            return true;
        } catch (SQLException e) {
            logger.write("ERROR", "SQLException occured!", e);
            return false;
        }
    }

}
