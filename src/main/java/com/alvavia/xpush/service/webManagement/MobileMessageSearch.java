/*
 * Answers a paged search for mobile notification messages from a Nexacro client. The service
 * method reads UserId, TopicType, TopicId, Index and Limit from the request variables and builds
 * an optional filter clause with makeMobileMessageWhereQueur. It appends that clause to two shared
 * SQL templates, one that counts the matches and one that fetches them. The fetch walks every
 * matching row but keeps only the requested page, which fills MOBILE_DATASET_MESSAGE. A one-row
 * MOBILE_DATASET_ETC carries the index, the total count and whether the next and previous buttons
 * are enabled, and the connection is committed and closed only after the reply is sent.
 */
package com.alvavia.xpush.service.webManagement;

import com.nexacro.xapi.data.DataSet;
import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.Variable;
import com.nexacro.xapi.data.VariableList;
import com.nexacro.xapi.data.datatype.PlatformDataType;
import com.nexacro.xapi.tx.HttpPlatformRequest;
import com.nexacro.xapi.tx.HttpPlatformResponse;
import com.nexacro.xapi.tx.PlatformException;
import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.repository.job.sql.plainSql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ossc.nimbus.service.log.Logger;

/**
 * Built with a DBCPService that supplies the pooled connections and the logger.
 */
public class MobileMessageSearch  extends HttpServlet {

	DBCPService dbcpService = null;
	Logger logger = null;
	/**
	 * Set at the start of each service call so the query helpers can put the client address in
	 * their log lines.
	 */
	String remoteAddrPort = null;

	public MobileMessageSearch(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
		this.logger = this.dbcpService.getLogger();
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) {
		
		remoteAddrPort = req.getRemoteAddr() + ":" + req.getRemotePort();
		Connection conn = null;

		HttpPlatformRequest platformReq = new HttpPlatformRequest(req);
		try {
			platformReq.receiveData();

		} catch(PlatformException pe) {
			logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + pe);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "PlatformException");
			return;
		}
		
		PlatformData reqPlatformData = platformReq.getData();
		logger.write("DEBUG" , "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : reqPlatformData : " + reqPlatformData.saveXml());

		VariableList reqVarList = reqPlatformData.getVariableList();

		try {

			conn = dbcpService.getConnection();
			// Auto-commit is turned off here as well, so both reads run in one transaction that is
			// committed after the reply.
			if (conn.getAutoCommit()) conn.setAutoCommit(false);

		}catch(SQLException se){
			logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + se);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");
			return;

		} catch(Exception e){
			logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "Exception");
			return;
		}
		
		// A value of "*" for UserId, TopicType or TopicId means no filter on that column. Index is
		// a zero-based page number and Limit is the page size.
		String strUserId = reqVarList.getString("UserId");
		String strTopicType = reqVarList.getString("TopicType");
		String strTopicId = reqVarList.getString("TopicId");
		String strIndex = reqVarList.getString("Index");
		String strLimit = reqVarList.getString("Limit");
		
		try {
			
			String query = makeMobileMessageWhereQueur(strUserId, strTopicType, strTopicId);
			int totalCount = runMobileMessageTotalCount(conn, query);
			// Integer.parseInt throws NumberFormatException for a non-numeric Index or Limit, and
			// the general Exception catch below turns that into an "Exception" error reply.
			List<String[]> selectResults = runMobileMessageSelectQuery(conn, query, Integer.parseInt(strIndex), Integer.parseInt(strLimit));
			
			
			// MobileMessageSave depends on this column order, because it reads the id from column
			// 0 and the result from column 11 of the rows the client sends back.
			DataSet messageDataSet = new DataSet();
			messageDataSet.setName("MOBILE_DATASET_MESSAGE");
			messageDataSet.addColumn("Id", PlatformDataType.STRING);
			messageDataSet.addColumn("UserId", PlatformDataType.STRING);
			messageDataSet.addColumn("TopicType", PlatformDataType.STRING);
			messageDataSet.addColumn("TopicId", PlatformDataType.STRING);
			messageDataSet.addColumn("Message", PlatformDataType.STRING);
			messageDataSet.addColumn("CheckDate", PlatformDataType.STRING);
			messageDataSet.addColumn("DeviceId", PlatformDataType.STRING);
			messageDataSet.addColumn("OS", PlatformDataType.STRING);
			messageDataSet.addColumn("OS_VERSION", PlatformDataType.STRING);
			messageDataSet.addColumn("Removed", PlatformDataType.STRING);
			messageDataSet.addColumn("Active", PlatformDataType.STRING);
			messageDataSet.addColumn("Result", PlatformDataType.STRING);
	
			for (int i = 0; i < selectResults.size(); i++) {
				int r = 0;
				// Each row array needs at least 12 entries, so the data template must select at
				// least 12 columns in this order.
				String[] rst = (String[])selectResults.get(i);
				r = messageDataSet.newRow();
				messageDataSet.set(r, 0, rst[0]);
				messageDataSet.set(r, 1, rst[1]);
				messageDataSet.set(r, 2, rst[2]);
				messageDataSet.set(r, 3, rst[3]);
				messageDataSet.set(r, 4, rst[4]);
				messageDataSet.set(r, 5, rst[5]);
				messageDataSet.set(r, 6, rst[6]);
				messageDataSet.set(r, 7, rst[7]);
				messageDataSet.set(r, 8, rst[8]);
				messageDataSet.set(r, 9, rst[9]);
				messageDataSet.set(r, 10, rst[10]);
				messageDataSet.set(r, 11, rst[11]); 
			}
			
			int totalPage = 0;
			
			DataSet etcDataSet = new DataSet();
			etcDataSet.setName("MOBILE_DATASET_ETC");
			etcDataSet.addColumn("Index", PlatformDataType.STRING);
			etcDataSet.addColumn("TotalCount", PlatformDataType.STRING);
			etcDataSet.addColumn("NextButton", PlatformDataType.STRING);
			etcDataSet.addColumn("PrevButton", PlatformDataType.STRING);
			
			etcDataSet.newRow();
			etcDataSet.set(0, 0, strIndex);
			etcDataSet.set(0, 1, totalCount);
			
			int currentIndex = Integer.parseInt(strIndex);
			int currentLimit = Integer.parseInt(strLimit);
			// viewMaxCount is the number of rows up to the end of the current page, and totalIndex
			// is the count of full pages. For example, 25 rows with limit 10 at index 2 gives
			// viewMaxCount 30, totalIndex 2 and totalIndex2 5. A Limit of 0 throws
			// ArithmeticException here, which the general catch reports.
			int viewMaxCount = (currentIndex*currentLimit)+currentLimit;
			int totalIndex = totalCount/currentLimit;
			int totalIndex2 = totalCount%currentLimit;
			
			
			// enable "next" while rows remain beyond the current page
			if(currentIndex < totalIndex) {
				etcDataSet.set(0, "NextButton", "1");
			}else if(currentIndex == totalIndex) {
				// On the page whose index equals totalIndex, more rows exist only if totalCount
				// passes the end of this page. With 25 rows, limit 10 and index 2, 25 <= 30, so
				// next is off.
				if(totalCount <= viewMaxCount) {
					etcDataSet.set(0, "NextButton", "0");
				}else {
					etcDataSet.set(0, "NextButton", "1");
				}
			} else {
				// The index is beyond the number of full pages, so no next page is offered.
				etcDataSet.set(0, "NextButton", "0");
			}
			
			// Previous is enabled on every page except index 0.
			if(currentIndex != 0) {
				etcDataSet.set(0, "PrevButton", "1");
			}else {
				etcDataSet.set(0, "PrevButton", "0");
			}

	
			PlatformData resPlatformData = new PlatformData();

			// response variable list
			VariableList resVariableList = resPlatformData.getVariableList();
			
			resVariableList.add(Variable.createVariable("ErrorCode", "0"));
			resVariableList.add(Variable.createVariable("ErrorMsg", "search success"));

			HttpPlatformResponse platformRes = new HttpPlatformResponse(res);

			resPlatformData.addDataSet(messageDataSet);
			resPlatformData.addDataSet(etcDataSet);
			platformRes.setData(resPlatformData);

			logger.write("DEBUG", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : platformResponse : " + resPlatformData.saveXml());
			
			try { 
				// If sending fails, errorMessageSend is tried on the same response, and the method
				// returns before the commit below.
				platformRes.sendData(); 
			} catch(PlatformException pe) {
				logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + pe);
				WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "PlatformException");
				return; 
			}
			
		}catch(SQLException se) {
			logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + se);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");
			return;
			
		}catch(Exception e) {
			logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "Exception");
			return;
		}
		
		// Only the success path reaches this commit and close; each error path above returns first
		// and passes conn to errorMessageSend instead.
		if (conn != null){
			try{
				conn.commit();
				conn.close(); 
			}catch(SQLException se){
		    	logger.write("ERROR", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : exception occured." + se);
		    	WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");
		    	return;
		    }
		}
	}
	
	/**
	 * Builds a clause of terms that each start with " and ", or returns null when all three
	 * filters are "*". Single quotes are doubled so each value stays inside its SQL string
	 * literal. For example, UserId u1, TopicType * and TopicId t'1 give " and MOBILE.USER_ID='u1'
	 * and NOTIFICATION.TOPIC_ID='t''1'".
	 */
	String makeMobileMessageWhereQueur(String strUserId, String strTopicType, String strTopicId) {
		
		String query = null;
		// Tracks whether query still holds null, so the first term assigns instead of appends;
		// appending to null would produce the text "null and ...".
		boolean isWhereCheck = false;

		if(strUserId.equals("*")){
			
		} else {
			query = " and " + "MOBILE.USER_ID='"+strUserId.replace("'", "''")+"'";
			isWhereCheck = true;
		} 
		
		if(strTopicType.equals("*")){
			
		} else {
			if(isWhereCheck){
				query += " and " + "NOTIFICATION.TOPIC_TYPE='"+strTopicType.replace("'", "''")+"'";
			} else {
				query = " and " + "NOTIFICATION.TOPIC_TYPE='"+strTopicType.replace("'", "''")+"'";
				isWhereCheck = true;
			}
		} 
		
		if(!strTopicId.equals("*")){
			if(isWhereCheck){
				query += " and " + "NOTIFICATION.TOPIC_ID='"+strTopicId.replace("'", "''")+"'";
			}else {
				query = " and " + "NOTIFICATION.TOPIC_ID='"+strTopicId.replace("'", "''")+"'";
			}
		} else {
			
		}
		return query;
	}
	
	/**
	 * Appends the filter, if there is one, to the count template and runs it through plainSql. The
	 * first column of the first row is parsed as a decimal string and narrowed to int, and an
	 * empty result gives 0.
	 */
	public int runMobileMessageTotalCount(Connection conn, String updateQuery) throws SQLException {

		String selectQuery = null;
		
		if(updateQuery != null){
			selectQuery = WebManagementCommon.NOTIFICATION_COUNT_SELECT_SQL + updateQuery;
		}else{
			selectQuery = WebManagementCommon.NOTIFICATION_COUNT_SELECT_SQL;
		}

		List selectResults = new plainSql().selectExecute(conn, selectQuery);
		
        if(selectResults.size()>0) {
        	List current = (List) selectResults.get(0);
        	logger.write("DEBUG", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : select count : " + Long.parseLong((String) current.get(0)));
        	
            return (int) Long.parseLong((String) current.get(0));
        } else {
            return 0;
        }        
	}
	
    /**
     * Runs the full filtered select without paging in SQL and keeps only the rows of the requested
     * page. Each kept row becomes a String array with every column read by getString.
     */
    public List<String[]> runMobileMessageSelectQuery(Connection conn, String updateQuery, int index, int limit) throws SQLException {
    	
        String selectQuery = null;
        List<String[]> result = null;

        if(updateQuery != null){
        	selectQuery = WebManagementCommon.NOTIFICATION_DATA_SELECT_SQL + updateQuery;
        }else{
        	selectQuery = WebManagementCommon.NOTIFICATION_DATA_SELECT_SQL;
        }
		logger.write("DEBUG", "[WebManager "+this.getClass().getSimpleName()+" "+remoteAddrPort+"] : select sql : " + selectQuery);
        
        ResultSet resultSet = null;
        Statement statement = null;
		result = new ArrayList<String[]>();
        
		
        try {
            statement = conn.createStatement();
            resultSet = statement.executeQuery(selectQuery);
        	
        	int resultCount = 0;
        	int count = 0;
        	String[] row;
        	
            // only rows of the requested page are kept
            int startRowIndex = index * limit;
            // Bounds are zero-based and inclusive; for example, index 1 with limit 10 keeps rows
            // 10 through 19.
            int endRowIndex = startRowIndex + limit - 1;
        	
        	while(resultSet.next()) {
        		
        		// Rows before the page are skipped, and rows after it are still read until the
        		// result set ends, so count always reaches the total number of matches.
        		if (count >= startRowIndex && count <= endRowIndex) {
            		row = new String[resultSet.getMetaData().getColumnCount()];
        			for (int i = 0; i < resultSet.getMetaData().getColumnCount(); i++) {
        	            row[i] = resultSet.getString(i+1);
        	        }
        			result.add(row);
                    resultCount++;
        			
        		}
        		count++;
            }
        }catch(SQLException se) {
			throw se;
        } finally {
			// Closing in finally releases the result set and statement even when the query fails;
			// a failure to close is rethrown to the caller.
			try{
		        if (resultSet != null) resultSet.close();
		        if (statement != null) statement.close();
        	} catch (SQLException se) {
        		throw se;
		    }
		}
        
        return result;
    }
}
