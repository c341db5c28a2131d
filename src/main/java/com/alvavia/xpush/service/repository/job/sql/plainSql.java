/*
 * JDBC helpers that run SQL on a caller's Connection and return either the update count or the
 * rows, each row as a list of column values. Each method closes the Statement and ResultSet it
 * uses, including a PreparedStatement handed in by the caller, but the Connection stays open for
 * the caller to manage. SQLExceptions from running the statement are rethrown, while those raised
 * while closing are dropped. In every row list, element i holds column i+1.
 */
package com.alvavia.xpush.service.repository.job.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

public class plainSql
{
    /**
     * Used only to log the SQL text at DEBUG level before it runs.
     */
    private Logger      logger = ServiceManagerFactory.getLogger();

    /**
     * Runs the string through a plain Statement and returns the count from executeUpdate, which is
     * 0 for DDL such as CREATE TABLE. A null connection throws NullPointerException before any
     * statement is created.
     */
    public int executeUpdateStatement(Connection conn, String sql) throws SQLException {

        Statement stmt = null;
        int affectedCount = 0;

        if (conn == null)
        {
            throw new NullPointerException("Connection is null");
        }

        logger.write("DEBUG", " Sql =" + sql);

        try {
    		stmt = conn.createStatement();
    		affectedCount = stmt.executeUpdate(sql);

    	} catch (SQLException e) {
    		// The exception is rethrown only after the finally block has closed the statement.
    		throw e;
    	} finally {
    	    try {
    	    	if (stmt != null)
    	    	{
        	    	stmt.close();
        	    	stmt = null;    	    		
    	    	}
    	    } catch(SQLException sqle) {}
    	}

    	return affectedCount;
    }
    
    /**
     * The caller's PreparedStatement is closed in the finally block, so it cannot be reused after
     * this call. A null stmt throws NullPointerException at the logging line, before the try.
     */
    public int executeUpdateStatement(Connection conn, PreparedStatement stmt) throws SQLException {
        
        int affectedCount = 0;
        
        if (conn == null)
        {
            throw new NullPointerException("Connection is null");
        }
        
        logger.write("DEBUG", " Sql =" + stmt.toString());
        
        try {
    		affectedCount = stmt.executeUpdate();
            
    	} catch (SQLException e) {
    		throw e;
    	} finally {
    	    try {
    	    	if (stmt != null)
    	    	{
        	    	stmt.close();
        	    	stmt = null;        	    
    	    	}
    	    } catch(SQLException sqle) {}
    	}
        
    	return affectedCount;
    }
    
    /**
     * Reads every row as strings through getString, with the column count taken from the result
     * metadata. A query with no rows returns an empty list, not null.
     */
    public List<List> selectExecute(Connection conn, String sql) throws SQLException {

        Statement stmt = null;
        ResultSet rs = null;        
        List<List> selectedData = new ArrayList<List>();
        
        if (conn == null)
        {
            throw new NullPointerException("Connection is null");
        }

        try {
    		stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);

    		while(rs.next())
    		{
        		List item = new ArrayList();

    			for (int i=0; i<rs.getMetaData().getColumnCount(); i++)
    			{
    		        item.add(rs.getString(i+1));
    			}
                selectedData.add(item);
    		}
    		
    	} catch (SQLException e) {
    	    throw e;
    	} finally {
    	    try {
    	    	if (rs != null)
    	    	{
        	    	rs.close();
        	    	rs = null;
    	    	}
    	    	if (stmt != null)
    	    	{
        	    	stmt.close();
        	    	stmt = null;    	    		
    	    	}
    	    } catch(SQLException sqle) {}
    	}
        
        return selectedData;
    }
    
    /**
     * start is a 1-based absolute row number passed to ResultSet.absolute. Example: start=11 and
     * fetchSize=10 returns rows 11 to 20, or fewer if the result ends sooner. A start past the end
     * returns an empty list. Requires a driver that supports scroll-insensitive result sets.
     * Values come from getObject, so they keep the driver's types instead of becoming strings.
     */
    public List<List> selectExecute(Connection conn, String sql, int start, int fetchSize) throws SQLException {
        
        Statement stmt = null;
        ResultSet rs = null;        
        List<List> selectedData = new ArrayList<List>();
        
        if (conn == null)
        {
            throw new NullPointerException("Connection is null");
        }
        
        try {
            stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery(sql);
            
            boolean hasRow = rs.absolute(start);
            
            for (int j=0; hasRow && j < fetchSize; j++)
            {
                List item = new ArrayList();
                for (int i=0; i<rs.getMetaData().getColumnCount(); i++)
                {
                    item.add(rs.getObject(i+1));
                }                
                selectedData.add(item);
                
                // After each row is read, the cursor moves on. Reaching the end stops the loop
                // early, so no row is read twice.
                if (rs.next() == false)
                    break;
            }


            // Prints each selected row to standard output. Null values are left out, so the
            // position of a value on the printed line can differ from its column position.
            for (Iterator it = selectedData.iterator(); it.hasNext();)
            {
                for (Object obj: (List) it.next())
                {
                    if (null != obj)
                        System.out.print(obj + " ");
                }
                
                System.out.println("");
            }
            
        } catch (SQLException e) {
            throw e;
        } finally {
            try {
                if (rs != null)
                {
                    rs.close();
                    rs = null;
                }
                if (stmt != null)
                {
                    stmt.close();
                    stmt = null;                
                }
            } catch(SQLException sqle) {}
        }
        
        return selectedData;
    }

    /**
     * Binds each param with setString in order, starting at placeholder 1, so the number of params
     * must match the placeholders. Unlike the other methods, there is no null check on con. If an
     * exception skips rs.close(), closing ps in the finally block also closes its result set, as
     * JDBC specifies.
     */
    protected List<List> selectPrepared(Connection con, String sql, String... params) throws SQLException {
        final PreparedStatement ps = con.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            final ResultSet rs = ps.executeQuery();
            final int columns = rs.getMetaData().getColumnCount();
            final List<List> rows = new ArrayList<List>();
            while (rs.next()) {
                final List<String> row = new ArrayList<String>();
                for (int c = 1; c <= columns; c++) {
                    row.add(rs.getString(c));
                }
                rows.add(row);
            }
            rs.close();
            return rows;
        } finally {
            ps.close();
        }
    }
}
