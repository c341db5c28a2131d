/*
 * Command-line check and setup tool for the push tables on an Oracle database. main takes user
 * name, password, JDBC URI and a mode number, builds a commons-pool GenericObjectPool wrapped by
 * DBCP's PoolingDriver, and borrows one connection through the jdbc:apache:commons:dbcp: URL. It
 * then reports the connection (mode 0), creates the schema (1), drops it (2) or prints one table
 * (3 to 5). The helpers share the single Statement main creates, and main afterwards commits,
 * closes the statement and connection, and closes the pool.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericObjectPool;

public class DbCheckUtil {

	public static void main(String[] args)   {

	    // These defaults are overwritten from args below; only jdbcClassName and the pool settings
	    // stay fixed.
	    String userName		= "xup_guest";
	    String password		= "<password>";
	    String connectUri   = "jdbc:oracle:thin:@203.0.113.152:1521:SampleDB";
	    String jdbcClassName = "com.edb.Driver";
	    int mode = 1;


	    // Exactly four arguments are required; any other count prints usage and exits before any
	    // connection is tried.
	    if(args.length != 4){
	    	System.out.println("fail : argument Count");
	    	System.out.println("[usernname] [password] [connectUri] [connect:0  create:1  delte:2  select_T_TOPIC:3  select_T_MESSAGE:4  select_T_USER_MESSAGE:5]");
	    	System.out.println("ex) java -jar CreateTableOracle.jar  [testID]  [TestPW]  [jdbc:oracle:thin:@192.168.0.1:1521:SampleDB]  [1]");
			return;
		}
	    userName = args[0];
	    password = args[1];
	    connectUri = args[2];
	    // Integer.parseInt throws NumberFormatException for a non-numeric fourth argument, ending
	    // main before the range check; a fourth argument of 3, for example, selects printing
	    // t_topic.
	    mode = Integer.parseInt(args[3]);
	    if( mode != 0 && mode != 1 && mode != 2 && mode != 3 && mode != 4 && mode != 5){
	    	System.out.println("delete or create ? : " + mode);
	    	return;
	    }



	    // Loading the class lets its static initializer register the driver with DriverManager; a
	    // ClassNotFoundException is only printed and execution continues.
	    try {
	        Class.forName(jdbcClassName);
	    }
	    catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    }

	    GenericObjectPool connectionPool = null;

	    // Create an object pool to contain our active connections
	    connectionPool = new GenericObjectPool();

	    // Up to 20 connections may be borrowed at once and up to 20 kept idle; with
	    // WHEN_EXHAUSTED_BLOCK and a negative maxWait a 21st borrow waits without a time limit.
	    connectionPool.setMaxActive(20);
	    connectionPool.setMaxIdle(20);
		connectionPool.setMinIdle(10);
		connectionPool.setMaxWait(-1L);
		// Each borrow runs the validation query given to PoolableConnectionFactory below, so a
		// dead connection is discarded before use; returned and idle connections are not tested.
		connectionPool.setTestOnBorrow(true);
		connectionPool.setTestOnReturn(false);
		connectionPool.setTestWhileIdle(false);
		// A non-positive interval keeps the idle evictor from running, so the eviction count and
		// the 30-minute idle age (1800000 ms) below apply only if this interval becomes positive.
		connectionPool.setTimeBetweenEvictionRunsMillis(-1L);
		connectionPool.setNumTestsPerEvictionRun(3);
		connectionPool.setMinEvictableIdleTimeMillis(1800000L);
		connectionPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);





		// Creates physical connections through DriverManager with the URI and credentials from the
		// arguments; the pool calls it whenever it needs a new connection.
		DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectUri, userName, password);

		// The constructor registers itself as the pool's object factory, which is why the variable
		// is not read again. Arguments: no statement pool, the validation query used on borrow,
		// read-only false and auto-commit true as defaults for each pooled connection.
		PoolableConnectionFactory poolableConnectionFactory =
            new PoolableConnectionFactory(connectionFactory,
            							  connectionPool,
                                          null,
                                          "SELECT 1 FROM DUAL",
                                          false,
                                          true);

        String dbPoolId = "XPushDBPool";
        PoolingDriver poolingDriver = null;
         // Possible drivers for JDBC connectivity
        String 	jdbcPoolStandardDriver 		= "org.apache.commons.dbcp.PoolingDriver";
        // A URL of this prefix plus the pool id, here jdbc:apache:commons:dbcp:XPushDBPool, is
        // routed by PoolingDriver to the pool registered under that id.
        String	jdbcPoolPrefixUrl 			= "jdbc:apache:commons:dbcp:";

        try {
			Class.forName(jdbcPoolStandardDriver);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			System.err.println("Class.forName() ClassNotFoundException");
		}

        try {
			// Loading PoolingDriver above registered it with DriverManager, so getDriver returns
			// it for the prefix URL; registering the pool under dbPoolId makes it reachable by
			// name.
			poolingDriver = (PoolingDriver) DriverManager
			    .getDriver(jdbcPoolPrefixUrl);
			poolingDriver.registerPool(dbPoolId,connectionPool );
		} catch (SQLException e1) {
			e1.printStackTrace();
			System.err.println("DriverManager.getDriver SQLException");
		}


	     Connection dbCon = null;
		 boolean  conStatus = false;
		 try {
			// Borrowing goes through the pool, so the validation query runs first; conStatus
			// records only whether this call returned a connection.
			dbCon = DriverManager.getConnection(jdbcPoolPrefixUrl+ dbPoolId);
			conStatus = true;
		} catch (SQLException e1) {
			e1.printStackTrace();
			System.err.println("DriverManager.getConnection() SQLException");
		}


		// Mode 0 only reports whether a connection could be borrowed and returns at once.
		if(mode == 0){
			if(conStatus){
				System.out.println("--> Database connection success");
			}else{
				System.out.println("--> Database connection fail");
			}
			return;
		}

        Statement stmt = null;
        ResultSet rs = null;
        if ( dbCon != null){
        	try {
    			// The pooled connection defaults to auto-commit; turning it off holds the work of
    			// the selected mode until the commit below.
    			dbCon.setAutoCommit(false);
    		} catch (SQLException e) {
    			e.printStackTrace();
    		}

        	try {
    			// One Statement is created here and shared by the single helper that the mode
    			// selects.
    			stmt = dbCon.createStatement();
    		} catch (SQLException e1) {
    			e1.printStackTrace();
    			System.err.println("dbCon.createStatement SQLException");
    		}
    		if(mode == 1){
    			functionCreate(stmt);
    		}
    		if(mode == 2){
    			functionDelete(stmt);
    		}
    		if(mode == 3 || mode == 4 || mode == 5){
    			functionSelect(mode, stmt);
    		}
    	}

		if( stmt != null ){
			try {
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
				System.err.println("stmt.close() SQLException");
			}
			rs = null;
		}
	   try {
		   // Commit comes before close so the work done with auto-commit off is kept; closing a
		   // pooled connection returns it to the pool rather than ending the physical link.
		   if (dbCon != null) dbCon.commit();
		} catch (SQLException e) {
		 	e.printStackTrace();
		 	System.err.println("dbCon.commit() SQLException");
		}
	    try {
	       if (dbCon != null) dbCon.close();
	    } catch (SQLException e) {
	        e.printStackTrace();
	        System.err.println("dbCon.close() SQLException");
	    }

	    try {
			// Closing the pool releases its idle connections; closePool below then removes
			// XPushDBPool from the driver's registered pools.
			connectionPool.close();
		}
	    catch (Exception e) {
			System.err.println("connectionPool.close() Exception");
		}

	    String poolNames[] = poolingDriver.getPoolNames();
	    for (int restart = 0; restart < poolNames.length; restart++) {
	    	try {
	    		poolingDriver.closePool(dbPoolId);
	    	} catch (SQLException e) {
	    		System.err.println("poolingDriver.closePool SQLException");
	    	}
	    }

	    dbCon = null;
	    connectionPool = null;

    }

    public static void dbPoolInit(GenericObjectPool<?> connectionPool){

    }


    /**
     * Prints every row of the table the mode selects, each column value followed by three spaces,
     * then the SQL and the row count. Example: mode 5 runs select * from t_user_message; with two
     * rows it prints two lines and count : 2. If the query fails the SQL is printed and the method
     * returns without reading.
     */
    public static void functionSelect(int mode, Statement stmt){
		String sql = null;
		String T_TOPIC = "select * from t_topic";
		String T_MESSAGE = "select * from t_message";
		String T_USER_MESSAGE = "select * from t_user_message";
		ResultSet rs = null;

		try {
			// The three tests are separate ifs, but the modes are exclusive so at most one
			// assignment happens; main passes only 3, 4 or 5.
			if(mode == 3){
				sql = T_TOPIC;
			}if(mode == 4){
				sql = T_MESSAGE;
			}if(mode == 5){
				sql = T_USER_MESSAGE;
			}
			rs = stmt.executeQuery(sql);

		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("faile : " + sql);
			return;
		}
		int cnt = 0;
		try {
			while (rs.next()) {
				cnt++;
				// JDBC columns are numbered from 1, hence i+1; getString returns null for an SQL
				// NULL, which prints as null.
				for(int i = 0 ; i<rs.getMetaData().getColumnCount(); i++){
					String resultString = rs.getString(i+1);
					System.out.print(resultString);
					System.out.print("   ");
				}
				System.out.println("");
			}
			System.out.println("sql : " + sql);
			System.out.println("count : " + cnt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// The ResultSet is closed here even after a read error, before main closes the statement.
		try {
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

   	}

   /**
    * Creates the Oracle schema: five tables; a sequence and a BEFORE INSERT trigger filling ID
    * from it for t_topic, t_user_message, t_mobile and t_notification; and an index on
    * t_user_message. Each statement has its own try, so a failure such as an object that already
    * exists is printed and the rest still run; executeUpdate returns 0 for DDL, which is the
    * number printed after each step.
    */
   public static void functionCreate(Statement stmt){
		System.out.println("table create");
		int retInt = 0;
		String sql = "CREATE TABLE t_topic (ID NUMBER PRIMARY KEY, " +
					 "USER_ID \t\tVARCHAR2(32) \tNOT NULL, " +
					 "TOPIC_TYPE \tVARCHAR2(4) \tNOT NULL, " +
					 "TOPIC_ID \t\tVARCHAR2(256)\tNOT NULL, " +
					 "REGISTER_DATE \tVARCHAR2(14), " +
					 "ACTIVE VARCHAR2(1) NOT NULL, " +
					 "unique(USER_ID,TOPIC_TYPE,TOPIC_ID))";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("1 CREATE TABLE t_topic : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// The trigger below reads this sequence, so the sequence is created first; the trigger
		// then sets ID on every insert into t_topic, so inserts need not supply it.
		sql = "CREATE SEQUENCE t_topic_sequence START WITH 1 INCREMENT BY 1";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("2 CREATE SEQUENCE t_topic_sequence : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		sql = "CREATE OR REPLACE TRIGGER t_topic_trigger "+
				"BEFORE INSERT ON T_TOPIC FOR EACH ROW "+
				"BEGIN SELECT t_topic_sequence.nextval INTO :NEW.ID " +
				"FROM dual; "+
				"END;";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("3 CREATE OR REPLACE TRIGGER t_topic_trigger : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}


		// t_message gets no sequence or trigger: its key MESSAGE_ID is supplied by whoever inserts
		// the row.
		sql = "CREATE TABLE t_message (  " +
		 "MESSAGE_ID \tVARCHAR2(40)\tNOT NULL, " +
		 "TOPIC_TYPE \tVARCHAR2(4)\t\tNOT NULL, " +
		 "TOPIC_ID \t\tVARCHAR2(256)\tNOT NULL, " +
		 "MESSAGE_BODY \tVARCHAR2(4000)\tNOT NULL, " +
		 "REGISTER_DATE \tVARCHAR2(14), PRIMARY KEY (MESSAGE_ID))";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("4 CREATE TABLE t_message : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		sql = "CREATE TABLE t_user_message (" +
						  "id NUMBER PRIMARY KEY,  " +
						  "USER_ID \t\tVARCHAR2(32)\tNOT NULL, " +
						  "MESSAGE_ID \tVARCHAR2(40)\tNOT NULL, " +
						  "MESSAGE_STATE \tVARCHAR2(1)\t\tNOT NULL, " +
						  "CHECK_DATE \tVARCHAR2(14))";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("5 CREATE TABLE t_user_message : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		sql = "CREATE SEQUENCE t_user_message_sequence START WITH 1 INCREMENT BY 1";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("6 CREATE SEQUENCE t_user_message_sequence : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		sql = "CREATE OR REPLACE TRIGGER t_user_message_trigger " +
						 			"BEFORE INSERT ON t_user_message FOR EACH ROW "+
						 			"BEGIN SELECT t_user_message_sequence.nextval INTO :NEW.ID "+
						 			"FROM dual; "+
						 			"END;";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("7 CREATE OR REPLACE TRIGGER t_user_message_trigger : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		sql = "CREATE TABLE t_mobile("+
		                      "ID NUMBER PRIMARY KEY, "+
		                      "USER_ID     VARCHAR2(32)   NOT NULL, "+
		                      "DEVICE_TOKEN   VARCHAR2(256)  NOT NULL, "+
		                      "OS          VARCHAR2(1)    NOT NULL, "+
		                      "OS_VERSION  VARCHAR2(20), "+
		                      "REGISTER  VARCHAR2(1), "+
		                      "ACTIVE      VARCHAR2(1),"+
		                      "unique(USER_ID, DEVICE_TOKEN))";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("8 CREATE TABLE t_mobile : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		sql = "CREATE SEQUENCE t_mobile_sequence START WITH 1 INCREMENT BY 1";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("9 CREATE SEQUENCE t_mobile_sequence : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		sql = "CREATE OR REPLACE TRIGGER t_mobile_trigger BEFORE INSERT ON t_mobile FOR EACH ROW "+
							 			"BEGIN SELECT t_mobile_sequence.nextval INTO :NEW.ID "+
							 			"FROM dual; "+
							 			"END;";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("10 CREATE OR REPLACE TRIGGER t_mobile_trigger : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		sql ="CREATE TABLE t_notification("+
		                       "ID NUMBER PRIMARY KEY, "+
		                       "MESSAGE_ID  VARCHAR2(40)    NOT NULL, "+
		                       "DEVICE_TOKEN   VARCHAR2(256)   NOT NULL, "+
		                       "TOPIC_TYPE  VARCHAR2(4)     NOT NULL, "+
		                       "TOPIC_ID    VARCHAR2(256), "+
		                       "MESSAGE     VARCHAR2(4000), "+
		                       "CHECK_DATE        VARCHAR2(14), "+
		                       "RESULT      VARCHAR2(1),  "+
		                       "ERROR_CODE  VARCHAR2(30), "+
		                       "unique(MESSAGE_ID, DEVICE_TOKEN))";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("11 CREATE TABLE t_notification : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}


		sql = "CREATE SEQUENCE t_notification_sequence START WITH 1 INCREMENT BY 1";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("12 CREATE SEQUENCE t_notification_sequence : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		sql = "CREATE OR REPLACE TRIGGER t_notification_trigger BEFORE INSERT ON t_notification FOR EACH ROW "+
			 			"BEGIN SELECT t_notification_sequence.nextval INTO :NEW.ID "+
			 			"FROM dual; "+
			 			"END;";

		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("13 CREATE OR REPLACE TRIGGER t_notification_trigger : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Created last because it needs t_user_message to exist; it is a composite index on
		// USER_ID followed by MESSAGE_ID.
		sql = "CREATE INDEX IDX_USER_MESSAGE On T_USER_MESSAGE (USER_ID,MESSAGE_ID)";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("14 CREATE INDEX IDX_USER_MESSAGE : " + retInt);
		} catch (SQLException e) {
			e.printStackTrace();
		}

   }

   /**
    * Drops what functionCreate makes: the index, the five tables, the four triggers and the four
    * sequences, in that order. Each drop is tried on its own and prints success or fail with the
    * object name, so a missing object does not stop the rest.
    */
   public static void functionDelete(Statement stmt){
		System.out.println("table delete");
		int retInt = 0;

		String sql = "DROP INDEX IDX_USER_MESSAGE";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : IDX_USER_MESSAGE" );
		}

		sql  = "DROP TABLE T_TOPIC";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : T_TOPIC" );
		}


		sql  = "DROP TABLE T_USER_MESSAGE";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : T_USER_MESSAGE" );
		}

		sql  = "DROP TABLE T_MESSAGE";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : T_MESSAGE" );
		}

		sql  = "DROP TABLE T_MOBILE";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : T_MOBILE" );
		}

		sql  = "DROP TABLE T_NOTIFICATION";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : T_NOTIFICATION" );
		}

		// In Oracle, dropping a table also drops its triggers, so after the table drops above
		// these trigger drops can print fail; sequences are not tied to tables and are dropped
		// explicitly below.
		sql = "drop TRIGGER t_topic_trigger";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : t_topic_trigger" );
		}

		sql = "drop TRIGGER t_user_message_trigger";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : t_user_message_trigger" );
		}

		sql = "drop TRIGGER t_mobile_trigger";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : t_mobile_trigger" );
		}

		sql = "drop TRIGGER t_notification_trigger";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : t_notification_trigger" );
		}

		sql = "drop SEQUENCE t_topic_sequence";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : t_topic_sequence" );
		}



		sql = "drop SEQUENCE t_user_message_sequence";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : t_user_message_sequence" );
		}

		sql = "drop SEQUENCE t_mobile_sequence";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : t_mobile_sequence" );
		}

		sql = "drop SEQUENCE t_notification_sequence";
		try {
			retInt = stmt.executeUpdate(sql);
			System.out.println("--> success : " );
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("--> fail : t_notification_sequence" );
		}
   }
}
