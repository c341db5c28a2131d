/*
 * Builds a pooled JDBC connection source, checks the database schema through it, and reports pool
 * state to a monitor. On start it may load a user-info decryptor by class name and then create a
 * commons-pool GenericObjectPool from this object's properties. It decrypts the credentials if
 * flagged, links a PoolableConnectionFactory to the pool, and registers the pool with the DBCP
 * PoolingDriver under a fixed name. It then borrows one connection to confirm the required tables
 * exist. Pool settings are copied only inside createPool, so setters must run before startService,
 * and destroyService closes and unregisters the pool.
 */
package com.alvavia.xpush.service.dbConPool;

import com.alvavia.xpush.crypto.EncryptionOperationFailedException;
import com.alvavia.xpush.crypto.NoPasswordException;
import com.alvavia.xpush.crypto.UserInfoEncryptor;
import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.service.monitor.Monitor;
import com.alvavia.xpush.fw.service.monitor.Monitorable;
import com.alvavia.xpush.service.repository.RepositoryPolicy;
import com.alvavia.xpush.service.repository.job.sql.TableManange;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.service.log.Logger;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.jasypt.exceptions.EncryptionInitializationException;

/**
 * DB의 컨넥션 관리를 위하여 DB와 연결작업하는 모듈상태 정보를 제공하는 클래스
 *
 */
public class DBCPService extends ServiceBase implements Monitorable{
	
	private Logger logger;
	
	/**
	 * Result of the last checkTables call; it is false when no connection could be borrowed as
	 * well as when tables are missing.
	 */
	private boolean isTablesExsit; 
	
	/**
	* JDBC Driver Class
	*/
	private String jdbcClassName = null;

	/**
	* JDBC CONNECT URI
	*/
	private String connectUri = null;
	
	/**
	* JDBC 유저명
	*/
	private String username = null;
	
	/**
	* JDBC 패스워드
	*/
	private String password = null;
	
	/**
	* JDBC 검증쿼리
	*/
	private String validationQuery = "SELECT 1 FROM DUAL"; 
	
	/**
	* POOL_URI
	*/
	private final static String POOL_URI = "jdbc:apache:commons:dbcp:";
	
	/**
	 * 정의된 Active한 컨넥션 개수 
	 */
    private int maxActive = 10; 

    /**
     * 정의된 Idle한 컨넥션 개수
     */
    private int maxIdle   = 10; 

    /**
     * 정의된 Min Idle한 컨넥션 개수
     */
    private int minIdle   = 2; 

	 /** 
	 * 커넥션 풀에 커넥션이 없을경우 커넥션생성 대기시간
	 */
    private long maxWait  = -1; 

    /** 
     * 풀에 의해서 유휴(idle) 오브젝트 검증(test) 옵션지정 
     * 유휴 컨넥션 모니터링 
     */
    private boolean testWhileIdle = false; 

    /** 
     * 풀에서 커넥션을 얻어오기전 커넥션테스트 옵션 
     */
    private boolean testOnBorrow = true; 

    /** 
     * 풀에 커넥션을 반환시 커넥션테스트 옵션
     */
    private boolean testOnReturn = false; 

    /** 
     * time between eviction runs millis
     * 
     */
    private long timeBetweenEvictionRunsMillis = -1; 

    /** 
     * 유휴 검사시 각 회차 별 검사할 유휴 객체의 수  
     */
    private int numTestsPerEvictionRun = 3; 

    /** 
     * 커넥션 풀에서의 아이들(idle) 오브젝트 제거 최소 시간(풀에 반납되고 난 후 시간)  
     */
    private long minEvictableIdleTimeMillis = 1800000; 
	
    /**
     * Registration name in the PoolingDriver; getConnection() appends it to POOL_URI, giving
     * "jdbc:apache:commons:dbcp:XPushDBPool".
     */
    private final String poolName = "XPushDBPool"; 
    
    private PoolingDriver poolingDriver;
    
    /**
     * Replaced by each createPool call and nulled by release; the status and count getters
     * dereference it, so they need a created pool.
     */
    private GenericObjectPool<?> connectionPool;
    
    /**
     * Filled by the first getConnection() call from the connection's metadata and kept after that.
     */
    private String currentDbmsName;
    
    /**
     * When true, createPool treats username and password as ciphertext and decrypts them with
     * userInfoEncryptor before opening connections.
     */
    private boolean isEncrypted = false;
    
    /**
     * When set, startService instantiates this class and stores it as userInfoEncryptor, replacing
     * any encryptor given through setUserInfoEncryptor.
     */
    private String userInfoEncryptorClassName;
    
    /**
     * Assigned only by monitoring(); each call creates a new Timer with its own thread.
     */
    Timer monitorTimer;
    
	private final static String DEFAULT_MONITOR_TARGET_NAME = "DB Connection Pool";
	private String monitorTargetName = DEFAULT_MONITOR_TARGET_NAME;
	private final int MONITOR_REPORT_ORDER = 50;
	
	private RepositoryPolicy repositoryPolicy;
	
	private UserInfoEncryptor userInfoEncryptor;
	
	@Override
	public void createService() throws Exception{
		this.logger = ServiceManagerFactory.getLogger();
	}
	
	@Override
	public void startService() throws Exception{
		
		if(userInfoEncryptorClassName != null) {
			// newInstance needs a public no-arg constructor, and the class must implement
			// UserInfoEncryptor or the cast throws.
			setUserInfoEncryptor((UserInfoEncryptor)Thread.currentThread().getContextClassLoader()
			.loadClass(userInfoEncryptorClassName).newInstance());
		}
		
		// The pool must be registered before checkTables, which borrows its connection through the
		// pooling driver URL.
		createPool();
		
		isTablesExsit = checkTables();
		
		// A failed table check is only logged; startService still returns normally.
		if(isTablesExsit){
			logger.write("INFO", "Check All Tables : OK");
		}else{
			logger.write("ERROR", "Check Tables Fail!");
		}
	}

	@Override
	public void stopService() throws Exception{}
	
	@Override
	public void destroyService() throws Exception{
		release();
	}
	
	/**
	 * Only connection and pool settings are logged; username and password are left out.
	 */
	private void logAttribute(){
		logger.write("DEBUG","DBCPSerive Attribute " +
							"connectUri="+connectUri);
		logger.write("DEBUG"," Attribute "+ 
							"maxActive="+maxActive +" "+
							"maxIdle="+maxIdle +" "+
							"minIdle="+minIdle +" "+
							"maxWait="+maxWait);
		logger.write("DEBUG"," "+
							"validationQuery="+validationQuery +" "+
							"testWhileIdle="+testWhileIdle +" "+
							"testOnBorrow="+testOnBorrow +" "+
							"testOnReturn="+testOnReturn);
		
		logger.write("DEBUG"," "+
							"timeBetweenEvictionRunsMillis="+timeBetweenEvictionRunsMillis +" "+
							"numTestsPerEvictionRun="+numTestsPerEvictionRun +" "+
							"minEvictableIdleTimeMillis="+minEvictableIdleTimeMillis
							);	
	}

	public void createPool(){

		logAttribute();

		try {
			// Loads the JDBC driver class so it can register with DriverManager; a missing class
			// is only printed and pool creation goes on.
			Class.forName(jdbcClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// The pool starts with no object factory; the PoolableConnectionFactory built below
		// installs itself as the pool's factory.
		connectionPool = new GenericObjectPool();
		setParameter();
		logger.write("DEBUG", String.format("%s Attribute isEncrypted=%s",getClass().getSimpleName(),isEncrypted));
		
		String decryptedUserName = username;
		String decryptedPassword = password;
		if(this.isEncrypted){

			UserInfoEncryptor originEncryptor = this.userInfoEncryptor;
			// The key comes from the encrypt.key system property, or the fixed default when it is
			// absent or empty; it must equal the key used when the config values were encrypted.
			String encryptKey = System.getProperty("encrypt.key");
			if(encryptKey == null || encryptKey.isEmpty()) {
				encryptKey = "encrypt";
			}
			originEncryptor.setPassword(encryptKey);

			// Each exception is logged and not rethrown; a value not yet decrypted stays as read
			// from the config, and the pool is still built with it.
			try {
				decryptedUserName = originEncryptor.decrypt(username);
				decryptedPassword = originEncryptor.decrypt(password);

			} catch (EncryptionOperationFailedException e) {
				logger.write("ERROR", e.getMessage());
			} catch (EncryptionInitializationException e) {
				logger.write("ERROR", e.getMessage());
			} catch (NoPasswordException e) {
				logger.write("ERROR", e.getMessage());
			} catch (Throwable e) {
				logger.write("ERROR", "An unexpected error has occurred.");
				e.printStackTrace();
			} 
		}
				
	    // Each new physical connection is opened through DriverManager with the connect URI and
	    // these credentials.
	    ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectUri, decryptedUserName, decryptedPassword);
	    // Arguments are no statement pool, validationQuery for validation, defaultReadOnly false
	    // and defaultAutoCommit true; the constructor attaches itself to connectionPool, so the
	    // object need not be kept.
	    new PoolableConnectionFactory(connectionFactory, connectionPool, null, validationQuery, false, true); 
	    
		try {
			// Loading the PoolingDriver class registers it with DriverManager, which
			// getDriver(POOL_URI) relies on.
			Class.forName("org.apache.commons.dbcp.PoolingDriver");
			poolingDriver = (PoolingDriver) DriverManager.getDriver(POOL_URI);
			// From here on DriverManager.getConnection(POOL_URI + poolName) borrows from
			// connectionPool.
			poolingDriver.registerPool(poolName, connectionPool);
		} catch (ClassNotFoundException e) {
			logger.write("ERROR", e);
		} catch (SQLException e) {
			logger.write("ERROR", e);
		}
	    
	}
	
	/**
	 * With WHEN_EXHAUSTED_BLOCK and the default maxWait of -1, a borrower waits without limit once
	 * maxActive connections are out; a positive maxWait bounds that wait in milliseconds.
	 */
	private void setParameter(){
        connectionPool.setMaxActive(maxActive);    
        connectionPool.setMaxIdle(maxIdle);       
        connectionPool.setMinIdle(minIdle);
        connectionPool.setMaxWait(maxWait);       
        connectionPool.setTestOnBorrow(testOnBorrow);
        connectionPool.setTestOnReturn(testOnReturn);
        connectionPool.setTestWhileIdle(testWhileIdle);
        connectionPool.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
        connectionPool.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
        connectionPool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
        connectionPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
	}
	
	public boolean isTablesExsit(){
		return isTablesExsit;
	}
	
	/**
	 * Borrows one pooled connection, asks TableManange whether the tables exist, and returns the
	 * connection; exceptions from getConnection are logged, and a null connection yields false.
	 */
	private boolean checkTables(){
		Connection con = null;
		int count = 0;
		boolean result = false;
		
		try {
			con = getConnection();
		} catch (SQLException e) {
			logger.write("ERROR", "Fail Get a Database Connection. Check Database.",e);
		}catch(Exception e){
			logger.write("ERROR", "Exception", e);
		}
		
		if(con == null){
			logger.write("ERROR", "Fail Get a Database Connection : null");
			return false;
		}
		
		logger.write("INFO","Check Database Connection : OK");
		
		TableManange tm = new TableManange();
		result = tm.isExistTables(con);
		
		try {
			// Closing a pooled connection hands it back to the pool rather than ending the
			// physical connection.
			con.close();
		} catch (SQLException e) {
			logger.write("ERROR", "SQLException close()", e);
		}
		
		return result;
	}

	/**
	 * Requires a prior createPool, since connectionPool and poolingDriver are dereferenced without
	 * checks; it also clears the connection settings, so a later createPool needs them set again.
	 */
	public void release(){	
		jdbcClassName = null;
		connectUri = null;
		username = null;
		password = null;
		
		try {
			connectionPool.close();
		} catch (Exception e) {
			logger.write("DEBUG", "close", e);
		}
		
		String[] s = poolingDriver.getPoolNames();
		for(String name : s){
			try {
				poolingDriver.closePool(poolName);
			} catch (SQLException e) {
				logger.write("DEBUG", "closePool SQLException", e);
			}
		}
		poolingDriver = null;
		
		connectionPool = null;
	}
		
	/**
	 * Borrows from this service's registered pool; the first successful call records the DBMS
	 * product name for getCurrentDbmsName.
	 */
	public Connection getConnection() throws SQLException, Exception {
		Connection conn = null;
		
		conn = DriverManager.getConnection(POOL_URI + poolName);
		
		if(getCurrentDbmsName() == null) {
			setCurrentDbmsName(conn.getMetaData().getDatabaseProductName());
		}
		
		return conn;
	}
	
	/**
	 * Borrows from whatever pool is registered under the given name and leaves currentDbmsName
	 * unchanged.
	 */
	public Connection getConnection(String _poolName)throws SQLException, Exception{
		Connection conn = null;
		conn = DriverManager.getConnection(POOL_URI + _poolName);
		return conn;
	}



	public int getMaxActive() {
		return maxActive;
	}

	public void setMaxActive(int maxActive) {
		this.maxActive = maxActive;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public long getMaxWait() {
		return maxWait;
	}

	public void setMaxWait(long maxWait) {
		this.maxWait = maxWait;
	}

	public String getJdbcClassName() {
		return jdbcClassName;
	}

	public Logger getLogger(){
		return logger;
	}
	
	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public int getNumTestsPerEvictionRun() {
		return numTestsPerEvictionRun;
	}

	public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
		this.numTestsPerEvictionRun = numTestsPerEvictionRun;
	}

	public long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	public boolean isTestOnReturn() {
		return testOnReturn;
	}

	public void setTestOnReturn(boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}

	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	public void setLogger(Logger logger){
		this.logger = logger;
	}
	
	public void setJdbcClassName(String jdbcClassName) {
		this.jdbcClassName = jdbcClassName;
	}

	public String getConnectUri() {
		return connectUri;
	}

	public void setConnectUri(String connectUri) {
		this.connectUri = connectUri;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPoolName() {
		return poolName;
	}

	public int getNumIdle(){
		return connectionPool.getNumIdle();
	}

	public long getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(
			long timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

	public boolean isTestWhileIdle() {
		return testWhileIdle;
	}

	public void setTestWhileIdle(boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
	}
	
	/**
	 * The task logs the active connection count every 1000 ms, starting 1000 ms after the call.
	 */
	public void monitoring(){
		monitorTimer = new Timer();
		monitorTimer.schedule(new TimerTask(){
			public void run(){
				logger.write("DEBUG","DBCP.getNumActive ="+connectionPool.getNumActive()); 
			}
		}, 1000, 1000);
	}
	
	/**
	 * Example output with 3 active of 10 and 2 idle: "\tConnect # Active / Max : 3 / 10\tIdle : 2"
	 * followed by IOUtil.LFCR.
	 */
	public StringBuffer getDbcpStatus(){
		StringBuffer sb = new StringBuffer();
		sb.append("\tConnect # Active / Max : ").append(connectionPool.getNumActive()).append(" / ").append(connectionPool.getMaxActive())
			.append("\tIdle : ").append(connectionPool.getNumIdle()).append(IOUtil.LFCR);
		
		return sb;		
	}
	
	/**
	 * 프로세스의 상태를 관리하기 위한 Monitor 인터페이스를 구현하는 메소드
	 */
	@Override
	public void acceptMonitorer(Monitor monitor){
		monitor.registerMonitorable(this);
	}
	
	@Override
	public String getMonitorTargetName(){
		return this.monitorTargetName;
	}
	
	@Override
	public StringBuffer getMonitorReport(int level){
		StringBuffer buf = new StringBuffer();
		buf.append("MODULE : ").append(getMonitorTargetName()).append(IOUtil.LFCR);
		buf.append(getDbcpStatus());
		return buf;
	}
	
	@Override
	public void resetMonitorStatus(){}

	@Override
	public void setMonitorTargetName(String name){
		this.monitorTargetName = name;
	}

	@Override
	public int getMonitorReportOrder(){
		return MONITOR_REPORT_ORDER;
	}
	
	/**
	 * These counts are read live from the pool, so they need createPool to have run and release
	 * not yet called.
	 */
	public int getConnectionPoolActiveCount() {
		return connectionPool.getNumActive();
	}
	
	public int getConnectionPoolIdleCount() {
		return connectionPool.getNumIdle();
	}
	
	public int getConnectionPoolMaxCount() {
		return connectionPool.getMaxActive();
	}
	
	public RepositoryPolicy getRepositoryPolicy(){
		return this.repositoryPolicy;
	}
	
	public void setRepositoryPolicy(RepositoryPolicy repositoryPolicy){
		this.repositoryPolicy = repositoryPolicy;
	}
	
	public String getCurrentDbmsName() {
		return currentDbmsName;
	}
	
	public void setCurrentDbmsName(String dbProductName) {
		this.currentDbmsName = dbProductName;
	}

	public boolean isEncrypted() {
		return isEncrypted;
	}

	public void setIsEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}

	public String getUserInfoEncryptorClassName() {
		return userInfoEncryptorClassName;
	}

	public void setUserInfoEncryptorClassName(
			String userInfoEncryptorClassName) {
		this.userInfoEncryptorClassName = userInfoEncryptorClassName;
	}

	public UserInfoEncryptor getUserInfoEncryptor() {
		return userInfoEncryptor;
	}

	public void setUserInfoEncryptor(UserInfoEncryptor userInfoEncryptor) {
		this.userInfoEncryptor = userInfoEncryptor;
	}
}
