/*
 * Answers a paged search of T_TOPIC for the web manager. service reads the filters UserId,
 * TopicType, TopicId and Active, plus the page Index and Limit, from the request variables.
 * makeWhereQueur turns the filters into a WHERE clause, runTotalCount counts the matching rows and
 * runSelectQuery keeps only the requested page. The page goes back as dataset RELI_DATASET_SEARCH
 * and the paging state as RELI_DATASET_SEARCH_ETC, together with ErrorCode 0. Any failure after
 * the connection is taken, including a null filter or a non-numeric Index or Limit, is caught at
 * the end and reported through WebManagementCommon.errorMessageSend.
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

public class ReliableUserTopicSearch extends HttpServlet{
	//멤버필드부분
	DBCPService dbcpService = null;
	Logger logger = null;
	/**
	 * Client address and port. It is set at the start of each service call and used in every log
	 * line and error reply, including the count debug line written by runTotalCount.
	 */
	String remoteAddrPort = null;
	public ReliableUserTopicSearch(DBCPService myDbcpService){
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
			platformRequest.receiveData();
		} catch (PlatformException e) {
            logger.write("ERROR","[WebManager ReliableUserTopicSearch "+remoteAddrPort+"] : exception occured."+e);
			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"PlatformException");			
            return;
		}
        // this request object contains platform data
        PlatformData reqPlatformData = platformRequest.getData();
        logger.write("DEBUG","[WebManager ReliableUserTopicSearch "+remoteAddrPort+"] : reqPlatformData : "+reqPlatformData.saveXml());
        VariableList reqVariableList = reqPlatformData.getVariableList();

        try {
        	conn = dbcpService.getConnection();
			boolean isAutoCommit = conn.getAutoCommit();
			// Auto-commit is switched off even though this request only reads. The commit further
			// down ends that transaction before the connection is closed.
			if (isAutoCommit) conn.setAutoCommit(false);//manual commit
		} catch (SQLException e) {
            logger.write("ERROR","[WebManager ReliableUserTopicSearch "+remoteAddrPort+"] : exception occured."+e);
			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"SQLException");			
            return;
		} catch (Exception e) {
			logger.write("ERROR","[WebManager ReliableUserTopicSearch "+remoteAddrPort+"] : exception occured."+e);
			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"Exception");			
			return;
		}
        //조건절 저장공간
        String userId = null;userId = reqVariableList.getString("UserId");
        String topicType = null;topicType = reqVariableList.getString("TopicType");
        String topicId = null;topicId = reqVariableList.getString("TopicId");
        String activeStr = null;activeStr = reqVariableList.getString("Active");
        //페이지를 위한 부분
        String index = null;index = reqVariableList.getString("Index");
        String limit = null;limit = reqVariableList.getString("Limit");
        //정상출력부분
        List<String[]> dataList = null;
        try {
        	String whereQuery = makeWhereQueur(userId,topicType,topicId,activeStr);
        	// The count and the page come from two separate queries that use the same WHERE
        	// clause.
        	int totalCount = runTotalCount(conn, whereQuery);
        	dataList = runSelectQuery(conn, whereQuery,Integer.parseInt(index),Integer.parseInt(limit));
        	//시스템 컬럼 적용시 수정 1
        	DataSet outputDs = new DataSet();
        	outputDs.setName("RELI_DATASET_SEARCH");
        	// This column order is the order in which ReliableUserTopicSave reads values by index.
        	// Each value is taken by position from the selected row, so T_TOPIC_DATA_SELECT_SQL
        	// must return at least six columns in this order.
        	outputDs.addColumn("ID", PlatformDataType.STRING);
        	outputDs.addColumn("UserID", PlatformDataType.STRING);
        	outputDs.addColumn("TopicType", PlatformDataType.STRING);
        	outputDs.addColumn("TopicId", PlatformDataType.STRING);
        	outputDs.addColumn("RegisterDate", PlatformDataType.STRING);
        	outputDs.addColumn("Active", PlatformDataType.STRING);
        	//시스템 컬럼 적용시 수정 1 끝
        	for(int i = 0;i<dataList.size();i++)
        	{
        		String[] selectedData = dataList.get(i);
        		// newRow returns the index of the row it adds. That index equals i, because
        		// exactly one row is added per list entry, so the loop still visits every entry.
        		i = outputDs.newRow();
        		outputDs.set(i, "ID", selectedData[0]);
        		outputDs.set(i, "UserID", selectedData[1]);
        		outputDs.set(i, "TopicType", selectedData[2]);
        		outputDs.set(i, "TopicId", selectedData[3]);
        		outputDs.set(i, "RegisterDate", selectedData[4]);
        		outputDs.set(i, "Active", selectedData[5]);
        	}
        	//페이지 버튼 정보
        	int iindex = 0;
        	DataSet etcDataSet = new DataSet();
        	etcDataSet.setName("RELI_DATASET_SEARCH_ETC");
        	etcDataSet.addColumn("Index",PlatformDataType.STRING);
        	etcDataSet.addColumn("TotalCount",PlatformDataType.STRING);
        	etcDataSet.addColumn("NextButton",PlatformDataType.STRING);
        	etcDataSet.addColumn("PrevButton",PlatformDataType.STRING);
        	// The paging dataset always holds a single row, at index 0.
        	etcDataSet.newRow();//새로운 칼럼을 만들었으니 새로운 row를 만든다. 
        	etcDataSet.set(iindex, "Index",index);
        	etcDataSet.set(iindex, "TotalCount",totalCount);
        	int ii_index = Integer.parseInt(index);
        	int ii_limit = Integer.parseInt(limit);
        	// include is the number of rows up to the end of this page. Example with 25 matches
        	// and Limit 10: division is 2, so pages 0 and 1 get NextButton 1; on page 2, include
        	// is 30 and 25 <= 30 gives 0; page 3 or later gives 0. A Limit of 0 throws at the
        	// division and ends in the "Exception" reply.
        	int include = ii_index * ii_limit + ii_limit;
        	int division = totalCount / ii_limit;
        	int remnant = totalCount % ii_limit;
        	if( ii_index < division){
        		etcDataSet.set(iindex, "NextButton","1");//다음 버튼 가능 
        	}
    		else if(ii_index == division){
    			if(totalCount <= include){
    				etcDataSet.set(iindex, "NextButton","0");//다음 버튼 불가능 
    			}else{
    				etcDataSet.set(iindex, "NextButton","1");//다음 버튼 가능 
    			}
    		}else if( ii_index > division){
    			etcDataSet.set(iindex, "NextButton","0");//다음 버튼 불가능
    		}       		
        	// PrevButton is 1 on every page except the first.
        	if( ii_index != 0 ){
            	etcDataSet.set(iindex, "PrevButton","1");//이전 버튼 가능 
        	}else{
        		etcDataSet.set(iindex, "PrevButton","0");//이전 버튼 불가능
        	}
    		// The commit ends the read transaction begun above. The connection is closed before
    		// the reply is built and sent.
    		if (conn != null ) {
    			try {
    				conn.commit();
    			    conn.close();
    			} catch (SQLException e) {
    				logger.write("ERROR","[WebManager ReliableUserTopicSearch "+remoteAddrPort+"] : exception occured."+e);
    				WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"SQLException");			
    	            return;
    			}
    		}
        	PlatformData resPlatFormData = new PlatformData();
        	VariableList vl = resPlatFormData.getVariableList();
			
			String vErrorCode = "0";
			String vErrorMsg = "search success";
	        vl.add(Variable.createVariable("ErrorCode", vErrorCode));
	        vl.add(Variable.createVariable("ErrorMsg", vErrorMsg));
	        
	        HttpPlatformResponse platformResponse = new HttpPlatformResponse(response);	        
	        resPlatFormData.addDataSet(outputDs);
	        resPlatFormData.addDataSet(etcDataSet);
	        platformResponse.setData(resPlatFormData);
	        logger.write("DEBUG","[WebManager ReliableUserTopicSearch "+remoteAddrPort+"] : platformResponse : "+resPlatFormData.saveXml());
	        try
	        {
	            platformResponse.sendData();
	        }
	        catch (PlatformException e)
	        {
	        	logger.write("ERROR","[WebManager ReliableUserTopicSearch "+remoteAddrPort+"] : exception occured."+e);
				WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"PlatformException");					            
	        }
		} catch (SQLException e) {
			logger.write("ERROR","[WebManager ReliableUserTopicSearch "+remoteAddrPort+"] : exception occured."+e);
			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"SQLException");
		} catch (Exception e) {
			logger.write("ERROR","[WebManager ReliableUserTopicSearch "+remoteAddrPort+"] : exception occured."+e);
			WebManagementCommon.errorMessageSend(logger,remoteAddrPort,this.getClass().getSimpleName(), response, conn,"Exception");			
		}
    }
    // 조건 값 중 "*"가 아닌 것만 and로 묶은 where 절을 만든다. 조건이 없으면 null
    String makeWhereQueur(String userId,String topicType,String topicId,String activeStr)
    {
    	String returnStr = null;
    	// The first filter that is not a wildcard starts the clause, and isSet makes each later
    	// one join with " and ". Example: "*", "A", "*", "Y" gives TOPIC_TYPE='A' and Active='Y'.
    	// Single quotes inside a value are doubled, so O'K becomes 'O''K'.
    	boolean isSet = false;
    	if(!userId.equals("*"))
    	{
    		returnStr = "USER_ID='" + userId.replace("'", "''") + "'";
    		isSet = true;
    	}
    	if(!topicType.equals("*"))
    	{
    		if(isSet)
    		{
        		returnStr = returnStr+" and "+"TOPIC_TYPE='"+topicType.replace("'", "''")+"'";
    		}
    		else
    		{
    			returnStr = "TOPIC_TYPE='"+topicType.replace("'", "''")+"'";
    			isSet = true;
    		}
    	}
    	if(!topicId.equals("*"))
    	{
    		if(isSet)
    		{
        		returnStr = returnStr+" and "+"TOPIC_ID='"+topicId.replace("'", "''")+"'";
    		}
    		else
    		{
    			returnStr = "TOPIC_ID='"+topicId.replace("'", "''")+"'";
    			isSet = true;
    		}
    	}
    	if(!activeStr.equals("*"))
    	{
    		if(isSet)
    		{
    			returnStr = returnStr+" and "+"Active='"+activeStr.replace("'", "''")+"'";
    		}
    		else
    		{
    			returnStr = "Active='"+activeStr.replace("'", "''")+"'";
    			isSet = true;
    		}
    	}
    	return returnStr;
    }
    // 쿼리를 받아서 조건에 맞는 row 개수를 반환한다. 
    public int runTotalCount(Connection conn,String whereQuery) throws SQLException {
    	List dataList = null;
    	String realSql = null;
    	// A null clause means no filter, so the count runs over the whole table.
    	if(whereQuery != null){
        	realSql = WebManagementCommon.T_TOPIC_COUNT_SELECT_SQL +" where "+whereQuery;
    	}else{
        	realSql = WebManagementCommon.T_TOPIC_COUNT_SELECT_SQL ;
    	}
        // plainSql returns each row as a List whose first cell holds the count as a String. That
        // value is parsed as a long and then cast to int for the paging arithmetic.
        dataList = new plainSql().selectExecute(conn,realSql);
        if (dataList.size() > 0) {
        	List firstRow = (List) dataList.get(0);
        	logger.write("DEBUG","[WebManager ReliableUserTopicSearch "+remoteAddrPort+"] : select count : "+Long.parseLong((String) firstRow.get(0)));
        	return (int)Long.parseLong((String) firstRow.get(0));
        }
        else return 0;
    }
	//쿼리를 실행하고 결과를 반환한다.
    public List<String[]> runSelectQuery(Connection conn,String whereQuery,int index,int limit) throws SQLException {
        String realSql = null;
        if(whereQuery != null){
        	realSql = WebManagementCommon.T_TOPIC_DATA_SELECT_SQL +" where "+whereQuery;
    	}else{
    		realSql = WebManagementCommon.T_TOPIC_DATA_SELECT_SQL ;
    	}
        ResultSet rs = null;
        Statement st = null;
        List<String[]> dataList = new ArrayList<String[]>();
        try {
            st = conn.createStatement();
            rs = st.executeQuery(realSql);
            //페이지 범위에 드는 row만 담는다
            int i = 0;
            // Paging is done here rather than in SQL. Every matching row is read, and only rows
            // whose position i satisfies fromRow <= i < toRow are kept. For Index 2 and Limit 10
            // that is rows 20 to 29, counted from zero; a page past the end returns an empty list.
            int fromRow = ( index ) * limit;
            int toRow = ( index ) * limit + limit;
            while (rs.next()) {
            	if( i >= fromRow && i < toRow ){
            		// Values are copied by column position, all as strings, so the array length
            		// follows the SELECT's column count.
            		String[] selectedData = new String[rs.getMetaData().getColumnCount()]; 
                    for(int k = 0;k < rs.getMetaData().getColumnCount();k++){
                    	selectedData[k] = rs.getString(k+1);
                    }
                    dataList.add(selectedData);
            	}
            	i++;
            }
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
        return dataList;
    }
     
}
