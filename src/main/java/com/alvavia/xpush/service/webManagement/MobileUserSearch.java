/*
 * Answers a paged, filtered search of registered mobile users from a Nexacro platform request, and
 * replies with two datasets. The service method reads the filter and paging variables, builds one
 * SQL condition with makeWhereQuery, and passes it to both runTotalCount and runSelectQuery. It
 * then fills MOBILE_DATASET_USER with the page rows and MOBILE_DATASET_ETC with the index, total
 * and button flags. One connection with auto-commit off is shared by both queries and committed
 * after the response is sent. Each failure branch logs the error, hands the connection to
 * WebManagementCommon.errorMessageSend and returns.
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

public class MobileUserSearch extends HttpServlet {
	/**
	 * Supplies the pooled connections and, through the constructor, the logger.
	 */
	DBCPService dbcpService = null;
	Logger logger = null;
	/**
	 * Client address and port in "addr:port" form, set at the start of each service call and read
	 * by the helper methods for their log prefix.
	 */
	String remoteAddrPort = null;
	
	public MobileUserSearch(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
		logger = dbcpService.getLogger();
	}
	
	
	protected void service(HttpServletRequest req, HttpServletResponse res) {
		
		/*********************************** 
		 * Request
		 ***********************************/
		/**
		 * Request to Platform
		 */
		remoteAddrPort = req.getRemoteAddr() + ":" + req.getRemotePort();
		
		Connection conn = null;
			
		HttpPlatformRequest platformRequest = new HttpPlatformRequest(req);
		try {
			// A receive failure is only logged here, and processing goes on with whatever getData
			// returns.
			platformRequest.receiveData();
		} catch (PlatformException e) {
			logger.write("ERROR", "[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
		}
		
		/**
		 * Request Variable
		 */
		PlatformData reqPlatformData = platformRequest.getData();
		logger.write("DEBUG", "[WebManager MobileUserSearch " + remoteAddrPort + "] : reqPlatformData : " + reqPlatformData.saveXml());
		
		VariableList reqVariableList = reqPlatformData.getVariableList();
			
		/*********************************** 
		 * Response
		 ***********************************/

		//DB Connection 
		try {
			conn = dbcpService.getConnection();
			
			// With auto-commit off, the count and the page select run in one transaction that is
			// committed at the end.
			if(conn.getAutoCommit()) {
		        conn.setAutoCommit(false);
			}
			
		} catch (SQLException e) {
			logger.write("ERROR", "[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");
			
			return;
		} catch (Exception e) {
			logger.write("ERROR", "[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "Exception");

			return;
		} 
	
		List<?> dbSelectList = null;	//db 데이타
		
		// Each filter value is either "*" for no filter or a value to match exactly;
		// makeWhereQuery calls equals on each, so none may be null.
		String userId = reqVariableList.getString("UserId");
		String os = reqVariableList.getString("OS");
		String removed = reqVariableList.getString("Removed");
		String active =	reqVariableList.getString("Active");
		
		// Index is the zero-based page number and Limit the page size; both are parsed as int
		// further down.
		String index = reqVariableList.getString("Index");
		String limit = reqVariableList.getString("Limit");
		
		int total = 0;
		
		String where = makeWhereQuery(userId, os, removed, active);
		
		try {
			// The count uses the same condition as the page select, so TotalCount and the button
			// flags describe the filtered rows.
			total = runTotalCount(conn, where);
		} catch (SQLException e) {
			logger.write("ERROR", "[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");

			return;
		}
		
		try {
			// A non-numeric Index or Limit fails here with NumberFormatException, before the
			// dataset is built.
			dbSelectList = runSelectQuery(conn, where, Integer.parseInt(index), Integer.parseInt(limit));
		} catch (NumberFormatException e) {
			logger.write("ERROR", "[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "NumberFormatException");

			return;
		} catch (SQLException e) {
			logger.write("ERROR", "[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");

			return;
		}		

		/**
		 * Response Name
		 */
		// 객체 생성
		DataSet ds = new DataSet();
		// 이름 지정
		ds.setName("MOBILE_DATASET_USER");
		// 컬럼 지정
		ds.addColumn("Id", PlatformDataType.STRING);
		ds.addColumn("UserId", PlatformDataType.STRING);
		ds.addColumn("DeviceId", PlatformDataType.STRING);
		ds.addColumn("OS", PlatformDataType.STRING);
		ds.addColumn("OS_VERSION", PlatformDataType.STRING);
		ds.addColumn("Removed", PlatformDataType.STRING);
		ds.addColumn("Active", PlatformDataType.STRING);
				
		for(int i = 0; i < dbSelectList.size(); i++) {
			String[] temp = (String[]) dbSelectList.get(i);
			i = ds.newRow();
			// The array holds the select's columns in result order, so positions 0 to 6 map to Id,
			// UserId, DeviceId, OS, OS_VERSION, Removed and Active.
			ds.set(i, "Id",				temp[0]);
			ds.set(i, "UserId", 		temp[1]);
			ds.set(i, "DeviceId", 		temp[2]);
			ds.set(i, "OS", 			temp[3]);
			ds.set(i, "OS_VERSION",		temp[4]);
			ds.set(i, "Removed",		temp[5]);
			ds.set(i, "Active",			temp[6]);
		}
		
		DataSet ds1 = new DataSet();
		ds1.setName("MOBILE_DATASET_ETC");
		// 컬럼 지정
		ds1.addColumn("Index", PlatformDataType.STRING);
		ds1.addColumn("TotalCount", PlatformDataType.STRING);
		ds1.addColumn("NextButton", PlatformDataType.STRING);
		ds1.addColumn("PrevButton", PlatformDataType.STRING);
			
		ds1.newRow();
		ds1.set(0, "Index",			index);
		// The single ETC row always has index 0, so every set call addresses row 0.
		ds1.set(0, "TotalCount", 	total);

		int nIndex = 0;
		int nLimit = 0;
		int nNextCount = 0;
		int nLastCount = 0;
		
		nIndex = Integer.parseInt(index);
		nLimit = Integer.parseInt(limit);
		// Example: Index 2, Limit 10 gives nNextCount 30 (end of that page) and, with 35 matches,
		// nLastCount 3 by integer division.
		nNextCount = (nIndex * nLimit) + nLimit;
		nLastCount = total / nLimit;
		
		// With total 35 and Limit 10: index 2 is below 3, so Next is "1"; index 3 equals
		// nLastCount and 35 <= 40, so Next is "0"; index 4 is above, so "0".
		if(nIndex < nLastCount)
			ds1.set(0, "NextButton",	 "1");
		else if(nIndex == nLastCount) {
			if(total <= nNextCount)
				ds1.set(0, "NextButton",	 "0");
			else
				ds1.set(0, "NextButton",	 "1");
		}	
		else
			ds1.set(0, "NextButton",	 "0");
	
		// Page 0 is the first page, so only it has no previous page.
		if(nIndex == 0)
			ds1.set(0, "PrevButton",	"0");
		else
			ds1.set(0, "PrevButton",	"1");
		
		PlatformData platformData = new PlatformData();
		// 변수 리스트 선언
		VariableList varList = platformData.getVariableList();
		// 변수 추가
		varList.add(Variable.createVariable("ErrorCode", "0"));
		varList.add(Variable.createVariable("ErrorMsg", "search success"));
		// set
		HttpPlatformResponse platformResponse = new HttpPlatformResponse(res);
		
		platformData.addDataSet(ds);
		platformData.addDataSet(ds1);
		
		platformResponse.setData(platformData);
		
		logger.write("DEBUG", "[WebManager MobileUserSearch " + remoteAddrPort + "] : platformResponse : " + platformData.saveXml());
			
		//response
	    try {
			// The response is sent before the commit; a send failure returns before reaching the
			// commit below.
			platformResponse.sendData();
		} catch (PlatformException e) {
			logger.write("ERROR", "[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
			WebManagementCommon.errorMessageSend(logger, remoteAddrPort, this.getClass().getSimpleName(), res, conn, "SQLException");

			return;
		}
	    

		
  		try {
  			if(conn != null) {
  				// Commit and close run only on the path that reached this point.
  				conn.commit();
  				conn.close();
  			}
			
		} catch (SQLException e) {
			logger.write("ERROR", "[WebManager MobileUserSearch " + remoteAddrPort + "] : exception occured." + e);
		}
	}
	
	
	/**
	 * Joins one equality test per filter that is not "*" with " and ", escaping each value through
	 * WebManagementCommon.escapeSql; Removed is matched against the REGISTER column. Example:
	 * ("*", "A", "*", "Y") gives OS='A' and ACTIVE='Y'. When all four are "*" it returns null,
	 * which the query methods read as "no where clause".
	 */
	String makeWhereQuery(String userId, String os, String removed, String active) {
		String where = null;
		boolean isWhere = false;
		
		if(!userId.equals("*")) {
			where = "USER_ID='"+WebManagementCommon.escapeSql(userId)+"'";
			isWhere = true;
		}	
		
		if(!os.equals("*")) {
			if(isWhere)
				where = where + " and " + "OS='"+WebManagementCommon.escapeSql(os)+"'";
			else {
				where = "OS='"+WebManagementCommon.escapeSql(os)+"'";
				isWhere = true;
			}	
		}
		
		if(!removed.equals("*")) {
			if(isWhere)
				where = where + " and " + "REGISTER='"+WebManagementCommon.escapeSql(removed)+"'";
			else {
				where = "REGISTER='"+WebManagementCommon.escapeSql(removed)+"'";
				isWhere = true;
			}
		}
		
		if(!active.equals("*")) {
			if(isWhere)
				where = where + " and " + "ACTIVE='"+WebManagementCommon.escapeSql(active)+"'";
			else {
				where = "ACTIVE='"+WebManagementCommon.escapeSql(active)+"'";
				isWhere = true;
			}
		}
				
		return where;
	}
	
	
	
	
  	/**
  	 * Appends the condition to the count template, runs it through plainSql, and reads the first
  	 * value of the first row as the count; an empty result gives 0.
  	 */
  	public int runTotalCount(Connection conn, String where) throws SQLException {
  		String select_sql = null;
  		
  		if(where != null)
  			select_sql = WebManagementCommon.T_MOBILE_COUNT_SELECT_SQL + " where " + where;
		else
			select_sql = WebManagementCommon.T_MOBILE_COUNT_SELECT_SQL;
		
		
		List<?> list = new plainSql().selectExecute(conn, select_sql);
		
		if(list.size() > 0) {
			List<?> list_t = (List<?>) list.get(0);
			logger.write("DEBUG", "[WebManager MobileUserSearch " + remoteAddrPort + "] : select count : " + Long.parseLong((String) list_t.get(0)));
			
			// The value is parsed as long and narrowed to int.
			return (int) Long.parseLong((String) list_t.get(0));
		}
		return 0;
	}
	
  	
    /**
     * Reads every matching row but keeps only those in the window starting at page * total, where
     * total is the page size passed from Limit. Each kept row becomes a String[] of all its
     * columns.
     */
    public List<String[]> runSelectQuery(Connection conn, String where, int page, int total) throws SQLException {
    	
    	String select_sql = null;
		
		if(where != null)
			select_sql = WebManagementCommon.T_MOBILE_DATA_SELECT_SQL + " where " + where;
		else
			select_sql = WebManagementCommon.T_MOBILE_DATA_SELECT_SQL;
		
		logger.write("DEBUG", "[WebManager MobileUserSearch " + remoteAddrPort + "] : select sql : " + select_sql);
		
    	ResultSet rs = null;
    	Statement stmt = null;
    	List<String[]> list = new ArrayList<String[]>();
    	String[] val = null;
    	
    	try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(select_sql);
			int num = 0;
			// Example: page 2 and size 10 give pageNum 20, so rows numbered 20 to 29 (counting
			// from 0) are kept.
			int pageNum = (page * total);
			
			while (rs.next()) {
				if(pageNum <= num && num < pageNum + total) {
					// The array is sized from the result metadata, so it follows whatever columns
					// the data template selects.
					val = new String[rs.getMetaData().getColumnCount()];
					for(int i = 0; i < rs.getMetaData().getColumnCount(); i++)
						val[i] = rs.getString(i + 1);
	
					list.add(val);
				}
				num++;
			}
				
    	} catch (SQLException e) { 	
    		throw e; 
    	} finally {
        	// Result set and statement are closed on both the normal and the exception path; a
        	// close failure is rethrown to the caller.
        	try {
        		if (rs != null) rs.close();
        		if (stmt != null) stmt.close();
			} catch (SQLException e) {
				throw e;
			}
    	}	
		return list;
    }
}
