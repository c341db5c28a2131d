/*
 * Serves a paged search over stored messages to a Nexacro client. service reads UserId, TopicType,
 * TopicId, Index and Limit from the request variables and builds an optional filter suffix with
 * makeMessageWhereQueur. It then runs a count query and a data query on the same pooled
 * connection. The data query walks every matching row and keeps only the requested page; service
 * copies those rows into one dataset and puts paging flags into a second. A failure is handed to
 * WebManagementCommon.errorMessageSend and ends the request; on success the transaction is
 * committed and the connection closed.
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

public class ReliableMessageSearch extends HttpServlet {
	DBCPService dbcpService = null;
	Logger logger = null;
	/**
	 * Client address and port, set at the start of each service call and used as the log prefix by
	 * every method here.
	 */
	String remoteAddrPort = null;
	
	public ReliableMessageSearch(DBCPService dbcpService){
		this.dbcpService = dbcpService;
		this.logger = this.dbcpService.getLogger();
	}
	
	protected void service(HttpServletRequest req, HttpServletResponse res){
		remoteAddrPort = req.getRemoteAddr()+":"+req.getRemotePort();
		PlatformData reqPlatformData = null;
		Connection con = null;
		HttpPlatformRequest pRequest = new HttpPlatformRequest(req);
		
		try {
			// Parses the request body; if this fails, con is still null when passed to
			// errorMessageSend.
			pRequest.receiveData();
		}catch(PlatformException pe){
			logger.write("ERROR","[WebManager "+ReliableMessageSearch.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+pe);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, con, "PlatformException");
			return;
		}
		reqPlatformData = pRequest.getData();
		
		// Logs the whole request payload as XML at DEBUG level.
		logger.write("DEBUG","[WebManager "+ReliableMessageSearch.class.getSimpleName()+" "+remoteAddrPort+"] : reqPlatformData : " + reqPlatformData.saveXml());
        
        VariableList variableList = reqPlatformData.getVariableList();
        
        try{
        	con = dbcpService.getConnection();
        	// Turning autocommit off opens a transaction that only the commit at the end of
        	// service closes.
        	if(con.getAutoCommit()){
        		con.setAutoCommit(false);
        	}
        }catch(SQLException se){
        	logger.write("ERROR","[WebManager "+ReliableMessageSearch.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+se);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, con, "SQLException");
			return;
        }catch(Exception e){
        	logger.write("ERROR","[WebManager "+ReliableMessageSearch.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, con, "Exception");
			return;
        }
        
        
        String userId = variableList.getString("UserId");
        String topicType = variableList.getString("TopicType");
        String topicId = variableList.getString("TopicId");
        // Index is a zero-based page number and Limit the page size; both must be integer strings,
        // otherwise parseInt throws NumberFormatException, which the generic catch below reports
        // as "Exception".
        String index = variableList.getString("Index");
        String limit = variableList.getString("Limit");
        
        List<String[]> retList = null;
        
        try{
        	// The result is null when all three filters are "*", and both query methods then run
        	// their SQL without a suffix.
        	String whereQueur = makeMessageWhereQueur(userId, topicType, topicId);
        	int totalCount = runMessageTotalCount(con, whereQueur);
        	retList = runMessageSelectQuery(con, whereQueur, Integer.parseInt(index), Integer.parseInt(limit));
        	
        	DataSet dataSet = new DataSet();
			
			dataSet.setName("RELI_DATASET_SEARCH_MESSAGE");
			dataSet.addColumn("ID", PlatformDataType.STRING);
			dataSet.addColumn("UserID", PlatformDataType.STRING);
			dataSet.addColumn("TopicType", PlatformDataType.STRING);
			dataSet.addColumn("TopicId", PlatformDataType.STRING);
			dataSet.addColumn("MessageBody", PlatformDataType.STRING);
			dataSet.addColumn("RegisterDate", PlatformDataType.STRING);
			dataSet.addColumn("MessageState", PlatformDataType.STRING);
			dataSet.addColumn("CheckDate", PlatformDataType.STRING);
			
			for (int i = 0; i < retList.size(); i++) {
				String[] row = (String[]) retList.get(i); 
				int rowIdx = 0;
				
				rowIdx = dataSet.newRow();
				dataSet.set(rowIdx, "ID", row[0]);
				dataSet.set(rowIdx, "UserID", row[1]);
				dataSet.set(rowIdx, "TopicType", row[2]);
				dataSet.set(rowIdx, "TopicId", row[3]);
				// MessageBody is sent without its first seven stored characters; a shorter body
				// throws, and the whole request fails as "Exception".
				dataSet.set(rowIdx, "MessageBody", row[4].substring(7));
				dataSet.set(rowIdx, "RegisterDate", row[5]);
				dataSet.set(rowIdx, "MessageState", row[6]);
				dataSet.set(rowIdx, "CheckDate", row[7]);
				
			}
			
			
			DataSet ds_etc = new DataSet();
			
			ds_etc.setName("RELI_DATASET_SEARCH_ETC");
			ds_etc.addColumn("Index", PlatformDataType.STRING);
			ds_etc.addColumn("TotalCount", PlatformDataType.STRING);
			ds_etc.addColumn("NextButton", PlatformDataType.STRING);
			ds_etc.addColumn("PrevButton", PlatformDataType.STRING);
			
			ds_etc.newRow();
			ds_etc.set(0, "Index", index);
			ds_etc.set(0, "TotalCount", totalCount);
			
			int intIndex = Integer.parseInt(index);
			int intLimit = Integer.parseInt(limit);
			// sum is the exclusive end position of the requested page, e.g. index 2 and limit 10
			// give 30.
			int sum = intIndex*intLimit + intLimit;
			
			int quotient = totalCount / intLimit;
			int remain = totalCount % intLimit;
			
			// Example: totalCount 25, limit 10 gives quotient 2. Index 0 or 1 is below it, so Next
			// is on. Index 2 equals it and 25 <= sum 30, so Next is off. Index 3 or more lies past
			// the data, so Next is off.
			if(intIndex < quotient){
				ds_etc.set(0, "NextButton", "1");
			}else if(intIndex == quotient){
				if(totalCount <= sum){
					ds_etc.set(0, "NextButton", "0");
				}else {
					ds_etc.set(0, "NextButton", "1");
				}
			}else {
				ds_etc.set(0, "NextButton", "0");
			}
			
			// A previous page exists for any index above zero.
			if(intIndex != 0){
				ds_etc.set(0, "PrevButton", "1");
			}else{
				ds_etc.set(0, "PrevButton", "0");
			}
			
        	PlatformData platformData = null;
    		HttpPlatformResponse pResponse = null;
    		VariableList pResVL = null;
    		platformData = new PlatformData();
    		pResVL = platformData.getVariableList();
    		// ErrorCode "0" tells the client the search succeeded.
    		pResVL.add(Variable.createVariable("ErrorCode", "0"));
    		pResVL.add(Variable.createVariable("ErrorMsg", "search success"));
    		pResponse = new HttpPlatformResponse(res);
    		
    		platformData.addDataSet(dataSet);
    		platformData.addDataSet(ds_etc);
    		
    		pResponse.setData(platformData);
    		logger.write("DEBUG","[WebManager "+ReliableMessageSearch.class.getSimpleName()+" "+remoteAddrPort+"] : platformResponse : " + platformData.saveXml());
    		
    		try {
    			// A send failure is only logged; the transaction is still committed below.
    			pResponse.sendData();
    		}catch(PlatformException pe){
        		logger.write("ERROR","[WebManager "+ReliableMessageSearch.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+pe);
        	}
        }catch(SQLException e){
        	logger.write("ERROR","[WebManager "+ReliableMessageSearch.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, con, "SQLException");
			return;
		}catch(Exception e) {
			logger.write("ERROR","[WebManager "+ReliableMessageSearch.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, con, "Exception");
			return;
		}
        // Reached only on the success path, because every catch above returns.
        if(con != null){
        	try{
        		con.commit();
        		con.close();
        	}catch(SQLException se){
        		logger.write("ERROR","[WebManager "+ReliableMessageSearch.class.getSimpleName()+" "+remoteAddrPort+"] : exception occured."+se);
        	}
    	}
	}
	
	/**
	 * Builds " and ..." clauses to be appended to the select SQL, doubling quotes in each value.
	 * Example: userId "u1", type "*", id "t'9" give " and usermessage.USER_ID='u1' and
	 * message.TOPIC_ID='t''9'". A null argument throws NullPointerException from equals.
	 */
	String makeMessageWhereQueur(String userId, String topic_type, String topic_id){
		String whereQueur = null;
		boolean isUserId = false;
		boolean isType = false;
		
		// "*" means no filter on that field; quotes are doubled to keep values inside the SQL literal
		if(!userId.equals("*")){
			whereQueur = " and usermessage.USER_ID='" +userId.replace("'", "''") +"'";
			isUserId = true;
		}
		if(!topic_type.equals("*")){
			// isUserId and isType record whether whereQueur is already non-null, so a later clause
			// is appended rather than assigned.
			if(isUserId){
				whereQueur += " and " + "message.TOPIC_TYPE='" +topic_type.replace("'", "''") +"'";
				isType= true;
			}else{
				whereQueur = " and message.TOPIC_TYPE='" +topic_type.replace("'", "''") +"'";
				isType= true;
			}
		}
		if(!topic_id.equals("*")){
			if(isUserId || isType){
				whereQueur += " and " + "message.TOPIC_ID='" +topic_id.replace("'", "''") +"'";
			}else{
				whereQueur = " and message.TOPIC_ID='" +topic_id.replace("'", "''") +"'";
			}
		}
		
		return whereQueur;
	}
	
	/**
	 * Appends the filter to the count SQL and runs it through plainSql. It reads the first column
	 * of the first row as a long and narrows it to int; an empty result yields 0.
	 */
	public int runMessageTotalCount(Connection con , String where) throws SQLException{
		String selectQuery = null;
		
		if(where != null){
			selectQuery = WebManagementCommon.MESSAGE_COUNT_SELECT_SQL + where;
		}else{
			selectQuery = WebManagementCommon.MESSAGE_COUNT_SELECT_SQL;
		}
		
		plainSql plainSql = new plainSql();
		List<List<String>> selectVal = null;
		
		selectVal = (List)plainSql.selectExecute(con, selectQuery);
		if (selectVal.size() > 0){
			List<String> retList = selectVal.get(0);
            logger.write("DEBUG","[WebManager "+ReliableMessageSearch.class.getSimpleName()+" "+remoteAddrPort+"] : select Count : "+Long.parseLong(retList.get(0)));
        	return (int)Long.parseLong(retList.get(0));
        }
		
		 return 0;
	}
	
	
	/**
	 * Runs the full filtered query and numbers rows from zero, keeping only positions in
	 * [index*limit, index*limit+limit). Example: index 2 and limit 10 keep rows 20 to 29, and
	 * fewer rows give a shorter or empty list. Each kept row is a String array of all selected
	 * columns in order; service reads the first eight.
	 */
	public List<String[]> runMessageSelectQuery(Connection con, String where, int index, int limit) throws SQLException{
		String selectQuery = null;
		
		if(where != null){
			selectQuery = WebManagementCommon.MESSAGE_DATA_SELECT_SQL + where;
		}else{
			selectQuery = WebManagementCommon.MESSAGE_DATA_SELECT_SQL;
		}
		logger.write("DEBUG","[WebManager "+ReliableMessageSearch.class.getSimpleName()+" "+remoteAddrPort+"] : select sql : " +selectQuery);
		
	        ResultSet rs = null;
	        Statement stmt = null;
	        List<String[]> columnValue = new ArrayList<String[]>() ;
	        String[] columnData = null;
	        
	        int insert = 0;
	        int totalCount = 0;
	        int startIndex = index * limit;
	        int lastSum = startIndex + limit;
	        
	        try {
	        	stmt = con.createStatement();
	        	rs = stmt.executeQuery(selectQuery);
	        	boolean isFirst = true;
	        	while (rs.next()){
	        		// keep only the rows of the requested page
	        		if(totalCount>= startIndex && totalCount < lastSum){
	        			columnData = new String[rs.getMetaData().getColumnCount()];
	        			insert++;
	        			if(isFirst){
	        				for(int i=0; i<rs.getMetaData().getColumnCount(); i++){
	        					columnData[i] = rs.getString(i+1);
	        				}
	        				isFirst = false;
	        			}else{
	        				for(int i=0; i<rs.getMetaData().getColumnCount(); i++){
	        					columnData[i] = rs.getString(i+1);
	        				}
	        			}
	        			// insert-1 always equals the current list size, so this appends.
	        			columnValue.add(insert-1,columnData);
	        		}
	        		columnData = null;
	        		totalCount++;
	        	}
	        } catch (SQLException e ) {
	        	throw e;
	        } finally {
	            // Closes the result set, then the statement; a close failure is rethrown to the
	            // caller.
	            try{
	            	if (rs != null){
	            		rs.close();
	            	}
	            	if (stmt != null){
	            		stmt.close();
	            	}
	            }catch (SQLException e){
	            	throw e;
	            }
	        }
	        return columnValue;
	}
	    
}
