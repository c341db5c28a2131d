/*
 * Holds the DDL for the push repository tables (topics, messages, per-user message state, mobile
 * devices and notifications) and runs it through a tableSql helper on a JDBC Connection that the
 * caller supplies. The create strings are static and can be changed: replaceSql(1) swaps in the
 * MySQL forms and turns on the mobile and notification tables, so it must run before createTables
 * for that switch to take effect, and it affects every instance in the JVM. createTables,
 * isExistTables and dropTables each go through the objects one at a time, log an INFO or ERROR
 * line for each, and keep going after a failure. Database errors are caught inside tableSql and
 * reach this class only as a false result.
 */
package com.alvavia.xpush.service.repository.job.sql;

import java.sql.Connection;

import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

public class TableManange {
    private Logger logger = ServiceManagerFactory.getLogger();
    /**
     * All SQL goes through this helper, which logs any SQLException and returns false instead of
     * throwing it.
     */
    tableSql tSql = new tableSql();
    
    /**
     * These names are shared by the CREATE strings and by the existence and drop methods, so
     * changing one here changes all of them together.
     */
    public static final String TB_TOPIC_NAME = "T_TOPIC";
    public static final String TB_MESSAGE_NAME = "T_MESSAGE";
    public static final String TB_USER_MESSAGE_NAME = "T_USER_MESSAGE";
    public static final String IDX_USER_MESSAGE_NAME = "IDX_USER_MESSAGE";
    public static final String TB_MOBILE_NAME = "T_MOBILE";
    public static final String TB_NOTIFICATION_NAME = "T_NOTIFICATION";
    
    //if you have to change column type/length, change sql listing
    private static String createT_TOPICSql = 
            "CREATE TABLE " + TB_TOPIC_NAME +" (" +
            "  USER_ID \t\tVARCHAR2(32) \tNOT NULL, " +
            "TOPIC_TYPE \tVARCHAR2(4) \tNOT NULL, " +
            "TOPIC_ID \t\tVARCHAR2(32)\tNOT NULL, " +            
            "REGISTER_DATE \tVARCHAR2(14), " +
            "unique(USER_ID,TOPIC_TYPE,TOPIC_ID))";

    //ORACLE 의 경우 varchar2, PostgreSQL 의 경우 varchar
    private static String createT_MESSAGESql = 
            "CREATE TABLE " + TB_MESSAGE_NAME +" (" +
            "  MESSAGE_ID \tVARCHAR2(40)\tNOT NULL, " +
            "TOPIC_TYPE \tVARCHAR2(4)\t\tNOT NULL, " +
            "TOPIC_ID \t\tVARCHAR2(32)\tNOT NULL, " +
            "MESSAGE_BODY \tVARCHAR2(2048)\tNOT NULL, " +
            "REGISTER_DATE \tVARCHAR2(14), " +
            "PRIMARY KEY (MESSAGE_ID))";

    /**
     * No key is declared here; lookups by user and message rely on the separate index built from
     * the next string.
     */
    private static String createT_USERMESSAGESql = 
            "CREATE TABLE " + TB_USER_MESSAGE_NAME +" (" +
            "  USER_ID \t\tVARCHAR2(32)\tNOT NULL, " +
            "MESSAGE_ID \tVARCHAR2(40)\tNOT NULL, " +
            "MESSAGE_STATE \tVARCHAR2(1)\t\tNOT NULL, " +
            "CHECK_DATE \tVARCHAR2(14))";
    
    /**
     * replaceSql does not swap this string, so the same CREATE INDEX also runs after the MySQL
     * switch.
     */
    private static String createT_IndexUSERMESSAGESql = 
            "CREATE INDEX "+IDX_USER_MESSAGE_NAME+" On " + TB_USER_MESSAGE_NAME + " (USER_ID,MESSAGE_ID)";
    
    /**
     * Used only by dropTables, which runs it before any table is dropped.
     */
    private static final String dropT_IndexUSERMESSAGESql = 
            "DROP INDEX " + IDX_USER_MESSAGE_NAME; 

    // T_MOBILE, T_NOTIFICATION: MySQL form only (replaceSql(1))
    private static String createT_MOBILESql = null;
    /**
     * While these two are null, createTables skips the mobile and notification tables entirely.
     */
    private static String createT_NOTIFICATIONSql = null;

    // MySQL form: the columns of the 2.5.11 query set, web management and notification, IDs by AUTO_INCREMENT
    private static final String mysqlT_TOPICSql =
            "CREATE TABLE " + TB_TOPIC_NAME + " (ID BIGINT AUTO_INCREMENT PRIMARY KEY, " +
            "USER_ID VARCHAR(32) NOT NULL, TOPIC_TYPE VARCHAR(4) NOT NULL, TOPIC_ID VARCHAR(256) NOT NULL, " +
            "REGISTER_DATE VARCHAR(14), MODIFIED_DATE VARCHAR(14), ACTIVE VARCHAR(1) NOT NULL, " +
            "unique(USER_ID,TOPIC_TYPE,TOPIC_ID))";
    /**
     * Unlike the other MySQL forms, the message table keeps MESSAGE_ID as its primary key instead
     * of an AUTO_INCREMENT ID.
     */
    private static final String mysqlT_MESSAGESql =
            "CREATE TABLE " + TB_MESSAGE_NAME + " (MESSAGE_ID VARCHAR(40) NOT NULL, " +
            "TOPIC_TYPE VARCHAR(4) NOT NULL, TOPIC_ID VARCHAR(256) NOT NULL, MESSAGE_BODY VARCHAR(4000) NOT NULL, " +
            "REGISTER_DATE VARCHAR(14), EXPIRATION_DATE VARCHAR(14), PRIMARY KEY (MESSAGE_ID))";
    private static final String mysqlT_USERMESSAGESql =
            "CREATE TABLE " + TB_USER_MESSAGE_NAME + " (ID BIGINT AUTO_INCREMENT PRIMARY KEY, " +
            "USER_ID VARCHAR(32) NOT NULL, MESSAGE_ID VARCHAR(40) NOT NULL, MESSAGE_STATE VARCHAR(1) NOT NULL, " +
            "CHECK_DATE VARCHAR(14), RECEIVED_DATE VARCHAR(14), RECEIPTED_DATE VARCHAR(14))";
    /**
     * IF NOT EXISTS lets createTables run again without an error for the mobile and notification
     * tables, while the topic, message and user message CREATEs have no such clause and log ERROR
     * when the table already exists.
     */
    private static final String mysqlT_MOBILESql =
            "CREATE TABLE IF NOT EXISTS " + TB_MOBILE_NAME + " (ID BIGINT AUTO_INCREMENT PRIMARY KEY, " +
            "USER_ID VARCHAR(32) NOT NULL, DEVICE_TOKEN VARCHAR(256) NOT NULL, OS VARCHAR(1) NOT NULL, " +
            "OS_VERSION VARCHAR(20), REGISTER VARCHAR(1), ACTIVE VARCHAR(1), BUNDLE_ID VARCHAR(256), " +
            "REGISTERED_DATE VARCHAR(14), MODIFIED_DATE VARCHAR(14), unique(USER_ID, DEVICE_TOKEN))";
    private static final String mysqlT_NOTIFICATIONSql =
            "CREATE TABLE IF NOT EXISTS " + TB_NOTIFICATION_NAME + " (ID BIGINT AUTO_INCREMENT PRIMARY KEY, " +
            "MESSAGE_ID VARCHAR(40) NOT NULL, DEVICE_TOKEN VARCHAR(256) NOT NULL, TOPIC_TYPE VARCHAR(4) NOT NULL, " +
            "TOPIC_ID VARCHAR(256), BUNDLE_ID VARCHAR(256), MESSAGE VARCHAR(4000), CHECK_DATE VARCHAR(14), " +
            "RESULT VARCHAR(1), ERROR_CODE VARCHAR(30), unique(MESSAGE_ID, DEVICE_TOKEN))";
    
    
    
    
    /**
     * The result of excuteSql is not passed back, so the outcome shows only in tableSql's log.
     */
    public void createT_TOPICTable(Connection conn){
   	
    	tSql.excuteSql(conn, createT_TOPICSql);
    }
    
    /**
     * Returns true when the CREATE ran without an SQLException and false when one was thrown and
     * logged.
     */
    public boolean createT_MESSAGETable(Connection conn){
	    
    	return tSql.excuteSql(conn, createT_MESSAGESql);
    }
    
    public boolean createT_USERMESSAGE(Connection conn){
   
    	return tSql.excuteSql(conn, createT_USERMESSAGESql);

    }
    
    /**
     * T_USER_MESSAGE must already exist, or the CREATE INDEX fails and only a false result is
     * logged.
     */
    public void createT_IndexUSERMESSAGE(Connection conn){
    	
    	tSql.excuteSql(conn, createT_IndexUSERMESSAGESql);

    }
    
    /**
     * create needed tables to use this job 
     * T_TOPIC, T_MESSAGE. T_USER_MESSAGE (and Index)
     * @param conn
     */
    public void createTables(Connection conn)
    {
	    // The tables are created before the index because the index at the //INDEX step needs
	    // T_USER_MESSAGE to exist. Each step runs whatever the earlier ones returned.
	    if (tSql.excuteSql(conn, createT_TOPICSql))
	    {
	    	logger.write("INFO", "Create Success :" + TB_TOPIC_NAME);
	    }
	    else
	    {
	    	logger.write("ERROR", "Create Fail :" + TB_TOPIC_NAME);
	    }
	    //MESSAGE
	    if(tSql.excuteSql(conn, createT_MESSAGESql))
	    {
	    	logger.write("INFO", "Create Success :" + TB_MESSAGE_NAME);
	    }
	    else
	    {
	    	logger.write("ERROR", "Create Fail :" + TB_MESSAGE_NAME);
	    }
	    
	    //USER_MESSAGE
	    if(tSql.excuteSql(conn, createT_USERMESSAGESql))
	    {
	    	logger.write("INFO", "Create Success :" + TB_USER_MESSAGE_NAME);
	    }
	    else
	    {
	    	logger.write("ERROR", "Create Fail :" + TB_USER_MESSAGE_NAME);
	    }
	    
	    //INDEX
	    if(tSql.excuteSql(conn, createT_IndexUSERMESSAGESql))
	    {
	    	logger.write("INFO", "Create Success :" + IDX_USER_MESSAGE_NAME);
	    }
	    else
	    {
	    	logger.write("ERROR", "Create Fail :" + IDX_USER_MESSAGE_NAME);
	    }
	    
	    //MOBILE, NOTIFICATION
	    if (createT_MOBILESql != null)
	    {
	    	// Both fields are non-null only after replaceSql(1). Success and failure share one
	    	// message and differ only in log level.
	    	logger.write(tSql.excuteSql(conn, createT_MOBILESql) ? "INFO" : "ERROR", "Create :" + TB_MOBILE_NAME);
	    }
	    if (createT_NOTIFICATIONSql != null)
	    {
	    	logger.write(tSql.excuteSql(conn, createT_NOTIFICATIONSql) ? "INFO" : "ERROR", "Create :" + TB_NOTIFICATION_NAME);
	    }
    }
    
    /**
     * convert column type from Oracle to PostgreSQL
     * Currently, just modify database type to PostgreSQL. 
     * If required, Implement logic to check different sql syntax between oracle and PostgreSQL
     * @param type
     */
    public void replaceSql(int type)
    {
	    // Any type other than 1 leaves the Oracle-style strings in place. The earlier strings are
	    // not kept anywhere, so the switch lasts for the rest of the JVM for every instance.
	    if (type == 1)
	    {
	    	createT_TOPICSql = mysqlT_TOPICSql;
	    	createT_MESSAGESql = mysqlT_MESSAGESql;
	    	createT_USERMESSAGESql = mysqlT_USERMESSAGESql;
	    	createT_MOBILESql = mysqlT_MOBILESql;
	    	createT_NOTIFICATIONSql = mysqlT_NOTIFICATIONSql;
	    }
    }
    
    
    // repository 테이블 3개와 인덱스가 모두 존재하는지 확인
    public boolean isExistTables(Connection conn){
	
    	// The flags hold 0 or 1 so that the final check can AND them. All four checks run even
    	// after one fails, so every missing object is logged.
    	int existTopic=0;
    	int existMessage=0;
    	int existUserMessage=0;
    	int existIndex=0;
    	if (tSql.isExistTable(conn, TB_TOPIC_NAME)) {
    		existTopic=1;
    	}
    	else
    	{
    		logger.write("ERROR", "Table [" + TB_TOPIC_NAME + "] does not exist.");
    	}
    	if(tSql.isExistTable(conn, TB_MESSAGE_NAME))
    	{
    		existMessage=1;
    	}
    	else
    	{
    		logger.write("ERROR", "Table [" + TB_MESSAGE_NAME + "] does not exist.");
    	}
    	if(tSql.isExistTable(conn, TB_USER_MESSAGE_NAME))
    	{
    		existUserMessage=1;
    	}
    	else
    	{
    		logger.write("ERROR", "Table [" + TB_USER_MESSAGE_NAME + "] does not exist.");
    	}
    	// The index is looked up under T_USER_MESSAGE, which is the table it is built on.
    	if(tSql.isExistIndex(conn, TB_USER_MESSAGE_NAME, IDX_USER_MESSAGE_NAME))
    	{
    		existIndex=1;
    	}
    	else
    	{
    		logger.write("ERROR", "Index [" + IDX_USER_MESSAGE_NAME + "] does not exist.");
    	}
    	
    	// Example: topic, message and index exist but the user message table is missing, so
    	// 1&1&0&1 = 0 and the method returns false.
    	if((existTopic&existMessage&existUserMessage&existIndex)==0)
    		return false;
    	else
    		return true;
    }
    
    /**
     * Drops the index and the tables.
     * @param conn
     */
    public void dropTables(Connection conn){
	   
    	
	// DROP INDEX
    	if(tSql.excuteSql(conn,dropT_IndexUSERMESSAGESql))
    	{
    		logger.write("INFO", "Drop Success :" + IDX_USER_MESSAGE_NAME);
    	}
    	else
    	{
    		logger.write("ERROR", "Drop Fail :" + IDX_USER_MESSAGE_NAME);
    	}
	    // The index is dropped before the tables. Each drop is independent, so a failure is logged
	    // and the next drop still runs. T_MOBILE and T_NOTIFICATION are not dropped by this
	    // method.
	    if (tSql.dropTable(conn,TB_TOPIC_NAME))
	    {
	    	logger.write("INFO", "Drop Success :" + TB_TOPIC_NAME);
	    }
	    else
	    {
	    	logger.write("ERROR", "Drop Fail :" + TB_TOPIC_NAME);
	    }
	   if(tSql.dropTable(conn,TB_USER_MESSAGE_NAME))
	   {
	    	logger.write("INFO", "Drop Success :" + TB_USER_MESSAGE_NAME);

	   }
	   else
	   {
		   logger.write("ERROR", "Drop Fail :" + TB_USER_MESSAGE_NAME);

	   }
	   if(tSql.dropTable(conn,TB_MESSAGE_NAME))
	   {
		   logger.write("INFO", "Drop Success :" + TB_MESSAGE_NAME);

	   }
	   else
	   {
		   logger.write("ERROR", "Drop Fail :" + TB_MESSAGE_NAME);

	   }
    }
    
}
