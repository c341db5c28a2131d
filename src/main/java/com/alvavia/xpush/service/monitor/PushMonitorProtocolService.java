/*
 * Runs a line-based text console over a socket channel: each analyze call reads one line and
 * treats it as a login id, a password or a console command, depending on the status stored in that
 * connection's servant. The servant, found through pushMonitor by a session id built from the
 * channel, holds per-connection state (status string, user profile, last command) that moves from
 * ID_REQUESTED to PASSWORD_REQUESTED to LOGINED and falls back to the id prompt after a failed
 * login or an unknown status. Commands go to do* methods that either call back into
 * PushMonitorService (status, trace, shutdown, push) or run SQL on the topic table through a
 * pooled connection. Replies go out through IOUtil, usually followed by the prompt.
 * setProtocolUser and startService must run before analyze, since they supply pushMonitor, the
 * authenticator and the optional DBCP service.
 */
package com.alvavia.xpush.service.monitor;

import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.io.ProtocolUser;
import com.alvavia.xpush.fw.io.ReadZeroException;
import com.alvavia.xpush.fw.service.auth.AuthenticateException;
import com.alvavia.xpush.fw.service.auth.AuthenticateSystemException;
import com.alvavia.xpush.fw.service.auth.Authenticator;
import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.publish.PublishProtocol;
import com.alvavia.xpush.fw.service.publish.Publishable;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.service.dbConPool.DBCPService;

import io.netty.channel.Channel;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;

/****************************************************************
 * Monitor의 통신 프로토콜 처리
 */
public class PushMonitorProtocolService extends ServiceBase implements PublishProtocol {


	/**
	 * Default of -1 is passed unchanged into every servant built by createServant.
	 */
	private long keepAlive = -1;
	private ServiceName authenticatorServiceName;
	/**
	 * Looked up in startService from authenticatorServiceName; stays null until then, so doLogin
	 * needs startService to have run.
	 */
	private Authenticator authenticator;

	/**
	 * Created in the constructor, so the zero-read setters and getters below can be called before
	 * startService.
	 */
	private IOUtil ioUtil;

	/**
	 * Set only through setProtocolUser; every branch of analyze dereferences it, so it must be set
	 * before the first read.
	 */
	PushMonitorService pushMonitor;
	
	private ServiceName dbcpServiceName				=		null;
	/**
	 * Resolved in startService only when dbcpServiceName is set; the topic commands call
	 * getConnection on it, so they need that name configured.
	 */
	private DBCPService dbcpService				=		null;
	
	
	/**
	 * DBCP서비스명 get
	 * @return ServiceName
	 */
	public ServiceName getDbcpServiceName() {
		return dbcpServiceName;
	}

	/**
	 * DBCP서비스명 set
	 * @param ServiceName
	 */
	public void setDbcpServiceName(ServiceName dbcpServiceName) {
		this.dbcpServiceName = dbcpServiceName;
	}
	
	/**
	 * 인증 클래스명 get
	 * @return ServiceName
	 */
	public ServiceName getAuthenticatorServiceName() {
		return authenticatorServiceName;
	}
	/**
	 * 인증 클래스명 set
	 * @param authenticatorServiceName
	 */
	public void setAuthenticatorServiceName(ServiceName authenticatorServiceName) {
		this.authenticatorServiceName = authenticatorServiceName;
	}
	/**
	 * keepAlive 설정
	 * @param keepAlive
	 */
	public void setKeepAlive(long keepAlive) {
		this.keepAlive = keepAlive;
	}
	
	/**
	 * keepAlive get
	 * @return KeepAlive
	 */
	public long getKeepAlive() {
		return this.keepAlive;
	}
	
	/**
	 * ZeroReadMaxCount 설정
	 * 
	 * IOUtil.setZeroReadMaxCount(zeroReadMaxCount) 참조
	 */
	public void setZeroReadMaxCount(int zeroReadMaxCount) {
		// Delegates straight to IOUtil; this class keeps no copy of the value.
		ioUtil.setZeroReadMaxCount(zeroReadMaxCount);
	}
	
	/**
	 * ZeroReadMaxCount get
	 * 
	 * IOUtil.getZeroReadMaxCount() 참조
	 */
	public int getZeroReadMaxCount() {
		return ioUtil.getZeroReadMaxCount();
	}

	/**
	 * ZeroReadSleepTime 설정
	 * 
	 * IOUtil.setZeroReadSleepTime(zeroReadSleepTime) 참조
	 */
	public void setZeroReadSleepTime(long zeroReadSleepTime) {
		ioUtil.setZeroReadSleepTime(zeroReadSleepTime);
	}
	
	/**
	 * ZeroReadSleepTime get
	 * 
	 * IOUtil.getZeroReadSleepTime() 참조
	 */
	public long getZeroReadSleepTime() {
		return ioUtil.getZeroReadSleepTime();
	}
	
	/**
	 * 작업 관리자 set
	 * 작업 관리자를 등록한다.
	 * PushMonitorService 가 작업관리자 역할
	 */
	@Override
	public void setProtocolUser(ProtocolUser user) {
		// The cast means any other ProtocolUser type fails here with ClassCastException.
		pushMonitor = (PushMonitorService) user;
	}

	public PushMonitorProtocolService() {
	
		// IOUtil is built here rather than in startService so that configuration setters that
		// delegate to it work first.
		ioUtil = new IOUtil();
	
	}

	@Override
	public void startService() throws Exception {
		// The authenticator is required, while the DBCP service below is optional.
		if (authenticatorServiceName == null) {
			throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");
		}
		authenticator = (Authenticator) ServiceManagerFactory.getServiceObject(authenticatorServiceName);
		
		// With no DBCP name, dbcpService stays null and doHelp shows the help text without the
		// topic commands.
		if (dbcpServiceName != null) {
			dbcpService 																	= (DBCPService) ServiceManagerFactory.getServiceObject(dbcpServiceName);
		}
		
	}

	@Override
	public void analyze(SelectionKey key, SocketChannel socketChannel) throws IOException, ProtocolMismatchException,
			MessageSendException, AnalyzeProcessException, ConnectionClosedException {

		// Built the same way as in createServant, so the id matches the servant created for this
		// channel.
		String id = ioUtil.createSessionID(socketChannel);
		PushMonitorServant servant = null;

		try {
			// The code assumes a servant was already registered for this id; it is used below
			// without a null check.
			servant = pushMonitor.findServant(id);

			// Reads one line; new String uses the platform default charset, while command parsing
			// below uses the servant's own charset on the raw bytes.
			byte[] bytesLine = ioUtil.readBytesToEOL(socketChannel);
			String line = new String(bytesLine);

			// First stage: the line is the user id; the servant then moves to PASSWORD_REQUESTED
			// through doRequestPassword.
			if (servant.isStatus("ID_REQUESTED")) {
				getLogger().write("DEBUG", "monitor(" + ioUtil.getIpInfo(socketChannel)  + ") : input id='" + line+"'");
				
				servant.getUserProfile().setId(line.toString());
				doRequestPassword(servant);
				
				return;
			} else if (servant.isStatus("PASSWORD_REQUESTED")) {
				// Second stage: the line is the password, and doLogin checks the id and password
				// pair together.
				servant.getUserProfile().setPassword(line.toString());
				try {
					// doLogin returns false for rejected credentials and throws
					// AuthenticateSystemException when authentication itself fails; both paths
					// reset to the id prompt.
					if (doLogin(servant)) {
						getLogger().write("DEBUG", "monitor(" + ioUtil.getIpInfo(socketChannel)  + ") : login success.");
						servant.setStatus("LOGINED");
						writePrompt(socketChannel);
					} else {
						String userId = servant.getUserProfile().getId();
						String password = servant.getUserProfile().getPassword();
						getLogger().write("DEBUG", "monitor(" + ioUtil.getIpInfo(socketChannel)  + ") : login failed. userId='" + userId + "'");
						// Status is set to NONE first and then to ID_REQUESTED by doRequestId
						// after the failure text is sent.
						servant.setStatus("NONE");
						StringBuffer sb = new StringBuffer();
						sb.append(MESSAGE.LOGIN_FAIL).append(IOUtil.LFCR);
						write(socketChannel, sb);
						doRequestId(servant);
					}
				} catch (AuthenticateSystemException ase) {
					getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(socketChannel)  + ") : login failed. auth system error. e=" + ase);
					servant.setStatus("NONE");
					StringBuffer sb = new StringBuffer();
					sb.append(MESSAGE.LOGIN_FAIL).append(" : ").append(MESSAGE.SYSTEM_ERROR).append(IOUtil.LFCR);
					write(socketChannel, sb);
					doRequestId(servant);
				}
			} else if (servant.isStatus("LOGINED")) {
				// An empty line only redraws the prompt and does not change lastCommand.
				if (line == null || line.length() == 0) {
					writePrompt(socketChannel);
					return;
				}

				// Parses the raw bytes with the servant's charset and its previous command; a null
				// result means the line matched no command.
				PushMonitorCommand command = PushMonitorCommandFactory.parseCommand(bytesLine, servant.lastCommand, servant.getCharsetName());
				if (command == null) {
					getLogger().write("DEBUG", "monitor(" + ioUtil.getIpInfo(socketChannel)  + ") : invalid command. command=" + line);
					
					writeMessageAndPrompt(socketChannel, MESSAGE.INVALID_COMMAND);
					return;
				}
				// Only recognised commands are stored, so an invalid line leaves the previous
				// lastCommand in place.
				servant.lastCommand = command;
				getLogger().write("DEBUG", "monitor(" + ioUtil.getIpInfo(socketChannel)  + ") : command='" + line + "'");

				if (PushMonitorCommand.TYPE.HELP.equals(command.getCommandType())) {
					doHelp(servant);
					return;
				} else if (PushMonitorCommand.TYPE.QUIT.equals(command.getCommandType())) {
					doQuit(servant, key);
					return;
				} else if (PushMonitorCommand.TYPE.SHOW_STATUS.equals(command.getCommandType())) {
					// Optional first parameter is the detail level; "show status 1" gives 1, while
					// "show status x" or no parameter gives 0 because the parse error is
					// swallowed.
					String param = command.getParameter(0);
					int detailLevel = 0;
					if (param != null) {
						try {
							detailLevel = Integer.parseInt(param);
						} catch (Exception e) {
						}
					}
					writeMessageAndPrompt(socketChannel, pushMonitor.getMonitorReport(detailLevel).toString());
					return;
				} else if (PushMonitorCommand.TYPE.RESET_STATUS.equals(command.getCommandType())) {
					pushMonitor.resetStatus();
					// Counters are reset first, so the report sent back reflects the cleared
					// state.
					writeMessageAndPrompt(socketChannel, pushMonitor.getMonitorReport());
					return;
				} else if (PushMonitorCommand.TYPE.SHOW_TRACE.equals(command.getCommandType())) {
					doStartTrace(servant);
					return;
				} else if (PushMonitorCommand.TYPE.STOP_TRACE.equals(command.getCommandType())) {
					doStopTrace(servant);
					return;
				} else if (PushMonitorCommand.TYPE.STOP_TRACE_SHORT.equals(command.getCommandType())) {
					doStopTrace(servant);
					return;
				} else if (PushMonitorCommand.TYPE.SHUTDOWN.equals(command.getCommandType())) {
					doShutdown(servant);
					return;
				} else if (PushMonitorCommand.TYPE.PUSH.equals(command.getCommandType())) {
					doPush(servant, command);
					return;
				} else if (PushMonitorCommand.TYPE.ADD_TOPICS.equals(command.getCommandType())) 
				{	doFileInsertQuery(servant, command);
					return;
				} else if (PushMonitorCommand.TYPE.ADD_TOPIC.equals(command.getCommandType())) 
				{	doInsertQuery(servant, command);
					return;
				} else if (PushMonitorCommand.TYPE.DEL_TOPIC.equals(command.getCommandType())) 
				{	doDeleteQuery(servant, command);
					return;
				} else if (PushMonitorCommand.TYPE.SEARCH_TOPIC.equals(command.getCommandType())) 
				{	doSearchTopic(servant, command);
					return;
				} 				
				// A parsed command whose type matches none of the branches gets no reply and no
				// prompt.
				return;
			} else {
			
				// Any other status, such as NONE, means no login is in progress; the client is
				// told to log in and put back at the id prompt.
				servant.setStatus("NONE");
				StringBuffer sb = new StringBuffer();
				sb.append(MESSAGE.PLEASE_LOGIN_FIRST).append(IOUtil.LFCR);
				write(socketChannel, sb);
				doRequestId(servant);
			}
		} catch (ProtocolMismatchException pme) {
			// Protocol, connection, I/O, runtime and Error failures all eject the servant and
			// rethrow; only a charset error keeps the session open.
			pushMonitor.ejectServant(id, "e=" + pme);
			throw pme;
		} catch (ConnectionClosedException cce) {
			pushMonitor.ejectServant(id, null);
			throw cce;
		} catch (UnsupportedEncodingException uee) {
			// Must stay before the IOException catch, because UnsupportedEncodingException is a
			// subclass of it and would otherwise eject the servant.
			writeMessageAndPrompt(socketChannel, MESSAGE.INCORRECT_CHARSET);
		} catch (IOException e) {
			pushMonitor.ejectServant(id, "e=" + e);
			throw e;
		} catch (RuntimeException re) {
			pushMonitor.ejectServant(id, "e=" + re);
			throw re;
		} catch (Error error) {
			pushMonitor.ejectServant(id, "e=" + error);
			throw error;
		} catch (ReadZeroException rze) {
			// nothing was read; ignore
		}
	}


	/**
	 * 현재 일시를 yyyyMMddHHmmss 형식으로 반환
	 * @return  현재 일시 문자열
	 */
	String getToDayDate() 
	{
	    // Produces a 14-digit timestamp from year to seconds in the JVM default time zone; it is
	    // used as REGISTER_DATE for inserted rows.
	    long nowTime= System.currentTimeMillis();
	    Date today= new Date(nowTime);
	    
	    SimpleDateFormat sdf= new SimpleDateFormat();
	    sdf.applyPattern("yyyyMMddHHmmss");
	    
	    return sdf.format(today);
	}

	/**
	 * Insert Value Queur 작성
	 * @return  Insert Value Queur
	 * @Throws  MonitorConsolException
	 */
	String makeInsertValueQueur(PushMonitorCommand command, String delim) throws MonitorConsolException 
	{
		// Splits parameter 0 with delim as a regular expression; "U1:T:ID" with ":" yields three
		// parts and the tuple ('U1', 'T', 'ID', <now>, 'Y').
		String value										= 			command.getParameter(0);
		String [] valueArr								=			value.split(delim);
		
		// String.split drops trailing empty strings, so "U1:T:" yields two parts and is rejected
		// here, like "U1:T:ID:X" with four.
		if (valueArr.length != 3) 
		{
			throw new MonitorConsolException("invalid command. type help for help (" +command.getCommandType()+" "+value+ ")");
		}
		
		String value_queur										=			null;		
		// Each single quote is doubled so that a quote inside a field stays within its SQL string
		// literal.
		value_queur												=			String.format("('%s', '%s', '%s', '%s', '%s')", 
																	valueArr[0].replace("'", "''"), 
																	valueArr[1].replace("'", "''"),
																	valueArr[2].replace("'", "''"), 
																	this.getToDayDate(),
																	"Y"
																  );
		return value_queur;																  
	}
	
	/**
	 * Insert Value Queur 작성
	 * @return  Insert Value Queur
	 * @Throws  MonitorConsolException
	 */
	String makeInsertValueQueur(String commandType, String value, String delim) throws MonitorConsolException 
	{
		// Same tuple builder for a line read from a file; the error text ends with a line break,
		// unlike the command-based overload.
		String [] valueArr								=			value.split(delim);
		
		if (valueArr.length != 3) 
		{
			throw new MonitorConsolException("invalid command. type help for help (" +commandType+" "+value+ ")" + IOUtil.LFCR);
		}
		
		String value_queur										=			null;		
		value_queur												=			String.format("('%s', '%s', '%s', '%s', '%s')", 
																	valueArr[0].replace("'", "''"), 
																	valueArr[1].replace("'", "''"),
																	valueArr[2].replace("'", "''"), 
																	this.getToDayDate(),
																	"Y"
																  );
		return value_queur;																  
	}	
	
	/**
	 * Builds a WHERE body from "userId:topicType:topicId", where "*" skips that column; "U1:*:ID"
	 * gives USER_ID='U1' and TOPIC_ID='ID'.
	 */
	String makeWhereQueur(PushMonitorCommand command) throws MonitorConsolException 
	{
		String value										= 			command.getParameter(0);
		String [] valueArr								=			value.split(":");
		
		if (valueArr.length != 3) 
		{
			throw new MonitorConsolException("invalid command. type help for help (" +command.getCommandType()+" "+value+ ")");
		}
	
		String where_queur										=			null;		
		// Tracks whether a condition was already written, so " and " only goes between conditions.
		boolean whereQueurFlag								=			false;
		
		if(!valueArr[0].equals("*"))
		{
			where_queur												=			"USER_ID" + "='" + valueArr[0].replace("'", "''") + "'";
			whereQueurFlag										=			true;
		}
		
		if(!valueArr[1].equals("*"))
		{	
			if(whereQueurFlag)
			{
				where_queur											=			where_queur + " and " + "TOPIC_TYPE" + "='" + valueArr[1].replace("'", "''") + "'";
			}	
			else
			{
				where_queur											=			"TOPIC_TYPE" + "='" + valueArr[1].replace("'", "''") + "'";
				whereQueurFlag									=			true;
			}				
		}
		
		if(!valueArr[2].equals("*"))
		{
			if(whereQueurFlag)
			{
				where_queur											=			where_queur + " and " + "TOPIC_ID" + "='" + valueArr[2].replace("'", "''") + "'";
			}
			else
			{	
				where_queur											=			"TOPIC_ID" + "='" + valueArr[2].replace("'", "''") + "'";
				whereQueurFlag									=			true;
			}		
		}
					
		// For "*:*:*" no branch runs and null is returned, which the run*Query methods read as "no
		// WHERE clause", covering the whole table.
		return where_queur;																  
	}
	
	/**
	 * SELECT QUEUE 처리
	 * @Method Name : runSelectQuery
	 */	
	public String runSelectQuery(Connection conn, String where_value) throws MonitorConsolException 
	{
		String query												=			null;
		String return_msg											=			null;
		
		if(where_value != null)
		{
			// where_value is appended as-is, so it must come from makeWhereQueur or an equivalent
			// builder.
			query														=			"select USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE from t_topic where " + where_value;
		}
		else
		{
			query														=			"select USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE from t_topic"; 
		}

		ResultSet result	  										= 			null;
		Statement stmt												= 			null;
		List<String[]> lineList											=			new ArrayList<String[]>();
		
				
		ResultSetMetaData metaData									=			null;   
		
		try	{
			stmt														= 			conn.createStatement();
			result													= 			stmt.executeQuery(query);		

			int cnt													=			0;
			//Read Result value.
			while(result.next())
			{
				cnt++;
				// Every column is copied as a string, including REGISTER_DATE, but only the first
				// three are printed below.
				metaData													=			result.getMetaData();
				String[] dataStr										=			new String[metaData.getColumnCount()];

				for(int i=0; i<metaData.getColumnCount(); i++)
				{
					dataStr[i]												=			result.getString(i+1);
				}

				lineList.add(dataStr);
			}

			//get All Value print
			return_msg												=			String.format("%-20s %-12s %s", "User_ID", "Topic_TYPE", "Topic_ID");
			return_msg												=			return_msg + IOUtil.LFCR;
			
			String[] tmpData											=			null;
			
			for(int i=0; i<lineList.size(); i++)
			{
				tmpData													=			lineList.get(i);				
				return_msg												=			return_msg + String.format("%-20s %-12s %s", tmpData[0], tmpData[1], tmpData[2]);
				return_msg												=			return_msg + IOUtil.LFCR;
			}	

		}catch(SQLException sqle){
			// Each line of the driver message is joined with IOUtil.LFCR so the console shows it
			// line by line.
			String [] erMsgArr											=			sqle.getLocalizedMessage().split("\n");
			return_msg												=			"SQLException occured: ";
			int cnt1													=			0;
			while(erMsgArr.length > cnt1)
			{
				return_msg												=			return_msg + erMsgArr[cnt1];
				return_msg												=			return_msg + IOUtil.LFCR;
				cnt1++;
			}

			throw new MonitorConsolException(return_msg);
		}finally{
			try{
				if (result != null){
					result.close();
				}
				if (stmt != null){
					stmt.close();
				}
			}catch(SQLException sqle){
				sqle.printStackTrace();
			}
		}

		return  return_msg;
	}
	
	/**
	 * INSERT QUEUE 처리
	 * @Method Name : runInsertQuery
	 */	
	public void runInsertQuery(Connection conn, String value) throws MonitorConsolException 
	{
		String query													=			null;

		// value must be one parenthesised five-field tuple in column order, as built by
		// makeInsertValueQueur.
		query															=			"insert into T_TOPIC (USER_ID, TOPIC_TYPE, TOPIC_ID, REGISTER_DATE, ACTIVE) values " + value;					                           
		
		ResultSet result	  											= 			null;
		Statement stmt													= 			null;
		List<String[]> lineList											=			new ArrayList<String[]>();
				

		try
		{
			stmt														= 			conn.createStatement();
			int returnCode												= 			stmt.executeUpdate(query);
		}catch(SQLException sqle){
			String erMsg												=			"SQLException occured: ";
			String [] erMsgArr											=			sqle.getLocalizedMessage().split("\n");
			
			for(int i=0; erMsgArr.length > i; i++)
			{
				erMsg														=			erMsg + erMsgArr[i];
				erMsg														=			erMsg + IOUtil.LFCR;
			}

			throw new MonitorConsolException(erMsg);
		}finally{
			try{
				if (result != null)
				{
					result.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
				
				// Commit runs on both the success and failure paths; if close or commit throws
				// here, that exception replaces any thrown from the try block.
				conn.commit();
			}catch(SQLException sqle){
				String erMsg												=			"SQLException occured: ";
				String [] erMsgArr											=			sqle.getLocalizedMessage().split("\n");
				
				for(int i=0; erMsgArr.length > i; i++)
				{
					erMsg														=			erMsg + erMsgArr[i];
					erMsg														=			erMsg + IOUtil.LFCR;
				}

				throw new MonitorConsolException(erMsg);
			}
		}
		
	}
	
	/**
	 * DELETE QUEUE 처리
	 * @Method Name : runDeleteQuery
	 */	
	public String runDeleteQuery(Connection conn, String where_value) throws MonitorConsolException 
	{
		String query												=			null;
		String return_msg											=			null;

		if(where_value != null)
		{
			query														=			"delete from t_topic where " + where_value;
		}
		else
		{
			query														=			"delete from t_topic";
		}

		ResultSet result	  											= 			null;
		Statement stmt													= 			null;
		List<String[]> lineList											=			new ArrayList<String[]>();
		
		try	{
			stmt														= 			conn.createStatement();
			// executeUpdate returns the number of deleted rows, which becomes the reply; 3 rows
			// gives "3 row deleted".
			int returnCode												= 			stmt.executeUpdate(query);		

			return_msg													=			returnCode+"";
		}catch(SQLException sqle){
			
			String [] erMsgArr											=			sqle.getLocalizedMessage().split("\n");
			return_msg												=			"SQLException occured: ";
			int cnt1													=			0;
			while(erMsgArr.length > cnt1)
			{
				return_msg												=			return_msg + erMsgArr[cnt1];
				return_msg												=			return_msg + IOUtil.LFCR;
				cnt1++;
			}

			throw new MonitorConsolException(return_msg);
		}finally{
			try{
				if (result != null){
					result.close();
				}
				if (stmt != null){
					stmt.close();
				}
				
				// As in runInsertQuery, commit is issued in the finally block after the statement
				// is closed.
				conn.commit();
			}catch(SQLException sqle){
				String [] erMsgArr												=			sqle.getLocalizedMessage().split("\n");
				String erMsg												=			"SQLException occured: ";
				
				for(int i=0; erMsgArr.length > i; i++)
				{
					erMsg														=			erMsg + erMsgArr[i];
					erMsg														=			erMsg + IOUtil.LFCR;
				}

				throw new MonitorConsolException(erMsg);
			}
		}

		return  return_msg+" row deleted";
	}	

	/**
	 * 파일내용 INSERT 쿼리 처리
	 * @Method Name : doFileInsertQuery
	 */
	public void doFileInsertQuery(PushMonitorServant servant, PushMonitorCommand command) throws MessageSendException
	{
		Connection conn													=			null;
				
		FileReader fr													=			null;
		BufferedReader br												=			null;
		String line														=			null;		
		
		String message													=			null;
		
		// The file is looked up under <xpush.home>/conf/ using parameter 0 as the file name, with
		// the platform file separator.
		String errorFilePath											=			System.getProperty("xpush.home")+System.getProperty("file.separator")+"conf"+System.getProperty("file.separator")+command.getParameter(0);
		
		int successCnt													=			0;
		int faileCnt													=			0;
		
		try 
		{
			fr															=			new FileReader(errorFilePath);
			br															=			new BufferedReader(fr);
			// The connection is taken only after the file opens, so a missing file never borrows a
			// pooled connection.
			conn														= 			dbcpService.getConnection();
		
			// Each line is inserted on its own with "," as separator; a bad line is logged and
			// counted, and the loop goes on with the next line.
			while ((line = br.readLine()) != null) 
			{
				try 
				{
					this.runInsertQuery(conn, this.makeInsertValueQueur(command.getCommandType(), line, ","));
					successCnt++;
				} catch (MonitorConsolException qe) {
					message = qe.getMessage();
					
					faileCnt++;
					getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
				}
			}
			
			// Five lines with one malformed gives "Success 4 row added (Fail Count : 1)"; this
			// overwrites any per-line failure text.
			message													=			"Success " + successCnt + " row added (Fail Count : " + faileCnt + ")";
			
		} catch (FileNotFoundException fe) {
			message												=			errorFilePath + " File Not Found";
			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		} catch (IOException ioe) {
			String [] erMsgArr											=			ioe.getLocalizedMessage().split("\n");
			int cnt														=			0;
			message													=			"IOException occured: ";
			
			while(erMsgArr.length > cnt)
			{
				message													=			message + erMsgArr[cnt];
				message													=			message + IOUtil.LFCR;
				cnt++;
			}
			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		} catch (SQLException sqle){
			String [] erMsgArr											=			sqle.getLocalizedMessage().split("\n");
			int cnt														=			0;
			message													=			"SQLException occured: ";
			
			while(erMsgArr.length > cnt)
			{
				message													=			message + erMsgArr[cnt];
				message													=			message + IOUtil.LFCR;
				cnt++;
			}
			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		} catch (Exception e){
			String [] erMsgArr											=			e.toString().split("\n");
			int cnt														=			0;
			message													=			"Exception occured: ";
			
			while(erMsgArr.length > cnt)
			{
				message													=			message + erMsgArr[cnt];
				message													=			message + IOUtil.LFCR;
				cnt++;
			}
			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		} 
		
		// Closing the BufferedReader also closes the FileReader it wraps.
		if(br != null)
		{
			try{
				br.close();
			}catch(IOException ioe){			
				String [] erMsgArr										=			ioe.getLocalizedMessage().split("\n");
				int cnt													=			0;
				message												=			"IOException occured: ";
				
				while(erMsgArr.length > cnt)
				{
					message												=			message + erMsgArr[cnt];
					message												=			message + IOUtil.LFCR;
					cnt++;
				}
				getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
			}
		}
		// The connection is closed here rather than in runInsertQuery, so one connection serves
		// every line of the file.
		if(conn != null)
		{
			try{
				conn.close();						
			}catch(SQLException sqle){
				String [] erMsgArr										=			sqle.getLocalizedMessage().split("\n");
				int cnt													=			0;
				message												=			"SQLException occured: ";
				
				while(erMsgArr.length > cnt)
				{
					message												=			message + erMsgArr[cnt];
					message												=			message + IOUtil.LFCR;
					cnt++;
				}
				getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
			}
		}	
		
		
		
		// message holds whatever was set last, so a failure while closing replaces the row summary
		// in the reply.
		writeMessageAndPrompt(servant.getSocketChannel(), message);		
	}
	
	/**
	 * Inset 쿼리 처리
	 * @Method Name : doInsertQuery
	 */
	public void doInsertQuery(PushMonitorServant servant, PushMonitorCommand command) throws MessageSendException
	{
		Connection conn													=			null;
				
		String message													=			null;
		
		int successCnt													=			0;
		int faileCnt													=			0;
		
		try 
		{
			conn														= 			dbcpService.getConnection();
			// Single-row insert with ":" as separator, for example "add topic U1:T:ID".
			this.runInsertQuery(conn, this.makeInsertValueQueur(command, ":"));
			successCnt++;
		} catch (MonitorConsolException qe) {				
			message												=			qe.getMessage();
			faileCnt++;
			
			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		}catch (java.sql.SQLException sqle){
			String [] erMsgArr											=			sqle.getLocalizedMessage().split("\n");
			int cnt														=			0;
			message													=			"SQLException occured: ";
			
			while(erMsgArr.length > cnt)
			{
				message													=			message + erMsgArr[cnt];
				message													=			message + IOUtil.LFCR;
				cnt++;
			}
			faileCnt++;
			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		} catch (Exception e){
			String [] erMsgArr											=			e.toString().split("\n");
			int cnt														=			0;
			message													=			"Exception occured: ";
			
			while(erMsgArr.length > cnt)
			{
				message													=			message + erMsgArr[cnt];
				message													=			message + IOUtil.LFCR;
				cnt++;
			}
			faileCnt++;
			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		} 
		
		if(conn != null)
		{
			try{
				conn.close();						
			}catch(SQLException sqle){
				String [] erMsgArr										=			sqle.getLocalizedMessage().split("\n");
				int cnt													=			0;
				message												=			"SQLException occured: ";
				
				while(erMsgArr.length > cnt)
				{
					message												=			message + erMsgArr[cnt];
					message												=			message + IOUtil.LFCR;
					cnt++;
				}
				// A close failure adds to faileCnt even after a successful insert, giving a count
				// of 1 and 1.
				faileCnt++;
				getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
			}
		}	
		
		// Always replaces any error text, so the client sees only the counts; a bad parameter
		// gives "Success 0 row added (Fail Count : 1)" while the detail goes to the log.
		message													=			"Success " + successCnt + " row added (Fail Count : " + faileCnt + ")";
		writeMessageAndPrompt(servant.getSocketChannel(), message);
	}

	/**
	 * Delete 쿼리 수행 메소드
	 * @Method Name : doDeleteQuery
	 */
	public void doDeleteQuery(PushMonitorServant servant, PushMonitorCommand command) throws MessageSendException
	{
		Connection conn													=			null;
				
		String message													=			null;
		
		try 
		{
			conn														= 			dbcpService.getConnection();
			// The reply is either the deleted-row count from runDeleteQuery or the error text;
			// "*:*:*" deletes every row.
			message													=			this.runDeleteQuery(conn, this.makeWhereQueur(command));			
		} catch (MonitorConsolException qe) {				
		    message													=			qe.getMessage();			

			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		}catch (SQLException sqle){
			String [] erMsgArr											=			sqle.getLocalizedMessage().split("\n");
			int cnt														=			0;
			message													=			"SQLException occured: ";
			
			while(erMsgArr.length > cnt)
			{
				message													=			message + erMsgArr[cnt];
				message													=			message + IOUtil.LFCR;
				cnt++;
			}
			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		} catch (Exception e){
			String [] erMsgArr											=			e.toString().split("\n");
			int cnt														=			0;
			message													=			"Exception occured: ";
			
			while(erMsgArr.length > cnt)
			{
				message													=			message + erMsgArr[cnt];
				message													=			message + IOUtil.LFCR;
				cnt++;
			}
			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		} 
		
		if(conn != null)
		{
			try{
				conn.close();						
			}catch(SQLException sqle){
				String [] erMsgArr										=			sqle.getLocalizedMessage().split("\n");
				int cnt													=			0;
				message												=			"SQLException occured: ";
				
				while(erMsgArr.length > cnt)
				{
					message												=			message + erMsgArr[cnt];
					message												=			message + IOUtil.LFCR;
					cnt++;
				}
				getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
			}
		}	
		
		writeMessageAndPrompt(servant.getSocketChannel(), message);
	}
	
	/**
	 * Search 쿼리 수행 메소드
	 * @Method Name : doSearchTopic
	 */
	public void doSearchTopic(PushMonitorServant servant, PushMonitorCommand command) throws MessageSendException
	{
		Connection conn													=			null;
				
		String message													=			null;
		
		try 
		{
			conn														= 			dbcpService.getConnection();
			// The reply is the formatted table from runSelectQuery, or the error text when the
			// filter or the query fails.
			message													=			this.runSelectQuery(conn, this.makeWhereQueur(command));			
		} catch (MonitorConsolException qe) {				
		    message													=			qe.getMessage();			

			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		}catch (SQLException sqle){
			String [] erMsgArr											=			sqle.getLocalizedMessage().split("\n");
			int cnt														=			0;
			message													=			"SQLException occured: ";
			
			while(erMsgArr.length > cnt)
			{
				message													=			message + erMsgArr[cnt];
				message													=			message + IOUtil.LFCR;
				cnt++;
			}
			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		} catch (Exception e){
			String [] erMsgArr											=			e.toString().split("\n");
			int cnt														=			0;
			message													=			"Exception occured: ";
			
			while(erMsgArr.length > cnt)
			{
				message													=			message + erMsgArr[cnt];
				message													=			message + IOUtil.LFCR;
				cnt++;
			}
			getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
		} 
		
		if(conn != null)
		{
			try{
				conn.close();						
			}catch(SQLException sqle){
				String [] erMsgArr										=			sqle.getLocalizedMessage().split("\n");
				int cnt													=			0;
				message												=			"SQLException occured: ";
				
				while(erMsgArr.length > cnt)
				{
					message												=			message + erMsgArr[cnt];
					message												=			message + IOUtil.LFCR;
					cnt++;
				}
				getLogger().write("WARN", "monitor(" + ioUtil.getIpInfo(servant.getSocketChannel())  + ") : " + message);
			}
		}	
		
		writeMessageAndPrompt(servant.getSocketChannel(), message);
	}
	
	/**
	 * Does nothing for this protocol; console replies go through write.
	 */
	@Override
	public void sendReliabiltyMessage(SocketChannel socketChannel, Object msg) throws MessageSendException {

	}

	/**
	 * 초기 접속자 인증처리
	 * @Method Name : doInitProcess
	 */
	public void doInitProcess(PushMonitorServant servant) throws MessageSendException {
		// Sends the server banner and then moves the servant into ID_REQUESTED, the first status
		// in which analyze accepts input.
		StringBuffer sb = new StringBuffer();
		sb.append(MESSAGE.SERVER_INFO).append(IOUtil.LFCR);

		write(servant.getSocketChannel(), sb);
		doRequestId(servant);
	}

	/**
	 * 사용자 ID 입력 요청
	 * @Method Name : doRequestId
	 */
	private void doRequestId(PushMonitorServant servant) throws MessageSendException {
		// The prompt has no line break, so the client types the id on the same line.
		write(servant.getSocketChannel(), MESSAGE.ID_REQUEST_PROMPT);
		servant.setStatus("ID_REQUESTED");
	}

	/**
	 * 사용자 비밀번호 입력 요청
	 * @Method Name : doRequestPassword
	 */
	private void doRequestPassword(PushMonitorServant servant) throws MessageSendException {
		write(servant.getSocketChannel(), MESSAGE.PASSWORD_REQUEST_PROMPT);
		servant.setStatus("PASSWORD_REQUESTED");
	}

	/**
	 * 사용자 로그인 처리.
	 * @Method Name : doLogin
	 */
	private boolean doLogin(PushMonitorServant servant) throws AuthenticateSystemException {

		// Reads back the id and password that analyze stored in the profile during the two
		// previous stages.
		String userId = servant.getUserProfile().getId();
		String password = servant.getUserProfile().getPassword();

		try {
			// A rejected login arrives as AuthenticateException and returns false;
			// AuthenticateSystemException is not caught and reaches analyze.
			UserProfile profile = authenticator.authenticate(userId, password);
			if (profile == null) {
				
				getLogger().write("WARN", "monitor(" + servant.getIpInfo() + ") : userProfile by authenticator is null");
				
			}
			// Replaces the servant's profile with the one from the authenticator, even when that
			// profile is null.
			servant.setStatus("LOGINED");
			servant.setUserProfile(profile);

			return true;
		} catch (AuthenticateException ae) {
			return false;
		}
	}
	
	/**
	 * shutdown
	 * @Method Name : doShutdown
	 */	
	private boolean doShutdown(PushMonitorServant servant) {
		// A failed prompt write is ignored so that the shutdown below still runs.
		try {
			writePrompt(servant.getSocketChannel());
		} catch (MessageSendException mse) {

		}
		pushMonitor.doShutdown();

		return true;
	}

	/**
	 * 접속 채널에 대한 servant 생성
	 * @Method Name : createServant
	 */	
	public PushMonitorServant createServant(SocketChannel sc) {

		// Uses the same session-id scheme as analyze, so later reads on this channel find this
		// servant.
		String id = ioUtil.createSessionID(sc);

		UserProfile up = new UserProfile();

		// Each servant gets the shared authenticator, the logger, a fresh empty profile and the
		// configured keepAlive.
		PushMonitorServant servant = new PushMonitorServant(sc, authenticator, getLogger(), up, keepAlive);
		servant.setId(id);

		return servant;
	}

	/**
	 * 도움말 출력
	 * @Method Name : doHelp
	 */
	private void doHelp(PushMonitorServant servant) throws MessageSendException {
		// The DB variant of the help text is shown only when a DBCP service name was configured.
		if(dbcpServiceName == null) 
		{
			writeMessageAndPrompt(servant.getSocketChannel(), MESSAGE.HELP_CONTEXT);
		}
		else
		{
			writeMessageAndPrompt(servant.getSocketChannel(), MESSAGE.HELP_CONTEXT_DB);
		}
	}

	/**
	 * 소켓연결 종료 
	 * @Method Name : doQuit
	 */	
	private void doQuit(PushMonitorServant servant, SelectionKey key) throws MessageSendException {
		// Ejects the servant first and then cancels the selection key, so the selector stops
		// reporting this channel.
		pushMonitor.ejectServant(servant);
		key.cancel();
	}

	/**
	 * 서버에 대한 트레이스 정보 요청
	 * @Method Name : doStartTrace
	 */	
	private void doStartTrace(PushMonitorServant servant) throws MessageSendException {
		// No prompt is written here; the prompt returns only when doStopTrace runs.
		StringBuffer sb = new StringBuffer();
		sb.append(MESSAGE.TRACE_STARTED).append(IOUtil.LFCR);
		write(servant.getSocketChannel(), sb);
		pushMonitor.startTrace(servant);
	}

	/**
	 * 서버에 대한 트레이스 정보 트레이스 종료 
	 * @Method Name : doStopTrace
	 */	
	private void doStopTrace(PushMonitorServant servant) throws MessageSendException {
		// Stops the trace first and then redraws the prompt for the next command.
		pushMonitor.stopTrace(servant);
		writePrompt(servant.getSocketChannel());
	}

	/**
	 * push 메시지 수신 처리 
	 * @Method Name : doPush
	 */	
	private void doPush(PushMonitorServant servant, PushMonitorCommand command) throws MessageSendException, UnsupportedEncodingException {

		// Needs at least two parameters: "push CPDT 1001 1001 5800" gives type CPDT, id 1001 and
		// the message values 1001 and 5800.
		String[] params = command.getParameters();

		Publishable pub = new PublishableMessage();
		String messageType = params[0];
		String messageId = params[1];
		pub.setMessageType(messageType);
		pub.setMessageId(messageId);
		((PublishableMessage) pub).getData().setAction(Constants.Action.PUSH);
		// Values from index 2 onward are appended in input order.
		for (int i = 2; i < params.length; i++) {
			((PublishableMessage) pub).getMessages().add(params[i]);
		}
		((PublishableMessage) pub).compile();

		// The message is compiled before it is handed to the monitor service, which receives it as
		// an already-built message.
		pushMonitor.receiveMessage(pub);
		writeMessageAndPrompt(servant.getSocketChannel(), MESSAGE.MESSAGE_RECEIVED);
	}

	/**
	 * 프롬프트 처리 
	 * @Method Name : writePrompt
	 */	
	public void writePrompt(SocketChannel sc) throws MessageSendException {
		// A null message makes writeMessageAndPrompt send only the prompt, with no blank line
		// before it.
		this.writeMessageAndPrompt(sc, null);
	}

	/**
	 * 메시지 응답처리이후 프롬프트 처리
	 * @Method Name : writeMessageAndPrompt
	 */	
	public void writeMessageAndPrompt(SocketChannel sc, String message) throws MessageSendException {
		StringBuffer sb = null;

		// A null or empty message yields just the prompt; otherwise the message is followed by a
		// line break and then the prompt.
		if (message != null) {
			sb = new StringBuffer(message);
		} else {
			sb = new StringBuffer();
		}

		if (sb.length() > 0) {
			sb.append(IOUtil.LFCR);
		}

		sb.append(PROMPT);
		write(sc, sb);
	}

	public void write(SocketChannel sc, StringBuffer sb) throws MessageSendException {
		// Converts the buffer and reuses the String overload, so all output takes the same IOUtil
		// path.
		this.write(sc, sb.toString());
	}

	@Override
	public void write(SocketChannel socketChannel, String message) throws MessageSendException {
		ioUtil.write(socketChannel, message);
		
	}

	
	
	@Override
	public void sendMessage(SocketChannel sc, Object obj) throws MessageSendException {
		// Logs and fails with MessageSendException instead of passing a null channel to IOUtil.
		if (sc == null) {
			
			getLogger().write("DEBUG", "monitor(" + ioUtil.getIpInfo(sc)  + ") : socket channel is null");
			
			throw new MessageSendException("null socket channel");
		}

		ioUtil.sendMessage(sc, obj);
	}

	/**
	 * Ends with a space so the user's input follows on the same line.
	 */
	static final String PROMPT = new String("X-PUSH> ");


	/**
	 * 모니터 응답 메시지 처리를 위한 클래스
	 */
	private static class MESSAGE {
		/**
		 * Declared before SERVER_INFO so that it is already built when SERVER_INFO copies it
		 * during class initialisation.
		 */
		private static String server = "X-PUSH Server " + getVersionInfo() + " provided by " + getCompanyInfo();
		public static final String LOGIN_FAIL = new String("login failed");
		public static final String LOGIN_SUCCESS = new String("login success");
		public static final String INVALID_COMMAND = new String("invalid command. type help for help");
		public static final String SERVER_INFO = new String(server);
		public static final String ID_REQUEST_PROMPT = new String("login id : ");
		public static final String PASSWORD_REQUEST_PROMPT = new String("password : ");
		public static final String SYSTEM_ERROR = new String("system error");
		public static final String PLEASE_LOGIN_FIRST = new String("please login first");
		public static final String TRACE_STARTED = new String("trace started. type 'stop trace' or '.' for stop trace");
		public static final String INCORRECT_CHARSET = new String("Incorrect charset");
		public static final String CHARSET_IS_SET = new String("charset is set as ");
		public static final String MESSAGE_RECEIVED = new String("message received");

		public static final String HELP_CONTEXT = new String("available commands" + IOUtil.LFCR
				+ "    help : display this" + IOUtil.LFCR + IOUtil.LFCR + "    show status : show server status."
				+ IOUtil.LFCR + "           usage)   show status [detailLevel]" + IOUtil.LFCR
				+ "           example) show status" + IOUtil.LFCR + "           example) show status 1" + IOUtil.LFCR
				+ "           ! NOTICE : using detail level could effect the server performance" + IOUtil.LFCR
				+ IOUtil.LFCR + "    reset status : reset server status" + IOUtil.LFCR + IOUtil.LFCR
				+ "    show trace : show running trace" + IOUtil.LFCR + IOUtil.LFCR + "    stop trace : stop showing trace"
				+ IOUtil.LFCR + "    . : same as stop trace" + IOUtil.LFCR + IOUtil.LFCR + "    shutdown : shutdown server"
				+ IOUtil.LFCR + IOUtil.LFCR + "    push : push message" + IOUtil.LFCR
				+ "           usage)   push MessageType MessageId value1 value2 ..." + IOUtil.LFCR
				+ "           example) push CPDT 1001 1001 5800" + IOUtil.LFCR + IOUtil.LFCR + "    quit : quit"
				);
		
		
		public static final String HELP_CONTEXT_DB = new String("available commands" + IOUtil.LFCR
				+ "    help : display this" + IOUtil.LFCR + IOUtil.LFCR + "    show status : show server status."
				+ IOUtil.LFCR + "           usage)   show status [detailLevel]" + IOUtil.LFCR
				+ "           example) show status" + IOUtil.LFCR + "           example) show status 1" + IOUtil.LFCR
				+ "           ! NOTICE : using detail level could effect the server performance" + IOUtil.LFCR
				+ IOUtil.LFCR + "    reset status : reset server status" + IOUtil.LFCR + IOUtil.LFCR
				+ "    add topics : insert TOPIC Table" + IOUtil.LFCR + "           usage)   add topics [fileName]"
				+ IOUtil.LFCR + "           example) add topics data.cvs" + IOUtil.LFCR + IOUtil.LFCR
				+ "    add topic : insert TOPIC Table" + IOUtil.LFCR + "           usage)   add topic [userID:topicType:topicID]" + IOUtil.LFCR
				+ "           example) add topic USERID:TYPE:ID" + IOUtil.LFCR + "           example) add topic 060693003:TYPE:ID" + IOUtil.LFCR
				+ IOUtil.LFCR
				+ "    del topic : delete TOPIC Table" + IOUtil.LFCR+ "           usage)   del topic [userID:topicType:topicID]" + IOUtil.LFCR
				+ "           example) del topic USERID:TYPE:ID" + IOUtil.LFCR + "           example) del topic 060693003:*:*" + IOUtil.LFCR
				+ IOUtil.LFCR
				+ "    search topic : select TOPIC Table" + IOUtil.LFCR+ "           usage)   search topic [userID:topicType:topicID]" + IOUtil.LFCR
				+ "           example) search topic USERID:TYPE:ID" + IOUtil.LFCR + "           example) search topic 060693003:*:*" + IOUtil.LFCR
				+ IOUtil.LFCR				
				+ "    show trace : show running trace" + IOUtil.LFCR + IOUtil.LFCR + "    stop trace : stop showing trace"
				+ IOUtil.LFCR + "    . : same as stop trace" + IOUtil.LFCR + IOUtil.LFCR + "    shutdown : shutdown server"
				+ IOUtil.LFCR + IOUtil.LFCR + "    push : push message" + IOUtil.LFCR
				+ "           usage)   push MessageType MessageId value1 value2 ..." + IOUtil.LFCR
				+ "           example) push CPDT 1001 1001 5800" + IOUtil.LFCR + IOUtil.LFCR + "    quit : quit"
				);

		/**
		 * Both constants are compile-time literals, so their values are already available when
		 * server is built before these lines.
		 */
		private static final String PROPERTY_FILE_NAME = "xpush.properties";
		public static final String DEFAULT_COMPANY_INFO = "Example Software Co., Ltd.(http://www.vendor.example)";

		private static String getVersionInfo() {
			// Loads the properties file from the classpath; if it is missing or fails to read, the
			// key lookup falls back to "DEV".
			Properties prop = new Properties();
			InputStream is = null;
			// An instance of MESSAGE is created only to reach the class loader that loads the
			// properties file.
			ClassLoader loader = new MESSAGE().getClass().getClassLoader();
			
			try {
				is = loader.getResourceAsStream(PROPERTY_FILE_NAME);
				if (is != null) {
					prop.load(is);
				}
			} catch (IOException ioe) {
			}

			String version = prop.getProperty("version");
			if (version == null) {
				version = "DEV";
			}

			return version;
		}

		private static String getCompanyInfo() {
			Properties prop = new Properties();
			InputStream is = null;
			ClassLoader loader = new MESSAGE().getClass().getClassLoader();
			try {
				is = loader.getResourceAsStream(PROPERTY_FILE_NAME);
				if (is != null) {
					prop.load(is);
				}
			} catch (IOException ioe) {
			}

			// Reads the company key the same way, falling back to DEFAULT_COMPANY_INFO when the
			// key is absent.
			String company = prop.getProperty("company");
			if (company == null) {
				company = DEFAULT_COMPANY_INFO;
			}

			return company;
		}
	}

	/**
	 * This overload without a selection key does nothing; input is handled by the overload that
	 * takes the key.
	 */
	@Override
	public void analyze(SocketChannel key) throws IOException, ProtocolMismatchException, MessageSendException,
			AnalyzeProcessException, ConnectionClosedException {

	}

	/**
	 * Handle-based send does nothing here; console output goes through write.
	 */
	@Override
	public void sendMessage(Object handle, Object msg) throws MessageSendException {

	}

	/**
	 * The Netty-channel variant also does nothing for this protocol.
	 */
	@Override
	public void sendReliabiltyMessage(Channel handle, Object msg) throws MessageSendException {

	}
	
}
