/*
 * Serves the push protocol for publisher clients on NIO socket channels: each analyze call reads
 * one framed XPMessage, checks it and dispatches by action to authentication, subscribe,
 * unsubscribe, goodbye or keep-alive handlers, each of which answers with a framed reply.
 * Per-connection state lives in servants registered with the ProtocolUser under a session ID
 * derived from the channel. Authentication creates and registers the servant, and the other
 * handlers look it up and reject the request when none exists. Replies are built by toByteBuffer
 * and written with the configured timeout, under a lock on the channel object. startService must
 * run before analyze, because it resolves the authenticator and the container factory, and it
 * starts a periodic buffer-flush thread when both buffering limits are positive.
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

import io.netty.channel.Channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;

public class MiPlatformPublisherSingleChannelProtocolService extends ServiceBase
		implements PublishProtocol {

	/**
	 * Manager and service names that startService combines to look up the publish container
	 * factory.
	 */
	private final String MANAGER_NAME = "PushServer";
	private final String LOG_SERVICE_NAME = "Log";
	private final String PUBLISH_CONTAINER_FACTORY = "PublishContainerFactory";
	
	/**
	 * Must be set before startService, which throws IllegalArgumentException when it is null.
	 */
	private ServiceName authenticatorServiceName;
	private Authenticator authenticator;

	/**
	 * Heartbeat interval handed unchanged to every servant created on authentication; -1 is the
	 * value when nothing is configured.
	 */
	private long keepAlive = -1;
	/**
	 * Single value returned by getCompanyCode whatever client ID is passed.
	 */
	private String companyCode;

	// IOUtilクラスインスタンス生成
	private IOUtil ioUtil = new IOUtil();

	/**
	 * Registry of servants keyed by session ID; every handler below reads or changes it, so it
	 * must be set before analyze is called.
	 */
	private ProtocolUser protocolUser;
	
	/**
	 * Resolved in startService and used only by the flush thread.
	 */
	private TobePublishContainerFactoryService containerFactoryService = null;
	
	/**
	 * -1 means not configured; the setter keeps accepted values within 100..1000, and the flush
	 * thread also uses this value as its sleep interval.
	 */
	protected int bufferingMaxDelay = -1;
	
	/**
	 * -1 means not configured; the setter caps accepted values at 100, and the value is copied
	 * into each new servant.
	 */
	protected int bufferingMaxCount = -1;
	
	/**
	 * Clamping bounds applied by the two buffering setters.
	 */
	private static final int BUFFERING_DELAY_LOW_LIMIT = 100;
	private static final int BUFFERING_DELAY_HIGH_LIMIT = 1000;
	private static final int BUFFERING_COUNT_HIGH_LIMIT = 100;
	
	private BufferingFlushThread bufferingFlushThread;
	
	/**
	 * Timeout passed to every read and write this class makes on a channel; defaults to 30000.
	 */
	private int timeOut = 30000;
	
	public void setTimeOut(int timeOut){
		this.timeOut = timeOut;
	}
	
	public int getTimeOut(){
		return this.timeOut;
	}

	/**
	 * Authenticator名を取得する。
	 * @return Authenticator名
	 */
	public ServiceName getAuthenticatorServiceName() {
		return authenticatorServiceName;
	}

	/**
	 * Authenticator名を設定する。
	 * @param serviceName
	 *            Authenticator名
	 */
	public void setAuthenticatorServiceName(ServiceName serviceName) {
		authenticatorServiceName = serviceName;
	}

	/**
	 * Message項目区分子を設定する。<br>
	 * <p>
	 * 
	 * @param separator
	 *            項目区分子
	 */
	public void setColumnSeparator(String separator) {
		ioUtil.setColumnSeparator(separator);
	}

	/**
	 * Message項目区分子を取得する。
	 * 
	 * @return String Message項目区分子
	 */
	public String getColumnSeparator() {
		return ioUtil.getColumnSeparatorString();
	}

	/**
	 * Message行区分子を設定する。<br>
	 * 
	 * @param separator
	 *            行区分子
	 */
	public void setRowSeparator(String separator) {
		ioUtil.setRowSeparator(separator);
	}

	/**
	 * Message行区分子を取得する。<br>
	 * 
	 * @return String Message行区分子
	 */
	public String getRowSeparator() {
		return ioUtil.getRowSeparatorString();
	}

	/**
	 * Heartbeatの間隔(mil sec)を設定する。
	 * 
	 * @param msec
	 */
	public void setKeepAlive(long msec) {
		keepAlive = msec;
	}

	/**
	 * Heartbeatの間隔(mil sec)を取得する。
	 * 
	 * @return
	 */
	public long getKeepAlive() {
		return keepAlive;
	}

	/**
	 * 会社コードを設定する。<br>
	 * 
	 * @param companyCode
	 *            会社コード
	 */
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	/**
	 * 会社コードを取得する。<br>
	 * 
	 * @param clientId
	 *            クライアントID
	 * @return String 会社コード
	 */
	public String getCompanyCode(String clientId) {
		// The clientId argument is ignored; every caller gets the one configured code.
		return companyCode;
	}

	/**
	 * 0byteRead最大リトライ回数を設定する。<br>
	 * <p>
	 * 
	 * @param count
	 *            0byteRead最大リトライ回数
	 */
	public void setZeroReadMaxCount(int count) {
		this.ioUtil.setZeroReadMaxCount(count);
	}

	/**
	 * 0byteRead最大リトライ回数を取得する。<br>
	 * 
	 * @return int 0byteRead最大リトライ回数
	 */
	public int getZeroReadMaxCount() {
		return this.ioUtil.getZeroReadMaxCount();
	}

	/**
	 * 0byteReadリトライ時のスレッドスリープ時間を設定する。単位はmsec<br>
	 * <p>
	 * 
	 * @param msec
	 *            0byteReadリトライ時のスレッドスリープ時間
	 */
	public void setZeroReadSleepTime(long msec) {
		this.ioUtil.setZeroReadSleepTime(msec);
	}

	/**
	 * 0byteReadリトライ時のスレッドスリープ時間を取得する。 単位 msec<br>
	 * <p>
	 * 
	 * @return long 0byteReadリトライ時のスレッドスリープ時間
	 */
	public long getZeroReadSleepTime() {
		return this.ioUtil.getZeroReadSleepTime();
	}

	/**
	 * バッファのデータを強制的に書き出す最大時間（ミリ秒）を設定する。<br>
	 * 
	 * @param msec
	 *            バッファのデータを強制的に書き出す最大時間（ミリ秒）
	 */
	public void setBufferingMaxDelay(int msec) {
		// Zero or negative input is ignored and leaves the previous value, so with the default -1
		// buffering stays off.
		if (msec <= 0) {
			return;
		}
		// Out-of-range values are clamped with a warning: 50 becomes 100, 5000 becomes 1000, and
		// 500 is kept as is.
		if (msec < BUFFERING_DELAY_LOW_LIMIT) {
			getLogger().write(
					"WARN",
					"bufferingMaxDelay " + msec
							+ " lower than low limit"
							+ BUFFERING_DELAY_LOW_LIMIT + ". set as "
							+ BUFFERING_DELAY_LOW_LIMIT);
			msec = BUFFERING_DELAY_LOW_LIMIT;
		} else if (msec > BUFFERING_DELAY_HIGH_LIMIT) {
			getLogger().write(
					"WARN",
					"bufferingMaxDelay " + msec
							+ " larger than low limit"
							+ BUFFERING_DELAY_HIGH_LIMIT + ". set as "
							+ BUFFERING_DELAY_HIGH_LIMIT);
			msec = BUFFERING_DELAY_HIGH_LIMIT;
		}
		this.bufferingMaxDelay = msec;
	}

	/**
	 * バッファのデータを強制的に書き出す最大時間（ミリ秒）を取得する。<br>
	 * 
	 * @return int バッファのデータを強制的に書き出す最大時間（ミリ秒）
	 */
	public int getBufferingMaxDealy() {
		return this.bufferingMaxDelay;
	}

	/**
	 * バッファのデータを強制的に書き出す最大個数を設定する。<br>
	 * 〜100個
	 * @param count
	 *            バッファのデータを強制的に書き出す最大個数
	 */
	public void setBufferingMaxCount(int count) {
		// Zero or negative input is ignored; anything above 100 is clamped, so 250 becomes 100
		// while 40 is kept.
		if (count <= 0) {
			return;
		}
		if (count > BUFFERING_COUNT_HIGH_LIMIT) {
			getLogger().write(
					"WARN",
					"bufferingMaxCount " + count
							+ " larger than low limit"
							+ BUFFERING_COUNT_HIGH_LIMIT + ". set as "
							+ BUFFERING_COUNT_HIGH_LIMIT);
			count = BUFFERING_COUNT_HIGH_LIMIT;
		}
		this.bufferingMaxCount = count;
	}

	/**
	 * バッファのデータを強制的に書き出す最大個数を取得する。<br>
	 * 
	 * @return int バッファのデータを強制的に書き出す最大個数
	 */
	public int getBufferingMaxCount() {
		return this.bufferingMaxCount;
	}

	/**
	 * サービスを開始する。<br>
	 * <p>
	 * 
	 * @exception Exception
	 *                サービスの開始に失敗した場合
	 */
	public void startService() throws Exception {

		// Fails fast, because every AUTH request depends on the authenticator resolved just below.
		if (this.authenticatorServiceName == null) {
			throw new IllegalArgumentException(
					"AuthenticatorServiceName must be specified.");
		}

		// 認証用サービス取得
		this.authenticator = (Authenticator) ServiceManagerFactory
				.getServiceObject(this.authenticatorServiceName);

		
		// The factory is looked up by the fixed manager and service names rather than a
		// configurable one.
		this.containerFactoryService = 
				(TobePublishContainerFactoryService)ServiceManagerFactory.getServiceObject(
						new ServiceName(MANAGER_NAME, PUBLISH_CONTAINER_FACTORY));
		
		// Both buffering setters must be called before start; if either limit is still unset, no
		// flush thread runs.
		if(bufferingMaxDelay > 0 && bufferingMaxCount > 0){
			bufferingFlushThread = new BufferingFlushThread();
			bufferingFlushThread.start();
		}
	}

	/**
	 * サービスを停止する。<br>
	 * <p>
	 */
	public void stopService() throws Exception {
		// Only clears the thread's flag, so the thread exits after it finishes its current flush
		// and sleep.
		if (bufferingFlushThread != null) {
			bufferingFlushThread.stopRunning();
		}
	}

	/**
	 * PublishProtocolのコンテナを設定する。<br>
	 * <p>
	 * 
	 * @param protocolUser
	 *            ProtocolUserのコンテナ
	 */
	public void setProtocolUser(ProtocolUser protocolUser) {
		this.protocolUser = protocolUser;
	}

	public ProtocolUser getProtocolUser() {
		return this.protocolUser;
	}

	/**
	 * Returns true only when a servant is registered for this channel and its closing flag is set;
	 * channels with no session ID or no servant yet report false, so their messages are still
	 * processed.
	 */
	protected boolean closing(SocketChannel channel) {
		String sessionId = ioUtil.createSessionID(channel);
		if (sessionId == null)
			return false;
		
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)this.protocolUser.findServant(sessionId);
		if(servant == null)
			return false;

		return servant.closing.get();
	}

	/**
	 * MessageをAnalyzeする。
	 * 
	 * @param channel
	 * @throws IOException 
	 * @throws ProtocolMismatchException 
	 * @throws MessageSendException 
	 * @throws AnalyzeProcessException 
	 */
	public void analyze(SocketChannel channel) throws IOException,
			ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

		// 連結をクローズ中の場合、処理しない
		if (closing(channel)) {
			return;
		}

		// This single-argument form reads one message and handles only AUTH; other actions are
		// read but ignored.
		XPMessage message = null;
		String sessionId = ioUtil.createSessionID(channel);

		message = new XPMessage();
		// A return of 0 from readMessage is treated as a timeout and reported as a protocol
		// mismatch, without ejecting the servant.
		try {
			// header
			if (message.readMessage(channel, timeOut) == 0) {
				throw new ProtocolMismatchException("timeout", new XPMessageTimeoutException());
			}

			getLogger().write(
					"DEBUG",
					"publisher("
							+ ioUtil.getIpInfo(channel)
							+ ") : action="
							+ message.getHeader().getActionString());

		} catch (XPMessageFormatException e) {
			// 不正フォーマットの時は変換エラーとする
			try {
				// The HEAD NG reply is best effort: a failure to send it is dropped, so the format
				// error is what reaches the caller.
				sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
			} catch (MessageSendException sendError) {
			}
			throw new ProtocolMismatchException(e);
		} catch (XPMessageEOFException e) {
			// End of stream means the remote side closed; the servant is ejected and the condition
			// is reported as a plain IOException.
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw new IOException("connection closed by remote");
		} catch (IOException e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		} catch (RuntimeException e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		} catch (Error e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		}

		// From here on, each failure caught below ejects the session's servant before it is
		// rethrown, so a broken request leaves no registered servant behind.
		try {

			// Decompile.
			message.decompile();
			// 規定外のversionの場合は、メッセージPostしない
			if (message.getVersion() != 1) {
				
				// A version other than 1 gets an AUTH NG reply in version-2 framing, and the
				// method returns without ejecting the servant or closing the channel.
				this.sendAuthFailVersion2(channel, Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING);

				getLogger().write(
						"WARN",
						"publisher(" + ioUtil.getIpInfo(channel)
								+ ") : Bad Version=" + message.getVersion() + "("
								+ Constants.RESPONSE_PROTOCOL_VERSION_ERROR_STRING + ")");

				return;
			}
			// Any action other than AUTH is dropped silently in this variant.
			if (message.getHeader().getAction() == Constants.Action.AUTH) {
				doAuthAction(message, channel);
			}
		} catch (IOException e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		} catch (AnalyzeProcessException e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		} catch (RuntimeException e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		} catch (Error e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		}
	}
	/**
	 * MessageをAnalyzeする。
	 * 
	 * @param key
	 * @param channel
	 * @throws MessageSendException
	 * @throws AnalyzeProcessException 
	 * @throws ProtocolMismatchException 
	 * @throws IOException 
	 */
	public void analyze(SelectionKey key, SocketChannel channel) throws IOException,
			ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

		// 連結をクローズ中の場合、処理しない
		if (closing(channel)) {
			return;
		}

		// This form, used with a selector key, dispatches every supported action, and it does not
		// check the protocol version.
		XPMessage message = null;
		String sessionId = ioUtil.createSessionID(channel);

		message = new XPMessage();
		try {
			// header
			synchronized (channel) {
				if (message.readMessage(channel, timeOut) == 0) {
					throw new ProtocolMismatchException("timeout", new XPMessageTimeoutException());
				}
			}

			getLogger().write(
					"DEBUG",
					"publisher("
							+ ioUtil.getIpInfo(channel)
							+ ") : action="
							+ message.getHeader().getActionString());

		} catch (XPMessageFormatException e) {
			// 不正フォーマットの時は変換エラーとする
			try {
				sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
			} catch (MessageSendException sendError) {
			}
			throw new ProtocolMismatchException(e);
		} catch (XPMessageEOFException e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw new IOException("connection closed by remote");
		} catch (IOException e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		} catch (RuntimeException e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		} catch (Error e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		}

		try {

			// Decompile.
			message.decompile();
			
			// Dispatch by header action; an action that matches none of these branches is consumed
			// without a reply.
			if (message.getHeader().getAction() == Constants.Action.AUTH) {
				doAuthAction(message, key, channel);
			}
			else if    (message.getHeader().getAction() == Constants.Action.ADDF) {
				doSubscribeAction(message, channel);
			}
			else if (message.getHeader().getAction() == Constants.Action.DELF) {
				doUnsubscribeAction(message, channel);
			}
			else if (message.getHeader().getAction() == Constants.Action.BYEC) {
				doByeAction(channel, key);
			}
			else if (message.getHeader().getAction() == Constants.Action.KEEP) {
				doKeepAliveAction(channel);
			}
		} catch (IOException e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		} catch (AnalyzeProcessException e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		} catch (RuntimeException e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		} catch (Error e) {
			protocolUser.ejectServant(sessionId, "e=" + e);
			throw e;
		}
	}

	protected void sendHeaderFail(SocketChannel channel, String resultMessage)
			throws MessageSendException {

		// Replies with a HEAD frame whose single data record holds the NG marker followed by the
		// reason string.
		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.HEAD);

		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_NG_STRING);
		data.addMessage(resultMessage);
		data.compile();

		message.addData(data);

		synchronized (channel) {
			sendMessage(channel, message);
		}
	}

	protected void doAuthAction(XPMessage message, SocketChannel channel) throws ProtocolMismatchException, IOException,
			MessageSendException, AnalyzeProcessException {

		getLogger().write(
				"TRACE",
				"publisher(" + ioUtil.getIpInfo(channel) + ") : new client connection");

		// An AUTH payload must be one data record with exactly two fields, the client ID first and
		// the auth token second.
		XPMessageData data = (XPMessageData) message.getDatas().get(0);

		if (data == null || data.getMessages().size() != 2) {
			sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
			throw new ProtocolMismatchException("Length of data record is illegal.");
		}

		String id = (String) data.getMessages().get(0);
		String authToken = (String) data.getMessages().get(1);
		String sessionId = ioUtil.createSessionID(channel);

		getLogger().write(
				"DEBUG",
				"publisher("
						+ ioUtil.getIpInfo(channel)
						+ ") : id="
						+ id);

		// 同じチャネルで既に認証済みの場合はservantを再生成しない
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)this.protocolUser.findServant(sessionId);
		// When a servant already exists for this channel, authentication is skipped and the same
		// session ID is sent back, so repeating AUTH on one connection is harmless.
		if (servant == null) {

			UserProfile userProfile = null;
			try {
				// Each authenticator failure is turned into an AUTH NG reply with its own reason
				// string, and then into an AnalyzeProcessException, which analyze answers by
				// ejecting the session.
				userProfile = authenticator.authenticate(id.toString(),
						authToken.toString());
				// A null profile is only logged; the servant is still created and registered with
				// it.
				if (userProfile == null) {
					getLogger().write(
							"WARN",
							"publisher("
									+ ioUtil.getIpInfo(channel)
									+ ") : userProfile by authenticator is null");
				}
			} catch (AuthenticateException e) {
				getLogger()
						.write("WARN",
								"publisher("
										+ ioUtil.getIpInfo(channel)
										+ ") : auth failed. id=" + id);
				sendAuthFail(channel, Constants.RESPONSE_AUTH_FAIL_STRING);
				throw new AnalyzeProcessException(e);
			} catch (AuthenticateSystemException e) {
				getLogger().write(
						"ERROR",
						"publisher(" + ioUtil.getIpInfo(channel)
								+ ") : auth system error", e);
				sendAuthFail(channel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
				throw new AnalyzeProcessException(e);
			}

			// The servant takes this channel, the authenticator, the heartbeat interval and both
			// buffering limits, and its ID is the channel-derived session ID.
			servant = new MiPlatformPublisherServant2(channel, authenticator,
					getLogger(), userProfile, keepAlive);
			servant.setId(sessionId);
			
			servant.setBufferingMaxDelay(this.bufferingMaxDelay);
			servant.setBufferingMaxCount(this.bufferingMaxCount);

			// A false result from entryServant means the container refused the servant; the client
			// receives the connection-limit reason before the exception ends the request.
			if (!protocolUser.entryServant(servant)) {
				// entryServantに失敗した場合
				getLogger().write("WARN",
						"protocolUser : container is full");

				sendAuthFail(channel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
				throw new AnalyzeProcessException("Could not entry : "
						+ sessionId);
			}
			getLogger().write("DEBUG",
					"publisher(" + servant.getAllIpInfo() + ") : auth success");
			getLogger().write(
					"DEBUG",
					"publisher(" + servant.getAllIpInfo()
							+ ") : channel created with servant Id "
							+ sessionId);
		}

		// The selector wakeup on the servant's container runs before the AUTH OK reply is written,
		// for new and existing servants alike.
		servant.getContainer().executeSelectorWakeup();
		
		// The OK reply carries the session ID, which is derived from the channel, so it is the
		// same value on every AUTH sent over one connection.
		sendAuthOk(channel, new String(sessionId));
	}
	
	/**
	 * Follows the same steps as the two-argument form above; the key parameter is not read in this
	 * body.
	 */
	protected void doAuthAction(XPMessage message, SelectionKey key, SocketChannel channel) throws ProtocolMismatchException, IOException,
			MessageSendException, AnalyzeProcessException {

		getLogger().write(
				"TRACE",
				"publisher(" + ioUtil.getIpInfo(channel) + ") : new client connection");

		XPMessageData data = (XPMessageData) message.getDatas().get(0);

		if (data == null || data.getMessages().size() != 2) {
			sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
			throw new ProtocolMismatchException("Length of data record is illegal.");
		}

		String id = (String) data.getMessages().get(0);
		String authToken = (String) data.getMessages().get(1);
		String sessionId = ioUtil.createSessionID(channel);

		getLogger().write(
				"DEBUG",
				"publisher("
						+ ioUtil.getIpInfo(channel)
						+ ") : id="
						+ id);

		// 同じチャネルで既に認証済みの場合はservantを再生成しない
		MiPlatformPublisherServant2 servant = (MiPlatformPublisherServant2)this.protocolUser.findServant(sessionId);
		if (servant == null) {

			UserProfile userProfile = null;
			try {
				userProfile = authenticator.authenticate(id.toString(),
						authToken.toString());
				if (userProfile == null) {
					getLogger().write(
							"WARN",
							"publisher("
									+ ioUtil.getIpInfo(channel)
									+ ") : userProfile by authenticator is null");
				}
			} catch (AuthenticateException e) {
				getLogger()
						.write("WARN",
								"publisher("
										+ ioUtil.getIpInfo(channel)
										+ ") : auth failed. id=" + id);
				sendAuthFail(channel, Constants.RESPONSE_AUTH_FAIL_STRING);
				throw new AnalyzeProcessException(e);
			} catch (AuthenticateSystemException e) {
				getLogger().write(
						"ERROR",
						"publisher(" + ioUtil.getIpInfo(channel)
								+ ") : auth system error", e);
				sendAuthFail(channel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
				throw new AnalyzeProcessException(e);
			}

			servant = new MiPlatformPublisherServant2(channel, authenticator,
					getLogger(), userProfile, keepAlive);
			servant.setId(sessionId);
			
			servant.setBufferingMaxDelay(this.bufferingMaxDelay);
			servant.setBufferingMaxCount(this.bufferingMaxCount);

			if (!protocolUser.entryServant(servant)) {
				// entryServantに失敗した場合
				getLogger().write("WARN",
						"protocolUser : container is full");

				sendAuthFail(channel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
				throw new AnalyzeProcessException("Could not entry : "
						+ sessionId);
			}
			getLogger().write("DEBUG",
					"publisher(" + servant.getAllIpInfo() + ") : auth success");
			getLogger().write(
					"DEBUG",
					"publisher(" + servant.getAllIpInfo()
							+ ") : channel created with servant Id "
							+ sessionId);
		}
		
		servant.getContainer().executeSelectorWakeup();
		
		sendAuthOk(channel, new String(sessionId));
	}

	protected void sendAuthFail(SocketChannel channel, String resultMessage)
			throws MessageSendException {

		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.AUTH);

		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_NG_STRING);
		data.addMessage(resultMessage);
		data.compile();

		message.addData(data);

		synchronized (channel) {
			sendMessage(channel, message);
		}
	}
	
	/**
	 * Builds the frame by hand instead of through toByteBuffer, so the header size can be set with
	 * setSizeVersion2; with a 20-byte data record the size becomes 4 + 20 + 1 = 25.
	 */
	protected void sendAuthFailVersion2(SocketChannel channel, String resultMessage)
			throws MessageSendException {

		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.AUTH);

		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_NG_STRING);
		data.addMessage(resultMessage);
		data.compile();

		message.addData(data);
		
		ByteBuffer byteBuffer = null;
		XPMessageHeader header = message.getHeader();
		List<XPMessageData> datas = message.getDatas();

		int action_size = 4;
		XPMessageData dt = datas.get(0);
		int size = action_size + dt.getSize(false, false);
		size++;
		
		if(header.getAction() == Constants.Action.AUTH){
			header.setSizeVersion2(size, Constants.ACTION_AUTH);
		}
		
		// Same layout as toByteBuffer: header, then data, then terminator, in a buffer of
		// header.size() plus 6 bytes.
		byteBuffer = ByteBuffer.allocate(header.size() + 6);
		header.writeTo(byteBuffer);


		if(dt != null){
			dt.writeTo(byteBuffer, false, false);
		}

		byteBuffer.put(Constants.TERMINATOR_ARRAY);
		byteBuffer.flip();

		// End of stream and timeout become MessageSendException, but an IOException is only
		// printed, so analyze goes on to log the bad version and return normally.
		try {
			long count = XPUtils.write(channel, byteBuffer, timeOut);
			
			if (count < 0) {
				throw new MessageSendException(new XPMessageEOFException("end of stream"));
			}
			if (count == 0) {
				throw new MessageSendException(new XPMessageTimeoutException("timeout"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The OK reply to AUTH has two fields, the OK marker and the session ID.
	 */
	protected void sendAuthOk(SocketChannel channel, String sessionId)
			throws MessageSendException {

		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.AUTH);

		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_OK_STRING);
		data.addMessage(sessionId);
		data.compile();

		message.addData(data);

		synchronized (channel) {
			sendMessage(channel, message);
		}
	}

	/**
	 * ADDF payload: the first field is the topic and every later field is a subscription key, so
	 * ["news","a","b"] subscribes keys a and b under news.
	 */
	protected void doSubscribeAction(XPMessage message, SocketChannel channel) throws IOException,
			ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

		if (closing(channel)) {
			return;
		}

		XPMessageData data = (XPMessageData) message.getDatas().get(0);

		// At least one key is required; a record with only a topic gets a HEAD NG reply and a
		// protocol mismatch.
		if (data == null || data.getMessages().size() < 2) {
			
			sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
			throw new ProtocolMismatchException("Length of data record is illegal.");
		}

		String sessionId = ioUtil.createSessionID(channel);
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant)this.protocolUser.findServant(sessionId);
		// Subscribing before AUTH gets an ADDF NG reply with the no-session reason, and the thrown
		// exception makes analyze eject the session.
		if (servant == null) {
			// No authAction done.
			sendAddFail(channel, Constants.RESPONSE_NO_SESSION_STRING);
			throw new AnalyzeProcessException("No session : " + sessionId);
		}

		List<?> messages = data.getMessages();

		String topic = (String) messages.get(0);

		List<String> subKeys = new ArrayList<String>(messages.size() - 1);
		for (int i = 1; i < messages.size(); i++) {
			subKeys.add((String)messages.get(i));

			getLogger().write(
					"DEBUG",
					"publisher(" + ioUtil.getIpInfo(channel)
							+ ") : topic subscribed (" + topic + ","
							+ messages.get(i) + ")");
		}

		// Registers the keys, refreshes the servant's keep-alive and only then confirms, so a
		// failure in either call means no OK reply is sent.
		servant.addMessageId(topic, subKeys);
		servant.keepAlive();

		sendAddOk(channel);
	}

	protected void sendAddFail(SocketChannel channel, String resultMessage)
			throws MessageSendException {

		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.ADDF);

		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_NG_STRING);
		data.addMessage(resultMessage);
		data.compile();

		message.addData(data);

		synchronized (channel) {
			sendMessage(channel, message);
		}
	}

	protected void sendAddOk(SocketChannel channel) throws MessageSendException {

		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.ADDF);

		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_OK_STRING);
		data.compile();

		message.addData(data);

		synchronized (channel) {
			sendMessage(channel, message);
		}
	}

	/**
	 * Mirror of doSubscribeAction: same payload shape and checks, but it removes the keys and
	 * replies with DELF frames.
	 */
	protected void doUnsubscribeAction(XPMessage message, SocketChannel channel) throws IOException,
			ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

		if (closing(channel)) {
			return;
		}

		XPMessageData data = (XPMessageData) message.getDatas().get(0);

		if (data == null || data.getMessages().size() < 2) {
			sendHeaderFail(channel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
			throw new ProtocolMismatchException(
					"Length of data record is illegal.");
		}

		String sessionId = ioUtil.createSessionID(channel);
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
		if (servant == null) {
			// No authAction done.
			sendDelFail(channel, Constants.RESPONSE_NO_SESSION_STRING);
			throw new AnalyzeProcessException("No session : " + sessionId);
		}

		List<?> messages = data.getMessages();

		String topic = (String) messages.get(0);

		List<String> subKeys = new ArrayList<String>(messages.size() - 1);
		for (int i = 1; i < messages.size(); i++) {
			subKeys.add((String)messages.get(i));

			getLogger().write(
					"DEBUG",
					"publisher(" + ioUtil.getIpInfo(channel)
							+ ") : topic unsubscribed (" + topic + ","
							+ messages.get(i) + ")");
		}

		servant.removeKey(topic, subKeys);
		servant.keepAlive();

		sendDelOk(channel);
	}

	protected void sendDelFail(SocketChannel channel, String resultMessage)
			throws MessageSendException {

		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.DELF);

		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_NG_STRING);
		data.addMessage(resultMessage);
		data.compile();

		message.addData(data);

		synchronized (channel) {
			sendMessage(channel, message);
		}
	}

	protected void sendDelOk(SocketChannel channel) throws MessageSendException {

		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.DELF);

		XPMessageData data = new XPMessageData();
		data.addMessage(Constants.RESULT_OK_STRING);
		data.compile();

		message.addData(data);

		synchronized (channel) {
			sendMessage(channel, message);
		}
	}

	/**
	 * Sends no reply; an unauthenticated BYEC returns silently and leaves the key registered.
	 */
	protected void doByeAction(SocketChannel channel, SelectionKey key) throws IOException, ProtocolMismatchException,
			MessageSendException, AnalyzeProcessException {

		if (closing(channel)) {
			return;
		}

		String sessionId = ioUtil.createSessionID(channel);
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
		if (servant == null) {
			// No authAction done.
			return;
		}

		// The servant is ejected before the key is cancelled, so the session is gone from the
		// registry before the channel leaves the selector.
		this.protocolUser.ejectServant(sessionId);
		
		key.cancel();
	}

	/**
	 * Unlike subscribe and unsubscribe, a missing session gets no NG reply here, only the
	 * exception.
	 */
	protected void doKeepAliveAction(SocketChannel channel) throws IOException, ProtocolMismatchException,
			MessageSendException, AnalyzeProcessException {

		if (closing(channel)) {
			return;
		}

		String sessionId = ioUtil.createSessionID(channel);
		MiPlatformPublisherServant servant = (MiPlatformPublisherServant)protocolUser.findServant(sessionId);
		if (servant == null) {
			throw new AnalyzeProcessException("No session : " + sessionId);
		}
		servant.keepAlive();

		this.sendKeepOk(channel);
	}

	/**
	 * A KEEP reply has no data; toByteBuffer forces its size field to 1.
	 */
	protected void sendKeepOk(SocketChannel channel) throws MessageSendException {

		XPMessage message = new XPMessage();

		message.setAction(Constants.Action.KEEP);

		synchronized (channel) {
			sendMessage(channel, message);
		}
	}

	protected void writeMessage(SocketChannel channel, String action, String message) throws MessageSendException {
		sendMessage(channel, action, message);
		return;
	}
	
	/**
	 * A write count below zero means end of stream and zero means timeout; both, as well as
	 * framing and I/O errors, surface as MessageSendException.
	 */
	protected void sendMessage(SocketChannel channel, XPMessage message) throws MessageSendException {
		
		try {
			long count = XPUtils.write(channel, toByteBuffer(message), timeOut);
			if (count < 0) {
				throw new MessageSendException(new XPMessageEOFException("end of stream"));
			}
			if (count == 0) {
				throw new MessageSendException(new XPMessageTimeoutException("timeout"));
			}
		} catch (XPMessageFormatException e) {
			throw new MessageSendException(e);
		} catch (IOException e) {
			throw new MessageSendException(e);
		}
		
	}
	
	/**
	 * Computes the header size field per action, allocates header.size() plus 6 bytes, writes
	 * header and payload, appends the terminator and flips the buffer so it is ready to write.
	 */
	public ByteBuffer toByteBuffer(XPMessage message) throws XPMessageFormatException {
		
		ByteBuffer byteBuffer = null;
		int action_size = 4;
		int size = action_size;
		XPMessageHeader header = message.getHeader();
		List<XPMessageData> datas = message.getDatas();
		
		switch (header.getAction()) {
		case HEAD:
		// Size is 4 for the action, plus the first record's length, plus 1: a 10-byte record gives
		// 15, and anything above 999999 is rejected.
		case AUTH: {
			size += datas.get(0).getSize(false, false);
			size++;

			if (size > 999999)
				throw new XPMessageFormatException("maximum message size exceeded");
			header.setSize(size);

			byteBuffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(byteBuffer);

			XPMessageData data = datas.get(0);

			if (data != null) {
				data.writeTo(byteBuffer, false, false);
			}

			break;
		}
		case DATA:
		// Size counts only the records with their separators: records of 10 and 20 bytes give
		// 10+1+20+1-1 = 31, since there is one separator fewer than records. The action bytes are
		// not counted.
		case PUSH: {
			size = 0;
			for (XPMessageData dt : datas) {
				size += dt.getSize(true, true);
				size++;
			}
			size--;

			if (size > 999999)
				throw new XPMessageFormatException("maximum message size exceeded");
			header.setSize(size);

			byteBuffer = ByteBuffer.allocate(header.size() + 6);
			// Only the first 6 bytes of the header array are copied, and each record is written
			// with writeToSingle, with a row separator between records but none after the last.
			byteBuffer.put(header.array(), 0, 6);

			for (int i = 0; i < datas.size(); i++) {
				datas.get(i).writeToSingle(byteBuffer, true, true);
				if (i < datas.size() - 1) {
					byteBuffer.put(Constants.ROW_SEPARATOR_ARRAY);
				}
			}

			break;
		}
		case ADDF:
		case DELF: {
			size += datas.get(0).getSize(false, false);
			size++;

			if (size > 999999)
				throw new XPMessageFormatException("maximum message size exceeded");
			header.setSize(size);

			byteBuffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(byteBuffer);

			XPMessageData data = datas.get(0);

			if (data != null) {
				data.writeTo(byteBuffer, false, false);
			}

			break;
		}
		case TYPE: {
			// Starts from the 4 action bytes and adds each record plus 1: records of 10 and 20
			// bytes give 4+11+21 = 36.
			for (XPMessageData dt : datas) {
				size += dt.getSize(false, false);
				size++;
			}

			if (size > 999999)
				throw new XPMessageFormatException("maximum message size exceeded");

			header.setSize(size);

			byteBuffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(byteBuffer);

			for (int i = 0; i < datas.size(); i++) {
				datas.get(i).writeTo(byteBuffer, false, false);
				if (i < datas.size() - 1) {
					byteBuffer.put(Constants.ROW_SEPARATOR_ARRAY);
				}
			}

			break;
		}
		case KEEP: {
			// KEEP and BYEC carry no data, so their size fields are fixed at 1 and 5 whatever the
			// header held before.
			if (header.size() != 1) {
				header.setSize(1);
			}

			byteBuffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(byteBuffer);
			break;
		}
		case BYEC: {
			if (header.size() != 5) {
				header.setSize(5);
			}

			byteBuffer = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(byteBuffer);
			break;
		}
		}
		
		// Every listed action ends its frame with the terminator bytes.
		if(byteBuffer != null){
			byteBuffer.put(Constants.TERMINATOR_ARRAY);
		}
		byteBuffer.flip();
		
		return byteBuffer;
	}

	/**
	 * メッセージをPostする。
	 * 
	 * @param channel
	 * @param action
	 * @param message
	 * @throws MessageSendException
	 */
	public void sendMessage(SocketChannel channel, String action, Publishable message) throws MessageSendException {

		// A null channel is logged and rejected before any frame is built, so the caller handles
		// the error.
		if (channel == null) {
			getLogger().write(
					"DEBUG",
					"publisher(" + ioUtil.getIpInfo(channel)
							+ ") : socket channel is null");
			throw new MessageSendException("null socket channel");// 呼び出し側でエラー整理させる。
		}

		XPMessage xpmessage = null;
		// A null action produces a KEEP frame.
		if (action != null) {
			xpmessage = new XPMessage(action);
		}
		else {
			xpmessage = new XPMessage();
			xpmessage.setAction(Constants.Action.KEEP);
		}

		// A single message adds one record; a set adds all of its records, in order, to one frame.
		// A null message, or any other Publishable type, sends the frame with no data.
		if (message != null) {

			if (message instanceof PublishableMessage) {
				XPMessageData data = ((PublishableMessage)message).getData();
				xpmessage.addData(data);
			}
			else if (message instanceof PublishableMessageSet) {
				PublishableMessageSet set = (PublishableMessageSet)message;

				PublishableMessage[] messages = set
						.getPublishableMessages();

				for (PublishableMessage pme : messages) {
					XPMessageData data = pme.getData();
					xpmessage.addData(data);
				}
			}
		}

		sendMessage(channel, xpmessage);
	}
	
	/**
	 * These three overloads have empty bodies and send nothing.
	 */
	public void sendReliabiltyMessage(Channel channel, Object publishable) throws MessageSendException{}

	public void sendReliabiltyMessage(SocketChannel channel, Object publishable) throws MessageSendException{}
	
	public void sendMessage(Object channel, Object publishable) throws MessageSendException{}
	
	@Override
	public void sendMessage(SocketChannel channel, Object o) throws MessageSendException {
		
		// The argument is an Object[] whose second element is the payload; the first element is
		// only passed along in the recursion.
		Object[] objs = (Object[])o;
		// Each message in a set is resent through this same method, so it goes out as a separate
		// frame carrying its own action.
		if (objs[1] instanceof PublishableMessageSet) { // a frame carries one message: send a set message by message
			for (PublishableMessage m : ((PublishableMessageSet)objs[1]).getPublishableMessages()) {
				sendMessage(channel, new Object[] {objs[0], m});
			}
			return;
		}
		String action = null;
		XPMessageData data = ((PublishableMessage)objs[1]).getData();
		// The frame's action is taken from the message's own data record, not from the caller.
		action = data.getActionString(data.getAction());
		
		Publishable message = null;
		
		// The payload is attached only when the record has byte fields; otherwise the frame goes
		// out with the action and no data.
		if(objs.length >= 2 && objs[1] != null && data.getByteFields() != null){
			if(objs[1] instanceof Publishable){
				message = (Publishable)objs[1];
			}
		}
		
		sendMessage(channel, action, message);
	}
	

	/**
	 * メッセージをPostする。
	 * 
	 * @param channel
	 * @param action
	 * @param message
	 * @throws MessageSendException
	 */
	public void sendMessage(SocketChannel channel, String action, String message)
			throws MessageSendException {

		// A null message sends a frame with the action only, because the empty record is never
		// added.
		XPMessage xpmessage = new XPMessage(action);
		XPMessageData messageData = new XPMessageData();
		if (message != null) {
			messageData.addMessage(message);
			messageData.compile();
			xpmessage.addData(messageData);
		}
		sendMessage(channel, xpmessage);
	}

	/**
	 * 文字列をそのままチャネルへ送信する。
	 * 
	 * @param channel
	 * @param message
	 * @exception MessageSendException
	 *                メッセージの送信に失敗した場合
	 */
	public void write(SocketChannel channel, String message) throws MessageSendException {
		if (channel == null) {
			getLogger().write(
					"DEBUG",
					"provider(" + ioUtil.getIpInfo(channel)
							+ ") : socket channel is null");
			throw new MessageSendException("null socket channel");// 呼び出し側でエラー整理させる。
		}
		try {
			// Sends the string's bytes in the platform default charset, with no framing or
			// terminator, and the write count is not examined.
			XPUtils.write(channel, ByteBuffer.wrap(message.getBytes()), timeOut);
		} catch (IOException e) {
			throw new MessageSendException(e);
		}
	}
	
	/**
	 * Background loop that flushes every servant buffer through the container factory and then
	 * sleeps for bufferingMaxDelay, so buffered data waits at most about one interval plus the
	 * flush time.
	 */
	public class BufferingFlushThread extends Thread {

		/**
		 * Checked once per loop, so a stop takes effect only after the current flush and sleep.
		 */
		private boolean isRunning = true;

		public BufferingFlushThread(){
			
		}
		
		/**
		 * treadを終了する。
		 */
		public void stopRunning() {
			isRunning = false;
		}

		/**
		 * threadを動作する。<br>
		 */
		public void run() {

			// Guards against an unset delay, since sleep would throw on a negative value.
			if(bufferingMaxDelay < 0){
				return;
			}
			
			while (isRunning) {
				// An interrupt only cuts the sleep short; the loop keeps running until stopRunning
				// clears the flag.
				try {
					
					containerFactoryService.flushServantBuffer();
					sleep(bufferingMaxDelay);
					
				} catch (InterruptedException e) {
				}
			}
		}

	}

}
