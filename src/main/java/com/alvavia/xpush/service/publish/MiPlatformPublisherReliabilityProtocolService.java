/*
 * Handles the publisher side of the push protocol for each connected socket. analyze reads one
 * framed message from a SocketChannel, decodes it and dispatches on its action to handlers that
 * authenticate, register or unregister devices in the database, change topic subscriptions, or
 * pass requests to repository queues. Per-connection state lives in servant objects held by the
 * ProtocolUser and looked up by the session ID that IOUtil derives from the channel, and most read
 * or handler failures eject that servant. Replies are built as XPMessage objects, serialized per
 * action by toByteBuffer and written with a timeout by sendMessage. startService must run first,
 * because it resolves the authenticator, queues, connection pool and container factory that the
 * handlers use, and it may start a thread that flushes servant buffers.
 */
package com.alvavia.xpush.service.publish;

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
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPMessageEOFException;
import com.alvavia.xpush.message.XPMessageFormatException;
import com.alvavia.xpush.message.XPMessageHeader;
import com.alvavia.xpush.message.XPMessageTimeoutException;
import com.alvavia.xpush.message.XPUtils;
import com.alvavia.xpush.service.dbConPool.DBCPService;
import com.alvavia.xpush.service.repository.RepositoryQueueService;
import com.alvavia.xpush.service.repository.RepositoryService;
import com.alvavia.xpush.service.repository.job.sql.QuerySet;

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.log.Logger;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;

/**
 * publish 프로토콜 처리의 프로토콜 서비스 구현 클래스이다.
 * 각 단말 접속에 대해 publish 프로토콜을 처리하는 MiPlatformPublisherServant2를
 * 프로토콜 관리자를 통해 얻어서 프로토콜을 처리한다.<br>
 */
public class MiPlatformPublisherReliabilityProtocolService extends ServiceBase implements PublishProtocol
{

	/**
	 * Combined with PUBLISH_CONTAINER_FACTORY in startService to form the service name of the
	 * container factory.
	 */
	private final String MANAGER_NAME = "PushServer";
	private final String LOG_SERVICE_NAME = "Log";

	/**
	 * Required setting: startService throws IllegalArgumentException when this is still null.
	 */
	private ServiceName authenticatorServiceName;
	private Authenticator authenticator;

	/**
	 * Passed to every servant created in doAuthAction. It stays -1 until setKeepAlive is called.
	 */
	private long keepAlive = -1;

	private String companyCode;

	/**
	 * Derives session IDs and IP strings from channels. The separator and zero-read setters at the
	 * end of the class forward their values to this instance.
	 */
	private IOUtil ioUtil = new IOUtil();
	/**
	 * Registry of servants keyed by session ID. It must be set before any analyze call, because
	 * every handler uses it to find, enter or eject servants.
	 */
	private ProtocolUser protocolUser;

	private final String PUBLISH_CONTAINER_FACTORY = "PublishContainerFactory";
	/**
	 * Resolved in startService. BufferingFlushThread calls it to flush buffered servant output.
	 */
	private TobePublishContainerFactoryService containerFactoryService = null;

	/**
	 * When configured, RECT and ACKN requests are offered to this queue by doReceiptAction and
	 * doAcknAction.
	 */
	private ServiceName updateMsgQueueServiceName = null;
	private RepositoryQueueService updateMsgQueueService = null;

	/**
	 * When configured, REQD requests are offered to this queue. If it is null, doRequestDataAction
	 * replies with a failure.
	 */
	private ServiceName selectMsgQueueServiceName = null;
	private RepositoryQueueService selectMsgQueueService = null;

	/**
	 * When true, ADDF goes through doInsertTopicAndSubsribe (queued) instead of doSubscribeAction
	 * (applied directly to the servant).
	 */
	private boolean autoInsertTopic;
	/**
	 * Gates ADUI and UNUI. When false, those requests get a failure reply with the reason
	 * "ADUI_CONF_REGISTER" or "UNUI_CONF_REGISTER".
	 */
	private boolean userRegister;
	/**
	 * setAutoInsertTopicMode accepts only AUTO_INSERT_TOPIC_APPEND or AUTO_INSERT_TOPIC_REPLACE
	 * for this field.
	 */
	private String autoInsertTopicMode = "append";

	/**
	 * Queue for ADDF (in auto-insert mode), ADUI, UNUI and MSGC requests. It must be configured
	 * whenever those paths are used, because doInsertTopicAndSubsribe offers to it directly.
	 */
	private ServiceName insertTopicMsgQueueServiceName = null;
	private RepositoryQueueService insertTopicMsgQueue = null;

	/**
	 * Supplies the JDBC connections used by doRGSTAction and doUNRGAction.
	 */
	private ServiceName DbcpServiceName = null;
	private DBCPService dbcpService = null;

	/**
	 * Supplies the QuerySet that performs device registration and unregistration updates.
	 */
	private ServiceName repositoryServiceName = null;
	private RepositoryService repositoryService = null;

	public static final String AUTO_INSERT_TOPIC_APPEND  = "append";
	public static final String AUTO_INSERT_TOPIC_REPLACE = "replace";

	/**
	 * A value of -1 means buffering is off. The setters accept only positive values and clamp
	 * them, and startService starts the flush thread only when both values are positive.
	 */
	protected int bufferingMaxDelay = -1;
	protected int bufferingMaxCount = -1;

	/**
	 * Clamp bounds used by setBufferingMaxDelay (milliseconds) and setBufferingMaxCount.
	 */
	private static final int BUFFERING_DELAY_LOW_LIMIT  = 100;
	private static final int BUFFERING_DELAY_HIGH_LIMIT = 1000;
	private static final int BUFFERING_COUNT_HIGH_LIMIT = 100;

	private BufferingFlushThread bufferingFlushThread;
	/**
	 * Loop that calls flushServantBuffer, then sleeps bufferingMaxDelay milliseconds, until
	 * stopRunning is called. startService creates and starts one instance only in buffering mode.
	 */
	public class BufferingFlushThread extends Thread
	{
		/**
		 * Checked once per cycle, so a stop request takes effect after the current sleep finishes.
		 */
		private boolean isRunning = true;

		public void stopRunning() {
			isRunning = false;
		}

		public void run()
		{
			// Guards against being started while buffering is disabled, since Thread.sleep throws
			// IllegalArgumentException for a negative delay.
			if (bufferingMaxDelay < 0) return;

			while(isRunning) {
				try {
					// The flush runs before the sleep, so the first flush happens right after
					// start. An InterruptedException only restarts the loop, so only stopRunning
					// ends the thread.
					containerFactoryService.flushServantBuffer();
					sleep(bufferingMaxDelay);
				} catch (InterruptedException ex) {
				}
			}
		}
	};

	// Receive Timeout
	private int timeOut = 30 * 1000;

	/**
	 * Captured once at construction. Some methods write through this field while others call
	 * getLogger() again on each use.
	 */
	Logger logger = getLogger();

	  /**
	   * When false, ACKN messages are still read and decoded, but no handler runs for them.
	   */
	  private boolean usedACKN = true;

	/**
	 * 서비스를 기동한다.<br>
	 * (1)IO 유틸리티를 생성한다.<br>
	 * (2)Authenticator 서비스를 로딩한다. authenticatorServiceName이 없으면 예외를 발생시킨다.<br>
	 * (3)설정된 큐, DB, 저장소 서비스를 로딩한다.<br>
	 * (4)버퍼링 모드인 경우 버퍼 flush 쓰레드를 기동한다.
	 */
	@SuppressWarnings("deprecation")
	public void startService() throws Exception
	{
		/////////////////// authenticatorServiceName ///////////////////
		if (authenticatorServiceName == null) {
			// Authentication is mandatory: without it, no AUTH request could create a servant.
			throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");
		}
		else {
			// Each of the following lookups runs only when its service name was configured. The
			// fields of unconfigured services remain null.
			authenticator = (Authenticator)ServiceManagerFactory.getServiceObject(
								authenticatorServiceName);
		}

		/////////////////// updateMsgQueueServiceName ///////////////////
		if (updateMsgQueueServiceName != null) {
			updateMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(
															updateMsgQueueServiceName);
		}

		/////////////////// selectMsgQueueServiceName ///////////////////
		if (selectMsgQueueServiceName != null) {
			selectMsgQueueService = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(
															selectMsgQueueServiceName);
		}

		/////////////////// insertTopicMsgQueueServiceName ///////////////////
		if (insertTopicMsgQueueServiceName != null) {
			insertTopicMsgQueue = (RepositoryQueueService)ServiceManagerFactory.getServiceObject(
															insertTopicMsgQueueServiceName);
		}

		// Needed only by the RGST and UNRG handlers, which call getConnection on it.
		if (DbcpServiceName != null) {
			dbcpService = (DBCPService)ServiceManagerFactory.getServiceObject(DbcpServiceName);
		}

		if (repositoryServiceName != null) {
			repositoryService = (RepositoryService)ServiceManagerFactory.getServiceObject(repositoryServiceName);
		}

		// Always resolved under a fixed manager and service name, whatever the other settings are.
		containerFactoryService = (TobePublishContainerFactoryService)ServiceManagerFactory.getServiceObject(new ServiceName(MANAGER_NAME, PUBLISH_CONTAINER_FACTORY));

		// Both limits must be positive. With only one of them set, no flush thread runs.
		if (bufferingMaxDelay > 0 && bufferingMaxCount > 0) {	// 버퍼링 모드일 경우만 체크 쓰레드 기동
			bufferingFlushThread = new BufferingFlushThread();
			bufferingFlushThread.start();
		}
	}

	/**
	 * 서비스를 정지한다.<br>
	 */
	public void stopService() throws Exception
	{
		// Only signals the thread to stop. It does not wait for the thread to finish.
		if (bufferingFlushThread != null) {
			bufferingFlushThread.stopRunning();
		}
	}

	/**
	 * 프로토콜관리자를 설정한다.<br>
	 * @param protocolUser 프로토콜관리자
	 */
	public void setProtocolUser(ProtocolUser protocolUser)
	{
		this.protocolUser = protocolUser;
	}

	/**
	 * 프로토콜관리자를 취득한다.<br>
	 * @return 프로토콜관리자
	 */
	public ProtocolUser getProtocolUser()
	{
		return protocolUser;
	}

	/**
	 * 종료를 체크한다.<br>
	 * @param channel 채널
	 * @return 종료 여부
	 */
	protected boolean closing(SocketChannel channel)
	{
		// A channel with no session ID, or with no servant registered for that ID, counts as not
		// closing.
		String id = ioUtil.createSessionID(channel);
		if (id == null) {
			return false;
		}
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(id);
		if (servant == null) {
			return false;
		}
		// The servant keeps a Boolean closing flag. When it is true, analyze and the handlers
		// return without reading or replying.
		return ((Boolean)servant.closing.get()).booleanValue();
	}

	/**
	 * 메시지를 읽어들인다.<br>
	 * (1)HEADER가 아닌경우 ProtocolMismatchException을 발생시킨다.<br>
	 * (2)프로토콜 버전이 2가 아닌 경우 실패 응답을 송신한다.<br>
	 * (3)AUTH 액션을 처리한다.<br>
	 * (4)RGST 액션을 처리한다.<br>
	 * (5)UNRG 액션을 처리한다.<br>
	 * @param channel 채널
	 */
	public void analyze(SocketChannel channel)
		throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	{
		// 이미 종료처리
		if (closing(channel)) return;

		// The session ID is computed before the read so that every catch block below can eject the
		// servant for this channel.
		String id = ioUtil.createSessionID(channel);

		// DATA 메시지 생성
		XPMessage rc = new XPMessage();

		// First phase: read one message. readMessage returning 0 is treated as a read timeout and
		// reported as a protocol mismatch.
		try {
			// DATA 메시지 읽어들이기(read message)
			int readSize = rc.readMessage(channel, timeOut);
			if (readSize == 0) {
				throw new ProtocolMismatchException("timeout", new XPMessageTimeoutException());
			}
			getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : action=" + rc.getHeader().getActionString());
		}
		catch (XPMessageFormatException ex) {
			// Best-effort HEAD failure reply. A send failure is swallowed so the caller sees the
			// ProtocolMismatchException that wraps the format error.
			try {
				sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
			}
			catch (MessageSendException ex2) {
				// do nothing
			}
			throw new ProtocolMismatchException(ex);
		}
		catch (XPMessageEOFException ex) {
			// A closed stream ejects the servant and surfaces as a plain IOException to the
			// caller.
			protocolUser.ejectServant(id, "e=" + ex);
			throw new IOException("connection closed by remote");
		}
		catch (IOException ex) {
			protocolUser.ejectServant(id, "e=" + ex);
			throw ex;
		}
		catch (RuntimeException ex) {
			protocolUser.ejectServant(id, "e=" + ex);
			throw ex;
		}
		catch (Error er) {
			protocolUser.ejectServant(id, "e=" + er);
			throw er;
		}

		// Second phase: decode and dispatch. Each failure here ejects the servant before the
		// exception is rethrown.
		try {
			// 데이터를 전개한다.
			rc.decompile();

			// 버전이 다를경우에는 Error 처리
			if(rc.getVersion() != 2) {

				// Version 1 clients get their reply through sendAuthFailVersion1, which frames it
				// with XPMessage.writeMessage3. Any other wrong version gets the AUTH failure
				// reply from sendAuthFail.
				if(rc.getVersion() == 1) {
					sendAuthFailVersion1(channel, Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING);
				} else {
					sendAuthFail(channel, Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING);
				}
				getLogger().write("WARN", "publisher(" + ioUtil.getIpInfo(channel) +
									  ") : Bad Version=" + rc.getVersion() + "(" + Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING + ")");
				return;
			}

			/////////////////// AUTH ///////////////////
			if (rc.getHeader().getAction() == Constants.Action.AUTH) {
				// These are independent if statements, but each message carries one action, so at
				// most one handler runs. ADDF is accepted here without a session, and
				// doSubscribeAction then answers NO_SESSION.
				doAuthAction(rc, channel);
			}

			/////////////////// RGST ///////////////////
			if (rc.getHeader().getAction() == Constants.Action.RGST) {
				doRGSTAction(rc, channel);
			}

			/////////////////// UNRG ///////////////////
			if (rc.getHeader().getAction() == Constants.Action.UNRG) {
				doUNRGAction(rc, channel);
			}

			/////////////////// ADDF (before AUTH: NO_SESSION) ///////////////////
			if (rc.getHeader().getAction() == Constants.Action.ADDF) {
				doSubscribeAction(rc, channel);
			}
		}
		catch (IOException ex) {
			protocolUser.ejectServant(id, "e=" + ex);
			throw ex;
		}
		catch (AnalyzeProcessException ex) {
			protocolUser.ejectServant(id, "e=" + ex);
			throw ex;
		}
		catch (RuntimeException ex) {
			protocolUser.ejectServant(id, "e=" + ex);
			throw ex;
		}
		catch (Error er) {
			protocolUser.ejectServant(id, "e=" + er);
			throw er;
		}
	}

	/**
	 * 메시지를 읽어들인다.<br>
	 * (1)HEADER가 아닌경우 ProtocolMismatchException을 발생시킨다.<br>
	 * (2)AUTH, ADDF, DELF, BYEC, KEEP, REQD, RECT, ACKN 액션을 처리한다.<br>
	 * (3)RGST, UNRG, ADUI, UNUI, MSGC 액션을 처리한다.<br>
	 * @param key Selection Key
	 * @param channel 채널
	 */
	public void analyze(SelectionKey key, SocketChannel channel)
		throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	{
		// 이미 종료처리
		if (closing(channel)) return;

		// Selector-driven variant. It handles the full action set after authentication, and the
		// key lets BYEC cancel the registration.
		String id = ioUtil.createSessionID(channel);

		// DATA 메시지 생성
		XPMessage rc = new XPMessage();

		// 가장 먼저 처리한 시간을 설정한다.
		rc.setRecvTimeMilisec(System.currentTimeMillis());

		try {
			// The send helpers lock the same channel object, so this read cannot interleave with a
			// reply being written by another thread.
			synchronized (channel) {
				// DATA 메시지 읽어들이기(read message)
				int readSize = rc.readMessage(channel, timeOut);

				if (readSize == 0) {
					throw new ProtocolMismatchException("timeout", new XPMessageTimeoutException());
				}
			}
			getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : action=" + rc.getHeader().getActionString());
		}
		catch (XPMessageFormatException ex) {
			try {
				sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
			}
			catch (MessageSendException ex2) {
				// do nothing
			}
			throw new ProtocolMismatchException(ex);
		}
		catch (XPMessageEOFException ex) {
			// The user ID is looked up only for the warning log. It is null when no servant exists
			// yet.
			String userId = findUserId(id);
			getLogger().write("WARN", "[publisher]" +
					" SessionID=" + ioUtil.getIpInfo(channel) +
					", UserId=" + userId +
					", message=" + ex.getMessage());

			protocolUser.ejectServant(id, "e=" + ex);
			throw new IOException("connection closed by remote");
		}
		catch (IOException ex) {
			String userId = findUserId(id);
			getLogger().write("WARN", "[publisher]" +
					" SessionID=" + ioUtil.getIpInfo(channel) +
					", UserId=" + userId +
					", message=" + ex.getMessage());

			protocolUser.ejectServant(id, "e=" + ex);
			throw ex;
		}
		catch (RuntimeException ex) {
			protocolUser.ejectServant(id, "e=" + ex);
			throw ex;
		}
		catch (Error er) {
			protocolUser.ejectServant(id, "e=" + er);
			throw er;
		}

		// Actions are tested in two chains. The first runs from AUTH to ACKN. The second starts
		// with RGST and continues with UNRG, ADUI, UNUI and MSGC as else-ifs. Distinct action
		// values keep it to at most one handler.
		try {
			// 데이터를 전개한다.
			rc.decompile();

			/////////////////// AUTH ///////////////////
			if (rc.getHeader().getAction() == Constants.Action.AUTH) {
				doAuthAction(rc, key, channel);
			}

			/////////////////// ADDF ///////////////////
			else if (rc.getHeader().getAction() == Constants.Action.ADDF) {
				// In auto-insert mode, ADDF is queued for the repository path instead of being
				// applied to the servant right away.
				if(autoInsertTopic) {
					doInsertTopicAndSubsribe(rc, channel);
				} else {
					doSubscribeAction(rc, channel);
				}
			}

			/////////////////// DELF ///////////////////
			else if (rc.getHeader().getAction() == Constants.Action.DELF) {
				doUnsubscribeAction(rc, channel);
			}

			/////////////////// BYEC ///////////////////
			else if (rc.getHeader().getAction() == Constants.Action.BYEC) {
				doByeAction(channel, key);
			}

			/////////////////// KEEP ///////////////////
			else if (rc.getHeader().getAction() == Constants.Action.KEEP) {
				doKeepAliveAction(channel);
			}

			/////////////////// REQD ///////////////////
			else if (rc.getHeader().getAction() == Constants.Action.REQD) {
				doRequestDataAction(rc, channel);
			}

			/////////////////// RECT ///////////////////
			else if (rc.getHeader().getAction() == Constants.Action.RECT) {
				doReceiptAction(rc, channel);
			}

			/////////////////// ACKN ///////////////////
			else if (rc.getHeader().getAction() == Constants.Action.ACKN && this.usedACKN) {
				// With usedACKN false, an ACKN message falls through both chains and gets no
				// reply.
				doAcknAction(rc, channel);
			}

			/////////////////// RGST ///////////////////
			if (rc.getHeader().getAction() == Constants.Action.RGST) {
				doRGSTAction(rc, channel);
			}

			/////////////////// UNRG ///////////////////
			if (rc.getHeader().getAction() == Constants.Action.UNRG) {
				doUNRGAction(rc, channel);
			}
			/////////////////// ADUI ///////////////////
			else if (rc.getHeader().getAction() == Constants.Action.ADUI) {
				// Only in user-register mode are ADUI and UNUI queued. Otherwise they get a
				// failure reply with the result code RESULT_H0_STRING, which makeRspADUI follows
				// with the reason.
				if(userRegister) {
					doInsertTopicAndSubsribe(rc, channel);
				} else {
					List fields = ((XPMessageData)rc.getDatas().get(0)).getFields();
					sendADUIFail(channel, Constants.RESULT_H0_STRING, "ADUI_CONF_REGISTER", fields);
				}
			}
			/////////////////// UNUI ///////////////////
			else if (rc.getHeader().getAction() == Constants.Action.UNUI) {
				if(userRegister) {
					doInsertTopicAndSubsribe(rc, channel);
				} else {
					sendUNUIFail(channel, "UNUI_CONF_REGISTER", ((XPMessageData)rc.getDatas().get(0)).getFields());
				}
			}
			/////////////////// MSGC ///////////////////
			else if (rc.getHeader().getAction() == Constants.Action.MSGC) {
				// MSGC is always queued. Its reply is not sent from this method.
				doInsertTopicAndSubsribe(rc, channel);
			}
		}
		catch (IOException ex) {
			// Each declared exception type ejects the servant and is rethrown unchanged.
			protocolUser.ejectServant(id, "e=" + ex);
			throw ex;
		}
		catch (ProtocolMismatchException ex) {
			protocolUser.ejectServant(id, "e=" + ex);
			throw ex;
		}
		catch (MessageSendException ex) {
			protocolUser.ejectServant(id, "e=" + ex);
			throw ex;
		}
		catch (AnalyzeProcessException ex) {
			protocolUser.ejectServant(id, "e=" + ex);
			throw ex;
		}
		catch (RuntimeException ex) {
			protocolUser.ejectServant(id, "e=" + ex);
			throw ex;
		}
		catch (Error er) {
			protocolUser.ejectServant(id, "e=" + er);
			throw er;
		}
		catch (Exception ex) {
			String userId = findUserId(id);
			getLogger().write("WARN", "[publisher]" +
					" SessionID=" + ioUtil.getIpInfo(channel) +
					", UserId=" + userId +
					", message=" + ex.getMessage());

			protocolUser.ejectServant(id, "e=" + ex);
		}
		catch (Throwable th) {
			String userId = findUserId(id);
			getLogger().write("WARN", "[publisher]" +
					" SessionID=" + ioUtil.getIpInfo(channel) +
					", UserId=" + userId +
					", message=" + th.getMessage());

			protocolUser.ejectServant(id, "e=" + th);
		}
	}

	/**
	 * Returns null when no servant is registered under the session ID. Otherwise it returns the ID
	 * from the servant's user profile, for use in log lines.
	 */
	private String findUserId(String id)
	{
		String userId = null;
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)protocolUser.findServant(id);
		if (servant != null) {
			UserProfile userProfile = servant.getUserProfile();
			userId = userProfile.getId();
		}
		return userId;
	}




	/**
	 * HEADER 실패(header fail) 응답전문을 전송한다.<br>
	 * (1)DATA 메시지를 생성한다.<br>
	 * (2)액션을 HEADER로 설정하고 결과를 설정한다.<br>
	 * (3)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param reason 이유
	 */
	protected void sendHeaderFail(SocketChannel channel, String reason)
		throws MessageSendException
	{
		// The reply is a HEAD message with one record [NG, reason]. toByteBuffer's HEAD branch
		// serializes that first record.
		XPMessage rc = new XPMessage();

		// 액션을 HEADER로 설정
		rc.setAction(Constants.Action.HEAD);

		// 결과를 설정
		XPMessageData rec = new XPMessageData();
		rec.addMessage(Constants.RESULT_NG_STRING);
		rec.addMessage(reason);
		rec.compile();

		rc.addData(rec);

		// DATA 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * Registers a device. The record must hold exactly two messages. The T_MOBILE row for the user
	 * and token decides the outcome: a row with REGISTER 'Y' gives an F1 failure, any other
	 * existing row is updated to 'Y', and a missing row is inserted through
	 * QuerySet.registerDevice, which must report one row. The OK reply is sent only after the
	 * finally block has released the statements and the connection.
	 */
	protected void doRGSTAction(XPMessage rc, SocketChannel channel)
			throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException
		{
			// 접속했을때 로그
			getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : new client connection");

			// 데이터를 읽어들인다.
			XPMessageData record = (XPMessageData)rc.getDatas().get(0);

			// 데이터 형태를 검사한다.
			if (record == null || record.getMessages().size() != 2) {

				// 응답전문(헤더오류)를 전송
				sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_DATA_STRING);

				// 예외발생
				throw new ProtocolMismatchException("Length of data record is illegal.");
			}

			// 필드를 취득한다.
			String userId = record.getTopicType();
			// The user ID travels in the record's topic type slot and the device token in its
			// topic ID slot. The RGST replies echo them in the same order.
			String deviceToken = record.getTopicId();

			getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) +  ") : userId=" + userId + ", deviceToken=" + deviceToken);

			// 단말 등록 정보를 DB에 반영한다.
			Connection connection = null;
			PreparedStatement pstmt = null, updateStatemant = null;
			ResultSet resultSet = null;

			String sqlQuery = "select REGISTER from T_MOBILE" +
					" where DEVICE_TOKEN=? and USER_ID=?";

			String sqlInsert = "insert into T_MOBILE(USER_ID, DEVICE_TOKEN, OS, OS_VERSION, REGISTER, ACTIVE) " +
			" values(?, ?, ?, ?, 'Y', 'Y')";

			String sqlUpdate = "update T_MOBILE set REGISTER='Y'" +
			" where DEVICE_TOKEN=? and USER_ID=?";

			try {
				connection = dbcpService.getConnection();
				QuerySet querySet = null;

				// The QuerySet performs the insert, on the same pooled connection as the select.
				querySet = repositoryService.getQuerySet();

				pstmt = connection.prepareStatement(sqlQuery);

				pstmt.setString(1, deviceToken);
				pstmt.setString(2, userId);
				resultSet = pstmt.executeQuery();

				// A row exists. Comparing with the constant "Y" first means a null REGISTER value
				// takes the re-register branch instead of failing.
				if (resultSet.next()) {
					if ("Y".equals(resultSet.getString("REGISTER"))) {
						getLogger().write("ERROR", "publisher(" + ioUtil.getIpInfo(channel) + ") : Registration is failed." +
									" (userId=" + userId + ", deviceToken=" + deviceToken + ") is already registered.");
						sendRGSTFail(channel, Constants.RESULT_F1_STRING, "ALREADY_REGISTERED_DEVICE", record);
						return;
					} else {
						updateStatemant = connection.prepareStatement(sqlUpdate);
						updateStatemant.setString(1, deviceToken);
						updateStatemant.setString(2, userId);
						updateStatemant.executeUpdate();
						// Commits only when the pooled connection is not in auto-commit mode. The
						// same pattern appears after the insert.
						if (!connection.getAutoCommit()) connection.commit();
						getLogger().write("INFO", "publisher(" + ioUtil.getIpInfo(channel) + ") : (userId=" + userId + ", deviceToken=" + deviceToken + ") is registered again.");
					}
				} else {
					// The first two record fields are passed to registerDevice together with the
					// user ID and the token.
					int nResult = querySet.registerDevice(connection, userId, deviceToken, (String)record.getFields().get(0), (String)record.getFields().get(1));

					// Any row count other than 1 is answered with F0 "DATABASE_ERROR", and no
					// commit is made.
					if(nResult == 1) {
						if (!connection.getAutoCommit()) connection.commit();
						getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : (userId=" + userId + ", deviceToken=" + deviceToken + ") is registered.");
					} else {
						getLogger().write("ERROR", "publisher(" + ioUtil.getIpInfo(channel) + ") : (userId=" + userId + ", deviceToken=" + deviceToken + ") is not unique.");
						sendRGSTFail(channel, Constants.RESULT_F0_STRING, "DATABASE_ERROR", record);
						return;
					}
				}
			} catch (SQLException sqle) {
				sqle.printStackTrace();
				sendRGSTFail(channel, Constants.RESULT_F0_STRING, "DATABASE_ERROR", record);
				return;
			} catch (Throwable th) {
				th.printStackTrace();
				sendRGSTFail(channel, Constants.RESPONSE_RGST_FAIL_STRING, record);
				return;
			} finally {
				// The statements are closed before the connection. Close errors are only printed,
				// so they never change the reply.
				try  {
					if (pstmt != null) {
						pstmt.close();
						pstmt = null;
					}

					if (updateStatemant != null) {
						updateStatemant.close();
						updateStatemant = null;
					}

					if (connection != null) connection.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}

			// Reached only when no branch returned early, meaning a new or re-registered device.
			sendRGSTOk(channel, record);

			getLogger().write("INFO", "[Publisher]" +
					" SessionID=" + ioUtil.getIpInfo(channel) +
					", Action=" + rc.getHeader().getActionString() +
					", UserId=" + userId +
					", DeviceToken=" + deviceToken);

			return;
		}



	/**
	 * Unregisters a device. The record must hold exactly two messages, with the user ID in the
	 * topic type slot and the token in the topic ID slot. The change is made through
	 * QuerySet.updateDeviceInfo on a pooled connection.
	 */
	protected void doUNRGAction(XPMessage rc, SocketChannel channel)
			throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException
		{
			// 접속했을때 로그
			getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : new client connection");

			// 데이터를 읽어들인다.
			XPMessageData record = (XPMessageData)rc.getDatas().get(0);

			// 데이터 형태를 검사한다.
			if (record == null || record.getMessages().size() != 2) {

				// 응답전문(헤더오류)를 전송
				sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_DATA_STRING);

				// 예외발생
				throw new ProtocolMismatchException("Length of data record is illegal.");
			}

			// 필드를 취득한다.
			String userId = record.getTopicType();
			String deviceToken = record.getTopicId();

			getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) +  ") : userId=" + userId + ", deviceToken=" + deviceToken);

			// 단말 등록 해제 정보를 DB에 반영한다.
			Connection connection = null;
			String sqlUpdate = "update T_MOBILE set REGISTER='N'" +
			" where DEVICE_TOKEN=?";

			try {
				connection = dbcpService.getConnection();

				QuerySet querySet = null;
				querySet = repositoryService.getQuerySet();

				// Only the token and the flag true are passed, so the user ID serves only for
				// logging here.
				querySet.updateDeviceInfo(connection, deviceToken, true);

			} catch (SQLException sqle) {
				sqle.printStackTrace();
				sendUNRGFail(channel, Constants.RESPONSE_UNRG_FAIL_STRING, record);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				sendUNRGFail(channel, Constants.RESPONSE_UNRG_FAIL_STRING, record);
				return;
			} finally {
				try {
					// If closing the connection fails, the failure reply is sent and the method
					// returns from finally, which skips the OK reply.
					if (connection != null && !connection.isClosed()) connection.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					sendUNRGFail(channel, Constants.RESPONSE_UNRG_FAIL_STRING, record);
					return;
				}
			}

			sendUNRGOk(channel, record);

			getLogger().write("INFO", "[Publisher]" +
					" SessionID=" + ioUtil.getIpInfo(channel) +
					", Action=" + rc.getHeader().getActionString() +
					", UserId=" + userId +
					", DeviceToken=" + deviceToken);

		}


	/**
	 * Authenticates a connection. If a servant already exists for the channel's session ID,
	 * authentication is skipped and the OK reply is sent again. Otherwise the credentials are
	 * checked, and a servant is created with the keep-alive and buffering settings and entered
	 * into the ProtocolUser. Failed authentication, an authentication system error or a refused
	 * entry each send an AUTH failure reply and throw AnalyzeProcessException, which makes analyze
	 * eject the servant.
	 */
	protected void doAuthAction(XPMessage rc, SocketChannel channel)
		throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException
	{
		// 접속했을때 로그
		getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : new client connection");

		// 데이터를 읽어들인다.
		XPMessageData record = (XPMessageData)rc.getDatas().get(0);

		// 데이터 형태를 검사한다.
		if (record == null || record.getMessages().size() != 2) {

			// 응답전문(헤더오류)를 전송
			sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_DATA_STRING);

			// 예외발생
			throw new ProtocolMismatchException("Length of data record is illegal.");
		}

		// 필드를 취득한다.
		String id = (String)record.getMessages().get(0);
		// The record holds exactly two messages here: message 0 is the ID and message 1 is the
		// password.
		String pw = (String)record.getMessages().get(1);
		String sessionId = ioUtil.createSessionID(channel);

		getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : id=" + id);

		// ID/PW를 이용하여 인증한다.
		UserProfile userProfile = null;
		MiPlatformPublisherServant2 servant =
				(MiPlatformPublisherServant2)protocolUser.findServant(sessionId);
		// Only a channel without a servant goes through the authenticator, so a repeated AUTH on a
		// live session does not check the credentials again.
		if (servant == null) {
			try {
				userProfile = authenticator.authenticate(id.toString(), pw.toString());
				if (userProfile == null) {
					getLogger().write("WARN", "publisher(" + ioUtil.getIpInfo(channel) + ") : userProfile by authenticator is null");
				}
			}
			catch (AuthenticateException ex) {
				getLogger().write("WARN", "publisher(" + ioUtil.getIpInfo(channel) + ") : auth failed. id=" + id);
				// 응답전문(인증실패)를 전송
				sendAuthFail(channel, Constants.RESPONSE_AUTH_FAIL_STRING);
				throw new AnalyzeProcessException(ex);
			}
			catch (AuthenticateSystemException ex) {
				getLogger().write("ERROR", "publisher(" + ioUtil.getIpInfo(channel) + ") : auth system error", ex);
				// 응답전문(인증시스템 오류)를 전송
				sendAuthFail(channel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
				throw new AnalyzeProcessException(ex);
			}

			servant = new MiPlatformPublisherServant2(channel, authenticator,
									getLogger(),
									userProfile,
									keepAlive);
			servant.setId(sessionId);
			servant.setBufferingMaxDelay(bufferingMaxDelay);
			servant.setBufferingMaxCount(bufferingMaxCount);
			// entryServant returns false when the container refuses the servant. The client gets
			// RESPONSE_CONNECTION_LIMITED_STRING before the exception.
			if (!protocolUser.entryServant(servant)) {
				getLogger().write("WARN", "protocolUser : container is full");
				// 응답전문(인증실패)를 전송
				sendAuthFail(channel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
				throw new AnalyzeProcessException("Could not entry : " + sessionId);
			}
			getLogger().write("DEBUG", "publisher(" + servant.getAllIpInfo() + ") : auth success");
			getLogger().write("DEBUG", "publisher(" + servant.getAllIpInfo() + ") : channel created with servant Id " + sessionId);
		}

		// making write queue active
		servant.getContainer().executeSelectorWakeup();

		// 응답전문(인증성공)을 전송
		sendAuthOk(channel, new String(sessionId));

		getLogger().write("INFO", "[Publisher]" +
				" SessionID=" + ioUtil.getIpInfo(channel) +
				", Action=" + rc.getHeader().getActionString() +
				", UserId=" + id);
		return;
	}

	/**
	 * Same steps as the two-argument overload, used by the selector-driven analyze. The selection
	 * key plays no part in authentication.
	 */
	protected void doAuthAction(XPMessage rc, SelectionKey key, SocketChannel channel)
		throws ProtocolMismatchException, IOException, MessageSendException, AnalyzeProcessException
	{
		// 접속했을때 로그
		getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : new client connection");

		// 데이터를 읽어들인다.
		XPMessageData record = (XPMessageData)rc.getDatas().get(0);

		// 데이터 형태를 검사한다.
		if (record == null || record.getMessages().size() != 2) {

			// 응답전문(헤더오류)를 전송
			sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_DATA_STRING);

			// 예외발생
			throw new ProtocolMismatchException("Length of data record is illegal.");
		}

		// 필드를 취득한다.
		String id = (String)record.getMessages().get(0);
		String pw = (String)record.getMessages().get(1);
		String sessionId = ioUtil.createSessionID(channel);

		getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : id=" + id);

		// ID/PW를 이용하여 인증한다.
		UserProfile userProfile = null;
		MiPlatformPublisherServant2 servant =
				(MiPlatformPublisherServant2)protocolUser.findServant(sessionId);
		if (servant == null) {
			try {
				userProfile = authenticator.authenticate(id.toString(), pw.toString());
				if (userProfile == null) {
					getLogger().write("WARN", "publisher(" + ioUtil.getIpInfo(channel) + ") : userProfile by authenticator is null");
				}
			}
			catch (AuthenticateException ex) {
				getLogger().write("WARN", "publisher(" + ioUtil.getIpInfo(channel) + ") : auth failed. id=" + id);
				// 응답전문(인증실패)를 전송
				sendAuthFail(channel, Constants.RESPONSE_AUTH_FAIL_STRING);
				throw new AnalyzeProcessException(ex);
			}
			catch (AuthenticateSystemException ex) {
				getLogger().write("ERROR", "publisher(" + ioUtil.getIpInfo(channel) + ") : auth system error", ex);
				// 응답전문(인증시스템 오류)를 전송
				sendAuthFail(channel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
				throw new AnalyzeProcessException(ex);
			}

			servant = new MiPlatformPublisherServant2(channel, authenticator,
									getLogger(),
									userProfile,
									keepAlive);
			servant.setId(sessionId);
			servant.setBufferingMaxDelay(bufferingMaxDelay);
			servant.setBufferingMaxCount(bufferingMaxCount);
			if (!protocolUser.entryServant(servant)) {
				getLogger().write("WARN", "protocolUser : container is full");
				// 응답전문(인증실패)를 전송
				sendAuthFail(channel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
				throw new AnalyzeProcessException("Could not entry : " + sessionId);
			}
			getLogger().write("DEBUG", "publisher(" + servant.getAllIpInfo() + ") : auth success");
			getLogger().write("DEBUG", "publisher(" + servant.getAllIpInfo() + ") : channel created with servant Id " + sessionId);
		}

		// making write queue active
		servant.getContainer().executeSelectorWakeup();

		// 응답전문(인증성공)을 전송
		sendAuthOk(channel, new String(sessionId));

		getLogger().write("INFO", "[Publisher]" +
				" SessionID=" + ioUtil.getIpInfo(channel) +
				", Action=" + rc.getHeader().getActionString() +
				", UserId=" + id);

		return;
	}

	protected void sendAuthFail(SocketChannel channel, String reason)
		throws MessageSendException
	{
		// The reply is an AUTH message with one record [NG, reason], serialized by the AUTH branch
		// of toByteBuffer.
		XPMessage rc = new XPMessage();

		// 액션을 AUTH로 설정
		rc.setAction(Constants.Action.AUTH);

		// 결과를 설정
		XPMessageData record = new XPMessageData();
		record.addMessage(Constants.RESULT_NG_STRING);
		record.addMessage(reason);
		record.compile();

		rc.addData(record);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	  /**
	   * Version 1로 보내는 AuthFail
	   */
	  protected void sendAuthFailVersion1(SocketChannel channel, String reason)
	      throws MessageSendException
	  {

	    // Builds the same [NG, reason] AUTH record as sendAuthFail, but writes it with
	    // XPMessage.writeMessage3 instead of toByteBuffer.
	    XPMessage rc = new XPMessage();

	    //액션을 AUTH로 설정
	    rc.setAction(Constants.Action.AUTH);

	    //결과를 설정
	    XPMessageData record = new XPMessageData();
	    record.addMessage(Constants.RESULT_NG_STRING);
	    record.addMessage(reason);
	    record.compile();

	    rc.addData(record);

	    //메시지를 송신
	    synchronized (channel) {

	        try {
	          //기존 XPMessage Class 그대로 사용
	          long sent = XPMessage.writeMessage3(channel, rc, timeOut);
	          // A negative count means end of stream and zero means timeout, and both are raised
	          // as MessageSendException. Format and I/O errors are only printed, so the caller
	          // continues.
	          if (sent < 0L) {

	            throw new MessageSendException(new XPMessageEOFException("end of stream"));
	          } else if (sent == 0L) {
	            throw new MessageSendException(new XPMessageTimeoutException("timeout"));
	          }
	        } catch (XPMessageFormatException e) {
	          e.printStackTrace();
	        } catch (IOException e) {
	          e.printStackTrace();
	        }
	    }
	  }

	protected void sendAuthOk(SocketChannel channel, String id)
		throws MessageSendException
	{
		// The success record is [OK, session ID].
		XPMessage rc = new XPMessage();

		// 액션을 AUTH로 설정
		rc.setAction(Constants.Action.AUTH);

		// 결과를 설정
		XPMessageData record = new XPMessageData();
		record.addMessage(Constants.RESULT_OK_STRING);
		record.addMessage(id);
		record.compile();

		rc.addData(record);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * Queues a request for repository processing. A servant must exist for the channel, or
	 * AnalyzeProcessException is thrown. The first record is tagged with the action, the servant
	 * and the user ID, wrapped in a PublishableMessage and offered to insertTopicMsgQueue. A
	 * successful offer writes nothing to the channel here. A refused offer sends a failure reply
	 * matching the action.
	 */
	private void doInsertTopicAndSubsribe(XPMessage rc, SocketChannel channel)
			throws AnalyzeProcessException, MessageSendException {
		String id = ioUtil.createSessionID(channel);

		// session ID로 servant 검색
		MiPlatformPublisherServant2 servant =
			(MiPlatformPublisherServant2)  protocolUser.findServant(id);

		if (servant == null) {
			throw new AnalyzeProcessException("No session : "  + id);
		}

	    XPMessageData record = (XPMessageData)rc.getDatas().get(0);
	    // The request's action, servant and user ID travel with the record, so the queue consumer
	    // can tell the actions apart and find the connection.
	    record.setAction(rc.getAction());
	    record.setServant(servant);
	    record.setUserId(servant.getUserProfile().getId());

	    // publish message를 큐에 넣는다.
	    final PublishableMessage publishMsg = new PublishableMessage(record);
	    List fields = record.getFields();

	    // ADUI, UNUI and MSGC records have one more leading field than ADDF records. For fields
	    // [x, T, a, b], the log shows TopicType=T and TopicIds=[a, b]. For an ADDF record [T, a,
	    // b], it shows the same values.
	    if (rc.getHeader().getAction() == Constants.Action.ADUI
	    		|| rc.getHeader().getAction() == Constants.Action.UNUI
	    		|| rc.getHeader().getAction() == Constants.Action.MSGC) {
			getLogger().write("TRACE", "[Publisher]" +
					" SessionID=" + ioUtil.getIpInfo(channel) +
					", Action=" + rc.getHeader().getActionString() +
					", UserId=" + servant.getUserProfile().getId() +
					", TopicType=" + (String)fields.get(1) +
					", TopicIds=" + fields.subList(2, fields.size()));
	    } else {
	    	getLogger().write("TRACE", "[Publisher]" +
					" SessionID=" + ioUtil.getIpInfo(channel) +
					", Action=" + rc.getHeader().getActionString() +
					", UserId=" + servant.getUserProfile().getId() +
					", TopicType=" + (String)fields.get(0) +
					", TopicIds=" + fields.subList(1, fields.size()));
	    }

	    // The per-field string is built only when debug logging is on. For fields [T, a], it
	    // produces ", [T], [a]".
	    if (logger.isDebugWrite()) {
			int size = fields.size();
			StringBuffer  sb = new StringBuffer();
			for (int i=0; i < size; i++) {
				sb.append(", [");
				sb.append((String)fields.get(i));
				sb.append("]");
			}
			getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : action=" + rc.getHeader().getActionString() + sb.toString());
	    }

	    // A refused offer sends the failure reply for ADDF, ADUI, UNUI or MSGC. Other actions get
	    // no reply.
	    if (!insertTopicMsgQueue.offer(publishMsg)) {
			getLogger().write("WARN", "publisher(" + ioUtil.getIpInfo(channel) + ") : action=" + rc.getHeader().getActionString() + ", QUEUE_OFFER_FAIL");

	    	if (rc.getHeader().getAction() == Constants.Action.ADDF) {
	    		sendAddFail(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, fields);
	    	}
	    	if (rc.getHeader().getAction() == Constants.Action.ADUI) {
	    		sendADUIFail(channel, Constants.RESULT_H0_STRING, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, fields);
	    	}
	    	if (rc.getHeader().getAction() == Constants.Action.UNUI) {
	    		sendUNUIFail(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, fields);
	    	}
	    	if (rc.getHeader().getAction() == Constants.Action.MSGC) {
	    		sendMSGCFail(channel, Constants.RESPONSE_QUEUE_OFFER_FAIL_STRING, fields);
	    	}
	    }
	}

	/**
	 * ADDF액션을 처리하고 TRACE 로그를 출력한다.<br>
	 * @param rc DATA메시지
	 * @param channel 채널
	 */
	public void doSubscribeAction(XPMessage rc, SocketChannel channel)
			throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

		// Does nothing if the servant is already closing.
		if (closing(channel)) return;

		XPMessageData record = (XPMessageData)rc.getDatas().get(0);

		// The record overload performs the subscription and sends the reply. This overload only
		// adds the TRACE log afterwards.
		doSubscribeAction(record, channel);

		// 토픽타입, 토픽ID 목록
		List fields = record.getFields();

		MiPlatformPublisherServant2 servant =
			(MiPlatformPublisherServant2)protocolUser.findServant(ioUtil.getIpInfo(channel));

		getLogger().write("TRACE", "[Publisher]" +
				" SessionID=" + ioUtil.getIpInfo(channel) +
				", Action=" + rc.getHeader().getActionString() +
				", UserId=" + servant.getUserProfile().getId() +
				", TopicType=" + (String)fields.get(0) +
				", TopicIds=" + fields.subList(1, fields.size()));
	}


	/**
	 * ADDF액션을 처리한다.<br>
	 * (1)토픽정보를 취득한다.<br>
	 * (2)세션이 없는 경우, 실패 응답을 송신하고 예외를 발생시킨다.<br>
	 * (3)해당 멤버에 토픽정보를 부가하고 타이머를 리셋한다.<br>
	 * (4)ADDF 응답전문 정상을 송신한다.<br>
	 * @param record DATA
	 * @param channel 채널
	 */
	public void doSubscribeAction(XPMessageData record, SocketChannel channel)
			throws MessageSendException, AnalyzeProcessException {
		// Field 0 is the topic type and the remaining fields are topic IDs. For [T, a, b], the log
		// shows type T and IDs [a, b].
		List fields = record.getFields();

		logger.write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : topic subscribed ( topic Type = " + (String)fields.get(0) + ", topic Ids = " + fields.subList(1, fields.size()) + ")");

		String id = ioUtil.createSessionID(channel);

		// session ID로 servant 검색
		MiPlatformPublisherServant servant =
			(MiPlatformPublisherServant)  protocolUser.findServant(id);

		// Without a session, the client gets an ADDF failure with RESPONSE_NO_SESSION_STRING, and
		// the exception makes analyze eject the channel.
		if (servant == null) {
			sendAddFail(channel, Constants.RESPONSE_NO_SESSION_STRING, fields);
			throw new AnalyzeProcessException("No session : "  + id);
		}

		// The full field list is handed to the servant. keepAlive resets its timer before the ADDF
		// OK reply, which echoes the fields.
		servant.addTopicId(fields);
		servant.keepAlive();

		// 응답전문(부가정상)를 송신
		sendAddOk(channel, fields);
	}

	/**
	 * Sends the ADUI success reply for a request record. It requires a servant for the channel and
	 * refreshes its keep-alive first. Without a servant, an ADDF-style failure is sent and
	 * AnalyzeProcessException is thrown.
	 */
	public void sendADUIOk(XPMessageData record, SocketChannel channel)
			throws MessageSendException, AnalyzeProcessException {
		List fields = record.getFields();

		String id = ioUtil.createSessionID(channel);

		// session ID로 servant 검색
		MiPlatformPublisherServant servant =
			(MiPlatformPublisherServant)  protocolUser.findServant(id);

		if (servant == null) {
			sendAddFail(channel, Constants.RESPONSE_NO_SESSION_STRING, fields);
			throw new AnalyzeProcessException("No session : "  + id);
		}

		servant.keepAlive();

		// 응답전문(정상)를 송신
		logger.write("DEBUG", "RepositoryService(" + ioUtil.getIpInfo(channel) + ") : ADUI OK");
		sendADUIOk(channel, fields);
	}

	/**
	 * Same pattern as the record form of sendADUIOk, but the reply is a UNUI success.
	 */
	public void sendUNUIOk(XPMessageData record, SocketChannel channel)
			throws MessageSendException, AnalyzeProcessException {
		List fields = record.getFields();

		String id = ioUtil.createSessionID(channel);

		// session ID로 servant 검색
		MiPlatformPublisherServant servant =
			(MiPlatformPublisherServant)  protocolUser.findServant(id);

		if (servant == null) {
			sendAddFail(channel, Constants.RESPONSE_NO_SESSION_STRING, fields);
			throw new AnalyzeProcessException("No session : "  + id);
		}

		servant.keepAlive();

		// 응답전문(정상)를 송신
		logger.write("DEBUG", "RepositoryService(" + ioUtil.getIpInfo(channel) + ") : UNUI OK");
		sendUNUIOk(channel, fields);
	}

	/**
	 * Same pattern as the record form of sendADUIOk, but the reply is an MSGC success built from
	 * the request fields and the per-key results in keyResults.
	 */
	public void sendMSGCOk(XPMessageData record, List<List> keyResults, SocketChannel channel)
			throws MessageSendException, AnalyzeProcessException {
		List fields = record.getFields();

		String id = ioUtil.createSessionID(channel);

		// session ID로 servant 검색
		MiPlatformPublisherServant servant =
			(MiPlatformPublisherServant)  protocolUser.findServant(id);

		if (servant == null) {
			sendAddFail(channel, Constants.RESPONSE_NO_SESSION_STRING, fields);
			throw new AnalyzeProcessException("No session : "  + id);
		}

		servant.keepAlive();

		// 응답전문(정상)를 송신
		logger.write("DEBUG", "RepositoryService(" + ioUtil.getIpInfo(channel) + ") : MSGC OK");
		sendMSGCOk(channel, fields, keyResults);
	}



	/**
	 * 부가 실패(Fail) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 실패이유, 토픽명, 토픽키를 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param reason 이유
	 * @param fields 토픽명과 토픽키
	 */
	public void sendAddFail(SocketChannel channel, String reason, List<String> fields)
		throws MessageSendException
	{
		// The record layout comes from makeRspADDF: [NG, reason, fields...].
		XPMessage rc = makeRspADDF(Constants.RESULT_NG_STRING, reason, fields);

		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * Always uses RESULT_NG_STRING as the result. The four-argument overload lets the caller
	 * choose the result code.
	 */
	public void sendADUIFail(SocketChannel channel, String reason, List<String> fields)
		throws MessageSendException
	{
		XPMessage rc = makeRspADUI(Constants.RESULT_NG_STRING, reason, fields);
		logger.write("WARN", "RepositoryService(" + ioUtil.getIpInfo(channel) + ") : ADUI FAIL : " + reason);

		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * analyze calls this with RESULT_H0_STRING. makeRspADUI adds the reason for any non-OK result,
	 * so the reply is [H0, reason, fields...].
	 */
	public void sendADUIFail(SocketChannel channel, String result, String reason, List<String> fields)
		throws MessageSendException
	{
		XPMessage rc = makeRspADUI(result, reason, fields);
		logger.write("WARN", "RepositoryService(" + ioUtil.getIpInfo(channel) + ") : ADUI FAIL : " + reason);

		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * The reply layout from makeRspUNUI is [NG, reason, fields...].
	 */
	public void sendUNUIFail(SocketChannel channel, String reason, List<String> fields)
		throws MessageSendException
	{
		XPMessage rc = makeRspUNUI(Constants.RESULT_NG_STRING, reason, fields);
		logger.write("WARN", "RepositoryService(" + ioUtil.getIpInfo(channel) + ") : UNUI FAIL : " + reason);

		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * keyResults is passed as null. The NG branch of makeRspMSGC never reads it.
	 */
	public void sendMSGCFail(SocketChannel channel, String reason, List<String> fields)
		throws MessageSendException
	{
		XPMessage message = makeRspMSGC(Constants.RESULT_NG_STRING, reason, fields, null);
		logger.write("WARN", "RepositoryService(" + ioUtil.getIpInfo(channel) + ") : MSGC FAIL : " + reason);

		synchronized (channel) {
			sendMessage(channel, message);
		}
	}

	/**
	 * 부가 성공(Ok) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 토픽명, 토픽키를 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param fields 토픽명과 토픽키
	 */
	protected void sendAddOk(SocketChannel channel, List<String> fields)
		throws MessageSendException
	{
		// A null reason is accepted because makeRspADDF adds the reason only for NG. The reply is
		// [OK, fields...].
		XPMessage rc = makeRspADDF(Constants.RESULT_OK_STRING, null, fields);

		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * makeRspADUI omits the reason only for an OK result, so the reply is [OK, fields...].
	 */
	protected void sendADUIOk(SocketChannel channel, List<String> fields)
		throws MessageSendException
	{
		XPMessage rc = makeRspADUI(Constants.RESULT_OK_STRING, null, fields);

		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * The reply is [OK, fields...] as built by makeRspUNUI.
	 */
	protected void sendUNUIOk(SocketChannel channel, List<String> fields)
		throws MessageSendException
	{
		XPMessage rc = makeRspUNUI(Constants.RESULT_OK_STRING, null, fields);

		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * fields supplies the user ID, topic type and topic ID, and keyResults supplies one record per
	 * key.
	 */
	protected void sendMSGCOk(SocketChannel channel, List<String> fields, List<List> keyResults)
		throws MessageSendException
	{
		XPMessage message = makeRspMSGC(Constants.RESULT_OK_STRING, null, fields, keyResults);

		synchronized (channel) {
			sendMessage(channel, message);
		}
	}



	/**
	 * Builds an ADDF reply with one record: the result, the reason only when the result is NG,
	 * then every field in order. For example, NG with reason R and fields [T, a] gives [NG, R, T,
	 * a], while OK gives [OK, T, a].
	 */
	private XPMessage makeRspADDF(String result, String reason, List<String> fields)
	{
		XPMessage rc = new XPMessage();

		// 액션을 ADDF로 설정
		rc.setAction(Constants.Action.ADDF);

		// 결과를 설정
		XPMessageData record = new XPMessageData();
		record.setAction(Constants.Action.ADDF);
		record.addField(result);

		if (result.equals(Constants.RESULT_NG_STRING)) {
			record.addField(reason);
		}
		for (int idx=0; idx<fields.size(); idx++) {
		    // 필드를 설정한다.
			record.addField((String)fields.get(idx));
		}

		record.compile();

		rc.addData(record);
		return rc;
	}

	/**
	 * Unlike makeRspADDF and makeRspUNUI, this adds the reason for every result other than OK. An
	 * H0 result with reason R and fields [T] therefore gives [H0, R, T].
	 */
	private XPMessage makeRspADUI(String result, String reason, List<String> fields)
	{
		XPMessage rc = new XPMessage();

		// 액션을 ADUI로 설정
		rc.setAction(Constants.Action.ADUI);

		// 결과를 설정
		XPMessageData record = new XPMessageData();
		record.setAction(Constants.Action.ADUI);
		record.addField(result);

		if (!result.equals(Constants.RESULT_OK_STRING)) {
			record.addField(reason);
		}
		for (int idx=0; idx<fields.size(); idx++) {
		    // 필드를 설정한다.
			record.addField((String)fields.get(idx));
		}

		record.compile();

		rc.addData(record);
		return rc;
	}

	/**
	 * The reason is added only when the result is NG. Any other result is followed directly by the
	 * fields.
	 */
	private XPMessage makeRspUNUI(String result, String reason, List<String> fields)
	{
		XPMessage rc = new XPMessage();

		// 액션을 UNUI로 설정
		rc.setAction(Constants.Action.UNUI);

		// 결과를 설정
		XPMessageData record = new XPMessageData();
		record.setAction(Constants.Action.UNUI);
		record.addField(result);

		if (result.equals(Constants.RESULT_NG_STRING)) {
			record.addField(reason);
		}
		for (int idx=0; idx<fields.size(); idx++) {
		    // 필드를 설정한다.
			record.addField((String)fields.get(idx));
		}

		record.compile();

		rc.addData(record);
		return rc;
	}

	/**
	 * Builds the MSGC reply in one of three shapes. NG gives one record [NG, reason]. OK with no
	 * key results gives one record [OK, fields[1], fields[2], "0"]. OK with n results gives n
	 * records, each [OK, r0, r1, r2]. fields[0..2] always set the records' user ID, topic type and
	 * topic ID, which getMSGCSize and setSendMSGCData read back.
	 */
	private XPMessage makeRspMSGC(String result, String reason, List<String> fields, List<List> keyResults)
	{
		XPMessage message = new XPMessage();

		// 액션을 MSGC로 설정
		message.setAction(Constants.Action.MSGC);


		if (result.equals(Constants.RESULT_NG_STRING)) {		// 실패의 응답을 보낸다.
			XPMessageData record = new XPMessageData();
			record.setAction(Constants.Action.MSGC);
			record.setUserId(fields.get(0));
			record.setTopicType(fields.get(1));
			record.setTopicId(fields.get(2));

			record.addField(result);
			record.addField(reason);
			record.compile();

			message.addData(record);
		} else {
			// For an OK result, keyResults must be non-null. Its size chooses between the single
			// zero-result record and one record per result.
			int resultCnt = keyResults.size();
			if (resultCnt == 0) {		// 대상 Topic이 없는 경우
				XPMessageData record = new XPMessageData();
				record.setAction(Constants.Action.MSGC);

				record.addField(result);
				record.setUserId(fields.get(0));
				record.setTopicType(fields.get(1));
				record.setTopicId(fields.get(2));
				record.addField(fields.get(1));
				record.addField(fields.get(2));
				// The literal "0" fills the fourth field, which setSendMSGCData writes as the last
				// column of the row.
				record.addField("0");

				record.compile();

				message.addData(record);
			} else {
				for (int idx=0; idx<resultCnt; idx++) {
					XPMessageData record = new XPMessageData();
					record.setAction(Constants.Action.MSGC);

					record.addField(result);
					record.setUserId(fields.get(0));
					record.setUserId(fields.get(0));
					record.setTopicType(fields.get(1));
					record.setTopicId(fields.get(2));

					// Each result list must hold at least three strings, copied in order into
					// fields 1 to 3.
					List keyResult = keyResults.get(idx);
					record.addField((String)keyResult.get(0));
					record.addField((String)keyResult.get(1));
					record.addField((String)keyResult.get(2));

					record.compile();

					message.addData(record);
				}
			}
		}


		return message;
	}

	/**
	 * RGST 성공(Ok) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 사용자ID, 디바이스토큰을 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param record 수신 데이터
	 */
	protected void sendRGSTOk(SocketChannel channel, XPMessageData record)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 RGST 설정
		rc.setAction(Constants.Action.RGST);

		// 결과를 설정
		XPMessageData record2 = new XPMessageData();
		// The reply echoes the request's topic type and topic ID slots, which hold the user ID and
		// the device token: [OK, userId, token].
		record2.addField(Constants.RESULT_OK_STRING);
		record2.addField(record.getTopicType());
		record2.addField(record.getTopicId());
		record2.compile();

		rc.addData(record2);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * RGST 실패(Fail) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 실패이유, 사용자ID, 디바이스토큰을 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param reason 이유
	 * @param record 수신 데이터
	 */
	protected void sendRGSTFail(SocketChannel channel, String reason, XPMessageData record)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 RGST 설정
		rc.setAction(Constants.Action.RGST);

		// 결과를 설정
		XPMessageData record2 = new XPMessageData();
		// The reply is [NG, reason, userId, token] in the same slot order as sendRGSTOk.
		record2.addField(Constants.RESULT_NG_STRING);
		record2.addField(reason);
		record2.addField(record.getTopicType());
		record2.addField(record.getTopicId());
		record2.compile();

		rc.addData(record2);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * Lets doRGSTAction set its own result code, such as F0 or F1, in place of NG. For example, it
	 * sends [F1, "ALREADY_REGISTERED_DEVICE", userId, token].
	 */
	protected void sendRGSTFail(SocketChannel channel, String firstParam, String reason, XPMessageData record)
	throws MessageSendException
{
	XPMessage rc = new XPMessage();

	// 액션을 RGST 설정
	rc.setAction(Constants.Action.RGST);

	// 결과를 설정
	XPMessageData record2 = new XPMessageData();
	record2.addField(firstParam);
	record2.addField(reason);
	record2.addField(record.getTopicType());
	record2.addField(record.getTopicId());
	record2.compile();

	rc.addData(record2);

	// 메시지를 송신
	synchronized (channel) {
		sendMessage(channel, rc);
	}
}

	/**
	 * UNRG 성공(Ok) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 사용자ID, 디바이스토큰을 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param record 수신 데이터
	 */
	protected void sendUNRGOk(SocketChannel channel, XPMessageData record)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 UNRG 설정
		rc.setAction(Constants.Action.UNRG);

		// 결과를 설정
		XPMessageData record2 = new XPMessageData();
		// The reply is [OK, userId, token], taken from the request's topic type and topic ID
		// slots.
		record2.addField(Constants.RESULT_OK_STRING);
		record2.addField(record.getTopicType());
		record2.addField(record.getTopicId());
		record2.compile();

		rc.addData(record2);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * UNRG 실패(Fail) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 실패이유, 사용자ID, 디바이스토큰을 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param reason 이유
	 * @param record 수신 데이터
	 */
	protected void sendUNRGFail(SocketChannel channel, String reason, XPMessageData record)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 RGST 설정
		rc.setAction(Constants.Action.RGST);

		// 결과를 설정
		XPMessageData record2 = new XPMessageData();
		record2.addField(Constants.RESULT_NG_STRING);
		record2.addField(reason);
		record2.addField(record.getTopicType());
		record2.addField(record.getTopicId());
		record2.compile();

		rc.addData(record2);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * REQD성공(Ok) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 사용자ID, 토픽타입과 토픽ID를 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param record 수신 데이터
	 */
	protected void sendReqdOk(SocketChannel channel, XPMessageData record)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 REQD 설정
		rc.setAction(Constants.Action.REQD);

		// 결과를 설정
		XPMessageData record2 = new XPMessageData();
		// The reply is [OK, userId], then for each topic type its name followed by its IDs. A map
		// {T: [a, b]} gives [OK, u, T, a, b].
		record2.addField(Constants.RESULT_OK_STRING);
		record2.addField(record.getUserId());

		for (String topicType : (Set<String>)record.getTopicTypeIdMapToType()) {
			record2.addField(topicType);

			for(String TopicId : (Set<String>)record.getTopicTypeIdMapToId(topicType)) {
				record2.addField(TopicId);
			}
		}

		rc.addData(record2);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * REQD 실패(Fail) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 실패이유, 사용자ID, 토픽타입과 토픽ID를 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param reason 이유
	 * @param record 수신 데이터
	 */
	protected void sendReqdFail(SocketChannel channel, String reason, XPMessageData record)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 REQD 설정
		rc.setAction(Constants.Action.REQD);

		// 결과를 설정
		XPMessageData record2 = new XPMessageData();
		// Same layout as sendReqdOk, with the reason after NG: [NG, reason, userId, type, ids...].
		record2.addField(Constants.RESULT_NG_STRING);
		record2.addField(reason);
		record2.addField(record.getUserId());

		for (String topicType : (Set<String>)record.getTopicTypeIdMapToType()) {
			record2.addField(topicType);

			for(String TopicId : (Set<String>)record.getTopicTypeIdMapToId(topicType)) {
				record2.addField(TopicId);
			}
		}

		rc.addData(record2);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * RECT성공(Ok) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 메세지ID를 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param record 수신 데이터
	 */
	protected void sendRectOk(SocketChannel channel, XPMessageData record)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 RECT 설정
		rc.setAction(Constants.Action.RECT);

		// 결과를 설정
		XPMessageData record2 = new XPMessageData();

		// 결과를 설정
		record2.addField(Constants.RESULT_OK_STRING);
		record2.addField(record.getMessageId());

		rc.addData(record2);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * RECT 실패(Fail) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 실패이유, 메세지ID를 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param reason 이유
	 * @param record 수신 데이터
	 */
	protected void sendRectFail(SocketChannel channel, String reason, XPMessageData record)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 RECT 설정
		rc.setAction(Constants.Action.RECT);

		// 결과를 설정
		XPMessageData record2 = new XPMessageData();
		// The reply is [NG, reason, messageId].
		record2.addField(Constants.RESULT_NG_STRING);
		record2.addField(reason);
		record2.addField(record.getMessageId());
		record2.compile();

		rc.addData(record2);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * ACKN성공(Ok) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 메세지ID를 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param record 수신 데이터
	 */
	protected void sendAcknOk(SocketChannel channel, XPMessageData record)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 ACKN 설정
		rc.setAction(Constants.Action.ACKN);

		// 결과를 설정
		XPMessageData record2 = new XPMessageData();

		// 결과를 설정
		record2.addField(Constants.RESULT_OK_STRING);
		record2.addField(record.getMessageId());

		rc.addData(record2);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * ACKN 실패(Fail) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 실패이유, 메세지ID를 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param reason 이유
	 * @param record 수신 데이터
	 */
	protected void sendAcknFail(SocketChannel channel, String reason, XPMessageData record)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 ACKN 설정
		rc.setAction(Constants.Action.ACKN);

		// 결과를 설정
		XPMessageData record2 = new XPMessageData();
		// The reply is [NG, reason, messageId].
		record2.addField(Constants.RESULT_NG_STRING);
		record2.addField(reason);
		record2.addField(record.getMessageId());
		record2.compile();

		rc.addData(record2);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * DELF액션을 처리한다.<br>
	 * (1)토픽정보를 취득한다.<br>
	 * (2)토픽정보가 올바르지 않은 경우, 헤더오류 응답을 송신하고 예외를 발생시킨다.<br>
	 * (3)해당 멤버에서 토픽정보를 삭제하고 타이머를 리셋한다.<br>
	 * (4)DELF 응답전문 정상(정상인 경우) 또는 실패(세션이 없는 경우)를 송신한다.<br>
	 * @param rc DATA메시지
	 * @param channel 채널
	 */
	  protected void doUnsubscribeAction(XPMessage rc, SocketChannel channel)
			throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

		    // Does nothing if the servant is already closing.
		    if (closing(channel)) return;

		    // 데이터를 읽어들인다.
		    XPMessageData record = (XPMessageData)rc.getDatas().get(0);

		    // 데이터 형태를 검사한다.
		    if (record == null || record.getMessages().size() < 2) {

		      // 응답전문(헤더오류)를 전송
		      sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_DATA_STRING);

		      // 예외발생
		      throw new ProtocolMismatchException("Length of data record is illegal.");
		    }

		    List msgs = record.getMessages();
		    String topicType = (String)msgs.get(0);
		    // Message 0 is the topic type and the rest are IDs. Messages [T, a, b] give type T and
		    // IDs [a, b], and one debug line is logged per ID.
		    List topicIds = new ArrayList(msgs.size()-1);
		    for (int idx = 1; idx < msgs.size(); idx++) {
		      topicIds.add(msgs.get(idx));

          getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : topic unsubscribed (" + topicType + "," + (String)msgs.get(idx) + ")");
		    }

		    String sessionId = ioUtil.createSessionID(channel);
		    MiPlatformPublisherServant servant =
		        (MiPlatformPublisherServant)protocolUser.findServant(sessionId);

		    // servant가 널일때
		    if (servant == null) {
		    	sendDelFail(channel, Constants.RESPONSE_NO_SESSION_STRING, topicType, topicIds);
		    	throw new AnalyzeProcessException("No session : " + sessionId);
		    }

		    // The keys are removed and the keep-alive timer is reset before the DELF OK reply.
		    servant.removeKey(topicType, topicIds);
		    servant.keepAlive();

		    sendDelOk(channel, topicType, topicIds);

		    List fields = record.getFields();

		    getLogger().write("TRACE", "[Publisher]" +
					" SessionID=" + ioUtil.getIpInfo(channel) +
					", Action=" + rc.getHeader().getActionString() +
					", UserId=" + servant.getUserProfile().getId() +
					", TopicType=" + (String)fields.get(0) +
					", TopicIds=" + fields.subList(1, fields.size()));

	}


	/**
	 * 삭제 실패(Fail) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 실패이유를 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param reason 이유
	 */
	protected void sendDelFail(SocketChannel channel, String reason)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 DELF로 설정
		rc.setAction(Constants.Action.DELF);

		// 결과를 설정
		XPMessageData record = new XPMessageData();
		// This overload sends only [NG, reason], without echoing any topics.
		record.addMessage(Constants.RESULT_NG_STRING);
		record.addMessage(reason);
		record.compile();

		rc.addData(record);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * 삭제 실패(Fail) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 실패이유, 토픽명, 토픽키를 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param reason 이유
	 * @param topicType 토픽명
	 * @param topicIds 토픽키
	 */
	protected void sendDelFail(SocketChannel channel, String reason, String topicType, List<String> topicIds)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 DELF로 설정
		rc.setAction(Constants.Action.DELF);

		// 결과를 설정
	    XPMessageData record = new XPMessageData();

	    // The reply is [NG, reason, topicType, ids...].
	    record.addField(Constants.RESULT_NG_STRING);
	    record.addField(reason);
	    record.addField(topicType);
	    for (int idx=0; idx<topicIds.size(); idx++) {
	      record.addField((String)topicIds.get(idx));
	    }
	    record.compile();

		rc.addData(record);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * 삭제 성공(Ok) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부를 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 */
	protected void sendDelOk(SocketChannel channel)
		throws MessageSendException
	{
		XPMessage rc = new XPMessage();

		// 액션을 DELF로 설정
		rc.setAction(Constants.Action.DELF);

		// 결과를 설정
		XPMessageData record = new XPMessageData();
		// The reply is a bare [OK].
		record.addMessage(Constants.RESULT_OK_STRING);
		record.compile();

		rc.addData(record);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * 삭제 성공(Ok) 응답전문을 송신한다.<br>
	 * (1)응답전문을 생성한다.<br>
	 * (2)DATA 메시지를 생성한다.<br>
	 * (3)성공여부, 토픽명, 토픽키를 설정한다.<br>
	 * (4)DATA 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param topicType 토픽명
	 * @param topicIds 토픽키
	 */
	protected void sendDelOk(SocketChannel channel, String topicType, List<String> topicIds)
		throws MessageSendException
	{

		XPMessage rc = new XPMessage();

		// 액션을 DELF로 설정
		rc.setAction(Constants.Action.DELF);

		// 결과를 설정
	    XPMessageData record = new XPMessageData();

	    // The reply is [OK, topicType, ids...], echoing exactly what was removed.
	    record.addField(Constants.RESULT_OK_STRING);
	    record.addField(topicType);
	    for (int idx=0; idx<topicIds.size(); idx++) {
	      record.addField((String)topicIds.get(idx));
	    }
	    record.compile();


		rc.addData(record);

		// 메시지를 송신
	    synchronized(channel) {
	    	sendMessage(channel, rc);
	    }
	}

	/**
	 * BYEC액션을 처리한다.<br>
	 * (1)접속 종료로 변경한다.<br>
	 * @param channel 채널
	 * @param key Selection Key
	 */
	protected void doByeAction(SocketChannel channel, SelectionKey key)
			throws IOException, ProtocolMismatchException,  MessageSendException, AnalyzeProcessException  {

		// Does nothing if the servant is already closing.
		if (closing(channel)) return;

		String sessionId = ioUtil.createSessionID(channel);

	    MiPlatformPublisherServant servant = (MiPlatformPublisherServant) protocolUser.findServant(sessionId);

	    // BYEC without a session is ignored silently. No reply is sent in either case.
	    if (servant == null) {
	      return;
	    }

	    getLogger().write("INFO","[publisher] " +
						  "SessionID="+ioUtil.getIpInfo(channel)+", "+
						  "Action=BYEC, "+
						  "UserId=" + servant.getUserProfile().getId());

	    // The servant is ejected first, then the key is cancelled so the selector stops delivering
	    // events for this channel.
	    protocolUser.ejectServant(sessionId);

	    key.cancel();
	}

	/**
	 * KEEP액션을 처리한다.<br>
	 * (1)주기를 리셋한다.<br>
	 * (2)KEEP 응답전문(정상)을 송신한다.<br>
	 * @param channel 채널
	 */
	protected void doKeepAliveAction(SocketChannel channel)
			throws IOException, ProtocolMismatchException,  MessageSendException, AnalyzeProcessException  {

		// Does nothing if the servant is already closing.
		if (closing(channel)) return;

	    String sessionId = ioUtil.createSessionID(channel);
	    MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);

	    // Without a session, the exception makes analyze eject the channel.
	    if (servant == null) {
	      throw new AnalyzeProcessException("No session : " + sessionId);
	    }

	    // Resets the servant's keep-alive timer before the KEEP reply is sent.
	    servant.keepAlive();

	    sendKeepOk(channel);
	}

	 /**
	   * REQD액션을 처리한다.<br>
	   * (1)요청 데이터를 selectMsgQueueService 큐에 넣는다.<br>
	   * (2)REQD 응답전문(성공 또는 실패)을 송신한다.<br>
	   * @param channel 채널
	   */
	  protected void doRequestDataAction(XPMessage rc, SocketChannel channel)
	      throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	  {
	    // Does nothing if the servant is already closing.
	    if (closing(channel)) return;

	    String sessionId = ioUtil.createSessionID(channel);
	    MiPlatformPublisherServant2 servant =
			(MiPlatformPublisherServant2)protocolUser.findServant(sessionId);

	    if (servant == null) {
	      throw new AnalyzeProcessException("No session : " + sessionId);
	    }

	    // 데이터를 읽어들인다.
	    XPMessageData record = (XPMessageData)rc.getDatas().get(0);

	    // The data records that follow the first are merged into it, so the queue consumer sees a
	    // single record.
	    int dataCount = rc.getDatas().size();

	    // 데이터 위치 재확인
	    if (dataCount < 1) {
	      sendReqdFail(channel, Constants.RESPONSE_REQD_FAIL_STRING, record);
	      return;
	    } else {
	      // putAll merges the topic maps. Records {A: [1]} and {B: [2]} become {A: [1], B: [2]} in
	      // the first record. A repeated topic type keeps the IDs of the later record.
	      for (int idx = 1; idx < dataCount; idx++) {
	        record.getTopicTypeIdMap().putAll((((XPMessageData)rc.getDatas().get(idx)).getTopicTypeIdMap()));
	      }
	    }

	    // The servant travels with the record so the queued request can be answered on this
	    // connection.
	    record.setServant(servant);

	    final PublishableMessage publishMsg = new PublishableMessage(record);

	    // A missing queue and a refused offer both send the REQD failure reply. A successful offer
	    // sends the OK reply before the TRACE log.
	    if (selectMsgQueueService != null) {
	      if (selectMsgQueueService.offer(publishMsg)) {
		        // 응답전문(성공)을 송신
	        sendReqdOk(channel, record);

			getLogger().write("TRACE", "[Publisher]" +
					" SessionID=" + ioUtil.getIpInfo(channel) +
					", Action=" + rc.getHeader().getActionString() +
					", UserId=" + servant.getUserProfile().getId() +
					", TopicType=" + record.getTopicType() +
					", TopicIds=" + record.getTopicTypeIdMap().get(record.getTopicType()));
	      } else {
			// 응답전문(실패)을 송신
	        sendReqdFail(channel, Constants.RESPONSE_REQD_FAIL_STRING, record);

	        getLogger().write("WARN", "publisher(" + ioUtil.getIpInfo(channel) + ") : action=" + rc.getHeader().getActionString() + " Fail");
	      }
	    } else {
	      // 응답전문(실패)을 송신
	      sendReqdFail(channel, Constants.RESPONSE_REQD_FAIL_STRING, record);

	      getLogger().write("WARN", "publisher(" + ioUtil.getIpInfo(channel) + ") : action=" + rc.getHeader().getActionString() + " Fail : selectMsgQueueService is null.");
	    }
	  }

	  /**
	   * RECT액션을 처리한다.<br>
	   * (1)수신 데이터를 updateMsgQueueService 큐에 넣는다.<br>
	   * (2)offer에 성공한경우에는 RECTOk, 실패한경우에는 RECTFail을 송신한다.<br>
	   * @param channel 채널
	   */
	  protected void doReceiptAction(XPMessage rc, SocketChannel channel)
	      throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	  {
	    // Does nothing if the servant is already closing.
	    if (closing(channel)) return;

	    String sessionId = ioUtil.createSessionID(channel);
	    MiPlatformPublisherServant2 servant =
			(MiPlatformPublisherServant2)protocolUser.findServant(sessionId);

	    if (servant == null) {
	      throw new AnalyzeProcessException("No session : " + sessionId);
	    }

	    // 데이터를 읽어들인다.
	    XPMessageData record = (XPMessageData)rc.getDatas().get(0);

	    // The record is queued as received, without attaching the servant.
	    final PublishableMessage publishMsg = new PublishableMessage(record);

	    getLogger().write("TRACE", "[Publisher]" +
				" SessionID=" + ioUtil.getIpInfo(channel) +
				", Action=" + rc.getHeader().getActionString() +
				", UserId=" + servant.getUserProfile().getId() +
				", messageID=" + record.getMessageId());

	    // The RECT reply reflects only whether the queue accepted the record.
	    if (updateMsgQueueService.offer(publishMsg)) {
	      // 응답전문(성공)을 송신
	    	sendRectOk(channel, record);

	      getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : action=" + rc.getHeader().getActionString() + " Message ID=" +
	                        ((XPMessageData)rc.getDatas().get(0)).getMessageId() + " Success");
	    } else {
	      // 응답전문(실패)을 송신
	    	sendRectFail(channel, Constants.RESPONSE_RECT_FAIL_STRING, record);

	      getLogger().write("WARN", "publisher(" + ioUtil.getIpInfo(channel) + ") : action=" + rc.getHeader().getActionString() + " Fail");
	    }
	  }

	  /**
	   * ACKN액션을 처리한다.<br>
	   * 수신 데이터를 updateMsgQueueService 큐에 넣는다. 응답전문은 송신하지 않는다.<br>
	   * @param channel 채널
	   */
	  protected void doAcknAction(XPMessage rc, SocketChannel channel)
	      throws IOException, ProtocolMismatchException, MessageSendException, AnalyzeProcessException
	  {

	    // Does nothing if the servant is already closing.
	    if (closing(channel)) return;

	    String sessionId = ioUtil.createSessionID(channel);
	    MiPlatformPublisherServant2 servant =
			(MiPlatformPublisherServant2)protocolUser.findServant(sessionId);

	    if (servant == null) {
	      throw new AnalyzeProcessException("No session : " + sessionId);
	    }

	    // 데이터를 읽어들인다.
	    XPMessageData record = (XPMessageData)rc.getDatas().get(0);

	    final PublishableMessage publishMsg = new PublishableMessage(record);

	    getLogger().write("TRACE", "[Publisher]" +
				" SessionID=" + ioUtil.getIpInfo(channel) +
				", Action=" + rc.getHeader().getActionString() +
				", userID=" + servant.getUserProfile().getId() +
				", messageID=" + record.getMessageId());

	    // ACKN gets no reply either way. The outcome of the offer is only logged.
	    if (updateMsgQueueService.offer(publishMsg)) {
	      getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : action=" + rc.getHeader().getActionString() + " Message ID=" +
	                        ((XPMessageData)rc.getDatas().get(0)).getMessageId() + " Success");
	    } else {
	      getLogger().write("WARN", "publisher(" + ioUtil.getIpInfo(channel) + ") : action=" + rc.getHeader().getActionString() + " Fail");
	    }
	  }

	/**
	 * KEEP성공(Ok) 응답전문을 송신한다.<br>
	 * (1)KEEP 응답전문을 생성한다.<br>
	 * (2)KEEP 응답전문을 송신한다.<br>
	 * @param channel 채널
	 */
	protected void sendKeepOk(SocketChannel channel)
		throws MessageSendException
	{
		// The message has no data records. toByteBuffer's KEEP branch forces the header size to 1.
		XPMessage rc = new XPMessage();

		// 액션을 KEEP로 설정
		rc.setAction(Constants.Action.KEEP);

		// 메시지를 송신
		synchronized (channel) {
			sendMessage(channel, rc);
		}
	}

	/**
	 * 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param action 액션
	 * @param command 명령
	 */
	protected void writeMessage(SocketChannel channel, String action, String command)
		throws MessageSendException
	{
		// Delegates to the String-command form of sendMessage, which adds a data record only when
		// the command is non-null.
		sendMessage(channel, action, command);
	}

	/**
	 * XPMessage를 액션에 따라 ByteBuffer로 변환한다.<br>
	 * @return ByteBuffer형의 XPMessage
	 */
	public ByteBuffer toByteBuffer(XPMessage rc) throws XPMessageFormatException
	{
		// Serializes a message based on its header action. Each branch computes the body size,
		// rewrites the header with setSizeVersion2, allocates header.size() plus 6 bytes, and
		// writes the header and then the body with an action-specific writer. Any size above
		// 999999 is rejected with XPMessageFormatException. After the switch, a terminator is
		// appended and the buffer is flipped for writing.
		ByteBuffer buf = null;
		XPMessageHeader header = rc.getHeader();

		List datas = rc.getDatas();

		// 액션에 따라 처리를 한다.
		switch (header.getAction()) {
			// BYEC and KEEP have no body. Their header sizes are fixed at 5 and 1 and are
			// rewritten only if they differ.
			case BYEC: // ---------------- BYEC
				// 사이즈는 5이다
				if (header.size() != 5) {
					header.setSizeVersion2(5,Constants.ACTION_BYEC);
				}
				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);
				header.writeTo(buf);
				break;

			case KEEP: // ---------------- KEEP
				// 사이즈는 1이다
				if (header.size() != 1) {
					header.setSizeVersion2(1, null);
				}
				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);
				header.writeTo(buf);
				break;

			case AUTH:
			case HEAD:
				// Size is 4, plus the size of the first record, plus 1 for the terminator. A
				// record size of 20 gives 25.
				int size = 4;
				XPMessageData data = (XPMessageData) datas.get(0);

				size		+= data.getSize(false, false);
				size++; // terminator 용도

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				if (header.getAction() == Constants.Action.AUTH)
					header.setSizeVersion2(size,Constants.ACTION_AUTH);
				if (header.getAction() == Constants.Action.HEAD)
					header.setSizeVersion2(size,Constants.ACTION_HEAD);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				// Data 저장시킨다.
				if(data != null) {
					data.writeTo(buf, false, false);
				}

				break;

			// The size sums getRectSize over all records, but only the first record is written.
			case RECT:
				size = 4;

				for (Iterator it = datas.iterator()
					; it.hasNext();) {
					XPMessageData rectData = (XPMessageData) it.next();
					size += rectData.getRectSize(true, true);
				}

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				header.setSizeVersion2(size,Constants.ACTION_RECT);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				// 첫번째 인덱스에만 Data가 들어있다.
				data = (XPMessageData) datas.get(0);
				data.writeRectTo(buf);

				break;

			case ACKN:
				size = 4;

				for (Iterator it = datas.iterator()
					; it.hasNext();) {
					XPMessageData acknData = (XPMessageData) it.next();
					size += acknData.getRectSize(true, true);
				}

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				header.setSizeVersion2(size,Constants.ACTION_ACKN);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				// 첫번째 인덱스에만 Data가 들어있다.
				data = (XPMessageData) datas.get(0);
				data.writeRectTo(buf);

				break;

			// Builds the message in a byte array and wraps it. The position is set to the last
			// byte, so the terminator put after the switch lands in the array's final byte.
			case RELI:
				size = 4;

				for (Iterator it = datas.iterator()
					; it.hasNext();) {
					XPMessageData reliData = (XPMessageData) it.next();
					size += reliData.getReliSize(true, true);
				}

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				header.setSizeVersion2(size,Constants.ACTION_RELI);

				// 버퍼용 배열을 만든다.
				byte[] reliBuf = new byte[header.size()+6];

				//헤더를 byte[]에 생성
				int reliPoint = header.writeToByte(reliBuf);

				// 첫번째 인덱스에만 Data가 들어있다.
				((XPMessageData) datas.get(0)).writeReliToByte(reliBuf, reliPoint);

				// Wrapping
				buf = ByteBuffer.wrap(reliBuf);

				// 리사이즈 하지 말고 position만 setting 시킨다.
				buf.position(buf.limit()-1);

				break;

			case REQD:
				size = 4;

				for (Iterator it = datas.iterator()
					; it.hasNext();) {
					XPMessageData reqdData = (XPMessageData) it.next();
					size += reqdData.getReqdSize(true, true);
				}

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				header.setSizeVersion2(size,Constants.ACTION_REQD);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				// 첫번째 인덱스에만 Data가 들어있다.
				data = (XPMessageData) datas.get(0);
				data.writeReqdTo(buf);

				break;

			case SNDG:
				size = 4;

				for (Iterator it = datas.iterator()
					; it.hasNext();) {
					XPMessageData sndgData = (XPMessageData) it.next();
					size += sndgData.getSndgSize(true, true);
				}

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				header.setSizeVersion2(size,Constants.ACTION_SNDG);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				// 첫번째 인덱스에만 Data가 들어있다.
				data = (XPMessageData) datas.get(0);
				data.writeSndgTo(buf);

				break;

			case SNDR:
				size = 4;

				for (Iterator it = datas.iterator()
					; it.hasNext();) {
					XPMessageData sndrData = (XPMessageData) it.next();
					size += sndrData.getSndrSize(true, true);
				}

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				header.setSizeVersion2(size,Constants.ACTION_SNDR);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				// 첫번째 인덱스에만 Data가 들어있다.
				data = (XPMessageData) datas.get(0);
				data.writeSndrTo(buf);

				break;

			// Uses the same byte-array approach as RELI. writeToByte returns the offset where the
			// first record's body starts.
			case PUSH:
			case DATA:
				size=4;

				for (Iterator it = datas.iterator()
					; it.hasNext();) {
					XPMessageData pushData = (XPMessageData) it.next();
					size += pushData.getPushSize(true, true);
				}

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				if(header.getAction() == Constants.Action.PUSH)
					header.setSizeVersion2(size,Constants.ACTION_PUSH);
				if(header.getAction() == Constants.Action.DATA)
					header.setSizeVersion2(size,Constants.ACTION_DATA);

				// 버퍼용 배열을 만든다.
				byte[] pushBuf = new byte[header.size()+6];

				// 0으로 Position 설정
				int writePoint = 0;

				//헤더를 byte[]에 생성
				writePoint = header.writeToByte(pushBuf);

				// 첫번째 인덱스에만 Data가 들어있다.
				((XPMessageData) datas.get(0)).writePushToByte(pushBuf, writePoint);

				// Wrapping
				buf = ByteBuffer.wrap(pushBuf);

				// 리사이즈 하지 말고 position만 setting 시킨다.
				buf.position(buf.limit()-1);

				break;

			// Sized like AUTH and HEAD: 4, plus the first record's size, plus 1 for the
			// terminator.
			case ADDF:
			case DELF:
				size = 4;
				data = (XPMessageData) datas.get(0);

				size		+= data.getSize(false, false);
				size++; // terminator 용도

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				if (header.getAction() == Constants.Action.ADDF)
					header.setSizeVersion2(size,Constants.ACTION_ADDF);
				if (header.getAction() == Constants.Action.DELF)
					header.setSizeVersion2(size,Constants.ACTION_DELF);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				// Data 저장시킨다.
				if(data != null) {
					data.writeTo(buf, false, false);
				}

				break;

			// UNRG is sized with the same getRGSTSize as RGST but written with writeUNRGTo.
			case RGST:
				size = 4;

				for (Iterator it = datas.iterator()
					; it.hasNext();) {
					XPMessageData rgstData = (XPMessageData) it.next();
					size += rgstData.getRGSTSize(true, true);
				}

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				header.setSizeVersion2(size,Constants.ACTION_RGST);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				// Data 저장시킨다.
				data = (XPMessageData) datas.get(0);

				// 첫번째 인덱스에만 Data가 들어있다.
				data.writeRGSTTo(buf);

				break;

			case UNRG:
				size = 4;

				for (Iterator it = datas.iterator()
					; it.hasNext();) {
					XPMessageData unrgData = (XPMessageData) it.next();
					size += unrgData.getRGSTSize(true, true);
				}

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				header.setSizeVersion2(size,Constants.ACTION_UNRG);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				// Data 저장시킨다.
				data = (XPMessageData) datas.get(0);

				// 첫번째 인덱스에만 Data가 들어있다.
				data.writeUNRGTo(buf);

				break;

			case ADUI:
				size = 4;

				for (Iterator it = datas.iterator()
					; it.hasNext();) {
					XPMessageData rgstData = (XPMessageData) it.next();
					size += rgstData.getADUISize(true, true);
				}

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				header.setSizeVersion2(size,Constants.ACTION_ADUI);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				// Data 저장시킨다.
				data = (XPMessageData) datas.get(0);

				// 첫번째 인덱스에만 Data가 들어있다.
				data.writeADUITo(buf);

				break;

			case UNUI:
				size = 4;

				for (Iterator it = datas.iterator()
					; it.hasNext();) {
					XPMessageData rgstData = (XPMessageData) it.next();
					size += rgstData.getUNUISize(true, true);
				}

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				header.setSizeVersion2(size,Constants.ACTION_UNUI);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				// Data 저장시킨다.
				data = (XPMessageData) datas.get(0);

				// 첫번째 인덱스에만 Data가 들어있다.
				data.writeUNUITo(buf);

				break;

			case MSGC:	// 사이즈는 데이터의 사이즈 + 헤더의 사이즈
				// getMSGCSize already includes the leading 4. The result, user ID, topic type and
				// topic ID are taken from the first record and passed to setSendMSGCData.
				int size2 = 0;

				size2 = getMSGCSize(datas);
				String result = (String)((XPMessageData)datas.get(0)).getFields().get(0);
				String userId = ((XPMessageData)datas.get(0)).getUserId();
				String topicType = ((XPMessageData)datas.get(0)).getTopicType();
				String topicId = ((XPMessageData)datas.get(0)).getTopicId();

				if (size2 > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				header.setSizeVersion2(size2,Constants.ACTION_MSGC);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				setSendMSGCData(buf, datas, result, userId, topicType, topicId);
				break;

			case TYPE: // ---------------- TYPE
				// 사이즈는 4이다.+헤더사이즈
				size = 4;
				// Each record adds one unit besides its own size. This covers the row separators
				// between records and the terminator written after the switch.
				for (int i=0; i < datas.size(); i++) {
					size		+= ((XPMessageData)datas.get(i)).getSize(false, false);
					size++; // separator
				}

				if (size > 999999) {
					throw new XPMessageFormatException("maximum message size exceeded");
				}

				// 자기자신의 버전2를 만들어준다.
				header.setSizeVersion2(size,Constants.ACTION_TYPE);

				// 버퍼 사용
				buf = ByteBuffer.allocate(header.size()+6);

				// 헤더를 만든다.
				header.writeTo(buf);

				// Data를 ByteBuffer에 저장시킨다.
				for (int i=0; i < datas.size(); i++) {
					((XPMessageData)datas.get(i)).writeTo(buf, false, false);

					// A row separator goes between records, but not after the last one.
					if(i < datas.size()-1) {
						buf.put(Constants.ROW_SEPARATOR_ARRAY);
					}
				}

				break;

			// Actions not listed here leave buf null.
			default:
				break;
		}

		// The terminator is written only when a branch produced a buffer.
		if (buf != null)
				// 버퍼용 배열에 terminator 저장(default byte array)
				buf.put(Constants.TERMINATOR_ARRAY);

		// flip sets the limit to the bytes written and rewinds the position to 0, ready for
		// XPUtils.write.
		buf.flip();

		return buf;
	}

	/**
	 * Computes the MSGC body size. For an OK result, it adds 4, the result plus 1, the user ID,
	 * topic type and topic ID each plus 1, and then each record's fields 1 to 3, each plus 1. With
	 * a 2-character result, a 3-byte user ID, 1-byte type and ID, and one record of 1-character
	 * fields, the size is 4+3+4+2+2+6 = 21. For other results, each record adds its reason, user
	 * ID, topic type and topic ID, each plus 1.
	 */
	protected int getMSGCSize(List<XPMessageData> datas) {
		int outSize = 0;

		String userId = datas.get(0).getUserId();
		String topicType = datas.get(0).getTopicType();
		String topicId = datas.get(0).getTopicId();
		String result = (String)datas.get(0).getFields().get(0);

		// The +1 after each value accounts for the column or row separator, or the terminator,
		// that follows it in the layout written by setSendMSGCData.
		outSize = outSize + 4 + result.length() + 1;

		if (result.equals(Constants.RESULT_OK_STRING)) {
			outSize = outSize + userId.getBytes().length + 1;
			outSize = outSize + topicType.getBytes().length + 1;
			outSize = outSize + topicId.getBytes().length + 1;

			for (XPMessageData inData : datas) {
				outSize = outSize + ((String)inData.getFields().get(1)).length() + 1;	// 키
				outSize = outSize + ((String)inData.getFields().get(2)).length() + 1;	// 구독자수
				outSize = outSize + ((String)inData.getFields().get(3)).length() + 1;	// 성공유무
			}
		} else {
			for (XPMessageData inData : datas) {
				outSize = outSize + ((String)inData.getFields().get(1)).length() + 1;	// Reason 값
				outSize = outSize + userId.getBytes().length + 1;								// userId 값
				outSize = outSize + topicType.getBytes().length + 1;								// TopicType 값
				outSize = outSize + topicId.getBytes().length + 1;								// TopicId 값
			}
		}

		return outSize;
	}

	/**
	 * Writes the MSGC body after the header, in the layout that getMSGCSize measured. OK writes
	 * result, user ID, topic type and topic ID, then per record its key, count and status, with
	 * rows separated by a row separator. Other results write one row: result, reason, user ID,
	 * topic type and topic ID.
	 */
	void setSendMSGCData(ByteBuffer buf, List<XPMessageData> datas, String result, String userId,
						 String topicType, String topicId) {
		int cnt = datas.size();

		if (result.equals(Constants.RESULT_OK_STRING)) {
			buf.put(result.getBytes());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buf.put(userId.getBytes());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buf.put(topicType.getBytes());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buf.put(topicId.getBytes());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);

			for (int i=0; i < cnt; i++) {	// Message의 기본 Size
				XPMessageData inData = datas.get(i);

				buf.put(((String)inData.getFields().get(1)).getBytes());		// 키 값 처리
				buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				buf.put(((String)inData.getFields().get(2)).getBytes());		// 총 카운트
				buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
				buf.put(((String)inData.getFields().get(3)).getBytes());		// 성공여부

				// No row separator follows the last record. The terminator appended by
				// toByteBuffer ends the body.
				if (i != cnt-1) buf.put(Constants.ROW_SEPARATOR_ARRAY);
			}
		} else {
			buf.put(result.getBytes());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);

			XPMessageData inData = datas.get(0);

			buf.put(((String)inData.getFields().get(1)).getBytes());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buf.put(inData.getUserId().getBytes());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buf.put(inData.getTopicType().getBytes());
			buf.put(Constants.COLUMN_SEPARATOR_ARRAY);
			buf.put(inData.getTopicId().getBytes());
		}
	}

	/**
	 * 메시지를 송신한다.<br>
	 * (1)메시지를 ByteBuffer로 변환한다.<br>
	 * (2)SocketChannel에 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param m 메시지
	 */
	protected void sendMessage(SocketChannel channel, XPMessage m)
		throws MessageSendException
	{
		// Serializes the message with toByteBuffer and writes it with the configured timeout. A
		// negative count is reported as end of stream and zero as timeout. Format and I/O errors
		// are also wrapped in MessageSendException.
		try {
			long sent = XPUtils.write(channel, toByteBuffer(m), timeOut);
			if (sent < 0L) {
				throw new MessageSendException(new XPMessageEOFException("end of stream"));
			}
			else if (sent == 0L) {
				throw new MessageSendException(new XPMessageTimeoutException("timeout"));
			}
		}
		catch (XPMessageFormatException ex) {
			throw new MessageSendException(ex);
		}
		catch (IOException ex) {
			throw new MessageSendException(ex);
		}
	}

	/**
	 * 메시지를 송신한다.<br>
	 * (1)설정한 Action의 메시지를 생성한다. Action이 없으면 KEEP으로 한다.<br>
	 * (2)SocketChannel에 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param action 액션
	 * @param publishable 송신하는 Object
	 */
	public void sendMessage(SocketChannel channel, String action, Publishable publishable)
		throws MessageSendException
	{
		// The null check runs before any message is built, so a null channel never reaches
		// toByteBuffer.
		if (channel == null) {
			getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : socket channel is null");
			throw new MessageSendException("null socket channel");
		}

		XPMessage rc = null;

		// A null action produces a KEEP message.
		if (action != null) {
			rc = new XPMessage(action);
		} else {
			rc = new XPMessage();
			rc.setAction(Constants.Action.KEEP);
		}

		// A single message adds one data record, and a message set adds one record per member. Any
		// other Publishable adds nothing.
		if (publishable != null) {
	    if (publishable instanceof PublishableMessage) {
	      rc.addData(((PublishableMessage)publishable).getData());
	    } else if (publishable instanceof PublishableMessageSet) {
	      PublishableMessage[] am = ((PublishableMessageSet)publishable).getPublishableMessages();
	      for (int idx = 0; idx < am.length; idx++) {
	        rc.addData(((PublishableMessage)am[idx]).getData());
	      }
	    }
	  }

		sendMessage(channel, rc);
	}

	public void sendMessage(SocketChannel channel, Object object) throws MessageSendException
	{
		// The object must be an Object[] holding the action at index 0 and the payload at index 1.
		Object objects[] = (Object[])object;

    if (objects[1] instanceof PublishableMessageSet) { // a PUSH frame carries one data: send a set message by message
      for (PublishableMessage m : ((PublishableMessageSet)objects[1]).getPublishableMessages()) {
        sendMessage(channel, new Object[] {objects[0], m});
      }
      return;
    }
    PublishableMessage publishableMessage = (PublishableMessage)objects[1];
    XPMessageData data = publishableMessage.getData();

    Publishable publishable = null;
    String action = null;
    // When the payload's data carries byte fields, the action comes from the data record itself
    // and the payload is attached. Otherwise, the action at index 0 is sent with no payload.
    if (objects.length >= 2 && objects[1] != null && data.getByteFields() != null) {
      if (objects[1] instanceof Publishable) {
        publishable = (Publishable)objects[1];
      }

      XPMessageData data2 = ((PublishableMessage)publishable).getData();
	  action = data2.getActionString(data2.getAction());
    } else {
      publishable = null;
      action = (String)objects[0];
    }

		sendMessage(channel, action, publishable);
	}

	public void sendMessage(Object channel, Object action) throws MessageSendException
	{
	}

	public void sendReliabiltyMessage(Channel channel, Object object) throws MessageSendException
	{
	}

	/**
	 * Sends one record, using the record's own action. A record without an action is sent as RELI,
	 * which toByteBuffer serializes into a byte array.
	 */
	public void sendReliabiltyMessage(SocketChannel channel, Object object) throws MessageSendException
	{
		if (channel == null) {
		    getLogger().write("DEBUG", "publisher(" + ioUtil.getIpInfo(channel) + ") : socket channel is null");
		    throw new MessageSendException("null socket channel");
		  }

		  XPMessage rc = null;

		PublishableMessage record = (PublishableMessage)object;

		XPMessageData data = record.getData();
		Constants.Action action = data.getAction();

		if (action == null) {
		  rc = new XPMessage();
		  rc.setAction(Constants.Action.RELI);
		} else {
		  String actionString = record.getData().getActionString(action);
		  rc = new XPMessage(actionString);
		}

		rc.addData(record.getData());

		sendMessage(channel, rc);
	}

	/**
	 * 메시지를 송신한다.<br>
	 * (1)설정한 Action의 메시지를 생성한다.<br>
	 * (2)SocketChannel에 메시지를 송신한다.<br>
	 * @param channel 채널
	 * @param action 액션
	 * @param command 송신하는 명령(명령이 없으면 null을 취한다.)
	 */
	public void sendMessage(SocketChannel channel, String action, String command)
		throws MessageSendException
	{
		// A null command produces a message with only a header.
		XPMessage rc = new XPMessage(action);
		XPMessageData rec = new XPMessageData();
		if (command != null) {
			rec.addMessage(command);
			rec.compile();
			rc.addData(rec);
		}
		sendMessage(channel, rc);
	}


	/**
	 * 메시지를 전송한다.<br>
	 * (1)설정한 메시지를 전송한다.<br>
	 * @param channel 채널
	 * @param message 메시지
	 */
	public void write(SocketChannel channel, String message)
		throws MessageSendException
	{
		// Writes the string's bytes in the platform default charset, with no header, no framing
		// and no terminator.
		if (channel == null) {
		    getLogger().write("DEBUG", "provider(" + ioUtil.getIpInfo(channel) + ") : socket channel is null");
		    throw new MessageSendException("null socket channel");
		  }

		try {
			XPUtils.write(channel, ByteBuffer.wrap(message.getBytes()), timeOut);
		 }
		 catch (IOException ex) {
			throw new MessageSendException(ex);
		}
  	}

	/**
	 * 인증서비스 명을 취득한다.<br>
	 * @return 인증서비스 명
	 */
	public ServiceName getAuthenticatorServiceName()
	{
		return authenticatorServiceName;
	}

	/**
	 * 인증서비스 명을 설정한다.<br>
	 * @param authenticatorServiceName authenticator서비스 명
	 */
	public void setAuthenticatorServiceName(ServiceName authenticatorServiceName)
	{
		this.authenticatorServiceName = authenticatorServiceName;
	}

	/**
	 * keep-alive시간을 취득한다.<br>
	 * @return keep-alive시간(msec)
	 */
	public long getKeepAlive()
	{
		return keepAlive;
	}

	/**
	 * keep-alive시간을 설정한다.<br>
	 * @param keepAlive keep-alive시간(msec)
	 */
	public void setKeepAlive(long keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	/**
	 * timeOut을 취득한다.<br>
	 * @return timeOut
	 */
	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * timeOut을 설정한다.<br>
	 * @param timeOut timeOut
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public void setBufferingMaxDelay(int delay) {
		// Zero or negative values are ignored, so the delay stays at -1 and buffering stays off.
		// Other values are clamped to the range 100 to 1000: 50 becomes 100 and 5000 becomes 1000.
		if (delay <= 0) return;

		if (delay < BUFFERING_DELAY_LOW_LIMIT) {
			getLogger().write("WARN", "bufferingMaxDelay "+delay+" lower than low limit"+BUFFERING_DELAY_LOW_LIMIT+". set as "+BUFFERING_DELAY_LOW_LIMIT);
			delay = BUFFERING_DELAY_LOW_LIMIT;
		} else if (delay > BUFFERING_DELAY_HIGH_LIMIT) {
			getLogger().write("WARN", "bufferingMaxDelay "+delay+" larger than low limit"+BUFFERING_DELAY_HIGH_LIMIT+". set as "+BUFFERING_DELAY_HIGH_LIMIT);
			delay = BUFFERING_DELAY_HIGH_LIMIT;
		}
		bufferingMaxDelay = delay;
	}

	public int getBufferingMaxDealy() {
		return bufferingMaxDelay;
	}

	public void setBufferingMaxCount(int count) {
		// Zero or negative values are ignored. Values above 100 are lowered to 100, and there is
		// no other lower bound.
		if (count <= 0) return;

		if (count > BUFFERING_COUNT_HIGH_LIMIT) {
			getLogger().write("WARN", "bufferingMaxCount "+count+" larger than low limit"+BUFFERING_COUNT_HIGH_LIMIT+". set as "+BUFFERING_COUNT_HIGH_LIMIT);
			count = BUFFERING_COUNT_HIGH_LIMIT;
		}

		bufferingMaxCount = count;
	}

	public int getBufferingMaxCount() {
		return bufferingMaxCount;
	}

	public boolean isAutoInsertTopic() {
		return autoInsertTopic;
	}

	public void setAutoInsertTopic(boolean autoInsertTopic) {
		this.autoInsertTopic = autoInsertTopic;
	}

	public String getAutoInsertTopicMode() {
		return autoInsertTopicMode;
	}

	public void setAutoInsertTopicMode(String autoInsertTopicMode) {
		// Any value other than the two mode constants is logged as an error, and the previous mode
		// is kept.
		if(autoInsertTopicMode.equals(AUTO_INSERT_TOPIC_APPEND) || autoInsertTopicMode.equals(AUTO_INSERT_TOPIC_REPLACE)) {
			this.autoInsertTopicMode = autoInsertTopicMode;
		} else {
			logger.write("ERROR", "<Attribute autoInsertTopicMode> is not value :" + autoInsertTopicMode);
		}
	}

	public boolean getUserRegister() {
		return this.userRegister;
	}

	public void setUserRegister(boolean userRegister) {
		this.userRegister = userRegister;
	}


	public ServiceName getInsertTopicMsgQueueServiceName()
	{
		return insertTopicMsgQueueServiceName;
	}

	public void setInsertTopicMsgQueueServiceName(ServiceName insertTopicMsgQueueServiceName)
	{
		this.insertTopicMsgQueueServiceName = insertTopicMsgQueueServiceName;
	}

	public ServiceName getUpdateMsgQueueServiceName()
	{
		return updateMsgQueueServiceName;
	}

	public void setUpdateMsgQueueServiceName(ServiceName updateMsgQueueServiceName)
	{
		this.updateMsgQueueServiceName = updateMsgQueueServiceName;
	}

	public ServiceName getSelectMsgQueueServiceName()
	{
		return selectMsgQueueServiceName;
	}

	public void setSelectMsgQueueServiceName(ServiceName selectMsgQueueServiceName)
	{
		this.selectMsgQueueServiceName = selectMsgQueueServiceName;
	}

	public ServiceName getDbcpServiceName() {
		return DbcpServiceName;
	}

	public void setDbcpServiceName(ServiceName dbcpServiceName) {
		DbcpServiceName = dbcpServiceName;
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
	 * The separator settings are stored only in ioUtil. toByteBuffer writes the fixed separator
	 * arrays from Constants.
	 */
	public void setColumnSeparator(String val) {
    ioUtil.setColumnSeparator(val);
  }
  public String getColumnSeparator() {
    return ioUtil.getColumnSeparatorString();
  }

  public void setRowSeparator(String val) {
    ioUtil.setRowSeparator(val);
  }
  public String getRowSeparator() {
    return ioUtil.getRowSeparatorString();
  }
	public void setCompanyCode(String code)	{	companyCode = code;	}
	public String getCompanyCode(String code)	{	return companyCode;	}

	/**
	 * Forwarded to ioUtil, which handles reads that return zero bytes.
	 */
	public void setZeroReadMaxCount(int zeroReadMaxCount) {
    ioUtil.setZeroReadMaxCount(zeroReadMaxCount);
  }
  public int getZeroReadMaxCount() {
    return ioUtil.getZeroReadMaxCount();
  }

  public void setZeroReadSleepTime(long zeroReadSleepTime) {
    ioUtil.setZeroReadSleepTime(zeroReadSleepTime);
  }
  public long getZeroReadSleepTime() {
    return ioUtil.getZeroReadSleepTime();
  }

  /**
   * Controls whether analyze dispatches ACKN messages to doAcknAction.
   */
  public void setUsedACKN(boolean usedACKN) {
	    this.usedACKN = usedACKN;
	  }
	  public boolean getUsedACKN() {
	    return this.usedACKN;
	  }

}
