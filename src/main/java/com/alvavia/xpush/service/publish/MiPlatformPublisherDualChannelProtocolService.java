/*
 * Runs the publisher side of a push protocol over NIO socket channels. Each analyze call reads one
 * XPMessage, decodes it, and routes it by header action to a handler. The handler finds, registers
 * or removes a MiPlatformPublisherServant in the ProtocolUser registry, keyed by a session ID that
 * ioUtil derives from the channel. An AUTH whose token matches no servant authenticates and
 * registers a control-channel servant, while a later AUTH carrying that servant's session ID
 * attaches its socket as the data channel. Every reply funnels into sendMessage(SocketChannel,
 * XPMessage). startService and setProtocolUser must both be called before analyze.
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

public class MiPlatformPublisherDualChannelProtocolService extends ServiceBase implements
        PublishProtocol {

    // ServiceName
    private final String MANAGER_NAME = "PushServer";
    private final String LOG_SERVICE_NAME = "Log";
    private final String PUBLISH_CONTAINER_FACTORY = "PublishContainerFactory";
    // --
    private long keepAlive = -1;

    /**
     * Required: startService throws IllegalArgumentException when this is still null, so it must
     * be set before the service starts.
     */
    private ServiceName authenticatorServiceName;
    /**
     * Resolved once in startService and then shared by every AUTH handling path and passed into
     * each new servant, so it is null until the service has started.
     */
    private Authenticator authenticator;

    private java.lang.String companyCode;
    /**
     * Holds the separator and zero-read settings that the setters below forward to it, and derives
     * the session ID and IP text for a channel; every handler relies on createSessionID returning
     * the same ID for the same channel.
     */
    private IOUtil ioUtil = new IOUtil();
    /**
     * Registry of servants keyed by session ID; analyze and every action handler call into it
     * without a null check, so it must be set before the first analyze call.
     */
    private ProtocolUser protocolUser;
    /**
     * Resolved in startService; the flush thread calls flushServantBuffer on it, so the thread is
     * only started after this lookup succeeds.
     */
    private TobePublishContainerFactoryService containerFactoryService = null;

    /**
     * Both buffering values start at -1, meaning buffering is off; their setters ignore
     * non-positive input, so each stays -1 unless a positive value is given, and each is copied
     * into every new servant.
     */
    protected int bufferingMaxDelay = -1; // buffering delay
    protected int bufferingMaxCount = -1; // buffering max count

    /**
     * Bounds applied by the buffering setters: delay is clamped into 100..1000, and count is
     * capped at 100 with no lower bound beyond being positive.
     */
    private static final int BUFFERING_DELAY_LOW_LIMIT = 100;
    private static final int BUFFERING_DELAY_HIGH_LIMIT = 1000;
    private static final int BUFFERING_COUNT_HIGH_LIMIT = 100;

    /**
     * Stays null unless startService found both buffering values positive; stopService checks for
     * null before stopping it.
     */
    private BufferingFlushThread bufferingFlushThread;
    /**
     * Passed as the timeout argument to every read in analyze and every write in write and
     * sendMessage.
     */
    private int timeOut = 30000;

    public MiPlatformPublisherDualChannelProtocolService() {

    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getTimeOut() {
        return this.timeOut;
    }

    public ServiceName getAuthenticatorServiceName() {
        return this.authenticatorServiceName;
    }

    public void setAuthenticatorServiceName(ServiceName name) {
        this.authenticatorServiceName = name;
    }

    public void setColumnSeparator(String s1) {
        ioUtil.setColumnSeparator(s1);
    }

    public String getColumnSeparator() {
        return ioUtil.getColumnSeparatorString();
    }

    public void setRowSeparator(String s1) {
        ioUtil.setRowSeparator(s1);
    }

    public String getRowSeparator() {
        return ioUtil.getRowSeparatorString();
    }

    public void setKeepAlive(long keepAlive) {
        this.keepAlive = keepAlive;
    }

    public long getKeepAlive() {
        return this.keepAlive;
    }

    public void setCompanyCode(String s1) {
        this.companyCode = s1;
    }

    public String getCompanyCode(String s1) {
        return this.companyCode;
    }

    /*
     * for zeroread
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
     * Non-positive input returns early and keeps the previous value. Out-of-range input is clamped
     * with a WARN log: 50 becomes 100, 5000 becomes 1000, and 300 is stored unchanged.
     */
    public void setBufferingMaxDelay(int bufferingMaxDelay) {
        if (bufferingMaxDelay <= 0) {
            return;
        }
        if (bufferingMaxDelay < BUFFERING_DELAY_LOW_LIMIT) {
            getLogger().write("WARN", "bufferingMaxDelay " + bufferingMaxDelay
                    + " lower than low limit" + BUFFERING_DELAY_LOW_LIMIT + ". set as "
                    + BUFFERING_DELAY_LOW_LIMIT);
            bufferingMaxDelay = BUFFERING_DELAY_LOW_LIMIT;
        } else if (bufferingMaxDelay > BUFFERING_DELAY_HIGH_LIMIT) {
            getLogger().write("WARN", "bufferingMaxDelay " + bufferingMaxDelay
                    + " larger than low limit" + BUFFERING_DELAY_HIGH_LIMIT + ". set as "
                    + BUFFERING_DELAY_HIGH_LIMIT);
            bufferingMaxDelay = BUFFERING_DELAY_HIGH_LIMIT;
        }
        this.bufferingMaxDelay = bufferingMaxDelay;
    }

    public int getBufferingMaxDealy() {
        return this.bufferingMaxDelay;
    }

    /**
     * Non-positive input is ignored; values above the limit are capped with a WARN log, so 250 is
     * stored as 100 while 40 is stored as 40.
     */
    public void setBufferingMaxCount(int bufferingMaxCount) {
        if (bufferingMaxCount <= 0) {
            return;
        }
        if (bufferingMaxCount > BUFFERING_COUNT_HIGH_LIMIT) {
            getLogger().write("WARN", "bufferingMaxCount " + bufferingMaxCount
                    + " larger than low limit" + BUFFERING_COUNT_HIGH_LIMIT + ". set as "
                    + BUFFERING_COUNT_HIGH_LIMIT);
            bufferingMaxCount = BUFFERING_COUNT_HIGH_LIMIT;
        }
        this.bufferingMaxCount = bufferingMaxCount;
    }

    public int getBufferingMaxCount() {
        return this.bufferingMaxCount;
    }

    /**
     * Resolves the authenticator first, then the container factory, and only afterwards starts the
     * flush thread, because the thread calls the factory as soon as it runs.
     */
    @Override
    public void startService() throws Exception {

        if (authenticatorServiceName == null) {
            throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");
        } else {
            authenticator =
                (Authenticator) ServiceManagerFactory.getServiceObject(authenticatorServiceName);
        }

        // The factory is looked up under the fixed name PushServer/PublishContainerFactory rather
        // than a configurable property.
        containerFactoryService =
            (TobePublishContainerFactoryService) ServiceManagerFactory
                    .getServiceObject(new ServiceName(MANAGER_NAME, PUBLISH_CONTAINER_FACTORY));

        // Buffering needs both values: setting only the delay or only the count leaves this false
        // and no flushing thread is started.
        if ((bufferingMaxDelay > 0) && (bufferingMaxCount > 0)) {
            bufferingFlushThread = new BufferingFlushThread();
            bufferingFlushThread.start();
        }

    }

    /**
     * Only clears the thread's running flag and does not join it, so the thread may still flush
     * once more after its current sleep, up to bufferingMaxDelay later.
     */
    @Override
    public void stopService() throws Exception {

        if (bufferingFlushThread != null) {
            bufferingFlushThread.stopRunning();
        }

    }

    public void setProtocolUser(ProtocolUser protocolUser) {
        this.protocolUser = protocolUser;
    }

    public ProtocolUser getProtocolUser() {
        return protocolUser;
    }

    /**
     * Reads and decodes one message but acts only on AUTH, handled by the two-argument
     * doAuthAction; any other action is decoded and then dropped without a reply.
     */
    public void analyze(SocketChannel socketChannel) throws IOException,
            ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

        // Computed before reading so every catch block below can eject whatever servant is
        // registered for this channel.
        String sessionId = ioUtil.createSessionID(socketChannel);
        XPMessage message = new XPMessage();
        int cnt = 0;
        try {
            try {
                // read header
                cnt = message.readMessage(socketChannel, timeOut);
                // A read count of zero is treated as a timeout; the inner try/finally clears the
                // message and then throws ProtocolMismatchException wrapping an
                // XPMessageTimeoutException.
                if (cnt == 0) {
                    try {
                        message = null;
                    } finally {
                        throw new ProtocolMismatchException("timeout",
                                new XPMessageTimeoutException());
                    }
                } else {
                    getLogger().write(
                            "DEBUG",
                            "publisher(" + ioUtil.getIpInfo(socketChannel) + ") : action="
                                    + message.getHeader().getActionString());
                }
            } catch (XPMessageFormatException e) {
                // Best-effort HEAD NG reply: a send failure here is swallowed so the format error
                // is still reported as ProtocolMismatchException, and no servant is ejected on
                // this path.
                try {
                    sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
                } catch (MessageSendException ee) {
                } finally {
                }
                throw new ProtocolMismatchException(e);
            } catch (XPMessageEOFException e) {
                // A remote end of stream ejects the servant and is rethrown as a plain
                // IOException, so callers see one exception type for a closed connection.
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw new IOException("connection closed by remote");
            } catch (IOException e) {
                // The remaining catches share one rule: eject the servant for this channel, then
                // rethrow the same exception unchanged.
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw (IOException) e;
            } catch (RuntimeException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw (RuntimeException) e;
            } catch (Error e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } finally {
            }
            try {
                // Decoding must run before getHeader().getAction() is checked, and failures thrown
                // by the handler are routed through the same eject-and-rethrow catches as read
                // failures.
                message.decompile();
                // Action DispatchByAction
                if (message.getHeader().getAction() == Constants.Action.AUTH) { // for normal
                    doAuthAction(message, socketChannel);
                }
            } catch (IOException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw (IOException) e;
            } catch (AnalyzeProcessException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw (AnalyzeProcessException) e;
            } catch (RuntimeException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw (RuntimeException) e;
            } catch (Error e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } finally {
            }
        } finally {
            message = null;
        }
    }

    /**
     * Full dispatcher used when a selection key is available: AUTH, ADDF, DELF, BYEC and KEEP each
     * have a handler, and any other action is decoded then ignored without a reply.
     */
    public void analyze(SelectionKey selectionKey, SocketChannel socketChannel) throws IOException,
            ProtocolMismatchException, MessageSendException, AnalyzeProcessException {

        String sessionId = ioUtil.createSessionID(socketChannel);
        XPMessage message = new XPMessage();
        int cnt = 0;
        try {
            try {
                // read header
                cnt = message.readMessage(socketChannel, timeOut);
                if (cnt == 0) {
                    try {
                        message = null;
                    } finally {
                        // As in the key-less variant, a zero-byte read becomes a
                        // ProtocolMismatchException wrapping a timeout.
                        throw new ProtocolMismatchException("timeout",
                                new XPMessageTimeoutException());
                    }
                } else {
                    getLogger().write(
                            "DEBUG",
                            "publisher(" + ioUtil.getIpInfo(socketChannel) + ") : action="
                                    + message.getHeader().getActionString());
                }
            } catch (XPMessageFormatException e) {
                try {
                    // The reply failure is ignored on purpose so the caller still receives the
                    // ProtocolMismatchException for the bad header.
                    sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
                } catch (MessageSendException ee) {
                } finally {
                }
                throw new ProtocolMismatchException(e);
            } catch (XPMessageEOFException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                // End of stream ejects the servant for this channel before it is turned into an
                // IOException.
                throw new IOException("connection closed by remote");
            } catch (IOException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw (IOException) e;
            } catch (RuntimeException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw (RuntimeException) e;
            } catch (Error e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } finally {
            }
            try {
                // Each branch compares the decoded action; the selection key is passed only to
                // AUTH and BYEC, since BYEC must cancel it.
                message.decompile();
                if (message.getHeader().getAction() == Constants.Action.AUTH) { // for normal
                    doAuthAction(message, selectionKey, socketChannel);
                } else if (message.getHeader().getAction() == Constants.Action.ADDF) { //add keys
                    doSubscribeAction(message, socketChannel);
                } else if (message.getHeader().getAction() == Constants.Action.DELF) { // remove keys
                    doUnsubscribeAction(message, socketChannel);
                } else if (message.getHeader().getAction() == Constants.Action.BYEC) { // bye
                    doByeAction(socketChannel, selectionKey);
                } else if (message.getHeader().getAction() == Constants.Action.KEEP) { // keep alive
                    doKeepAliveAction(socketChannel);
                }
            } catch (IOException e) {
                // Any failure from a handler, including AnalyzeProcessException for a missing
                // session, ejects the servant for this channel before rethrowing.
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw (IOException) e;
            } catch (AnalyzeProcessException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw (AnalyzeProcessException) e;
            } catch (RuntimeException e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw (RuntimeException) e;
            } catch (Error e) {
                protocolUser.ejectServant(sessionId, "e=" + e);
                throw e;
            } finally {
            }
        } finally {
            message = null;
        }
    }

    /**
     * Replies with action HEAD carrying two fields, NG followed by the reason; HEAD is not TYPE,
     * PUSH or DATA, so sendMessage writes it with writeMessage3.
     */
    protected void sendHeaderFail(SocketChannel socketChannel, String result)
            throws MessageSendException {
        XPMessage m = new XPMessage();
        m.setAction(Constants.Action.HEAD);
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_NG_STRING);
        data.addMessage(result);
        data.compile();
        m.addData(data);
        sendMessage(socketChannel, m);
    }

    /**
     * Takes the first data record and requires exactly two fields, id then token. A token equal to
     * a registered servant's ID attaches this socket as that servant's data channel; otherwise the
     * channel's own session ID either reuses an existing servant or authenticates and registers a
     * new one. Either way the client receives AUTH OK with a session ID, which it can send as the
     * token of a second connection.
     */
    protected void doAuthAction(XPMessage message, SocketChannel socketChannel)
            throws ProtocolMismatchException, IOException, MessageSendException,
            AnalyzeProcessException {

        getLogger().write("TRACE",
                "publisher(" + ioUtil.getIpInfo(socketChannel) + ") : new client connection");

        /*
         * pickup data
         */
        XPMessageData data = (XPMessageData) message.getDatas().get(0);
        // Exactly two fields are accepted: a record with one or three fields gets a HEAD NG with
        // the illegal-data reason and a ProtocolMismatchException.
        if ((data == null) || data.getMessages().size() != 2) {
            sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }

        String id = (String) data.getMessages().get(0); // id
        String authToken = (String) data.getMessages().get(1); // token
        String sessionName = null;

        getLogger().write(
                "DEBUG",
                "publisher(" + ioUtil.getIpInfo(socketChannel) + ") : id=" + id);

        // The token is looked up as a servant ID first; only when nothing matches is this
        // connection treated as a new control channel.
        MiPlatformPublisherServant subProvider =
            (MiPlatformPublisherServant) protocolUser.findServant(authToken.toString());
        String sessionId = null;

        // control channel creation
        if (subProvider == null) {
            // Same channel-derived ID that analyze uses for ejecting, so a servant registered here
            // is the one removed if this channel later fails.
            sessionId = ioUtil.createSessionID(socketChannel);
            MiPlatformPublisherServant provider =
                (MiPlatformPublisherServant) protocolUser.findServant(sessionId);

            if (provider == null) {
                UserProfile profile = null;
                /*
                 * create user profile
                 */
                try {
                    // A null profile is only logged; the servant below is still created with it
                    // and registered.
                    profile = authenticator.authenticate(id.toString(), authToken.toString());
                    if (profile == null) {
                        getLogger().write(
                                "WARN",
                                "publisher(" + ioUtil.getIpInfo(socketChannel)
                                        + ") : userProfile by authenticator is null");
                    }
                } catch (AuthenticateException e) {
                    getLogger().write(
                            "WARN",
                            "publisher(" + ioUtil.getIpInfo(socketChannel) + ") : auth failed. id="
                                    + id);
                    // AUTH NG is sent before throwing; analyze's catch then ejects any servant
                    // under this channel's session ID.
                    sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_FAIL_STRING);
                    throw new AnalyzeProcessException(e);
                } catch (AuthenticateSystemException e) {
                    getLogger().write(
                            "ERROR",
                            "publisher(" + ioUtil.getIpInfo(socketChannel)
                                    + ") : auth system error", e);
                    sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                    throw new AnalyzeProcessException(e);
                }

                /*
                 * create session
                 */
                MiPlatformPublisherServant servant =
                    new MiPlatformPublisherServant(socketChannel, authenticator, getLogger(),
                            profile, keepAlive);
                // ID and buffering settings are set before entryServant so the registered servant
                // is complete as soon as the registry holds it.
                servant.setId(sessionId);
                servant.setBufferingMaxDelay(this.bufferingMaxDelay);
                servant.setBufferingMaxCount(this.bufferingMaxCount);
                // A false return from entryServant means registration was refused; the client is
                // told the connection is limited and the session ID is reported in the exception.
                if (!protocolUser.entryServant(servant)) {
                    getLogger().write("WARN", "protocolUser : container is full");
                    sendAuthFail(socketChannel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
                    throw new AnalyzeProcessException("Could not entry : " + sessionId);
                }

                getLogger().write(
                        "DEBUG",
                        "publisher(" + servant.getAllIpInfo() + ") : auth success");
                getLogger().write(
                        "DEBUG",
                        "publisher(" + servant.getAllIpInfo()
                                + ") : control channel created with servant Id " + sessionId);
            }
            // If sessionId was already assinged( Session renewal )
            else {
                // An existing servant for this channel is reused without calling the authenticator
                // again, and its ID is returned in the OK reply.
                sessionId = provider.getId();
            }
        }
        else {
            // On the data-channel path the reply echoes the token back as the session ID, since
            // that token is the servant's ID.
            sessionId = authToken.toString();
            subProvider.setDataSocketChannel(socketChannel);
            // After the data channel is set, the servant's container selector is woken; the
            // key-based variant below does not make this call.
            subProvider.getContainer().executeSelectorWakeup();

            getLogger().write(
                    "DEBUG",
                    "publisher(" + subProvider.getAllIpInfo() + ") : data channel created "
                            + "for servantId " + authToken + ". control channel is "
                            + subProvider.getIpInfo());
        }

        // Every successful path ends here with AUTH OK plus the session ID chosen above.
        sendAuthOk(socketChannel, new String(sessionId));
    }

    /**
     * Same flow as the key-less doAuthAction, with one difference: attaching a data channel does
     * not call executeSelectorWakeup. The selection key parameter is not used in the body.
     */
    protected void doAuthAction(XPMessage message, SelectionKey selectionKey,
            SocketChannel socketChannel) throws ProtocolMismatchException, IOException,
            MessageSendException, AnalyzeProcessException {

        getLogger().write("TRACE",
                "publisher(" + ioUtil.getIpInfo(socketChannel) + ") : new client connection");

        /*
         * pickup data
         */
        XPMessageData data = (XPMessageData) message.getDatas().get(0);
        // Exactly two fields, id then token, are required before any servant lookup is done.
        if ((data == null) || data.getMessages().size() != 2) {
            sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }

        String id = (String) data.getMessages().get(0); // id
        String authToken = (String) data.getMessages().get(1); // token
        String sessionName = null;

        getLogger().write(
                "DEBUG",
                "publisher(" + ioUtil.getIpInfo(socketChannel) + ") : id=" + id);

        // A token matching a registered servant ID selects the data-channel branch.
        MiPlatformPublisherServant subProvider =
            (MiPlatformPublisherServant) protocolUser.findServant(authToken.toString());
        String sessionId = null;

        // control channel creation
        if (subProvider == null) {
            sessionId = ioUtil.createSessionID(socketChannel);
            MiPlatformPublisherServant provider =
                (MiPlatformPublisherServant) protocolUser.findServant(sessionId);

            if (provider == null) {
                UserProfile profile = null;
                /*
                 * create user profile
                 */
                try {
                    // Authentication happens only when neither the token nor this channel's
                    // session ID matches a servant.
                    profile = authenticator.authenticate(id.toString(), authToken.toString());
                    if (profile == null) {
                        getLogger().write(
                                "WARN",
                                "publisher(" + ioUtil.getIpInfo(socketChannel)
                                        + ") : userProfile by authenticator is null");
                    }
                } catch (AuthenticateException e) {
                    getLogger().write(
                            "WARN",
                            "publisher(" + ioUtil.getIpInfo(socketChannel) + ") : auth failed. id="
                                    + id);
                    sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_FAIL_STRING);
                    throw new AnalyzeProcessException(e);
                } catch (AuthenticateSystemException e) {
                    getLogger().write(
                            "ERROR",
                            "publisher(" + ioUtil.getIpInfo(socketChannel)
                                    + ") : auth system error", e);
                    sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                    throw new AnalyzeProcessException(e);
                }

                /*
                 * create session
                 */
                MiPlatformPublisherServant servant =
                    new MiPlatformPublisherServant(socketChannel, authenticator, getLogger(),
                            profile, keepAlive);
                servant.setId(sessionId);
                servant.setBufferingMaxDelay(this.bufferingMaxDelay);
                servant.setBufferingMaxCount(this.bufferingMaxCount);
                // Registration failure leads to AUTH NG with the connection-limited reason and an
                // AnalyzeProcessException.
                if (!protocolUser.entryServant(servant)) {
                    getLogger().write("WARN", "protocolUser : container is full");
                    sendAuthFail(socketChannel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
                    throw new AnalyzeProcessException("Could not entry : " + sessionId);
                }

                getLogger().write(
                        "DEBUG",
                        "publisher(" + servant.getAllIpInfo() + ") : auth success");
                getLogger().write(
                        "DEBUG",
                        "publisher(" + servant.getAllIpInfo()
                                + ") : control channel created with servant Id " + sessionId);
            }
            // If sessionId was already assinged( Session renewal )
            else {
                sessionId = provider.getId();
            }
        }
        else {
            // The data channel is attached to the existing servant found by token, and the token
            // is returned as the session ID.
            sessionId = authToken.toString();
            subProvider.setDataSocketChannel(socketChannel);
            getLogger().write(
                    "DEBUG",
                    "publisher(" + subProvider.getAllIpInfo() + ") : data channel created "
                            + "for servantId " + authToken + ". control channel is "
                            + subProvider.getIpInfo());
        }

        sendAuthOk(socketChannel, new String(sessionId));
    }

    /**
     * AUTH reply with two fields, NG and the reason string; sent before an authentication or
     * registration failure is thrown.
     */
    protected void sendAuthFail(SocketChannel socketChannel, String result)
            throws MessageSendException {
        XPMessage m = new XPMessage();
        m.setAction(Constants.Action.AUTH);
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_NG_STRING);
        data.addMessage(result);
        data.compile();
        m.addData(data);
        sendMessage(socketChannel, m);
    }

    /**
     * AUTH reply with two fields, OK and the session ID that identifies the servant.
     */
    protected void sendAuthOk(SocketChannel socketChannel, String sessionNme)
            throws MessageSendException {
        XPMessage m = new XPMessage();
        m.setAction(Constants.Action.AUTH);
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_OK_STRING);
        data.addMessage(sessionNme);
        data.compile();
        m.addData(data);
        sendMessage(socketChannel, m);
    }

    /**
     * Expects a record of the topic name followed by one or more message IDs, so at least two
     * fields; the servant is found by this channel's session ID. For fields news, a, b the topic
     * is news and the IDs added are a and b, after which the session is kept alive and ADDF OK is
     * sent.
     */
    protected void doSubscribeAction(XPMessage message, SocketChannel socketChannel)
            throws IOException, ProtocolMismatchException, MessageSendException,
            AnalyzeProcessException {

        /*
         * pickup data
         */
        XPMessageData data = (XPMessageData) message.getDatas().get(0);
        // A record with only the topic name, or none, is rejected with HEAD NG before any session
        // lookup.
        if ((data == null) || data.getMessages().size() < 2) {
            sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }

        String sessionId = ioUtil.createSessionID(socketChannel);
        MiPlatformPublisherServant servant =
            (MiPlatformPublisherServant) protocolUser.findServant(sessionId);
        // Without a servant for this channel the client gets ADDF NG with the no-session reason;
        // the thrown exception makes analyze eject by the same ID.
        if (servant == null) { // no session login failed to add
            sendAddFail(socketChannel, Constants.RESPONSE_NO_SESSION_STRING);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        List datas = data.getMessages();
        String topicName = (String) datas.get(0);

        // remaining fields are the message ids of the topic
        List keys = new ArrayList(datas.size() - 1);
        for (int i = 1; i < datas.size(); i++) {
            keys.add(datas.get(i));
            getLogger().write(
                    "DEBUG",
                    "publisher(" + ioUtil.getIpInfo(socketChannel) + ") : topic subscribed ("
                            + topicName + "," + (String) datas.get(i) + ")");
        }

        // Subscribing also counts as activity and refreshes the servant's keep-alive before the OK
        // reply is written.
        servant.addMessageId(topicName, keys);
        servant.keepAlive();
        sendAddOk(socketChannel);
    }

    /**
     * ADDF reply with two fields, NG and the reason.
     */
    protected void sendAddFail(SocketChannel socketChannel, String result)
            throws MessageSendException {
        XPMessage m = new XPMessage();
        m.setAction(Constants.Action.ADDF);
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_NG_STRING);
        data.addMessage(result);
        data.compile();
        m.addData(data);
        sendMessage(socketChannel, m);
    }

    /**
     * ADDF reply carrying a single OK field and no reason.
     */
    protected void sendAddOk(SocketChannel socketChannel) throws MessageSendException {
        XPMessage m = new XPMessage();
        m.setAction(Constants.Action.ADDF);
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_OK_STRING);
        data.compile();
        m.addData(data);
        sendMessage(socketChannel, m);
    }

    /**
     * Mirror of doSubscribeAction: the record is topic then IDs, and the IDs are removed from the
     * servant with removeKey. For fields news, a the ID a is removed from topic news, the session
     * is kept alive and DELF OK is sent.
     */
    protected void doUnsubscribeAction(XPMessage message, SocketChannel socketChannel)
            throws IOException, ProtocolMismatchException, MessageSendException,
            AnalyzeProcessException {

        /*
         * pickup data
         */
        XPMessageData data = (XPMessageData) message.getDatas().get(0);
        // At least the topic and one ID are required, otherwise HEAD NG and
        // ProtocolMismatchException.
        if ((data == null) || data.getMessages().size() < 2) {
            sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_DATA_STRING);
            throw new ProtocolMismatchException("Length of data record is illegal.");
        }

        String sessionId = ioUtil.createSessionID(socketChannel);
        MiPlatformPublisherServant servant =
            (MiPlatformPublisherServant) protocolUser.findServant(sessionId);
        // No servant for this channel leads to DELF NG with the no-session reason, then
        // AnalyzeProcessException.
        if (servant == null) { // no session login failed to add
            sendDelFail(socketChannel, Constants.RESPONSE_NO_SESSION_STRING);
            throw new AnalyzeProcessException("No session : " + sessionId);
        }

        List datas = data.getMessages();
        String topicName = (String) datas.get(0);

        // remaining fields are the message ids of the topic
        List keys = new ArrayList(datas.size() - 1);
        for (int i = 1; i < datas.size(); i++) {
            keys.add(datas.get(i));
            getLogger().write(
                    "DEBUG",
                    "publisher(" + ioUtil.getIpInfo(socketChannel) + ") : topic unsubscribed ("
                            + topicName + "," + (String) datas.get(i) + ")");
        }

        // Removal also refreshes the keep-alive before DELF OK is sent.
        servant.removeKey(topicName, keys);
        servant.keepAlive();
        sendDelOk(socketChannel);
    }

    /**
     * DELF reply with two fields, NG and the reason.
     */
    protected void sendDelFail(SocketChannel socketChannel, String result)
            throws MessageSendException {
        XPMessage m = new XPMessage();
        m.setAction(Constants.Action.DELF);
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_NG_STRING);
        data.addMessage(result);
        data.compile();
        m.addData(data);
        sendMessage(socketChannel, m);
    }

    /**
     * DELF reply carrying a single OK field.
     */
    protected void sendDelOk(SocketChannel socketChannel) throws MessageSendException {
        XPMessage m = new XPMessage();
        m.setAction(Constants.Action.DELF);
        XPMessageData data = new XPMessageData();
        data.addMessage(Constants.RESULT_OK_STRING);
        data.compile();
        m.addData(data);
        sendMessage(socketChannel, m);
    }

    /**
     * Ends a session without sending any reply. If no servant is registered for this channel the
     * call returns quietly, so a repeated BYEC is harmless; otherwise the servant is ejected first
     * and then the selection key is cancelled so the channel is no longer selected.
     */
    protected void doByeAction(SocketChannel socketChannel, SelectionKey selectionKey)
            throws IOException, ProtocolMismatchException, MessageSendException,
            AnalyzeProcessException {

        String s = ioUtil.createSessionID(socketChannel);

        MiPlatformPublisherServant servant =
            (MiPlatformPublisherServant) protocolUser.findServant(s);
        if (servant == null) { // already leave channel
            return;
        }

        protocolUser.ejectServant(s);
        selectionKey.cancel(); // if bye, exit
    }

    /**
     * Refreshes the servant's keep-alive and answers with a KEEP message; with no servant for this
     * channel it throws without sending a reply.
     */
    protected void doKeepAliveAction(SocketChannel socketChannel) throws IOException,
            ProtocolMismatchException, MessageSendException, AnalyzeProcessException {
        String s = ioUtil.createSessionID(socketChannel);
        MiPlatformPublisherServant servant =
            (MiPlatformPublisherServant) protocolUser.findServant(s);
        if (servant == null) {
            throw new AnalyzeProcessException("No session : " + s);
        }

        servant.keepAlive();
        sendKeepOk(socketChannel);
    }

    /**
     * The KEEP reply carries only the header and no data record.
     */
    protected void sendKeepOk(SocketChannel socketChannel) throws MessageSendException {
        XPMessage m = new XPMessage();
        m.setAction(Constants.Action.KEEP);
        sendMessage(socketChannel, m);
    }

    @Override
    public void sendMessage(Object obj, Object obj2) throws MessageSendException {

    }

    /**
     * Writes a raw string to the socket channel.
     * 
     * @param socketChannel
     *            the channel to write to
     * @param writeAll
     *            a string to write
     */
    @Override
    public void write(SocketChannel socketChannel, String writeAll) throws MessageSendException {
        // A null channel is logged and rejected before any bytes are produced.
        if (socketChannel == null) {
            getLogger()
                    .write("DEBUG",
                            "provider(" + ioUtil.getIpInfo(socketChannel) + ") : socket channel is null");
            throw new MessageSendException("null socket channel");
        }

        try {
            // The string is encoded with the platform default charset via getBytes; a negative
            // return from XPUtils.write means end of stream and is reported as
            // MessageSendException.
            int nRtn = XPUtils.write(socketChannel, ByteBuffer.wrap(writeAll.getBytes()), timeOut);
            if (nRtn < 0) {
                throw new MessageSendException(new XPMessageEOFException("end of stream"));
            }
        } catch (IOException e) {
            throw new MessageSendException(e);
        }
    }

    @Override
    public void sendReliabiltyMessage(Channel legNettyChannel, Object obj)
            throws MessageSendException {

    }

    @Override
    public void sendReliabiltyMessage(SocketChannel obj, Object obj2) throws MessageSendException {

    }

    /**
     * Resolves to the three-argument String overload of sendMessage, so action becomes the message
     * action and actionFlag becomes its single data field, or no data when actionFlag is null.
     */
    protected void writeMessage(SocketChannel channel, String action, String actionFlag)
            throws MessageSendException {
        sendMessage(channel, action, actionFlag);
    }

    /**
     * Common writer for every reply and push. TYPE, PUSH and DATA go through writeMessage2, all
     * other actions through writeMessage3. A negative return means end of stream, and format and
     * IO errors are all rethrown as MessageSendException so callers handle one exception type.
     */
    protected void sendMessage(SocketChannel channel, XPMessage message) throws MessageSendException {
        try {
            long ret = 0;
            // data-carrying actions are written with writeMessage2, the rest with writeMessage3
            if (message.getHeader().getAction() == Constants.Action.TYPE
                    || message.getHeader().getAction() == Constants.Action.PUSH
                    || message.getHeader().getAction() == Constants.Action.DATA) {
                ret = XPMessage.writeMessage2(channel, message, timeOut);
            }
            else {
                ret = XPMessage.writeMessage3(channel, message, timeOut);
            }
            if (ret < 0)
                throw new MessageSendException(new XPMessageEOFException("end of stream"));
        } catch (XPMessageFormatException e) {
            throw new MessageSendException(e);
        } catch (IOException e) {
            throw new MessageSendException(e);
        }
    }

    /**
     * Inner class reading the outer service's buffering delay and container factory. Each loop
     * flushes all servant buffers through the factory and then sleeps for bufferingMaxDelay, so
     * buffered data waits roughly at most one delay plus flush time.
     */
    public class BufferingFlushThread extends Thread {

        /**
         * Cleared only by stopRunning; the loop tests it once per flush-and-sleep cycle.
         */
        private boolean isRunning = true;

        public BufferingFlushThread() {}

        public void stopRunning() {
            this.isRunning = false;
        }

        @Override
        public void run() {
            // startService only creates the thread when the delay is positive, so this guard
            // matters only if the thread is started some other way.
            if (bufferingMaxDelay < 0) {
                return;
            }
            while (isRunning) {
                try {
                    containerFactoryService.flushServantBuffer();
                    // An interrupt only cuts the sleep short and the loop continues; stopping
                    // relies on the running flag alone.
                    sleep(bufferingMaxDelay);
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Builds one XPMessage from an action string and an optional payload. A null action produces a
     * KEEP message. A PublishableMessage adds its single data record, a PublishableMessageSet adds
     * one record per element in array order, and a null or other Publishable adds nothing. The
     * result goes through sendMessage(SocketChannel, XPMessage).
     */
    public void sendMessage(SocketChannel socketChannel, String actionColumn, Publishable publishable) throws MessageSendException {
        
        // A null channel is logged and rejected before any message is built.
        if (socketChannel == null) {
            getLogger()
                    .write("DEBUG",
                            "publisher(" + ioUtil.getIpInfo(socketChannel) + ") : socket channel is null");
            throw new MessageSendException("null socket channel");
        }

        PublishableMessage[] publishableMessages = null;
        XPMessage message = null;

        // The action string is handed to the XPMessage constructor; only a missing action falls
        // back to KEEP.
        if (actionColumn != null) {      
        	message = new XPMessage(actionColumn);
        } else {
        	message = new XPMessage();
        	message.setAction(Constants.Action.KEEP);
        }

        if (publishable != null) {

            if (publishable instanceof PublishableMessage) {                
                message.addData(((PublishableMessage) publishable).getData());
            }
            else if (publishable instanceof PublishableMessageSet) {
                // Each element contributes its data record in array order, so a set of three
                // messages is written as one XPMessage with three data records.
                publishableMessages =
                    ((PublishableMessageSet) publishable).getPublishableMessages();
                for (PublishableMessage pm : publishableMessages) {
                	message.addData(pm.getData());
                }
            }
        }
        
        sendMessage(socketChannel, message);
    }
    
    /**
     * Sends a message.
     * 
     * @param socketChannel
     *            the channel to send to
     * @param message
     *            an array of objects. 0 : action string 1 : publishable
     *            object(format is implementation-specific)
     */
    @Override
    public void sendMessage(SocketChannel socketChannel, Object message) throws MessageSendException {
        // Defaults so that a one-element array, or a null second element, sends a message with
        // only the action from element 0.
        String actionColumn = null;
        Publishable publishable = null;
        
        // The argument must be an Object[] whose element 0 is a String or null; any other shape
        // fails on the cast with ClassCastException rather than MessageSendException.
        Object[] pMessage = (Object[])message;
        actionColumn = (String) pMessage[0];

        if (pMessage.length >= 2) {
            if (pMessage[1] != null) {
                // Only Publishable payloads are passed on; a non-null element of any other type is
                // dropped and the message is sent without data.
                if (pMessage[1] instanceof Publishable) {
                    publishable = (Publishable) pMessage[1];
                }
                // a pushed message goes out under its own action: pMessage[0] is its topic type
                if (pMessage[1] instanceof PublishableMessage) {
                    // For a PublishableMessageSet, element 0 stays the action; only a single
                    // message has its action taken from its own data record.
                    XPMessageData data = ((PublishableMessage) pMessage[1]).getData();
                    actionColumn = data.getActionString(data.getAction());
                }
            }
        }
        // A null action reaching here, for example from a null element 0 with no single message,
        // becomes a KEEP message in the overload called.
        sendMessage(socketChannel, actionColumn, publishable);
    }


    /**
     * Sends one XPMessage with the given action; a non-null body becomes a single data field,
     * while a null body sends the header with no data record.
     */
    public void sendMessage(SocketChannel socketChannel, String actionFlag, String message) throws MessageSendException {
    	XPMessage m = new XPMessage(actionFlag);
        XPMessageData data = new XPMessageData();
        if (message != null) {
        	data.addMessage(message);
            data.compile();
            m.addData(data);
        }
        sendMessage(socketChannel, m);
    }
    
}
