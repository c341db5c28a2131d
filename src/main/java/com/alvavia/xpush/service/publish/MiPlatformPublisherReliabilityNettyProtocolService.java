/*
 * Serves a push protocol over Netty channels that carry SockJS frames: doAction takes a decoded
 * XPMessage and its four-letter action code, runs the matching handler, and most handlers answer
 * by building a HashMap that sendJsonMessage turns into JSON with Jackson and writes as a SockJS
 * message frame. Client sessions are servants held in the shared protocolUser registry, keyed by
 * the channel's remote address string. AUTH creates and enters a servant, and later commands look
 * it up, refresh its keep-alive or eject it on failure. Subscriptions change on the servant
 * directly. User-topic, request, receipt and acknowledgement commands are stamped with session
 * data and offered to repository queues. Device registration is written to the T_MOBILE table
 * through a pooled JDBC connection. startService must run before any command is handled, because
 * it resolves the authenticator, queues, pool and container factory, and it may start a thread
 * that flushes servant buffers.
 */
package com.alvavia.xpush.service.publish;

import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.io.ProtocolUser;
import com.alvavia.xpush.fw.service.auth.AuthenticateException;
import com.alvavia.xpush.fw.service.auth.AuthenticateSystemException;
import com.alvavia.xpush.fw.service.auth.Authenticator;
import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.publish.PublishProtocol;
import com.alvavia.xpush.fw.service.publish.Publishable;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.fw.service.publish.PublishableMessageSet;
import com.alvavia.xpush.fw.service.publish.TobePublishContainerFactoryService;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.Constants.Action;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPMessageHeader;
import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.RepositoryService;
import com.alvavia.xpush.sockjs.message.Frame;
import com.alvavia.xpush.sockjs.message.SockJsMessage;

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.log.Logger;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Runs as a ServiceBase, so the framework calls startService and stopService around its use. It
 * implements PublishProtocol on two paths: the Netty Channel methods hold all the behaviour, and
 * the SocketChannel overloads near the end have empty bodies.
 */
public class MiPlatformPublisherReliabilityNettyProtocolService extends ServiceBase implements PublishProtocol {



	private static final long serialVersionUID = 3498368319894562928L;

	/**
	 * These two names together form the fixed ServiceName that startService uses to look up the
	 * publish container factory; unlike the other services, it cannot be configured through a
	 * setter.
	 */
	private final String MANAGER_NAME = "PushServer";
	private final String PUBLISH_CONTAINER_FACTORY = "PublishContainerFactory";

	/**
	 * Required: startService throws IllegalArgumentException when this is null, before any other
	 * service is resolved.
	 */
	private ServiceName authenticatorServiceName;

	/**
	 * Resolved in startService and called only from doAuthAction. It is also handed to each new
	 * servant.
	 */
	private Authenticator     authenticator;

	/**
	 * Passed unchanged to every servant that doAuthAction creates; -1 is the value when
	 * setKeepAlive is never called.
	 */
	private long              keepAlive = -1;

	/**
	 * Returned by getCompanyCode whatever user id is asked for.
	 */
	private String            companyCode;

	/**
	 * Holds the separator and zero-read settings; within this class only the property accessors
	 * below read or write it.
	 */
	private IOUtil            ioUtil = new IOUtil();

	/**
	 * Registry of live servants keyed by the remote address string. Every handler looks up, enters
	 * or ejects servants through it, so it must be set before doAction runs.
	 */
	private ProtocolUser      protocolUser;

	/**
	 * Looked up in startService and used only by BufferingFlushThread to flush servant buffers.
	 */
	private TobePublishContainerFactoryService containerFactoryService = null;

	/**
	 * The update queue receives ACKN and RECT messages, and the select queue receives REQD
	 * messages. Each is resolved in startService only when its name has been configured.
	 */
	private ServiceName updateMsgQueueServiceName = null;
	private RepositoryQueueService updateMsgQueueService = null;
	private ServiceName selectMsgQueueServiceName = null;
	private RepositoryQueueService selectMsgQueueService = null;

	/**
	 * autoInsertTopic sends ADDF through the insert-topic queue instead of subscribing directly.
	 * userRegister gates doInsertTopicAndSubsribe: while it is false, every command routed there
	 * gets a failure reply.
	 */
	private boolean autoInsertTopic;
	private boolean userRegister;
	/**
	 * Defaults to append; in this class it is only exposed through getAutoInsertTopicMode.
	 */
	private String autoInsertTopicMode = AUTO_INSERT_TOPIC_APPEND;
	private ServiceName insertTopicMsgQueueServiceName = null;
	private RepositoryQueueService insertTopicMsgQueue = null;

	/**
	 * Source of the JDBC connections for RGST and UNRG; it stays null unless a name is set before
	 * startService.
	 */
	private ServiceName DbcpServiceName = null;
	private DBCPService dbcpService = null;

	/**
	 * Resolved in startService when named, and otherwise only reachable through the accessors
	 * below.
	 */
	private ServiceName repositoryServiceName = null;
	private RepositoryService repositoryService = null;

	public static final String AUTO_INSERT_TOPIC_APPEND = "append";
	public static final String AUTO_INSERT_TOPIC_REPLACE = "replace";


	/**
	 * -1 means buffering is off. The flush thread starts only when both values are positive, and
	 * doAuthAction copies both into each new servant.
	 */
	protected int bufferingMaxDelay = -1;
	protected int bufferingMaxCount = -1;

    /**
     * Clamp range for the setters below: the delay is kept between 100 and 1000 ms, and the count
     * is capped at 100 with no lower bound other than being positive.
     */
    private static final int BUFFERING_DELAY_LOW_LIMIT = 100;
    private static final int BUFFERING_DELAY_HIGH_LIMIT = 1000;
    private static final int BUFFERING_COUNT_HIGH_LIMIT = 100;

	private BufferingFlushThread bufferingFlushThread;

	/**
	 * 30 seconds in milliseconds (1000 * 30 = 30000). In this class it is read only through its
	 * accessors.
	 */
	private int timeOut = 1000 * 30;

	public void setTimeOut(int timeOut){
		this.timeOut = timeOut;
	}
	public int getTimeOut(){
		return timeOut;
	}

    public ServiceName getDbcpServiceName() {
    	return DbcpServiceName;
    }

    public void setDbcpServiceName(ServiceName dbcpServiceName) {
    	DbcpServiceName = dbcpServiceName;
    }


	public ServiceName getAuthenticatorServiceName(){
		return authenticatorServiceName;
	}

	public void setAuthenticatorServiceName(ServiceName authenticatorServiceName){
		this.authenticatorServiceName = authenticatorServiceName;
	}

	/**
	 * Separator and zero-read settings are not stored here; they are delegated to ioUtil.
	 */
	public void setColumnSeparator(String columnSeparator){
		ioUtil.setColumnSeparator(columnSeparator);
	}

	public String getColumnSeparator(){
		return ioUtil.getColumnSeparatorString();
	}

	public void setRowSeparator(String rowSeparator){
		ioUtil.setRowSeparator(rowSeparator);
	}

	public String getRowSeparator(){
		return ioUtil.getRowSeparatorString();
	}

	public void setKeepAlive(long keepAlive){
		this.keepAlive = keepAlive;
	}

	public long getKeepAlive(){
		return keepAlive;
	}

	public void setCompanyCode(String companyCode){
		this.companyCode = companyCode;
	}

	/**
	 * The userId argument is ignored; every caller gets the single configured company code.
	 */
	public String getCompanyCode(String userId){
		return companyCode;
	}

	/**
	 * Captured once when the instance is built. The methods below mix this field with fresh
	 * getLogger() calls.
	 */
	Logger logger = getLogger();

	public void setZeroReadMaxCount(int zeroReadMaxCount){
		ioUtil.setZeroReadMaxCount(zeroReadMaxCount);
	}

	public int getZeroReadMaxCount(){
		return ioUtil.getZeroReadMaxCount();
	}

	public void setZeroReadSleepTime(long zeroReadSleepTime){
		ioUtil.setZeroReadSleepTime(zeroReadSleepTime);
	}

	public long getZeroReadSleepTime(){
		return ioUtil.getZeroReadSleepTime();
	}

	/**
	 * When false, doAction accepts ACKN messages but skips them entirely: no queue offer and no
	 * reply.
	 */
	private boolean usedACKN = true;

	public void setUsedACKN(boolean usedACKN){
		this.usedACKN = usedACKN;
	}

	public boolean getUsedACKN(){
		return this.usedACKN;
	}

	/**
	 * Values of zero or less are ignored, so the field keeps -1 and buffering stays off.
	 * Out-of-range values are clamped with a warning. For example, 50 becomes 100, 5000 becomes
	 * 1000, and 300 is kept as is.
	 */
	public void setBufferingMaxDelay(int maxDelay){
		if(maxDelay <= 0) return;
		if(maxDelay < BUFFERING_DELAY_LOW_LIMIT){
			getLogger().write("WARN", "bufferingMaxDelay " + maxDelay + " lower than low limit" + BUFFERING_DELAY_LOW_LIMIT + ". set as " + BUFFERING_DELAY_LOW_LIMIT);
			maxDelay = BUFFERING_DELAY_LOW_LIMIT;
		}else if(maxDelay > BUFFERING_DELAY_HIGH_LIMIT){
			getLogger().write("WARN", "bufferingMaxDelay " + maxDelay  + " larger than low limit" + BUFFERING_DELAY_HIGH_LIMIT + ". set as " + BUFFERING_DELAY_HIGH_LIMIT);
			maxDelay = BUFFERING_DELAY_HIGH_LIMIT;
		}

		bufferingMaxDelay = maxDelay;
	}
	public int getBufferingMaxDealy(){
		return bufferingMaxDelay;
	}
	/**
	 * Values of zero or less are ignored. Anything above 100 is cut to 100 with a warning, so 250
	 * becomes 100 while 20 is kept.
	 */
	public void setBufferingMaxCount(int maxCount){
		if(maxCount <= 0 ) return;
		if(maxCount > BUFFERING_COUNT_HIGH_LIMIT){
			getLogger().write("WARN", "bufferingMaxCount " + maxCount + " larger than low limit" + BUFFERING_COUNT_HIGH_LIMIT + ". set as " + BUFFERING_COUNT_HIGH_LIMIT);
			maxCount = BUFFERING_COUNT_HIGH_LIMIT;
		}
		bufferingMaxCount = maxCount;
	}
	public int getBufferingMaxCount(){
		return bufferingMaxCount;
	}

	/**
	 * Resolves dependencies in order: the authenticator is mandatory, the queues, pool and
	 * repository only when their names are set, and the container factory always, from its fixed
	 * name. Handlers that use a service left unresolved here will meet a null field.
	 */
	public void startService() throws Exception {
		if(authenticatorServiceName == null) throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");
		authenticator = (Authenticator)ServiceManagerFactory.getServiceObject(authenticatorServiceName);

		if(updateMsgQueueServiceName != null) {
			updateMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(updateMsgQueueServiceName);
		}

		if(selectMsgQueueServiceName != null) {
			selectMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(selectMsgQueueServiceName);
		}

		if(insertTopicMsgQueueServiceName != null) {
			insertTopicMsgQueue = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(insertTopicMsgQueueServiceName);
		}

		if(DbcpServiceName != null) {
			dbcpService = (DBCPService)ServiceManagerFactory.getServiceObject(DbcpServiceName);
		}

		if(repositoryServiceName != null) {
			repositoryService = (RepositoryService)ServiceManagerFactory.getServiceObject(repositoryServiceName);
		}

		// Always looked up, even when buffering is off and no flush thread will use it.
		containerFactoryService = (TobePublishContainerFactoryService) ServiceManagerFactory.getServiceObject(new ServiceName(MANAGER_NAME, PUBLISH_CONTAINER_FACTORY));

		// Both limits must be positive. For example, a delay of 200 with the count left at -1
		// starts no thread, and servants still receive those values.
		if(bufferingMaxDelay > 0 && bufferingMaxCount > 0){
			bufferingFlushThread = new BufferingFlushThread();
			bufferingFlushThread.start();
		}
	}

	/**
	 * Only clears the running flag. The thread leaves its loop after its current sleep, up to
	 * bufferingMaxDelay ms later; it is neither interrupted nor joined.
	 */
	public void stopService() throws Exception {
		if(bufferingFlushThread != null){
			bufferingFlushThread.stopRunning();
		}
	}

	public void setProtocolUser(ProtocolUser protocolUser){
		this.protocolUser = protocolUser;
	}

	public ProtocolUser getProtocolUser(){
		return this.protocolUser;
	}



		/**
		 * Tells the handlers to drop a command when the servant for this channel is marked as
		 * closing. An address with no servant returns false, so handlers go on and run their own
		 * null checks, which then throw or fail the reply.
		 */
		protected boolean closing(Channel channel){
			String servantId = channel.remoteAddress().toString();
			if(servantId == null){
				return false;
			}

			// Servants registered by doAuthAction are MiPlatformPublisherServant2, which exposes
			// the closing flag read below.
			MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(servantId);
	        if(servant == null){
	        	return false;
	        }
	        return servant.closing.get();
		}

	    /**
	     * Entry point for every decoded client message, matched on the exact action string. A
	     * handler's AnalyzeProcessException, ProtocolMismatchException or MessageSendException
	     * ejects the servant with the text "e=" plus the exception. An IOException is not caught
	     * and reaches the caller. An unknown action only prints "etc" to standard output.
	     */
	    public void doAction(String action, XPMessage message, Channel channel) throws IOException {
	        // Auth related method
	        if (action.equals("AUTH")) {
	            try {
	            	doAuthAction(message, channel);
	            } catch (ProtocolMismatchException e) {
	            	channel.close();
				} catch (MessageSendException e) {
					channel.close();
				} catch (AnalyzeProcessException e) {
					channel.close();
				}
	            return;
	        }

	        // Add Filter
	        if (action.equals("ADDF")) {
	            try {
	            	// With autoInsertTopic on, ADDF takes the queued path and gets no direct
	            	// subscription here. It then needs userRegister to be true as well, or it
	            	// receives an ADUI-shaped failure.
	            	if(autoInsertTopic){
	            		doInsertTopicAndSubsribe(message, channel);
	            	} else {
	            		doSubscribeAction(message, channel);
	            	}
	            } catch (ProtocolMismatchException e) {
	            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (MessageSendException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (AnalyzeProcessException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				}
	            return;
	        }

	        // Delete Filter
	        if (action.equals("DELF")) {
	            try {
	            	doUnsubscribeAction(message, channel);
	            } catch (ProtocolMismatchException e) {
	            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (MessageSendException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (AnalyzeProcessException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				}
	            return;
	        }

	        // Request data
	        if (action.equals("REQD")) {
	            try {
	            	doRequestDataAction(message, channel);
	            } catch (ProtocolMismatchException e) {
	            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (MessageSendException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (AnalyzeProcessException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				}
	            return;
	        }

	        // Receipt
	        if (action.equals("RECT")) {
	            try {
	            	doReceiptAction(message, channel);
	            } catch (ProtocolMismatchException e) {
	            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (MessageSendException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (AnalyzeProcessException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				}
	            return;
	        }

	        // Acknowledgement
	        if (action.equals("ACKN")) {
	            try {
	            	// The usedACKN check sits inside the try, so a disabled ACKN simply falls
	            	// through to return.
	            	if(usedACKN) {
	            		doAcknowledgeAction(message, channel);
	            	}
	            } catch (ProtocolMismatchException e) {
	            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (MessageSendException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (AnalyzeProcessException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				}
	            return;
	        }


	        // Add User type Id
	        if (action.equals("ADUI")) {
	            // ADUI, UNUI and MSGC all go through the same queued method. The action copied
	            // onto the data record is what tells them apart later. doInsertTopicAndSubsribe
	            // never throws ProtocolMismatchException, so only two exceptions are caught.
	            try {
	            	doInsertTopicAndSubsribe(message, channel);
	            } catch (AnalyzeProcessException e) {
	            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (MessageSendException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				}
	            return;
	        }

	        // UNUI, handled through the insert topic queue
	        if (action.equals("UNUI")) {
	            try {
	            	doInsertTopicAndSubsribe(message, channel);
	            } catch (AnalyzeProcessException e) {
	            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (MessageSendException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				}
	            return;
	        }

	        // MSGC, handled through the insert topic queue
	        if (action.equals("MSGC")) {
	            try {
	            	doInsertTopicAndSubsribe(message, channel);
	            } catch (AnalyzeProcessException e) {
	            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (MessageSendException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				}
	            return;
	        }

	        // mobile publisher
	        // Register device
	        if (action.equals("RGST")) {
	            try {
	            	doRGSTAction(message, channel);
	            } catch (ProtocolMismatchException e) {
	            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (MessageSendException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (AnalyzeProcessException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				}
	            return;
	        }

	        // mobile publisher
	        // Unregister device
	        if (action.equals("UNRG")) {
	            try {
	            	doUNRGAction(message, channel);
	            } catch (ProtocolMismatchException e) {
	            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (MessageSendException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (AnalyzeProcessException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				}
	            return;
	        }

	        // keep alive
	        if (action.equals("KEEP")) {
	            try {
	            	doKeepAliveAction(channel);
	            } catch (ProtocolMismatchException e) {
	            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
	            	// Only the KEEP branch also prints the stack trace in addition to ejecting.
	            	e.printStackTrace();
	            } catch (MessageSendException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
					e.printStackTrace();
	            } catch (AnalyzeProcessException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
					e.printStackTrace();
	            }
	        // bye
	        } else if (action.equals("BYEC")) {
	            try {
	            	doByeAction(channel);
	            } catch (ProtocolMismatchException e) {
	            	getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (MessageSendException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				} catch (AnalyzeProcessException e) {
					getProtocolUser().ejectServant(channel.remoteAddress().toString(), "e=" + e);
				}
	        } else {
	        	System.out.println("etc");
	        }
	    }


    /**
     * Register mobile device
     *
     * mobile publisher
     *
     * @param message
     * @param channel
     * @throws ProtocolMismatchException
     * @throws IOException
     * @throws MessageSendException
     * @throws AnalyzeProcessException
     */
    public void doRGSTAction(XPMessage message, Channel channel) throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
		// RGST reuses the topic slots of the first data record: the topic type carries the user id
		// and the topic id carries the device token. Fields 0 and 1 carry the OS name and version,
		// which are needed only when a new row is inserted.
		String servantId = channel.remoteAddress().toString();
		getLogger().write("DEBUG", "publisher(" + servantId + ") : doRGSTAction()");

		XPMessageData data = (XPMessageData) message.getDatas().get(0);

		//userId= data.getTopicType()
		String userId = data.getTopicType();
		//deviceToken = data.getTopicId()
		String deviceToken = data.getTopicId();

		getLogger().write("DEBUG", "publisher(" + servantId + ") : userId=" + userId + ", deviceToken=" + deviceToken);

		Connection conn = null;
		PreparedStatement ps = null;

		// Three statements cover the cases: look up the REGISTER flag for this token and user,
		// insert a new row with REGISTER and ACTIVE both 'Y', or set REGISTER back to 'Y' on an
		// existing row.
		String selectQuery = "select REGISTER from T_MOBILE where DEVICE_TOKEN=? and USER_ID=?";
		String insertQuery = "insert into T_MOBILE(USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE)  values(?, ?, ?, ?, 'Y', 'Y')";
		String updateQuery = "update T_MOBILE set REGISTER='Y' where DEVICE_TOKEN=? and USER_ID=?";

		try
		{
			// Taken from the pool and closed in the finally block on every path, together with the
			// last prepared statement.
			conn = dbcpService.getConnection();

			ps = conn.prepareStatement(selectQuery);
			ps.setString(1, deviceToken);
			ps.setString(2, userId);

			ResultSet rs = ps.executeQuery();

			// The outcome follows the lookup. A row with REGISTER 'Y' is refused with result F1
			// and ALREADY_REGISTERED_DEVICE. A row with any other value is updated to 'Y' and
			// committed. No row leads to an insert.
			if(rs.next()){ // exist
				// check register
				String register = rs.getString("REGISTER");
				if( "Y".equals(register)){ // alread registered
					getLogger().write("ERROR", "publisher(" + servantId + ") : Registration is failed. (userId=" + userId
							+ ", deviceToken=" + deviceToken + ") is already registered." );

					// send register failed message
					sendRGSTFail(channel, Constants.RESULT_F1_STRING,  "ALREADY_REGISTERED_DEVICE", data);

					return;
				}else{
					// not registered, register again
					ps = conn.prepareStatement(updateQuery);
					ps.setString(1, deviceToken);
					ps.setString(2, userId);

					ps.executeUpdate();

					// This path commits unconditionally, while the insert path below commits only
					// when auto-commit is off.
					conn.commit();

					getLogger().write("INFO", "publisher(" + servantId + ") : (userId=" + userId + ", deviceToken=" + deviceToken + ") is registered again.");

				}
			}else{
				// not exist, register new
				ps = conn.prepareStatement(insertQuery);
				ps.setString(1, userId);
				ps.setString(2, deviceToken);
				// Fields are read by position: index 0 is stored as OS and index 1 as OS_VERSION.
				// A record with fewer than two fields throws here, which the generic catch turns
				// into the RGST failure reply.
				ps.setString(3, (String) data.getFields().get(0)); // OS name
				ps.setString(4, (String) data.getFields().get(1)); // OS Version

				int count = ps.executeUpdate();
				// Exactly one inserted row counts as success. Any other count is reported as F0
				// with DATABASE_ERROR.
				if( count == 1 ){
					if(!conn.getAutoCommit()){
						conn.commit();
					}
					getLogger().write("INFO", "publisher(" + servantId + ") : (userId=" + userId + ", deviceToken=" + deviceToken + ") is registered.");
				}else{
					getLogger().write("ERROR", "publisher(" + servantId + ") : (userId=" + userId + ", deviceToken=" + deviceToken + ") is not unique.");
					// send register failed message
					sendRGSTFail(channel, Constants.RESULT_F0_STRING,  "DATABASE_ERROR", data);

					return;
				}

			}
		}catch(SQLException se){
			se.printStackTrace();
			// send register failed message
			sendRGSTFail(channel, Constants.RESULT_F0_STRING,  "DATABASE_ERROR", data);

			return;
		}catch(Exception e){
			e.printStackTrace();
			// send register failed message
			sendRGSTFail(channel,  Constants.RESPONSE_RGST_FAIL_STRING, data);

			return;
		}finally{
			try{
			    if(ps!=null){
			    	ps.close();
			    }
			    if(conn!=null){
			    	conn.close();
			    }

			}catch(SQLException se){
				se.printStackTrace();

				// send register failed message
				sendRGSTFail(channel,  Constants.RESPONSE_RGST_FAIL_STRING, data);

				return;
			}
		}

		// send register ok message
		sendRGSTOk(channel, data);

		getLogger().write("INFO", "[Publisher] SessionID=" + servantId
				+ ", Action=" + message.getHeader().getActionString()
				+ ", UserId=" + userId
				+ ", DeviceToken=" + deviceToken);

    }


    /**
     * Unregister mobile device
     *
     * mobile publisher
     *
     * @param message
     * @param channel
     * @throws ProtocolMismatchException
     * @throws IOException
     * @throws MessageSendException
     * @throws AnalyzeProcessException
     */
    public void doUNRGAction(XPMessage message, Channel channel) throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
		// UNRG reads the user id and device token from the same topic slots as RGST, but the user
		// id is used only for logging and the reply.
		String servantId = channel.remoteAddress().toString();
		getLogger().write("DEBUG", "publisher(" + servantId + ") : doUNRGAction()");

		XPMessageData data = (XPMessageData) message.getDatas().get(0);

		//userId= data.getTopicType()
		String userId = data.getTopicType();
		//deviceToken = data.getTopicId()
		String deviceToken = data.getTopicId();

		getLogger().write("DEBUG", "publisher(" + servantId + ") : userId=" + userId + ", deviceToken=" + deviceToken);

		Connection conn = null;
		PreparedStatement ps = null;

		// Matches on the device token alone, so every row with that token is marked unregistered
		// whatever its user. A token with no rows updates nothing and still gets the success
		// reply.
		String updateQuery = "update T_MOBILE set REGISTER='N' where DEVICE_TOKEN=?";

		try
		{
			conn = dbcpService.getConnection();

			ps = conn.prepareStatement(updateQuery);
			ps.setString(1, deviceToken);

			// The update count is not checked, and the commit runs whether or not auto-commit is
			// on.
			ps.executeUpdate();

			conn.commit();
		}catch(SQLException se){
			se.printStackTrace();
			// send unregister failed message
			sendUNRGFail(channel, Constants.RESPONSE_UNRG_FAIL_STRING, data);

			return;
		}catch(Exception e){
			e.printStackTrace();
			// send unregister failed message
			sendUNRGFail(channel, Constants.RESPONSE_UNRG_FAIL_STRING, data);

			return;
		}finally{
			// As in RGST, a close failure sends a failure reply and the return inside finally
			// suppresses the success reply.
			try{
			    if(ps!=null){
			    	ps.close();
			    }
			    if(conn!=null){
			    	conn.close();
			    }

			}catch(SQLException se){
				se.printStackTrace();

				// send unregister failed message
				sendUNRGFail(channel, Constants.RESPONSE_UNRG_FAIL_STRING, data);

				return;
			}
		}

		// send unregister ok message
		sendUNRGOk(channel, data);

		getLogger().write("INFO", "[Publisher] SessionID=" + servantId
				+ ", Action=" + message.getHeader().getActionString()
				+ ", UserId=" + userId
				+ ", DeviceToken=" + deviceToken);

    }








		 /**
		  * Authenticates a channel and registers its servant. When a servant already exists for
		  * this remote address, the authenticator is not called again and the client simply gets
		  * another OK with the same session id. Any exception thrown here makes doAction close the
		  * channel.
		  */
		 public void doAuthAction(XPMessage message, Channel channel) throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException {
				getLogger().write("DEBUG","publisher(" + channel.remoteAddress().toString() + ") : doAuthAction()");

				XPMessageData data = (XPMessageData) message.getDatas().get(0);

				// Exactly two fields are expected: user id then password. For example, a record
				// with only a user id throws ProtocolMismatchException, and doAction closes the
				// channel without any reply.
				if (data == null || data.getFields().size() != 2) throw new ProtocolMismatchException("Length of data record is illegal.");

				String userId = (String) data.getFields().get(0);

				String password = (String) data.getFields().get(1);

				String servantId = channel.remoteAddress().toString();

				getLogger().write("DEBUG","publisher(" + channel.remoteAddress().toString() + ") : id=" + userId);

				MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(servantId);

		        if(servant == null){
					UserProfile userProfile = null;

					try {
						// A null profile is only logged as a warning; the servant is still built
						// with it.
						userProfile = authenticator.authenticate(userId.toString(), password.toString());
						if(userProfile == null) getLogger().write("WARN", "publisher(" + channel.remoteAddress().toString() + ") : userProfile by authenticator is null");
					} catch (AuthenticateException e) {
						getLogger().write("WARN", "publisher(" + channel.remoteAddress().toString() + ") : auth failed. id=" + userId);
						sendAuthFail(channel, Constants.RESPONSE_AUTH_FAIL_STRING);
						throw new AnalyzeProcessException(e);
					} catch (AuthenticateSystemException e) {
						getLogger().write("ERROR", "publisher(" + channel.remoteAddress().toString() + ") : auth system error", e);
						sendAuthFail(channel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
						throw new AnalyzeProcessException(e);
					}

					// Each servant gets this channel, the shared authenticator and the configured
					// keep-alive, and the buffering limits are copied in right after. Changing a
					// limit later does not reach servants that already exist.
					servant = new MiPlatformPublisherServant2(channel, authenticator, getLogger(), userProfile, keepAlive);

					servant.setId(servantId);
					servant.setBufferingMaxDelay(bufferingMaxDelay);
					servant.setBufferingMaxCount(bufferingMaxCount);

					// A false result means the registry refused the entry, logged as a full
					// container. The exception leads doAction to close the channel without an AUTH
					// reply.
					if(!protocolUser.entryServant(servant)){
						getLogger().write("WARN", "protocolUser : container is full");
						throw new AnalyzeProcessException("Could not entry : " + servantId);
					}

					getLogger().write("DEBUG", "publisher(" + servant.getAllIpInfo() + ") : auth success");

					getLogger().write("DEBUG", "publisher(" + servant.getAllIpInfo() + ") : channel created with servant Id " + servantId);
		        }

				// Runs for new and existing servants alike, before the OK reply is written.
				servant.getContainer().executeSelectorWakeup();
		        // The session id returned to the client is the remote address string that keys the
		        // servant in protocolUser.
		        sendAuthOk(channel, servantId);

				getLogger().write("INFO", "[Publisher] SessionID=" + channel.remoteAddress().toString()
						+ ", Action=" + message.getHeader().getActionString()
						+ ", UserId=" + userId);
		 }

		// response for AUTH command : fail
		public void sendAuthFail(Channel channel, String errorMessages) throws MessageSendException{
			// send to json
			HashMap<String, Object> hp = makeNgResponseJsonAUTH(errorMessages);
			// Serialized and written straight to the channel; a serialization error is swallowed
			// inside sendJsonMessage.
			sendJsonMessage(channel, hp);
			return;
		}


		// response for AUTH command : success
		protected void sendAuthOk(Channel channel, String servantId) throws MessageSendException{
			// send to json
			HashMap<String, Object> hp = makeOkResponseJsonAUTH(servantId);
			sendJsonMessage(channel, hp);
			return;
		}

		/**
		 * Queued handling for ADUI, UNUI, MSGC and, when autoInsertTopic is set, ADDF. No success
		 * reply is sent here. The OK frames come from sendADUIOk, sendUNUIOk and sendMSGCOk, none
		 * of which is called from this class.
		 */
		public void doInsertTopicAndSubsribe(XPMessage message, Channel channel) throws AnalyzeProcessException, MessageSendException {
			// While user registration is off, the refusal uses the ADUI failure form with result
			// H0 and ADUI_CONF_REGISTER, whatever the action. That form reads fields 0 to 2, so
			// the record needs at least three fields.
			if(userRegister == false){
				XPMessageData data = (XPMessageData) message.getDatas().get(0);
				data.setAction(message.getAction());
				List<String> fields = data.getFields();

				sendADUIFail(channel, Constants.RESULT_H0_STRING, "ADUI_CONF_REGISTER", fields);
				return;
			}

			String servantId = channel.remoteAddress().toString();

			MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(servantId);
	        if(servant == null){
	        	throw new AnalyzeProcessException("No session : " + servantId);
			}

			// The record is stamped with action, servant, user id and session id before queuing,
			// so whatever reads the queue can reply on the right channel.
			XPMessageData data = (XPMessageData) message.getDatas().get(0);
			data.setAction(message.getAction());
			data.setServant(servant);
			data.setUserId(servant.getUserProfile().getId());
			data.setSessionId(servantId);

			PublishableMessage pMessage = new PublishableMessage(data);
			List<String> fields = data.getFields();

			// Log
			if ( !(message.getHeader().getAction() == Action.ADUI) &&
					!(message.getHeader().getAction() == Action.UNUI) &&
					!(message.getHeader().getAction() == Action.MSGC) ) {
				getLogger().write("TRACE", "[Publisher] SessionID=" + servantId
					+ ", Action=" + message.getHeader().getActionString()
					+ ", UserId=" + servant.getUserProfile().getId()
					+ ", TopicType=" + fields.get(0)
					+ ", TopicIds=" + fields.subList(1, fields.size()));
			} else {
				getLogger().write("TRACE", "[Publisher] SessionID=" + servantId
					+ ", Action=" + message.getHeader().getActionString()
					+ ", UserId=" + servant.getUserProfile().getId()
					+ ", TopicType=" + fields.get(1)
					+ ", TopicIds=" + fields.subList(2, fields.size()));
			}

			// Debug output lists every field in brackets. Fields [a, b] produce ", [a], [b]" after
			// the action name.
			if (logger.isDebugWrite()){
				int i;
				StringBuffer sb = new StringBuffer();
			    int keyCount = fields.size();
			    for (i = 0; i < keyCount; i++) {
		        	sb.append(", [");
		        	sb.append(fields.get(i));
		        	sb.append("]");
			    }
				getLogger().write("DEBUG", "publisher("  + servantId + ") : action=" + message.getHeader().getActionString() + sb.toString());
			}

			// A rejected offer is logged and answered with the failure frame matching the action.
			// When the offer succeeds, the client hears nothing from this method.
			boolean bSuccess = insertTopicMsgQueue.offer(pMessage);
			if(bSuccess == false){
				getLogger().write("WARN", "publisher(" + servantId + ") : action=" + message.getHeader().getActionString() + ", QUEUE_OFFER_FAIL");

				if(message.getHeader().getAction() == Action.ADDF) {
					sendAddFail(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, fields);
				}
				if(message.getHeader().getAction() == Action.ADUI) {
					sendADUIFail(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, fields);
					sendADUIFail(channel, Constants.RESULT_H0_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, fields);
				}
				if(message.getHeader().getAction() == Action.UNUI) {
					sendUNUIFail(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, fields);
				}
				if(message.getHeader().getAction() == Action.MSGC) {
					sendMSGCFail(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, fields);
				}
			}
		}

	    /**
	     * Direct ADDF path: it skips closing channels, subscribes through the data overload, then
	     * logs the subscription. The servant is looked up a second time, just for the user id in
	     * the log line.
	     */
	    public void doSubscribeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
	    	if(closing(channel)){
	    		return;
	    	}

			XPMessageData data = (XPMessageData) message.getDatas().get(0);

			doSubscribeAction(data, channel);

			// for log
			List<String> fields = data.getFields();
			MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(channel.remoteAddress().toString());
			getLogger().write("TRACE", "[Publisher] SessionID=" + channel.remoteAddress().toString()
					+ ", Action=" + message.getHeader().getActionString()
					+ ", UserId=" + servant.getUserProfile().getId()
					+ ", TopicType=" + fields.get(0)
					+ ", TopicIds=" + fields.subList(1, fields.size()));
	    }

		/**
		 * Expects fields laid out as [topicType, topicId, ...]. A missing session gets an ADDF
		 * failure and then an exception, which ejects the address. Otherwise the whole field list
		 * goes to the servant, its keep-alive is refreshed, and the OK reply echoes only the first
		 * topic id.
		 */
		public void doSubscribeAction(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException {

			List<String> fields = data.getFields();
			logger.write("DEBUG", "publisher(" + channel.remoteAddress().toString()+ ") : topic subscribed ( topic Type = " + fields.get(0) + ", topic Ids = " + fields.subList(1, fields.size()) + ")");

			String servantId = channel.remoteAddress().toString();
			MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(servantId);

	        if(servant == null){
				sendAddFail(channel, Constants.RESPONSE_NO_SESSION_STRING, fields);
	        	throw new AnalyzeProcessException("No session : " + servantId);
			}

			servant.addTopicId(fields);
			servant.keepAlive();

			// response for ADDF command
			sendAddOk(channel, fields);
		}

		/**
		 * Replies to ADUI after a session check and a keep-alive refresh. The OK frame reads
		 * fields 0 to 2 as user id, topic type and topic id.
		 */
		public void sendADUIOk(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException{
			List<String> fields = data.getFields();

			String servantId = channel.remoteAddress().toString();

			MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(servantId);
	        if(servant == null){
				sendAddFail(channel, Constants.RESPONSE_NO_SESSION_STRING, fields);
	        	throw new AnalyzeProcessException("No session : " + servantId);
			}

			servant.keepAlive();

			logger.write("DEBUG", "RepositoryService(" + servantId + ") : ADUI OK");
			sendJsonMessage(channel, makeOkResponseJsonADUI(fields));
		}

		/**
		 * Same as sendADUIOk but for UNUI, with the same three-field layout.
		 */
		public void sendUNUIOk(XPMessageData data, Channel channel) throws MessageSendException, AnalyzeProcessException{
			List<String> fields = data.getFields();

			String servantId = channel.remoteAddress().toString();

			MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(servantId);
	        if(servant == null){
				sendAddFail(channel, Constants.RESPONSE_NO_SESSION_STRING, fields);
	        	throw new AnalyzeProcessException("No session : " + servantId);
			}

			servant.keepAlive();

			logger.write("DEBUG", "RepositoryService(" + servantId + ") : UNUI OK");
			sendJsonMessage(channel, makeOkResponseJsonUNUI(fields));
		}

		/**
		 * The rows in fields are [type, id, count] lists, turned into the MsgcList of the reply.
		 * originFields supplies the user id, and also the type and id when the list is empty.
		 */
		public void sendMSGCOk(XPMessageData data, List<List> fields, Channel channel) throws MessageSendException, AnalyzeProcessException{
			List<String> originFields = data.getFields();

			String servantId = channel.remoteAddress().toString();

			MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(servantId);
	        if(servant == null){
				sendAddFail(channel, Constants.RESPONSE_NO_SESSION_STRING, originFields);
	        	throw new AnalyzeProcessException("No session : " + servantId);
			}

			servant.keepAlive();

			logger.write("DEBUG", "RepositoryService(" + servantId + ") : MSGC OK");
			sendJsonMessage(channel, makeOkResponseJsonMSGC(originFields, fields));
		}

		// response for ADDF command : fail
		public void sendAddFail(Channel channel, String errorMessages, List<String> fields) throws MessageSendException{
			// send to json
			HashMap<String, Object> hp = makeNgResponseJsonADDF(errorMessages, fields);
			// Requires at least two fields, since the ADDF failure frame echoes fields 0 and 1.
			sendJsonMessage(channel, hp);

			return;
		}

		/**
		 * Failure form without a result argument: its Result is the NG constant. The overload
		 * below puts the given result, such as H0, in its place.
		 */
		public void sendADUIFail(Channel channel, String errorMessages, List<String> fields) throws MessageSendException{
			logger.write("WARN", "RepositoryService(" + channel.remoteAddress().toString() + ") : ADUI FAIL : " + errorMessages);
			sendJsonMessage(channel, makeNgResponseJsonADUI(errorMessages, fields));
		}

		public void sendADUIFail(Channel channel, String result, String errorMessages, List<String> fields) throws MessageSendException{
			logger.write("WARN", "RepositoryService(" + channel.remoteAddress().toString() + ") : ADUI FAIL : " + errorMessages);
			sendJsonMessage(channel, makeNgResponseJsonADUI(result, errorMessages, fields));
		}

		/**
		 * Logged at WARN before writing; the UNUI failure frame reads fields 0 to 2.
		 */
		public void sendUNUIFail(Channel channel, String errorMessages, List<String> fields) throws MessageSendException{
			logger.write("WARN", "RepositoryService(" + channel.remoteAddress().toString() + ") : UNUI FAIL : " + errorMessages);
			sendJsonMessage(channel, makeNgResponseJsonUNUI(errorMessages, fields));
		}

		/**
		 * The MSGC failure frame uses the same three-field layout as ADUI and UNUI.
		 */
		public void sendMSGCFail(Channel channel, String errorMessages, List<String> fields) throws MessageSendException{
			logger.write("WARN", "RepositoryService(" + channel.remoteAddress().toString() + ") : MSGC FAIL : " + errorMessages);
			sendJsonMessage(channel, makeNgResponseJsonMSGC(errorMessages, fields));
		}



		// response for ADDF command : success
		protected void sendAddOk(Channel channel, List<String> fields) throws MessageSendException{
			// send to json
			HashMap<String, Object> hp = makeOkResponseJsonADDF(fields);
			// The success frame echoes only fields 0 and 1, so a request subscribing several ids
			// reports just the first.
			sendJsonMessage(channel, hp);

			return;
		}






	 // response for RGST command : success
	 protected void sendRGSTOk(Channel channel, XPMessageData data) throws MessageSendException{
		// send to json
		HashMap<String, Object> hp = makeOkResponseJsonRGST(data);
		// RGST frames take the user id from the topic type and the device token from the topic id,
		// matching how doRGSTAction reads the request.
		sendJsonMessage(channel, hp);

		return;
	 }


	 // response for RGST command : fail
	 protected void sendRGSTFail(Channel channel, String errorMessages, XPMessageData data) throws MessageSendException{
		// send to json
		HashMap<String, Object> hp = makeNgResponseJsonRGST(errorMessages, data);
		sendJsonMessage(channel, hp);

		return;
	 }

	 /**
	  * Lets doRGSTAction report F0 or F1 in the Result key, instead of the NG constant used by the
	  * overload above.
	  */
	 protected void sendRGSTFail(Channel channel, String result, String errorMessages, XPMessageData data) throws MessageSendException{
		// send to json
		HashMap<String, Object> hp = makeNgResponseJsonRGST(result, errorMessages, data);
		sendJsonMessage(channel, hp);

		return;
	 }


	 // response for UNRG command : success
	 protected void sendUNRGOk(Channel channel, XPMessageData data) throws MessageSendException{
		// send to json
		HashMap<String, Object> hp = makeOkResponseJsonUNRG(data);
		// UNRG replies use the same user id and token mapping as RGST.
		sendJsonMessage(channel, hp);

		return;
	 }


	 // response for UNRG command : fail
	 protected void sendUNRGFail(Channel channel, String errorMessages, XPMessageData data) throws MessageSendException{
		// send to json
		HashMap<String, Object> hp = makeNgResponseJsonUNRG(errorMessages, data);
		sendJsonMessage(channel, hp);

		return;
	 }

	 // response for REQD command : success
	 protected void sendReqdOk(Channel channel, XPMessageData data) throws MessageSendException{
		// send to json
		HashMap<String, Object> hp = makeOkResponseJsonREQD(data);
		// Sent once the REQD record has been accepted by the select queue.
		sendJsonMessage(channel, hp);

		return;
	 }

	 // response for REQD command : fail
	 protected void sendReqdFail(Channel channel, String errorMessages, XPMessageData data) throws MessageSendException{
		// send to json
		HashMap<String, Object> hp = makeNgResponseJsonREQD(errorMessages, data);
		sendJsonMessage(channel, hp);

		return;
	 }

	 // response for RECT command : success
	 protected void sendRectOk(Channel channel, XPMessageData data) throws MessageSendException{
		 // send to json
		 HashMap<String, Object> hp = makeOkResponseJsonRECT(data);
		 // The RECT reply carries only the message id of the first data record.
		 sendJsonMessage(channel, hp);

		 return;
	 }

	 // response for RECT command : fail
	 protected void sendRectFail(Channel channel, String errorMessages, XPMessageData data) throws MessageSendException{
		// send to json
		HashMap<String, Object> hp = makeNgResponseJsonRECT(errorMessages, data);
		sendJsonMessage(channel, hp);


		 return;
	 }

	    /**
	     * Unlike ADDF, DELF takes its keys from getMessages() rather than getFields(): index 0 is
	     * the topic type and the rest are ids. For example, [news, 7, 8] removes ids 7 and 8 from
	     * type news. The trace log at the end still reads the fields list.
	     */
	    public void doUnsubscribeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

	    	if(closing(channel)){
	    		return;
	    	}

			XPMessageData data = (XPMessageData) message.getDatas().get(0);
			List<String> keys = data.getMessages();

			// An empty key list throws here, and that exception is not one doAction catches.
			String topicType = keys.get(0);
			List<String> subList = new ArrayList<>(keys.size()-1);
			for (int i = 1; i < keys.size(); i++) {
	            subList.add(keys.get(i));
	            getLogger().write("DEBUG", "publisher("+channel.remoteAddress().toString()+") : topic unsubscribed (" + topicType + "," + keys.get(i) + ")");
			}

			String servantId = channel.remoteAddress().toString();
			MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(servantId);
			if(servant == null){
				// A missing session gets a DELF failure and then an exception, which makes
				// doAction eject the address.
				sendDelFail(channel, Constants.RESPONSE_NO_SESSION_STRING, topicType, subList);
				throw new AnalyzeProcessException("No session : " + servantId);
			}
			servant.removeKey(topicType, subList);
			servant.keepAlive();

			// response for DELF command
			sendDelOk(channel, topicType, subList);

			// for log
	        List<String> fields =  data.getFields();

			getLogger().write("TRACE", "[Publisher] SessionID=" + channel.remoteAddress().toString()
					+ ", Action=" + message.getHeader().getActionString()
					+ ", UserId=" + servant.getUserProfile().getId()
					+ ", TopicType=" + fields.get(0)
					+ ", TopicIds=" + fields.subList(1, fields.size()));
	    }

		protected void sendDelFail(Channel channel, String errorMessages, String topicType, List<String> subList) throws MessageSendException{
			// send to json
			HashMap<String, Object> hp = makeNgResponseJsonDELF(errorMessages, topicType, subList);
			sendJsonMessage(channel, hp);

			return;
		}

		/**
		 * The DELF frames echo subList.get(0), so a request naming a type without any id throws
		 * while the reply is built.
		 */
		protected void sendDelOk(Channel channel, String topicType, List<String> subList) throws MessageSendException{
			// send to json
			HashMap<String, Object> hp = makeOkResponseJsonDELF(topicType, subList);
			sendJsonMessage(channel, hp);

			return;
		}


	    /**
	     * Skips a channel already marked as closing and quietly ignores an unknown address.
	     * Otherwise it logs the user and ejects the servant without a BYEC reply frame.
	     */
	    public void doByeAction(Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

	    	if(closing(channel)){
	    		return;
	    	}

				String servantId = channel.remoteAddress().toString();

				MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(servantId);
				if(servant == null){
					return;
				}


				getLogger().write("INFO", "[publisher] SessionID=" + servantId
						+ ", Action=BYEC"
						+ ", UserId=" + servant.getUserProfile().getId());

				protocolUser.ejectServant(servantId);

	    }

	    /**
	     * Same steps as doByeAction, logged as an abnormal client close. doAction does not call
	     * it, so it is reached only from callers elsewhere.
	     */
	    public void doClose(Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

	    	if(closing(channel)){
	    		return;
	    	}

				String servantId = channel.remoteAddress().toString();

				MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(servantId);
				if(servant == null){
					return;
				}


				getLogger().write("INFO", "[publisher] SessionID=" + servantId
						+ ", exceptional client closed"
						+ ", UserId=" + servant.getUserProfile().getId());

				protocolUser.ejectServant(servantId);
	    }


	    /**
	     * Refreshes the session timer and answers with a frame that holds only the KEEP action. An
	     * unknown address throws, which makes doAction eject it.
	     */
	    public void doKeepAliveAction(Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
	    	if(closing(channel)){
	    		return;
	    	}

	    	String servantId = channel.remoteAddress().toString();
	    	MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(servantId);
	    	if(null == servant) {
	    		throw new AnalyzeProcessException("No session : " + servantId);
	    	}
	    	servant.keepAlive();

	    	sendKeepOk(channel);

	    }

	    /**
	     * Stamps the first data record with action, session and user, then queues it on the select
	     * queue. The REQD OK reply confirms only that the queue accepted the record.
	     */
	    public void doRequestDataAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

	    	if(closing(channel)){
	    		return;
	    	}

	    	String servantId = channel.remoteAddress().toString();
	    	MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(servantId);
	    	if(null == servant) {
	    		throw new AnalyzeProcessException("No session : " + servantId);
	    	}
	    	XPMessageData data = (XPMessageData) message.getDatas().get(0);
	    	data.setAction(message.getAction());
	    	data.setSessionId(servantId);
	    	data.setUserId(servant.getUserProfile().getId());

	    	int iMsgSize = message.getDatas().size();
	    	// A REQD carrying two or more data records is refused at once with the REQD failure
	    	// reply, and nothing is queued.
	    	if(iMsgSize >= 2) {
	    		// response for REQD command : fail
	    		sendReqdFail(channel, Constants.RESPONSE_REQD_FAIL_STRING, data);
	    	} else {
	    		for(int i = 1; i < iMsgSize; i++) {
	    			XPMessageData msgCopy = (XPMessageData) message.getDatas().get(i);
	    			data.getTopicTypeIdMap().putAll(msgCopy.getTopicTypeIdMap());

	    		}

	    		data.setServant(servant);

	    		PublishableMessage pMessage = new PublishableMessage(data);

	    		// When no select queue was configured, every REQD fails with a warning instead of
	    		// throwing.
	    		if(selectMsgQueueService != null) {
		    		boolean offerResult = this.selectMsgQueueService.offer(pMessage);
			    	if(offerResult) {
	     				sendReqdOk(channel, data);
			    		getLogger().write("TRACE", "[Publisher] doRequestDataAction SessionID=" + channel.remoteAddress().toString()
			    				+ ", Action=" + message.getHeader().getActionString()
			    				+ ", UserId=" + servant.getUserProfile().getId()
			    				+ ", TopicType=" + data.getTopicType()
			    				+ ", TopicIds=" + data.getTopicTypeIdMap().get(data.getTopicType()));
			    	}
			    	else {
			    		sendReqdFail(channel, Constants.RESPONSE_REQD_FAIL_STRING, data);
			    		getLogger().write("WARN", "publisher("+channel.remoteAddress().toString()+") : action=" + message.getHeader().getActionString() + " Fail");
			    	}
	    		} else {
	    			sendReqdFail(channel, Constants.RESPONSE_REQD_FAIL_STRING, data);
		    		getLogger().write("WARN", "publisher("+channel.remoteAddress().toString()+") : action=" + message.getHeader().getActionString() + " Fail : selectMsgQueueService is null.");
	    		}
	    	}
	    }

	    /**
	     * Queues the acknowledgement on the update queue but never replies. Success and a rejected
	     * offer differ only in the log.
	     */
	    public void doAcknowledgeAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

	    	if(closing(channel)){
	    		return;
	    	}

	    	String servantId = channel.remoteAddress().toString();
	    	MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(servantId);
	    	if(null == servant) {
	    		throw new AnalyzeProcessException("No session : " + servantId);
	    	}

	    	XPMessageData data = (XPMessageData) message.getDatas().get(0);
	    	data.setAction(message.getAction());
	    	data.setSessionId(servantId);
	    	data.setUserId(servant.getUserProfile().getId());
	    	PublishableMessage pMessage = new PublishableMessage(data);

	    	getLogger().write("TRACE", "[Publisher] doAcknowledgeAction SessionID=" + servantId
	    			+ ", Action=" + message.getHeader().getActionString()
	    			+ ", UserId=" + servant.getUserProfile().getId()
	    			+ ", messageID=" + data.getMessageId());

			boolean offerResult = this.updateMsgQueueService.offer(pMessage);
			if(offerResult) {
	    		getLogger().write("DEBUG", "publisher("+servantId+") : action=" + message.getHeader().getActionString() + " Message ID=" + ((XPMessageData) message.getDatas().get(0)).getMessageId() + " Success");
				// success
			}
			else {
				getLogger().write("WARN", "publisher("+servantId+") : action=" + message.getHeader().getActionString() + " updateMsgQueueService.offer() ACKN Fail");
			}

	    }

	    /**
	     * Queues the receipt on the same update queue as ACKN. It differs in answering the client:
	     * RECT OK when the queue accepts the record, RECT failure otherwise.
	     */
	    public void doReceiptAction(XPMessage message, Channel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

	    	if(closing(channel)){
	    		return;
	    	}

	    	String servantId = channel.remoteAddress().toString();
	    	MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(servantId);
	    	if(null == servant) {
	    		throw new AnalyzeProcessException("No session : " + servantId);
	    	}

	    	XPMessageData data = (XPMessageData) message.getDatas().get(0);
	    	data.setAction(message.getAction());
	    	data.setSessionId(servantId);
	    	data.setUserId(servant.getUserProfile().getId());
	    	PublishableMessage pMessage = new PublishableMessage(data);

	    	getLogger().write("TRACE", "[Publisher] doReceiptAction SessionID=" + servantId
	    			+ ", Action=" + message.getHeader().getActionString()
	    			+ ", UserId=" + servant.getUserProfile().getId()
	    			+ ", messageID=" + data.getMessageId());

			boolean offerResult = this.updateMsgQueueService.offer(pMessage);
			if(offerResult) {
				sendRectOk(channel, data);
	    		getLogger().write("DEBUG", "publisher("+servantId+") : action=" + message.getHeader().getActionString() + " Message ID=" + ((XPMessageData) message.getDatas().get(0)).getMessageId() + " Success");
				// success
			}
			else {
				sendRectFail(channel, Constants.RESPONSE_RECT_FAIL_STRING, data);
				getLogger().write("WARN", "publisher("+servantId+") : action=" + message.getHeader().getActionString() + " updateMsgQueueService.offer() RECT Fail");
			}

	    }

	    // response for KEEP command
	    protected void sendKeepOk(Channel channel) throws MessageSendException{
			// send to json
	    	HashMap<String, Object> hp = makeOkResponseJsonKEEP();
			// The KEEP reply has only the Action key, with no Result.
			sendJsonMessage(channel, hp);
	    }

	    protected void sendByecOk(Channel channel) throws MessageSendException{
			// send to json
	    	HashMap<String, Object> hp = makeOkResponseJsonBYEC();
			sendJsonMessage(channel, hp);

	    }

	    /**
	     * Converts an outgoing message to JSON from its first data record only. An empty message
	     * returns true without writing. Only PUSH and RELI produce frames; any other action, such
	     * as the KEEP default below, writes nothing. The result is always true.
	     */
	    public boolean makeJsonDataAndSend(XPMessage message, Object socketChannel) {
	    	Channel cn = (Channel) socketChannel;

	    	XPMessageHeader header = message.getHeader();
	    	if(message.getDatas().size() == 0){
	    		return true;
	    	}
	    	XPMessageData data = (XPMessageData) message.getDatas().get(0);
	    	HashMap<String, Object> rp = null;

	    	switch(header.getAction()) {
    		case PUSH:
    			// PUSH
    			rp = makeJsonPUSH(data);
    			sendJsonMessage(cn, rp);
    			break;

    		case RELI:
    			// RELI
    			rp = makeJsonRELI(data);
    			sendJsonMessage(cn, rp);
    			break;

    		default:
    			break;
	    	}

	    	return true;
	    }

	    /**
	     * The boolean from makeJsonDataAndSend is discarded.
	     */
	    protected void sendMessage(Object channel, XPMessage message) throws MessageSendException {
	    	makeJsonDataAndSend( message, channel );
	    }

	    /**
	     * Builds an XPMessage for a channel, with KEEP as the action when none is given. A single
	     * PublishableMessage adds one record, while a PublishableMessageSet adds all of them.
	     * makeJsonDataAndSend writes only the first record.
	     */
	    public void sendMessage(Object socketChannel, String action, Publishable message) throws MessageSendException {
	    	Channel cn = (Channel) socketChannel;
	    	if(cn == null){
	    		getLogger().write("DEBUG","publisher : socket channel is null");
	    		throw new MessageSendException("null socket channel");
	    	}

	    	XPMessage m = null;
	    	if(action != null){
	    		m = new XPMessage(action);
	    	}else{
	    		m = new XPMessage();
	    		m.setAction(Action.KEEP);
	    	}

	    	if(message != null){
	    		if(message instanceof PublishableMessage){
	    			m.addData(((PublishableMessage) message).getData());
	    		}else if(message instanceof PublishableMessageSet){
	    			PublishableMessage[] ms = ((PublishableMessageSet) message).getPublishableMessages();

	    			for(PublishableMessage msg: ms){
	    				m.addData(msg.getData());
	    			}
	    		}
	    	}
	    	sendMessage(cn, m);
	    }

	    /**
	     * Expects an array of [action string, PublishableMessage]. When the message has byte
	     * fields, the action comes from its data and the message is passed on. Otherwise the
	     * action is taken from element 0 and no message is passed, so the frame has no data and
	     * makeJsonDataAndSend returns without writing. For example, ["PUSH", a message without
	     * byte fields] writes nothing.
	     */
	    @Override
	    public void sendMessage(Object socketChannel, Object message) throws MessageSendException {
	    	Object[] o = (Object[]) message;

	    	// if object, publishableMessage
	    	String action = null;
	    	XPMessageData pMsg = null;
	    	Publishable p = null;

	    	if(o.length >= 2 && o[1] != null){
	    		pMsg = ((PublishableMessage)o[1]).getData();
	    	}

	    	if(pMsg == null || pMsg.getByteFields() == null){
	    		action = (String) o[0];
	    	}else{
	    		if(o[1] instanceof Publishable){
	    			p = (Publishable) o[1];
	    			pMsg = ((PublishableMessage)p).getData();
	    			action = pMsg.getActionString(pMsg.getAction());
				}
	    	}
	    	sendMessage(socketChannel, action, p);

	    }

	  /**
	   * The outgoing action comes from the record's own action, defaulting to RELI when that is
	   * null. The message must be a PublishableMessage or the cast fails.
	   */
	  @Override
		public void sendReliabiltyMessage(Channel channel, Object message) throws MessageSendException {
			if(channel == null){
				getLogger().write("DEBUG", "publisher : socket channel is null");
				throw new MessageSendException("null socket channel");
			}

			XPMessage m = null;
			XPMessageData data = ((PublishableMessage)message).getData();
			Action reliMsgAction = data.getAction();

			if(reliMsgAction != null){
				String action = data.getActionString(reliMsgAction);
				m = new XPMessage(action);

			}else{
				m = new XPMessage();
				m.setAction(Action.RELI);  // for RELI (default)
			}

			m.addData(data);

			sendMessage(channel, m);
		}


	    public boolean isAutoInsertTopic() {
			return autoInsertTopic;
		}

		public void setAutoInsertTopic(boolean autoInsertTopic) {
			this.autoInsertTopic = autoInsertTopic;
		}

		public void setUserRegister(boolean userRegister) {
			this.userRegister = userRegister;
		}

		public ServiceName getInsertTopicMsgQueueServiceName() {
			return insertTopicMsgQueueServiceName;
		}

		public void setInsertTopicMsgQueueServiceName(ServiceName insertTopicMsgQueueServiceName) {
			this.insertTopicMsgQueueServiceName = insertTopicMsgQueueServiceName;
		}

		public ServiceName getUpdateMsgQueueServiceName() {
			return updateMsgQueueServiceName;
		}

		public void setUpdateMsgQueueServiceName(ServiceName updateMsgQueueServiceName) {
			this.updateMsgQueueServiceName = updateMsgQueueServiceName;
		}


		public ServiceName getSelectMsgQueueServiceName() {
			return selectMsgQueueServiceName;
		}

		public void setSelectMsgQueueServiceName(ServiceName selectMsgQueueServiceName) {
			this.selectMsgQueueServiceName = selectMsgQueueServiceName;
		}

	    public String getAutoInsertTopicMode() {
			return autoInsertTopicMode;
		}

		public boolean getUserRegister() {
			return userRegister;
		}





		/**
		 * The SessionID sent here is the remote address string that keys the servant.
		 */
		public HashMap makeOkResponseJsonAUTH(String sessionId){
			  HashMap<String, Object> hp = new HashMap<String, Object>();

			  hp.put("Action", "AUTH");
			  hp.put("Result", Constants.RESULT_OK_STRING);
			  hp.put("SessionID", sessionId);

			  return hp;
		}


		// response for AUTH command : fail
		public HashMap makeNgResponseJsonAUTH(String errorMessages){
		    HashMap<String, Object> hp = new HashMap<String, Object>();

		    hp.put("Action", "AUTH");
		    hp.put("Result", Constants.RESULT_NG_STRING);
		    hp.put("ErrorCode", "...");
		    hp.put("ErrorMessage", errorMessages);

		    return hp;
		}


		// response for ADDF command : success
		public HashMap makeOkResponseJsonADDF(List<String> fields){
		    HashMap<String, Object> hp = new HashMap<String, Object>();

		    hp.put("Action", "ADDF");
		    hp.put("Result", Constants.RESULT_OK_STRING);
		    hp.put("TopicType", fields.get(0));
		    hp.put("TopicId", fields.get(1));

		    return hp;
		}


		// response for ADDF command : fail
		public HashMap makeNgResponseJsonADDF(String errorMessages, List<String> fields){
		    HashMap<String, Object> hp = new HashMap<String, Object>();

		    hp.put("Action", "ADDF");
		    hp.put("Result", Constants.RESULT_NG_STRING);
		    hp.put("ErrorCode", "...");
		    hp.put("ErrorMessage", errorMessages);
		    hp.put("TopicType", fields.get(0));
		    hp.put("TopicId", fields.get(1));

		    return hp;
		}


		// response for DELF command : success
		public HashMap makeOkResponseJsonDELF(String topicType, List<String> subList){
		    HashMap<String, Object> hp = new HashMap<String, Object>();

		    hp.put("Action", "DELF");
		    hp.put("Result", Constants.RESULT_OK_STRING);
		    hp.put("TopicType", topicType);
		    hp.put("TopicId", subList.get(0));

		    return hp;
		}


		// response for DELF command : fail
		public HashMap makeNgResponseJsonDELF(String errorMessages, String topicType, List<String> subList){
		    HashMap<String, Object> hp = new HashMap<String, Object>();

		    hp.put("Action", "DELF");
		    hp.put("Result", Constants.RESULT_NG_STRING);
		    hp.put("ErrorCode", "0");
		    hp.put("ErrorMessage", errorMessages);
		    hp.put("TopicType", topicType);
		    hp.put("TopicId", subList.get(0));

		    return hp;
		}


		// response for REQD command : success
		public HashMap makeOkResponseJsonREQD(XPMessageData data){
		    HashMap<String, Object> hp = new HashMap<String, Object>();

		    hp.put("Action", "REQD");
		    hp.put("Result", Constants.RESULT_OK_STRING);
		    hp.put("UserID", data.getUserId());
		    hp.put("TopicType", data.getTopicType());
		    hp.put("TopicId", data.getTopicId());

		    return hp;
		}


		// response for REQD command : fail
		public HashMap makeNgResponseJsonREQD(String errorMessages, XPMessageData data){
		    HashMap<String, Object> hp = new HashMap<String, Object>();

		    hp.put("Action", "REQD");
		    hp.put("Result", Constants.RESULT_NG_STRING);
		    hp.put("ErrorCode", "...");
		    hp.put("ErrorMessage", errorMessages);
		    hp.put("TopicType", data.getTopicType());
		    hp.put("TopicId", data.getTopicId());

		    return hp;
		}


		// response for RECT command : success
		public HashMap makeOkResponseJsonRECT(XPMessageData data){
		    HashMap<String, Object> hp = new HashMap<String, Object>();

		    hp.put("Action", "RECT");
		    hp.put("Result", Constants.RESULT_OK_STRING);
		    hp.put("MessageID", data.getMessageId());

		    return hp;
		}


		// response for RECT command : fail
		public HashMap makeNgResponseJsonRECT(String errorMessages, XPMessageData data){
		    HashMap<String, Object> hp = new HashMap<String, Object>();

		    hp.put("Action", "RECT");
		    hp.put("Result", Constants.RESULT_NG_STRING);
		    hp.put("ErrorCode", "...");
		    hp.put("ErrorMessage", errorMessages);
		    hp.put("MessageID", data.getMessageId());

		    return hp;
		}


		/**
		 * ADUI frames assume the layout [userId, topicType, topicId]. Any field after index 2 is
		 * not echoed.
		 */
		public HashMap makeOkResponseJsonADUI(List<String> fields){
			  HashMap<String, Object> hp = new HashMap<String, Object>();

			  hp.put("Action", "ADUI");
			  hp.put("Result", Constants.RESULT_OK_STRING);
			  hp.put("UserID", fields.get(0));
			  hp.put("TopicType", fields.get(1));
			  hp.put("TopicId", fields.get(2));

			  return hp;
		}

		// response for ADUI command : fail
		public HashMap makeNgResponseJsonADUI(String errorMessages, List<String> fields){
		    HashMap<String, Object> hp = new HashMap<String, Object>();

		    hp.put("Action", "ADUI");
		    hp.put("Result", Constants.RESULT_NG_STRING);
		    hp.put("ErrorCode", "...");
		    hp.put("ErrorMessage", errorMessages);
		    hp.put("UserID", fields.get(0));
		    hp.put("TopicType", fields.get(1));
		    hp.put("TopicId", fields.get(2));

		    return hp;
		}

		// response for ADUI command : fail
				public HashMap makeNgResponseJsonADUI(String result, String errorMessages, List<String> fields){
				    HashMap<String, Object> hp = new HashMap<String, Object>();

				    hp.put("Action", "ADUI");
				    hp.put("Result", result);
				    hp.put("ErrorCode", "...");
				    hp.put("ErrorMessage", errorMessages);
				    hp.put("UserID", fields.get(0));
				    hp.put("TopicType", fields.get(1));
				    hp.put("TopicId", fields.get(2));

				    return hp;
				}

				public HashMap makeOkResponseJsonUNUI(List<String> fields){
					  HashMap<String, Object> hp = new HashMap<String, Object>();

					  hp.put("Action", "UNUI");
					  hp.put("Result", Constants.RESULT_OK_STRING);
					  hp.put("UserID", fields.get(0));
					  hp.put("TopicType", fields.get(1));
					  hp.put("TopicId", fields.get(2));

					  return hp;
				}

				// response for UNUI command : fail
				public HashMap makeNgResponseJsonUNUI(String errorMessages, List<String> fields){
				    HashMap<String, Object> hp = new HashMap<String, Object>();

				    hp.put("Action", "UNUI");
				    hp.put("Result", Constants.RESULT_NG_STRING);
				    hp.put("ErrorCode", "...");
				    hp.put("ErrorMessage", errorMessages);
				    hp.put("UserID", fields.get(0));
				    hp.put("TopicType", fields.get(1));
				    hp.put("TopicId", fields.get(2));

				    return hp;
				}


				// response for RGST command : success
				public HashMap makeOkResponseJsonRGST(XPMessageData data){
				    HashMap<String, Object> hp = new HashMap<String, Object>();

				    hp.put("Action", "RGST");
				    hp.put("Result", Constants.RESULT_OK_STRING);
				    hp.put("UserID", data.getTopicType());
				    hp.put("DeviceToken", data.getTopicId());

				    return hp;
				}


				// response for RGST command : fail
				public HashMap makeNgResponseJsonRGST(String errorMessages, XPMessageData data){
				    HashMap<String, Object> hp = new HashMap<String, Object>();

				    hp.put("Action", "RGST");
				    hp.put("Result", Constants.RESULT_NG_STRING);
				    hp.put("ErrorCode", "...");
				    hp.put("ErrorMessage", errorMessages);
				    hp.put("UserID", data.getTopicType());
				    hp.put("DeviceToken", data.getTopicId());

				    return hp;
				}

				// response for RGST command : fail
				public HashMap makeNgResponseJsonRGST(String result, String errorMessages, XPMessageData data){
				    HashMap<String, Object> hp = new HashMap<String, Object>();

				    hp.put("Action", "RGST");
				    hp.put("Result", result);
				    hp.put("ErrorCode", "...");
				    hp.put("ErrorMessage", errorMessages);
				    hp.put("UserID", data.getTopicType());
				    hp.put("DeviceToken", data.getTopicId());

				    return hp;
				}

				// response for UNRG command : success
				public HashMap makeOkResponseJsonUNRG(XPMessageData data){
				    HashMap<String, Object> hp = new HashMap<String, Object>();

				    hp.put("Action", "UNRG");
				    hp.put("Result", Constants.RESULT_OK_STRING);
				    hp.put("UserID", data.getTopicType());
				    hp.put("DeviceToken", data.getTopicId());

				    return hp;
				}


				// response for UNRG command : fail
				public HashMap makeNgResponseJsonUNRG(String errorMessages, XPMessageData data){
				    HashMap<String, Object> hp = new HashMap<String, Object>();

				    hp.put("Action", "UNRG");
				    hp.put("Result", Constants.RESULT_NG_STRING);
				    hp.put("ErrorCode", "...");
				    hp.put("ErrorMessage", errorMessages);
				    hp.put("UserID", data.getTopicType());
				    hp.put("DeviceToken", data.getTopicId());

				    return hp;
				}

				// response for MSGC command : success
				@SuppressWarnings("unchecked")
				public HashMap makeOkResponseJsonMSGC(List<String> fields, List<List> fieldsList){
					HashMap<String, Object> hp = null;
		            List<String> fieldsItem = null;
		            int size = fieldsList.size();

		            if(size == 0){
		    		    ArrayList msgItem = new ArrayList();
		            	HashMap<String, Object> countPack = new HashMap<String, Object>();
		            	countPack.put("type", fields.get(1));
		            	countPack.put("id", fields.get(2));
		            	countPack.put("count", "0");
		                msgItem.add(countPack);

	        		    hp = new HashMap<String, Object>();
	        		    hp.put("Action", "MSGC");
	        	        hp.put("Result", Constants.RESULT_OK_STRING);
	        		    hp.put("UserID", fields.get(0));
	        		    hp.put("MsgcList", msgItem);
		            }else{
			            ArrayList msgItem = new ArrayList();

		        		    hp = new HashMap<String, Object>();
		        		    hp.put("Action", "MSGC");
		        	        hp.put("Result", Constants.RESULT_OK_STRING);
		        		    hp.put("UserID", fields.get(0));

			            // Each row needs at least three entries. Counts are copied as given, while
			            // the empty case uses the string "0".
			            for(int i = 0; i < size; i++){
			            	fieldsItem = fieldsList.get(i);
			            	HashMap<String, Object> countPack = new HashMap<String, Object>();
			            	countPack.put("type", fieldsItem.get(0));
			            	countPack.put("id", fieldsItem.get(1));
			            	countPack.put("count", fieldsItem.get(2));
			                msgItem.add(countPack);
			            }
	        			    hp.put("MsgcList", msgItem);
		            }


				    return hp;
				}


				// response for MSGC command : fail
				public HashMap makeNgResponseJsonMSGC(String errorMessages, List<String> fields){
				    HashMap<String, Object> hp = new HashMap<String, Object>();

				    hp.put("Action", "MSGC");
				    hp.put("Result", Constants.RESULT_NG_STRING);
				    hp.put("ErrorCode", "...");
				    hp.put("ErrorMessage", errorMessages);
				    hp.put("UserID", fields.get(0));
				    hp.put("TopicType", fields.get(1));
				    hp.put("TopicId", fields.get(2));

				    return hp;
				}




				public HashMap makeOkResponseJsonKEEP(){
				    HashMap<String, Object> hp = new HashMap<String, Object>();

				    hp.put("Action", "KEEP");

				    return hp;
				}

				public HashMap makeOkResponseJsonBYEC(){
				    HashMap<String, Object> hp = new HashMap<String, Object>();

				    hp.put("Action", "BYEC");

				    return hp;
				}


				/**
				 * A PUSH frame carries the topic and the record's plain field list as Message.
				 */
				public HashMap makeJsonPUSH(XPMessageData data){
				    HashMap<String, Object> hp = new HashMap<String, Object>();

				    hp.put("Action", "PUSH");
					hp.put("TopicType", data.getTopicType());
					hp.put("TopicId", data.getTopicId());
				    hp.put("Message", data.getFields());

				    return hp;
				}


				/**
				 * RELI frames also carry the message id. Each byte field is turned into a String
				 * with the platform default charset, and every byte field must be a byte[].
				 */
				public HashMap makeJsonRELI(XPMessageData data){
					HashMap<String, Object> hp = new HashMap<String, Object>();

					hp.put("Action", "RELI");
					hp.put("TopicType", data.getTopicType());
					hp.put("TopicId", data.getTopicId());
					hp.put("MessageID", data.getMessageId());

					List<String> fields = new ArrayList<String>();
				    for( int i=0; i < data.getByteFields().size(); i++){
				    	fields.add(new String((byte[]) data.getByteFields().get(i)));
				    }

				    hp.put("Message", fields);

				    return hp;
				}

			/**
			 * A new ObjectMapper is built on each call. The map is serialized, wrapped in a
			 * SockJsMessage and written as a message frame. Serialization errors are printed and
			 * swallowed, so callers declaring MessageSendException never get one from here.
			 * writeAndFlush returns a Netty future that is not awaited, so write failures are not
			 * seen either.
			 */
			public void sendJsonMessage(Channel channel, HashMap<String, Object> hp){

			    ObjectMapper mapper = new ObjectMapper();
			    String msg = null;

			    try {
			    	msg = mapper.writeValueAsString(hp);
			    	SockJsMessage sockJsMsg = new SockJsMessage(msg);
			    	channel.writeAndFlush(Frame.messageFrame(sockJsMsg));

			    } catch (JsonGenerationException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			/**
			 * Writes a SockJS close frame with code 1000 and a fixed reason text.
			 */
			public void sendCloseMessage(Channel channel){
				Frame objFrame = Frame.closeFrame(1000, "Go away!");
				channel.writeAndFlush(objFrame);
			}




	/**
	 * The SocketChannel overloads required by PublishProtocol have empty bodies, so this NIO path
	 * reads and writes nothing.
	 */
	@Override
	public void analyze(SelectionKey key, SocketChannel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException {
	}

	@Override
	public void analyze(SocketChannel channel) throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException, ConnectionClosedException {
	}

	@Override
	public void write(SocketChannel channel, String str) throws MessageSendException {
	}

	@Override
	public void sendMessage(SocketChannel channel, Object message) throws MessageSendException {
	}

	@Override
	public void sendReliabiltyMessage(SocketChannel channel, Object message) throws MessageSendException {
	}

	public ServiceName getRepositoryServiceName() {
		return repositoryServiceName;
	}

	public void setRepositoryServiceName(ServiceName repositoryServiceName) {
		this.repositoryServiceName = repositoryServiceName;
	}

	public RepositoryService getRepositoryService() {
		return repositoryService;
	}

	public void setRepositoryService(RepositoryService repositoryService) {
		this.repositoryService = repositoryService;
	}

	/**
	 * Background loop that asks the container factory to flush servant buffers about every
	 * bufferingMaxDelay ms. startService starts it only when both buffering limits are positive.
	 */
	public class BufferingFlushThread extends Thread{
		private boolean isRunning = true;

		public BufferingFlushThread(){
        }

		public void stopRunning(){
			isRunning = false;
        }

        public void run(){
        	// The delay is at least 100 whenever startService starts this thread. The check
        	// matters only if run is called on an instance whose delay was never set.
        	if(bufferingMaxDelay < 0) return;

            while(isRunning){
                try{
                	// The flush runs before the first sleep, so buffers are flushed once as soon
                	// as the thread starts.
                	containerFactoryService.flushServantBuffer();
                    sleep(bufferingMaxDelay);
                }catch(InterruptedException e){

                }
            }
        }
	}

}
