/*
 * Applies the inserts, updates and deletes in the Nexacro dataset "RELI_DATASET_SEARCH" to the
 * user-topic table, then replies with a success code. service parses the platform request and
 * takes one pooled connection with auto-commit off. It runs an insert or an update for each
 * inserted or updated row, then a delete for each removed row, all on that connection. It commits
 * only after every row has succeeded. On any parse, validation or SQL failure it stops and passes
 * the response and connection to WebManagementCommon.errorMessageSend instead of replying itself.
 */
package com.alvavia.xpush.service.webManagement;

import com.nexacro.xapi.data.DataSet;
import com.nexacro.xapi.data.PlatformData;
import com.nexacro.xapi.data.Variable;
import com.nexacro.xapi.data.VariableList;
import com.nexacro.xapi.tx.HttpPlatformRequest;
import com.nexacro.xapi.tx.HttpPlatformResponse;
import com.nexacro.xapi.tx.PlatformException;
import com.alvavia.xpush.service.dbConPool.DBCPService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.ossc.nimbus.service.log.Logger;

/**
 * The servlet gets its DBCPService through the constructor. remoteAddrPort is written at the start
 * of each service call and read by the helper methods to prefix their log lines.
 */
public class ReliableUserTopicSave extends HttpServlet{
	DBCPService dbcpService = null;
	Logger logger = null;
	String remoteAddrPort = null;
	/**
	 * The DBCPService must be non-null, because its logger is fetched right away and used on every
	 * path.
	 */
	public ReliableUserTopicSave(DBCPService myDbcpService){
		dbcpService = myDbcpService;
		logger = dbcpService.getLogger();
	}

    protected void service (final HttpServletRequest request,final HttpServletResponse response)
    {	
    	remoteAddrPort = request.getRemoteAddr()+":"+request.getRemotePort();
    	Connection conn = null;
        // this request object contains platform data
        HttpPlatformRequest platformRequest = new HttpPlatformRequest(request);
        try {
			// receiveData parses the request body and must run before getData. If it fails, no
			// connection exists yet, so errorMessageSend receives a null conn.
			platformRequest.receiveData();
		} catch (PlatformException e) {
			logger.write("ERROR","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : exception occured."+e);
			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"PlatformException");
            return;
		}
        // this request object contains platform data
        PlatformData reqPlatformData = platformRequest.getData();
        logger.write("DEBUG","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : reqPlatformData : "+reqPlatformData.saveXml());
        VariableList reqVariableList = reqPlatformData.getVariableList();
        DataSet recordDS=null;
        try {
			// One connection carries every statement in this request. Auto-commit is switched off
			// so that nothing is committed until the commit after all rows are processed.
			conn = dbcpService.getConnection();
			boolean isAutoCommit = conn.getAutoCommit();
			if (isAutoCommit) conn.setAutoCommit(false);//manual commit
		} catch (SQLException e) {
			logger.write("ERROR","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : exception occured."+e);
			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"SQLException");
            return;
		} catch (Exception e) {
			logger.write("ERROR","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : exception occured."+e);
			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"Exception");
            return;
		}
        //데이터셋에 저장 된 한 row 별로 돌면서 삽입, 삭제, 업데이트 실행 
        recordDS = reqPlatformData.getDataSet("RELI_DATASET_SEARCH");
        // Rows of any other type, such as unchanged rows, match neither branch and are skipped.
        for (int rowIndex = 0; rowIndex < recordDS.getRowCount(); rowIndex++)//해당 데이터셋의 모든 row에 대해 돌면서 row type으로 판단하여 업데이트 or 삽입하기 
        {
        	int rowType = recordDS.getRowType(rowIndex);
        	String userId,topicType,topicId,activeStr;
        	if( rowType == DataSet.ROW_TYPE_INSERTED )
        	{
        		// Column layout as read here: 0 is the login id used as the update and delete key,
        		// 1 is the user id, 2 is the topic type, 3 is the topic id and 5 is the active
        		// flag. Column 4 is not read.
        		userId = recordDS.getString(rowIndex, 1);
        		topicType = recordDS.getString(rowIndex, 2);
        		topicId = recordDS.getString(rowIndex, 3);
        		activeStr = recordDS.getString(rowIndex, 5);
        		//null 여부 확인 
        		if(userId == null || topicType == null || topicId == null || activeStr == null)
        		{
        			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"UserID:"+userId+", TopicType:"+topicType+", TopicId:"+topicId+", Active:"+activeStr);
                    return;
        		}
        		//active의미 조사 
        		boolean isValidActive = false;
        		// The match is exact and case-sensitive, so "y", "" or "Yes" are rejected.
        		if(activeStr.equals("Y") || activeStr.equals("N")) isValidActive = true;
        		if(isValidActive == false)
        		{
        			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"Active:"+activeStr);
                    return;
        		}
        		try {
					// The statement is prepared and then executed. runInsertQuery closes it
					// whether or not execution succeeds.
					runInsertQuery(conn,makeInsertValueQueur(conn,userId,topicType,topicId,activeStr));
				} catch (SQLException e) {
					logger.write("ERROR","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : exception occured."+e);
        			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"SQLException");
        			return;
				}
        		logger.write("INFO","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : T_TOPIC insert");
        	}
        	else if( rowType == DataSet.ROW_TYPE_UPDATED )
        	{
        		// Unlike an insert, an update also requires the login id in column 0, which
        		// identifies the row to change.
        		String loginId = recordDS.getString(rowIndex, 0);
        		userId = recordDS.getString(rowIndex, 1);
        		topicType = recordDS.getString(rowIndex, 2);
        		topicId = recordDS.getString(rowIndex, 3);
        		activeStr = recordDS.getString(rowIndex, 5);
        		//null 여부 확인  
        		if(loginId == null || userId == null || topicType == null || topicId == null || activeStr == null)
        		{
        			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"Id:"+loginId+", UserID:"+userId+", TopicType:"+topicType+", TopicId:"+topicId+", Active:"+activeStr);
                    return;
        		}
        		//active의미 조사 
        		boolean isValidActive = false;
        		if(activeStr.equals("Y") || activeStr.equals("N")) isValidActive = true;
        		if(isValidActive == false)
        		{
        			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"Active:"+activeStr);
                    return;
        		}
        		try {
					// The update sets a fresh timestamp from getToDayDate, just as the insert
					// does.
					runUpdateQuery(conn,loginId,userId,topicType,topicId,activeStr);
				} catch (SQLException e) {
					logger.write("ERROR","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : exception occured."+e);
        			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"SQLException");
        			return;
				}
        		logger.write("INFO","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : T_TOPIC update");
        	}
        }
        // The dataset keeps deleted rows in a separate list that is read with
        // getRemovedStringData. This loop runs after all inserts and updates.
        for (int rowIndex = 0; rowIndex < recordDS.getRemovedRowCount(); rowIndex++)
        {
            String loginId = recordDS.getRemovedStringData(rowIndex, 0);
            String userId = recordDS.getRemovedStringData(rowIndex, 1);
            String topicType = recordDS.getRemovedStringData(rowIndex, 2);
            String topicId = recordDS.getRemovedStringData(rowIndex, 3);
            try {
            	logger.write("DEBUG","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : delete sql : "+WebManagementCommon.T_TOPIC_DELETE_SQL+" ID="+loginId);
				// Only the login id is bound for the delete. The user id, topic type and topic id
				// read above are not used in the query.
				runDeleteQuery(conn,makeDeleteQuery(conn,loginId));
			} catch (SQLException e) {
				logger.write("ERROR","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : exception occured."+e);
    			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"SQLException");
    			return;
			}
            logger.write("INFO","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : T_TOPIC delete");
        }
        // The commit runs once, after every insert, update and delete has succeeded. The
        // connection is closed only when that commit succeeds.
        if (conn != null ) {
			try {
				conn.commit();
			    conn.close();
			} catch (SQLException e) {
				logger.write("ERROR","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : exception occured."+e);
    			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"SQLException");
                return;
			}
		}
        // The success reply, with ErrorCode "0" and ErrorMsg "Save Success", is built only after
        // the commit has gone through.
        PlatformData resPlatFormData = new PlatformData();
        VariableList vl = resPlatFormData.getVariableList();
        String vErrorCode = "0";
        String vErrorMsg = "Save Success";
        vl.add(Variable.createVariable("ErrorCode", vErrorCode));
        vl.add(Variable.createVariable("ErrorMsg", vErrorMsg));
        
        HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);
        platformResponse.setData(resPlatFormData);
        logger.write("DEBUG","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : platformResponse : "+resPlatFormData.saveXml());
        try
        {
            // If sending the reply fails, the error is only logged and no other response is
            // attempted.
            platformResponse.sendData();
        }
        catch (PlatformException e)
        {        	
        	logger.write("ERROR","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : exception occured."+e);            
        }
    }
	
	// T_TOPIC에 입력하는 쿼리를 만들어 반환한다.
	public PreparedStatement makeInsertValueQueur(Connection conn,String userId,String topicType,String topicId,String active) throws SQLException
	{
		// The parameters are bound in the order user id, topic type, topic id, timestamp, active.
		// This order must match the placeholders in T_TOPIC_INSERT_SQL.
		String query = null;
		query = WebManagementCommon.T_TOPIC_INSERT_SQL;
		logger.write("DEBUG","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : insert sql : "+query);
		return WebManagementCommon.prepare(conn, query, userId, topicType, topicId, getToDayDate(), active);
	}
	//현재 시간을 가져온다.
	public String getToDayDate()
	{
		// The result is a 14-digit string of the form yyyyMMddHHmmss in the default time zone,
		// with the hour on a 24-hour clock. A new formatter is created on each call.
		long time = System.currentTimeMillis();
		// 자바의 Date 클래스를 이용
		Date today = new Date(time);
		SimpleDateFormat formatter = new SimpleDateFormat();
		// 원하는 형식을 지정
		formatter.applyPattern("yyyyMMddHHmmss");
		return formatter.format(today);
	}
	//입력 쿼리 실행 
    public void runInsertQuery(Connection conn,PreparedStatement st) throws SQLException {
        ResultSet rs = null;
        List<String[]> dataList = new ArrayList<String[]>();
        List<String> paramList = null;
        try {
            // The affected-row count is discarded. The finally block closes the statement, and rs
            // is never assigned here.
            st.executeUpdate();
        }
        catch (SQLException e) {
            throw e;
        } finally {
            try {                
            	if (rs != null)
            		rs.close();
            	if (st != null)
            		st.close();                  
            } catch (SQLException e) {
                // An exception from closing the statement propagates to the caller, the same as an
                // execute failure.
                throw e;
            }
        }
     }
	// T_TOPIC의 한 행을 삭제하는 쿼리를 만든다. 
	public PreparedStatement makeDeleteQuery(Connection conn,String loginId) throws SQLException
	{
		// The login id is the only bound parameter for T_TOPIC_DELETE_SQL.
		return WebManagementCommon.prepare(conn, WebManagementCommon.T_TOPIC_DELETE_SQL, loginId);
	}
    public String runDeleteQuery(Connection conn,PreparedStatement st) throws SQLException {
        ResultSet rs = null;
        List<String[]> dataList = new ArrayList<String[]>();
        List<String> paramList = null;
        try {
            // This returns text such as "1 row deleted" when one row matches and "0 row deleted"
            // when none do. service ignores the value.
            return st.executeUpdate()+" row deleted";
        }
        catch (SQLException e) {
            throw e;
        } finally {
            try {                
            	if (rs != null)
            		rs.close();
            	if (st != null)
            		st.close();                  
            } catch (SQLException e) {
                throw e;
            }
        }
     }
    /**
     * The method prepares, executes and closes its own statement, unlike insert and delete, which
     * receive a statement that is already prepared.
     */
    boolean runUpdateQuery(Connection conn,String loginId,String userId,String topicType,String topicId,String activeStr) throws SQLException 
    {
    	String query = null;
    	query = WebManagementCommon.T_TOPIC_UPDATE_SQL;
    	logger.write("DEBUG","[WebManager ReliableUserTopicSave "+remoteAddrPort+"] : update sql : "+query+" ID="+loginId);
        ResultSet rs = null;
        PreparedStatement st = null;
        List<String[]> dataList = new ArrayList<String[]>();
        List<String> paramList = null;
        try {
            // The binding order is user id, topic type, topic id, timestamp, active, login id. It
            // must match the placeholders in T_TOPIC_UPDATE_SQL.
            st = WebManagementCommon.prepare(conn, query, userId, topicType, topicId, getToDayDate(), activeStr, loginId);
            st.executeUpdate();
        }
        catch (SQLException e) {
            throw e;
        } finally {
            try {                
            	if (rs != null)
            		rs.close();
            	if (st != null)
            		st.close();                  
            } catch (SQLException e) {
                throw e;
            }
        }
        // The method returns true whenever no exception is thrown, even if no row matched, and the
        // caller ignores the result.
        return true;
    }
}
