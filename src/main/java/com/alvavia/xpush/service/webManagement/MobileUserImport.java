/*
 * Imports a comma-separated upload into the mobile table inside one database transaction and
 * answers the client with a Nexacro platform response. service takes a pooled connection with
 * auto-commit off and moves the uploaded file to the client-supplied name. It then splits each
 * line into six fields with makeInsertValueQueur and inserts them through runInsertQuery. Any bad
 * line, SQL error or read error rolls back and sends an error response; only when every line is
 * inserted does it commit and send ErrorCode 0.
 */
package com.alvavia.xpush.service.webManagement;

import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.Variable;
import com.nexacro.xapi.data.VariableList;
import com.nexacro.xapi.tx.HttpPlatformResponse;
import com.nexacro.xapi.tx.PlatformException;
import com.alvavia.xpush.service.dbConPool.DBCPService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ossc.nimbus.service.log.Logger;

public class MobileUserImport extends HttpServlet{
	DBCPService dbcpService = null;
	Logger logger = null;
	/**
	 * Client address and port as "addr:port", rewritten at the start of every service call and
	 * used only as a prefix for log and error messages.
	 */
	String remoteAddrPort = null;
	public MobileUserImport(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
		this.logger = dbcpService.getLogger();
	}
	
	/**
	 * String.split takes a regular expression and drops trailing empty fields; only the first six
	 * fields are returned and any extra ones are ignored. Fewer than six throws
	 * ArrayIndexOutOfBoundsException, which service catches. Example: "a,b,c,d,e,f,g" gives a to
	 * f, while "a,b,c,d,e," splits into five fields and throws.
	 */
	String[] makeInsertValueQueur(String line, String delimiter) {
		String[] splitStr = line.split(delimiter);
		String value = null;
		int i = 0;
		
		return new String[] {splitStr[0], splitStr[1], splitStr[2], splitStr[3], splitStr[4], splitStr[5]};
	}
	
	/**
	 * Undoes the current transaction if it can; a failure is swallowed so the caller can still
	 * send its own error response.
	 */
	private static void rollback(Connection conn) {
		try {
			conn.rollback();
		} catch (SQLException ignored) {
		}
	}
	
	/**
	 * Binds the six values to the mobile insert statement and executes it; the statement is closed
	 * in every case, and a close failure is rethrown to the caller.
	 */
	public void runInsertQuery(Connection conn, String[] values) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		

	    List group = new ArrayList();
	    List item = null;

	    try {
	      stmt = WebManagementCommon.prepare(conn, WebManagementCommon.T_MOBILE_INSERT_SQL, values);
	      stmt.executeUpdate();
	      
	    } catch (SQLException sqle) {
	      throw sqle;
	    } finally {
	      try {
	        if (rs != null)
	          rs.close();
	        if (stmt != null)
	          stmt.close();
	      }
	      catch (SQLException ignored) {
	        throw ignored;
	      }
	    }

		return;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) {
		Connection conn = null;
		String remoteAdd = request.getRemoteAddr();
		int remotePort = request.getRemotePort();
		remoteAddrPort = remoteAdd+":"+remotePort;
		
		try {
			conn = dbcpService.getConnection();
			// Auto-commit is turned off so all lines of the file form one transaction, committed
			// only at the end of service.
			if (conn.getAutoCommit())
				conn.setAutoCommit(false);
		}
		catch(SQLException sqle) {
			logger.write("ERROR", "[WebManager MobileUserImport "+remoteAddrPort+"] : exception occured."+sqle);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "SQLException");
			return;
		}
		catch(Exception ex) {
			logger.write("ERROR", "[WebManager MobileUserImport "+remoteAddrPort+"] : exception occured."+ex);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "Exception");
			
			return;
		}
		StringBuffer fileDesc = new StringBuffer();
        // The upload arrives as a File stored under the request attribute "upfile0"; a missing
        // attribute or a path that no longer exists ends the request with an error.
        File file = (File)request.getAttribute("upfile0");
        if (file == null || !file.exists()) {
        	fileDesc.append("File does not exist");
        	logger.write("ERROR", "[WebManager MobileUserImport "+remoteAddrPort+"] : "+fileDesc);
        	WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "File does not exist");
        	return;
        } else {
            if (!file.isDirectory()) { // 화일이면 
            	// Moves the upload into its own directory under the name given in the "upfile0"
            	// parameter; getName keeps only the last path part, so "dir/users.csv" becomes
            	// "users.csv". Reading below uses this new path.
            	File f = new File(file.getParentFile(), new File(request.getParameter("upfile0")).getName());
                file.renameTo(f);
            	fileDesc.append("File successfully uploaded.");
            	
            	String line = null;
            	PrintWriter pw = null;
            	BufferedReader br = null;
            	
            	try {
					FileReader fr = new FileReader(f);
					br = new BufferedReader(fr);
					
					
					// Each line is one row; the first bad line aborts the whole import, so rows
					// already inserted in this pass are rolled back rather than committed.
					while((line = br.readLine()) != null) {
						String[] queryString = null;
						
						try {
							queryString = makeInsertValueQueur(line, ",");
						} catch (ArrayIndexOutOfBoundsException e) {
							logger.write("ERROR", "[WebManager MobileUserImport "+remoteAddrPort+"] : exception occured."+e);
							rollback(conn);
							WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "ArrayIndexOutOfBoundsException");
							return;
						}
						
						try {
							logger.write("DEBUG", "[WebManager MobileUserImport "+remoteAddrPort+"] : insert sql : "+WebManagementCommon.T_MOBILE_INSERT_SQL+" : "+line);
							runInsertQuery(conn, queryString);
						} catch(SQLException sqle) {
							logger.write("ERROR", "[WebManager MobileUserImport "+remoteAddrPort+"] : exception occured."+sqle);
							rollback(conn);
							WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "SQLException");

							return;
						}
					}					
				} catch (FileNotFoundException e) {
					// Thrown only when the reader is opened, before any insert, so there is
					// nothing to roll back here.
					logger.write("ERROR", "[WebManager MobileUserImport "+remoteAddrPort+"] : exception occured."+e);
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "FileNotFoundException");
					return;
				} catch (IOException e) {
					logger.write("ERROR", "[WebManager MobileUserImport "+remoteAddrPort+"] : exception occured."+e);
					rollback(conn);
					WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "IOException");
					return;
				} finally {
					// Closes the reader on every exit from the block, including the early returns
					// above.
					if (br != null) {
						try {
							br.close();
						} catch (IOException ignored) {
						}
					}
				}
                
            } else { // 디렉토리이면 
            	fileDesc.append("File is a directory");
            	logger.write("ERROR", "[WebManager MobileUserImport "+remoteAddrPort+"] : "+fileDesc);
            	WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "File is a directory");
            	return;
            }
        }
		
		if(conn != null) {
			try {
				// The commit happens only after the loop has read the whole file without error.
				conn.commit();
				conn.close();
			} catch (SQLException sqle) {
				logger.write("ERROR", "[WebManager MobileUserImport "+remoteAddrPort+"] : exception occured."+sqle);
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), response, conn, "SQLException");
				return;
			}
		}
		PlatformData pdata = new PlatformData();
		VariableList vl = pdata.getVariableList();

		vl.add(Variable.createVariable("ErrorCode", "0"));
		vl.add(Variable.createVariable("ErrorMsg", "Import Success"));
		
		HttpPlatformResponse res = new HttpPlatformResponse(response);

		res.setData(pdata);
		
		logger.write("DEBUG", "[WebManager MobileUserImport "+remoteAddrPort+"] : platformResponse : "+pdata.saveXml());
		
		try {
			// A failure while writing the response is only logged, because the import is already
			// committed.
			res.sendData();
		} catch (PlatformException e1) {
			logger.write("ERROR", "[WebManager MobileUserImport "+remoteAddrPort+"] : exception occured."+e1);
		}
		logger.write("INFO", "[WebManager MobileUserImport "+remoteAddrPort+"] : T_MOBILE File Import");
	}

}
