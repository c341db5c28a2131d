/*
 * Scheduled task that selects message ids through reliableSql using the current timestamp. For
 * each id it calls deleteTopicMessage with "2" and countUserMessage with "0". It removes the
 * message itself only when the first call affected rows and the second returned zero. execute
 * borrows a pooled connection, runs deleteBatch on it and closes it, logging any failure.
 */
package com.alvavia.xpush.service.schedule;

import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.repository.job.sql.QuerySet;
import com.alvavia.xpush.service.repository.job.sql.reliableSql;
import com.alvavia.xpush.service.repository.util.DateUtil;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

public class DeleteMessageTask extends Task {
	
	private DBCPService   dbcpService = null;
	Logger logger =ServiceManagerFactory.getLogger() ;
	
	public  DeleteMessageTask(){
		logger.write("DEBUG","Create Delete Task");

	}
		
	public DBCPService getDbcpService() {
		return dbcpService;
	}

	public void setDbcpService(DBCPService dbcpService) {
		this.dbcpService = dbcpService;
	}

	public void deleteBatch(Connection conn) throws SQLException{
			QuerySet querySet = new reliableSql();
			
			int resultCnt = 0;
			List<List<String>> selectResult= null;
			// The result is cast through a raw List, and the first entry of each inner list is
			// taken as the message id.
			selectResult = (List)querySet.selectMessageIDList(conn, DateUtil.getDateTime());
			
			for(List<String> list: selectResult){
				String messageid =null;
				boolean  deleteMessageFlag = false;
				
				messageid = list.get(0);
				if(messageid != null){
					
					// The flag is set only when both checks pass. For example, 3 rows deleted and
					// a count of 0 deletes the message, while 0 rows deleted keeps it even if the
					// count is 0.
					resultCnt = querySet.deleteTopicMessage(conn, messageid, "2");
					if(resultCnt>0){
						if(querySet.countUserMessage(conn, messageid, "0") ==0){
							deleteMessageFlag = true;
						}
						else deleteMessageFlag = false;
						
					}
					else deleteMessageFlag = false;
				}
				
				if(deleteMessageFlag ){
					
					resultCnt= querySet.deleteMessage(conn, messageid);
					// The success line is logged only when exactly one message row was deleted.
					if(resultCnt==1){
						
						logger.write("DEBUG","Delete Message ! MESSAEG_ID = "+messageid);
					}		
				}
				
				
			}
	}

	@Override
	public void execute(TaskExecutionContext context) throws RuntimeException {
		logger.write("DEBUG","Start deleteBatch() Time:" + DateUtil.getDateTime());
		

		Connection conn = null;
		
		try{
			conn = dbcpService.getConnection();
			deleteBatch(conn);
			// The connection is closed here and again in finally. A second close on a closed JDBC
			// connection is a no-op.
			if(conn!=null)conn.close();
		}catch(SQLException e){
			logger.write("ERROR", "DeleteMessageTask.excute() SQLExeption",e);
		}catch(Exception e){
			logger.write("ERROR", "DeleteMessageTask.excute() Exception",e);
		}finally{	try{
				 if(conn != null) conn.close();	
					}catch(SQLException e){ }
		}

	}

}
