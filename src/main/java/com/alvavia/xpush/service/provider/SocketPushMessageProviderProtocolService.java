/*
 * Implements the socket protocol for clients that provide messages. For each readable channel,
 * analyze reads one framed XPMessage, logs its raw bytes and dispatches on its action to handlers
 * that authenticate, register or eject servants held by the protocol user, hand messages to it and
 * reply on the same channel. Sessions are keyed by an id that ioUtil derives from the channel, so
 * each handler recomputes it instead of taking one from the client. When a node manager is
 * configured, pushed messages are also published to other nodes, and messages from them arrive on
 * a Hazelcast topic through onMessage. startService must run before analyze, because it resolves
 * the authenticator and the optional queues and subscribes the topic.
 */
package com.alvavia.xpush.service.provider;

import com.hazelcast.core.ITopic;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.io.ProtocolUser;
import com.alvavia.xpush.fw.service.auth.AuthenticateException;
import com.alvavia.xpush.fw.service.auth.AuthenticateSystemException;
import com.alvavia.xpush.fw.service.auth.Authenticator;
import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.provider.NodePushMessage;
import com.alvavia.xpush.fw.service.provider.PushMessageProvider;
import com.alvavia.xpush.fw.service.publish.PublishProtocol;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.fw.service.publish.PublishableMessageSet;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessage;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.message.XPMessageEOFException;
import com.alvavia.xpush.message.XPMessageFormatException;
import com.alvavia.xpush.message.XPUtils;
import com.alvavia.xpush.service.node.hazel.NodeManagerService;
import com.alvavia.xpush.service.notification.NotificationBuilderService;
import com.alvavia.xpush.service.notification.NotificationQueueService;
import com.alvavia.xpush.service.repository.RepositoryQueueService;

import io.netty.channel.Channel;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.List;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.core.ServiceManagerFactory;
import jp.ossc.nimbus.core.ServiceName;
import jp.ossc.nimbus.service.publish.AnalyzeProcessException;
import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;

/**
 * The Class SocketPushMessageProviderProtocolService.
 *
 *
 */
public class SocketPushMessageProviderProtocolService
    extends ServiceBase
    implements PublishProtocol,
    MessageListener<NodePushMessage>
{
    /** The keep alive. */
    private long keepAlive = -1;

    /** The time out. */
    private int timeOut = 30000;

    /** The maximum message size; not checked when not positive. */
    private int messageSize = -1;

    /** The authenticator service name. */
    private ServiceName authenticatorServiceName;

    /** The authenticator. */
    private Authenticator authenticator;

    /** The i o util. */
    private IOUtil ioUtil;

    /** The protocol user. */
    private ProtocolUser protocolUser;

    /** The insert msg queue service name. */
    private ServiceName insertMsgQueueServiceName = null;

    /** The insert msg queue service. */
    private RepositoryQueueService insertMsgQueueService = null;

    /**
     * topic
     */
    ITopic<NodePushMessage> topic;

    /**
     * nodeManager object
     */
    NodeManagerService nodeManagerService;
    /**
     * Optional; when set, startService resolves it into nodeManagerService and subscribes this
     * object to the node's topic, which turns on publishToNode and onMessage.
     */
    ServiceName nodeManagerServiceName;

    private ServiceName mobileNotificationServiceName = null;

    private NotificationBuilderService mobileNotificationService = null;

    /**
     * Optional; when set, startService resolves the queue that MONT messages are pushed to,
     * replacing any instance given through setNotificationQueueService.
     */
    private ServiceName notificationQueueServiceName;

    private NotificationQueueService notificationQueueService;

    /**
     * Gets the authenticator service name.
     *
     * @return the authenticator service name
     */
    public ServiceName getAuthenticatorServiceName()
    {
        return authenticatorServiceName;
    }

    /**
     * Sets the authenticator service name.
     *
     * @param authenticatorServiceName
     *            the new authenticator service name
     */
    public void setAuthenticatorServiceName(ServiceName authenticatorServiceName)
    {
        this.authenticatorServiceName = authenticatorServiceName;
    }

    /**
     * Gets the message queue service name.
     *
     * @return the message queue service name
     */
    public ServiceName getInsertMsgQueueServiceName()
    {
        return insertMsgQueueServiceName;
    }

    /**
     * Sets the message queue service name.
     *
     * @param insertMsgQueueServiceName
     *            the new message queue service name
     */
    public void setInsertMsgQueueServiceName(ServiceName insertMsgQueueServiceName)
    {
        this.insertMsgQueueServiceName = insertMsgQueueServiceName;
    }

    /**
     * Gets the node manager service name.
     *
     * @return NodeManagerServiceName
     */
    public ServiceName getNodeManagerServiceName()
    {
        return nodeManagerServiceName;
    }

    /**
     * Sets the node manager service name.
     *
     * @param nodeManagerServiceName
     *            the NodeManagerServiceName to set
     */
    public void setNodeManagerServiceName(ServiceName nodeManagerServiceName)
    {
        this.nodeManagerServiceName = nodeManagerServiceName;
    }

    /**
     * @return the mobileNotificationServiceName
     */
    public ServiceName getMobileNotificationServiceName()
    {
        return mobileNotificationServiceName;
    }

    /**
     * @param mobileNotificationServiceName
     *            the mobileNotificationServiceName to set
     */
    public void setMobileNotificationServiceName(ServiceName mobileNotificationServiceName)
    {
        this.mobileNotificationServiceName = mobileNotificationServiceName;
    }

    /**
     * Sets the time out.
     *
     * @param timeOut
     *            The timeOut to set.
     */
    public void setTimeOut(int timeOut)
    {
        this.timeOut = timeOut;
    }

    /**
     * Retrieves the time out.
     *
     * @return Returns the timeOut.
     */
    public int getTimeOut()
    {
        return timeOut;
    }

    /**
     * Keep alive set.
     *
     * @param keepAlive
     *            The keepAlive to set.
     */
    public void setKeepAlive(long keepAlive)
    {
        this.keepAlive = keepAlive;
    }

    /**
     * @return Returns the keepAlive.
     */
    public long getKeepAlive()
    {
        return keepAlive;
    }

    /**
     * Gets the maximum message size.
     *
     * @return message size.
     */
    public int getMessageSize()
    {
        return messageSize;
    }

    /**
     * Sets the maximum message size.
     *
     * @param messageSize
     */
    public void setMessageSize(int messageSize)
    {
        this.messageSize = messageSize;
    }

    /**
     * Sets the zero read max count.
     *
     * @param zeroReadMaxCount
     *            The zeroReadMaxCount to set.
     */
    public void setZeroReadMaxCount(int zeroReadMaxCount)
    {
        // ioUtil is created in the constructor, so this and the other zero-read accessors can be
        // called during configuration, before startService.
        ioUtil.setZeroReadMaxCount(zeroReadMaxCount);
    }

    /**
     * Retrieves the zero read max count.
     *
     * @return Returns the zeroReadMaxCount.
     */
    public int getZeroReadMaxCount()
    {
        return ioUtil.getZeroReadMaxCount();
    }

    /**
     * Sets the zero read sleep time.
     *
     * @param zeroReadSleepTime
     *            The zeroReadSleepTime to set.
     */
    public void setZeroReadSleepTime(long zeroReadSleepTime)
    {
        ioUtil.setZeroReadSleepTime(zeroReadSleepTime);
    }

    /**
     * Retrieves the zero read sleep time.
     *
     * @return Returns the zeroReadSleepTime.
     */
    public long getZeroReadSleepTime()
    {
        return ioUtil.getZeroReadSleepTime();
    }

    public NotificationQueueService getNotificationQueueService()
    {
        return notificationQueueService;
    }

    public void setNotificationQueueService(NotificationQueueService notificationQueueService)
    {
        this.notificationQueueService = notificationQueueService;
    }

    public ServiceName getNotificationQueueServiceName()
    {
        return notificationQueueServiceName;
    }

    public void setNotificationQueueServiceName(ServiceName notificationQueueServiceName)
    {
        this.notificationQueueServiceName = notificationQueueServiceName;
    }

    /**
     * Instantiates a new socket push message provider protocol service.
     */
    public SocketPushMessageProviderProtocolService()
    {
        // Created here rather than in startService so the delegating zero-read setters work as
        // soon as the object exists.
        ioUtil = new IOUtil();
    }

    /**
     * Sets the protocol user.
     *
     * @param protocolUser
     *            the new protocol user
     */
    @Override
    public void setProtocolUser(ProtocolUser protocolUser)
    {
        // The cast means only a SocketPushMessageProviderService is accepted; any other
        // ProtocolUser fails here with a ClassCastException.
        this.protocolUser = (SocketPushMessageProviderService)protocolUser;
    }

    /**
     * Start service.
     *
     * @throws Exception
     *             the exception
     */
    @Override
    public void startService()
        throws Exception
    {
        // The authenticator is the only required dependency: without its name the service refuses
        // to start, and doAuthAction would have nothing to call.
        if (authenticatorServiceName == null)
            throw new IllegalArgumentException("AuthenticatorServiceName must be specified.");

        authenticator = (Authenticator)ServiceManagerFactory.getServiceObject(authenticatorServiceName);

        // The insert queue is optional; when it stays null, every RELI request is answered with a
        // failure in doReceiveReliMessage.
        if (insertMsgQueueServiceName != null)
            insertMsgQueueService = (RepositoryQueueService)ServiceManagerFactory
                .getServiceObject(insertMsgQueueServiceName);

        if (nodeManagerServiceName != null)
        {
            // Assigned before addTopic, which reads this field to find both the Hazelcast instance
            // and the topic name.
            this.nodeManagerService = (NodeManagerService)ServiceManagerFactory.getServiceObject(nodeManagerServiceName);
            
            addTopic();

        }

        if (notificationQueueServiceName != null)
        {
            setNotificationQueueService((NotificationQueueService)ServiceManagerFactory.getServiceObject(notificationQueueServiceName));
        }

    }

    /**
     * Empty body, so calls to this overload have no effect.
     */
    @Override
    public void sendMessage(Object body, Object priority)
        throws MessageSendException
    {}

    /**
     * Turns body into an action string and an optional body string and sends them through
     * writeMessage; an XPMessage argument selects the protected overload instead, because that
     * signature is more specific.
     */
    @Override
    public void sendMessage(SocketChannel socketChannel, Object body)
        throws MessageSendException
    {
        String message[] = new String[2];

        if (body != null)
        {
            // An array carries the action in element 0 and the body in element 1, with non-strings
            // converted through toString; for example {"PUSH", 5} gives action "PUSH" and body
            // "5".
            if (body instanceof Object[])
            {
                Object[] bodyObj = (Object[])body;

                if (bodyObj.length > 0 && bodyObj[0] != null)
                {
                    if (bodyObj[0] instanceof String)
                        message[0] = (String)bodyObj[0];
                    else
                        message[0] = new String(bodyObj[0].toString());
                }
                if (bodyObj.length > 1)
                {
                    if (bodyObj[1] != null)
                    {
                        if (bodyObj[1] instanceof String)
                            message[1] = (String)bodyObj[1];
                        else
                            message[1] = new String(bodyObj[1].toString());
                    }
                }
                else
                {
                    // A one-element array gives an action with no body, so writeMessage sends the
                    // message without a data section.
                    message[1] = null;
                }
            }
            else
            {
                // A non-array body is taken as the action alone and cast to String; a null body
                // leaves both entries null.
                message[0] = (String)body;
                message[1] = null;
            }
        }

        writeMessage(socketChannel, message[0], message[1]);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.alvavia.xpush.fw.service.publish.PublishProtocol#analyze(java.nio.channels.SelectionKey,
     * java.nio.channels.SocketChannel)
     */
    @Override
    public void analyze(SelectionKey key, SocketChannel socketChannel)
        throws IOException,
        ProtocolMismatchException,
        MessageSendException,
        AnalyzeProcessException,
        ConnectionClosedException
    {
        // create sessionid
        String servantId = ioUtil.createSessionID(socketChannel);

        // XPMessage readMessage
        XPMessage xpMessage = readMessage(socketChannel, servantId);

        // log for data size
        byte[] originData = xpMessage.getOriginalData();
        // The raw bytes are logged as text and as hex before being cleared below, so this logging
        // has to stay ahead of setNullOriginalData.
        if (originData != null)
        {
            getLogger().write(
                "INFO",
                "[Provider] SessionID=" + ioUtil.getIpInfo(socketChannel) + ", Action="
                    + xpMessage.getHeader().getActionString() + ", String=[" + new String(originData) + "]" + ", Hex=["
                    + byteArrayToHex(originData) + "]");
        }

        // The raw bytes are not needed once they have been logged, and everything after this point
        // works only on the parsed header and data.
        xpMessage.setNullOriginalData();

        // Set the time receiving a message
        xpMessage.setRecvTimeMilisec(System.currentTimeMillis());

        // readMessage has already ejected the servant on read failures, so only messages that
        // parsed reach dispatch.
        distribute(key, socketChannel, servantId, xpMessage);
    }

    /**
     * Renders bytes as space-separated two-digit lowercase hex, returning null for null or empty
     * input; for example {0x0A, (byte)0xFF} gives "0a ff".
     */
    public static String byteArrayToHex(byte[] ba)
    {
        if (ba == null || ba.length == 0)
            return null;

        StringBuffer hs = new StringBuffer(ba.length * 2);
        String hexNumber;

        for (int x = 0; x < ba.length; x++)
        {
            if (x != 0)
                hs.append(" ");
            // Masking with 0xff keeps negative bytes positive, and the leading "0" plus the
            // two-character substring pad single digits, so 0x0A becomes "0a" rather than "a".
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
            hs.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return hs.toString();
    }

    /**
     * Empty body: this variant without a SelectionKey does no reading or dispatching.
     */
    @Override
    public void analyze(SocketChannel channel)
        throws IOException,
        ProtocolMismatchException,
        MessageSendException,
        AnalyzeProcessException,
        ConnectionClosedException
    {}

    /**
     * Distribute.
     *
     * @param key
     *            the key
     * @param socketChannel
     *            the socket channel
     * @param servantId
     *            the servant id
     * @param xpMsg
     *            the xp msg
     * @throws AnalyzeProcessException
     *             the analyze process exception
     * @throws ProtocolMismatchException
     *             the protocol mismatch exception
     */
    public void distribute(SelectionKey key, SocketChannel socketChannel, String servantId, XPMessage xpMsg)
        throws AnalyzeProcessException,
        ProtocolMismatchException
    {
        // Each listed failure below ejects the servant for this session before being rethrown, so
        // a bad request ends the session as well as the request; checked exceptions thrown by
        // handlers other than these two types are not caught.
        try
        {
            Constants.Action action = xpMsg.getHeader().getAction();

            switch (action)
            {
                case AUTH:
                {
                    xpMsg.decompile();
                    doAuthAction(xpMsg, socketChannel);
                    break;
                }

                case PUSH:
                {
                    // PUSH, RELI and MONT require an existing session, which checkSession
                    // enforces; AUTH creates the session, and KEEP does its own lookup.
                    checkSession(socketChannel, servantId);
                    doReceivePushMessage(xpMsg, socketChannel);
                    break;
                }

                case BYEC:
                {
                    // BYEC ejects the servant and cancels the selection key, so no further reads
                    // are dispatched for this channel.
                    doByeAction(socketChannel, key);
                    break;
                }

                case KEEP:
                {
                    doKeepAliveAction(socketChannel);
                    break;
                }

                case RELI:
                {
                    checkSession(socketChannel, servantId);
                    doReceiveReliMessage(xpMsg, socketChannel, servantId);
                    break;
                }

                case MONT:
                {
                    checkSession(socketChannel, servantId);
                    doMobilNotiMessage(xpMsg, socketChannel);
                    break;
                }
                default:
                    // An unknown action is reported to the client with a header NG response before
                    // the exception makes the catch below eject the session.
                    sendHeaderFail(socketChannel, Constants.RESPONSE_NO_ENTRY_STRING);
                    throw new AnalyzeProcessException();

            }
        }
        catch (AnalyzeProcessException e)
        {
            protocolUser.ejectServant(servantId, "e=" + e);
            throw e;
        }
        catch (RuntimeException e)
        {
            protocolUser.ejectServant(servantId, "e=" + e);
            throw e;
        }
        catch (Error e)
        {
            protocolUser.ejectServant(servantId, "e=" + e);
            throw e;
        }
        catch (ProtocolMismatchException e)
        {
            protocolUser.ejectServant(servantId, "e=" + e);
            throw e;
        }
    }

    /**
     * A missing session is logged and raised as AnalyzeProcessException, which distribute catches
     * to eject and rethrow.
     */
    private void checkSession(SocketChannel socketChannel, String servantId)
        throws AnalyzeProcessException
    {
        if (protocolUser.findServant(servantId) == null)
        {
            getLogger().write("WARN",
                "provider(" + ioUtil.getIpInfo(socketChannel) + ") : no session. servantId=" + servantId);
            throw new AnalyzeProcessException("No session : " + servantId);
        }
    }

    /**
     * Subscribes to a topic named after this node's own address info, so messages that other nodes
     * publish to this node reach onMessage.
     */
    private void addTopic()
    {
        topic = nodeManagerService.getHazelcastService().getHazelInstance().getTopic(nodeManagerService.getMyInetInfo());
        topic.addMessageListener(this);
    }

    @Override
    public void destroyService()
        throws Exception
    {
        super.destroyService();
    }

    @Override
    public void sendReliabiltyMessage(SocketChannel channel, Object body)
        throws MessageSendException
    {}

    /**
     * Sends a plain string using the platform's default charset; a null channel is refused, and a
     * negative return from XPUtils.write is reported as end of stream.
     */
    @Override
    public void write(SocketChannel channel, String body)
        throws MessageSendException
    {

        if (channel == null)
        {
            getLogger().write("DEBUG", "provider(" + ioUtil.getIpInfo(channel) + ") : socket channel is null");
            throw new MessageSendException("null socket channel");
        }
        ByteBuffer cResBuffer = ByteBuffer.wrap(body.getBytes());

        try
        {
            long ret = XPUtils.write(channel, cResBuffer, timeOut);
            if (ret < 0)
            {
                throw new MessageSendException(new XPMessageEOFException("end of stream"));
            }
        }
        catch (IOException e)
        {
            throw new MessageSendException(e);
        }

    }

    /**
     * Called by Hazelcast for each message on this node's topic; the message is converted to
     * XPMessageData and dispatched by action.
     */
    @Override
    public void onMessage(Message<NodePushMessage> message)
    {
        NodePushMessage nodePushMsg = message.getMessageObject();
        getLogger().write("DEBUG", "OnMessage :" + nodePushMsg);
        distributeNodeMessage(Convert.convertNodePushMessageToXPMessageData(nodePushMsg));
    }

    /**
     * distributeNodeMessage.
     *
     * @param xpMsgData
     */
    public void distributeNodeMessage(XPMessageData xpMsgData)
    {
        // Only SNDG and SNDR are acted on; all other actions arriving from other nodes are dropped
        // without logging.
        switch (xpMsgData.getAction())
        {
            case SNDG:
            case SNDR:
                doActionFromNode(xpMsgData);
                break;
            default:
                break;
        }
    }

    /**
     * doActionFromNode.
     */
    private void doActionFromNode(XPMessageData xpMsgData)
    {
        // Messages from other nodes go straight to the protocol user; this path does not call
        // publishToNode, so they are not forwarded to other nodes again.
        PublishableMessage msgSet[] = convertPublishableMessageDim(xpMsgData);

        for (PublishableMessage pubMsg : msgSet)
        {
            writeLog(xpMsgData.getNodeID(), pubMsg);
        }

        passToProtocolUser(msgSet);
    }

    /**
     * Wraps a single data item in a one-element array so node messages take the same
     * passToProtocolUser path as socket input.
     */
    private PublishableMessage[] convertPublishableMessageDim(XPMessageData xpMsgData)
    {
        PublishableMessage msgSet[] = new PublishableMessage[1];
        msgSet[0] = new PublishableMessage(xpMsgData);

        return msgSet;
    }

    /**
     * @param socketChannel
     * @param msgSet
     */
    private void writeLog(SocketChannel socketChannel, PublishableMessage[] msgSet)
    {
        // Separate debug write
        if (getLogger().isDebugWrite())
        {
            // With debug writing on, each message is logged with its debug string; otherwise only
            // a single summary line is written per batch.
            String writeStr = ioUtil.getIpInfo(socketChannel);
            if (writeStr == null)
                writeStr = "";

            for (int i = 0; i < msgSet.length; i++)
                writeLog(writeStr, msgSet[i]);
        }
        else
            getLogger().write("DEBUG", "provider(" + ioUtil.getIpInfo(socketChannel) + ") : got push message");
    }
    /**
     * @param writeStr
     * @param pubMsg
     */
    private void writeLog(String writeStr, PublishableMessage pubMsg)
    {
       
        // Besides the logger, the debugMode system property echoes the line to standard output
        // when it is set to anything other than "false".
        getLogger().write("DEBUG", "provider(" + writeStr + ") : got push message, message=" + pubMsg.getDebugString());

        if( System.getProperty("debugMode") != null && !"false".equals(System.getProperty("debugMode")))
        {
            System.out.println(writeStr + ") : got push message, message=" + pubMsg.getDebugString());
        }
       
    }

    /**
     * @param msgSet
     */
    private void passToProtocolUser(PublishableMessage[] msgSet)
    {
        // Check whether all messages share the same type and id
        boolean isSameMessage = true;
        // A single message, or a batch whose members differ in type or id, is delivered as a plain
        // array; a batch of two or more that share type and id is wrapped in one
        // PublishableMessageSet.
        boolean isMoreThanOneMessageSet = true;
        // An empty array skips both branches, leaving both flags true, so it takes the set path
        // with no messages in it.
        if (msgSet.length == 1)
            isMoreThanOneMessageSet = false;
        else
        {
            for (int i = 1; i < msgSet.length; i++)
            {
                // Comparison is always against element 0; the first mismatch in type or id stops
                // the scan, so one odd message sends the whole batch as an array.
                if (!msgSet[0].getMessageType().equals(msgSet[i].getMessageType())
                    || !msgSet[0].getMessageId().equals(msgSet[i].getMessageId()))
                {
                    isSameMessage = false;
                    break;
                }
            }
        }

        if (isMoreThanOneMessageSet && isSameMessage)
        {
            PublishableMessageSet pubMsgSet = new PublishableMessageSet();

            pubMsgSet.addMessage(msgSet);

            // Delivery happens only when the protocol user is a PushMessageProvider; otherwise the
            // messages are silently dropped.
            if (protocolUser instanceof PushMessageProvider)
                ((PushMessageProvider)protocolUser).receiveMessage(pubMsgSet);
        }
        else
        {
            if (protocolUser instanceof PushMessageProvider)
                ((PushMessageProvider)protocolUser).receiveMessage(msgSet);
        }
    }

    /**
     * Do auth action.
     *
     * @param auth
     *            the auth
     * @param socketChannel
     *            the socket channel
     * @throws ProtocolMismatchException
     *             the protocol mismatch exception
     * @throws AnalyzeProcessException
     *             the analyze process exception
     */
    protected void doAuthAction(XPMessage auth, SocketChannel socketChannel)
        throws ProtocolMismatchException,
        AnalyzeProcessException
    {
        getLogger().write("TRACE", "provider(" + ioUtil.getIpInfo(socketChannel) + ") : new provider connection");

        // Only the first data item is read; an empty data list makes get(0) throw, which
        // distribute then handles as a RuntimeException and ejects the session.
        XPMessageData data = (XPMessageData)auth.getDatas().get(0);
        if (data == null || data.getFields().size() != 2)
        {
            // A wrong field count sends a header NG and logs the received fields;
            // ProtocolMismatchException then makes distribute eject the session.
            sendHeaderFail(socketChannel, new StringBuffer(Constants.RESPONSE_ILLEGAL_DATA_STRING)
                .append(" : invalid auth data size.").toString());
            getLogger().write("DEBUG", "provider(" + ioUtil.getIpInfo(socketChannel) + ") : incorrect auth data.");

            // log for arguments
            if (data != null && data.getFields().size() > 0)
            {
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < data.getFields().size(); i++)
                {
                    if (i != 0)
                        buf.append(", ");
                    buf.append("arg").append(i).append("=").append((String)data.getFields().get(i));
                }
                getLogger().write("DEBUG", "provider(" + ioUtil.getIpInfo(socketChannel) + ") : " + buf.toString());
            }
            else
            {
                getLogger().write("DEBUG", "provider(" + ioUtil.getIpInfo(socketChannel) + ") : empty data");
            }
            throw new ProtocolMismatchException("invalid auth data size.");
        }

        String id = (String)data.getFields().get(0);
        String pwd = (String)data.getFields().get(1);

        String servantId = ioUtil.createSessionID(socketChannel);

        getLogger().write("DEBUG", "provider(" + ioUtil.getIpInfo(socketChannel) + ") : id=" + id);

        // A channel that already has a registered servant is answered with OK again without
        // calling the authenticator.
        SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)protocolUser.findServant(servantId);
        if (servant == null)
        {
            // look up again with a freshly created session id
            servantId = ioUtil.createSessionID(socketChannel);
            servant = (SocketPushMessageProviderServant)protocolUser.findServant(servantId);

            if (servant == null)
            {
                UserProfile userProfile = null;
                try
                {
                    // AuthenticateException is a credential failure and
                    // AuthenticateSystemException is a failure of the authenticator itself; each
                    // sends its own NG text before aborting.
                    userProfile = authenticator.authenticate(id, pwd);

                    if (userProfile == null)
                        getLogger().write(
                            "WARN",
                            "provider(" + ioUtil.getIpInfo(socketChannel)
                                + ") : userProfile by authenticator is null");
                }
                catch (AuthenticateException ae)
                {
                    getLogger().write(
                        "WARN",
                        "provider(" + ioUtil.getIpInfo(socketChannel) + ") : auth failed. id=" + id + ", servantId="
                            + servantId);
                    sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_FAIL_STRING);
                    throw new AnalyzeProcessException(ae);
                }
                catch (AuthenticateSystemException ase)
                {
                    getLogger().write("WARN",
                        "provider(" + ioUtil.getIpInfo(socketChannel) + ") : auth system error", ase);
                    sendAuthFail(socketChannel, Constants.RESPONSE_AUTH_SYSTEM_ERROR_STRING);
                    throw new AnalyzeProcessException(ase);
                }

                // The new servant keeps the channel, the authenticator, the logger, the profile
                // and the configured keepAlive, and is filed under the channel-derived session id.
                servant = new SocketPushMessageProviderServant(socketChannel, authenticator, getLogger(), userProfile,
                    keepAlive);
                servant.setId(servantId);

                // entryServant returning false means the protocol user took no new servant; the
                // client is told its connection is limited and the session is ejected by
                // distribute.
                if (!protocolUser.entryServant(servant))
                {
                    getLogger().write("WARN", "provider : container is full");
                    sendAuthFail(socketChannel, Constants.RESPONSE_CONNECTION_LIMITED_STRING);
                    throw new AnalyzeProcessException("Could not entry : " + servantId);
                }
            }
            else
            {
                // reuse the id of the already registered servant
                servantId = servant.getId();
            }
        }

        getLogger().write("TRACE", "provider(" + auth.getIpInfo(socketChannel) + ") : auth completed");
        this.sendAuthOk(socketChannel, new String(servantId));
    }

    /**
     * Do bye action.
     *
     * @param socketChannel
     *            the socket channel
     * @param key
     *            the key
     */
    protected void doByeAction(SocketChannel socketChannel, SelectionKey key)
    {
        new XPMessage().setAction(Constants.Action.BYEC);
        // The session id is derived from the channel here rather than read from the message, so a
        // BYEC always ends the session of the connection it arrived on.
        String servantId = ioUtil.createSessionID(socketChannel);

        protocolUser.ejectServant(servantId);
        // Cancelling the key removes the channel from its selector; closing the channel is left to
        // other code.
        key.cancel();
    }

    /**
     * Publishing is skipped when no node manager is configured or no other node is known, so a
     * single-node setup sends nothing to the cluster.
     */
    public void publishToNode(XPMessageData xpMsgData)
    {
        if (nodeManagerService != null && nodeManagerService.getAnotherNodeCount() > 0)
        {
            nodeManagerService.publish(xpMsgData);
        }
    }

    /**
     * Publishes the messages to the other nodes.
     *
     * @param msgSet
     *            the messages
     */

    public void publishToNode(PublishableMessage msgSet[])
    {
        // The node checks run per message; each message's data is published separately, never as
        // one batch.
        for (PublishableMessage publishableMessage : msgSet)
        {
            if (nodeManagerService != null && nodeManagerService.getAnotherNodeCount() > 0)
            {

                XPMessageData publishableMessageXMD = publishableMessage.getData();
                nodeManagerService.publish(publishableMessageXMD);
            }
        }
    }

    /**
     * A PUSH is published to other nodes first, then logged, delivered locally and counted on the
     * servant; no response is written back to the provider.
     */
    protected void doReceivePushMessage(XPMessage pushMsg, SocketChannel socketChannel)
    {
        // PUSH keeps the message ids sent by the client, unlike RELI and MONT, which generate new
        // ones.
        PublishableMessage[] msgSet = extractPublishables(pushMsg, false, true);

        // Check for remote
        publishToNode(msgSet);

        writeLog(socketChannel, msgSet);

        passToProtocolUser(msgSet);

        noticeToServant(socketChannel, msgSet);
    }

    /**
     * Receive provided message.
     *
     * @param provide
     *            the provide
     * @param socketChannel
     *            the socket channel
     * @param servantId
     *            the servant id
     */
    protected void doReceiveReliMessage(XPMessage provide, SocketChannel socketChannel, String servantId)
    {
        // RELI needs the insert queue: with no queue, or with a full queue (remaining capacity
        // below 1), the provider receives a RELI NG and nothing is stored.
        if (insertMsgQueueService != null)
        {
            if (insertMsgQueueService.remainingCapacity() < 1)
            {
                getLogger().write(
                    "WARN",
                    "provider(" + ioUtil.getIpInfo(socketChannel)
                        + ") : RELI failed. Insert Queue is full. Can not receive provided message. servantId="
                        + servantId);

                sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
            }
            else
            {
                XPMessage requestMsg = provide;
                List<XPMessageData> listProvideMsg = requestMsg.getDatas();

                XPMessageData[] provideMsgSet = (XPMessageData[])listProvideMsg
                    .toArray(new XPMessageData[listProvideMsg.size()]);

                // isMessageBodyTooLarge runs and logs first, but a result of true is acted on only
                // when a positive limit is configured; with the default -1 no size check applies.
                if (isMessageBodyTooLarge(provideMsgSet) == true && getMessageSize() > 0)
                {
                    sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE);
                    getLogger().write(
                        "WARN",
                        "provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. Message is too large."
                            + " servantId=" + servantId);
                    getLogger().write(
                        "DEBUG",
                        "provider(" + ioUtil.getIpInfo(socketChannel) + ") : Error code: ["
                            + Constants.RESPONSE_RELI_FAIL_TOO_LARGE_MESSAGE + "]." + " servantId=" + servantId
                            + ". Message: [" + provide.toString());
                    return;
                }

                // New message ids are generated here, which replaces any id the client sent.
                PublishableMessage[] msgSet = extractPublishables(provide, true, true);

                writeLog(socketChannel, msgSet);

                // Any message with a missing or empty type or id fails the whole batch with a RELI
                // NG.
                if (validate(msgSet))
                {
                    // Set Provider Servant
                    msgSet[0].getData().setProviderServant(protocolUser.findServant(servantId));

                    ((PushMessageProvider)protocolUser).receiveMessage(msgSet); // stored one by one, never as a set
                    // No RELI OK is sent here; the acknowledgment goes out later through
                    // toSendReliOk.
                    noticeToServant(socketChannel, msgSet);
                }
                else
                {
                    sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
                }
            }
        }
        else
        {
            sendReliFail(socketChannel, Constants.RESPONSE_RELI_FAIL_STRING);
            getLogger()
                .write(
                    "WARN",
                    "provider(" + ioUtil.getIpInfo(socketChannel) + ") : RELI failed. servantId=" + servantId
                        + " insertMsgQueueService is null");
        }
    }

    // Checks whether any message exceeds the configured message size
    private boolean isMessageBodyTooLarge(XPMessageData[] msgSet)
    {
        // Estimates the wire size of each data item as 3 plus, for each field, 4 plus its length;
        // for example fields "abc" and "de" give 3 + 7 + 6 = 16.
        boolean flag = false;

        int size = 0;
        int limit = getMessageSize();
        int messageDelims = 3;
        int messageSize = 4;

        for (XPMessageData xpMsgData : msgSet)
        {
            List msgs = xpMsgData.getFields();
            size += messageDelims;

            for (String msg : (List<String>)msgs)
            {
                size += messageSize + msg.length();

                getLogger().write("DEBUG", "Message=[" + msg + "], Message Size=[" + msg.length() + "]");
            }

            getLogger().write(
                "DEBUG",
                ("Message ID=[" + xpMsgData.getMessageId() + "]" + " Size=[" + size + "]"));

            // Items are measured one at a time and size is reset after each, so the result is true
            // when any single item exceeds the limit, not when their sum does.
            if (size > limit)
            {
                flag = true;
            }

            size = 0;
        }

        return flag;
    }

    private boolean isMessageBodyTooLarge(PublishableMessage[] msgSet)
    {
        // Uses the same estimate as the array-of-data version, reading each message's data through
        // PublishableMessage.
        boolean flag = false;

        int size = 0;
        int limit = getMessageSize();
        int messageDelims = 3;
        int messageSize = 4;

        for (PublishableMessage pubMsg : msgSet)
        {
            XPMessageData xpMsgData = pubMsg.getData();

            List msgs = xpMsgData.getFields();
            size += messageDelims;

            for (String msg : (List<String>)msgs)
            {
                size += messageSize + msg.length();
                getLogger().write("DEBUG", "Message=[" + msg + "], Message Size=[" + msg.length() + "]");
            }

            getLogger().write(
                "DEBUG",
                ("Message ID=[" + xpMsgData.getMessageId() + "]" + " Size=[" + size + "]"));

            if (size > limit)
            {
                flag = true;
            }

            size = 0;
        }

        return flag;
    }

    /**
     * Mobile notification message
     *
     * @param notification
     * @param socketChannel
     */

    protected void doMobilNotiMessage(XPMessage notification, SocketChannel socketChannel)
    {
        // MONT generates new message ids and pushes each message to the notification queue in
        // order, then acknowledges with MONT OK and the session id.
        PublishableMessage[] messages = extractPublishables(notification, true, false);

        writeLog(socketChannel, messages);

        for (PublishableMessage msg : messages)
        {
            getNotificationQueueService().push(msg);
        }

        // noticeToServant both counts the messages on the servant and supplies the session id
        // placed in the response.
        String sessionId = noticeToServant(socketChannel, messages);
        sendMontOk(socketChannel, sessionId);
    }

    /**
     * @param provide
     * @param isGenerateMessageId
     *            generate message id flag
     * @return the publishable messages
     */

    private PublishableMessage[] extractPublishables(XPMessage provide, boolean isGenerateMessageId,
        boolean isFillProviderServant)
    {
        // Mutates the caller's data items in place: each gets the receive time stamped in analyze
        // and, when asked, a newly generated id, before being wrapped one-to-one in
        // PublishableMessage.
        List<XPMessageData> lists = provide.getDatas();

        PublishableMessage[] pubMsgSet = new PublishableMessage[lists.size()];

        XPMessageData xpMsgData;

        for (int i = 0; i < lists.size(); i++)
        {
            xpMsgData = (XPMessageData)lists.get(i);

            // Set the time receiving a message
            ((XPMessageData)xpMsgData).setRecvTimeMilisec(provide.getRecvTimeMilisec());

            // Generate new MessageID
            if (isGenerateMessageId)
                ((XPMessageData)xpMsgData).generateMessageId();

            pubMsgSet[i] = new PublishableMessage((XPMessageData)xpMsgData);

        }

        return pubMsgSet;
    }

    /**
     * Returns false at the first message whose type or id is null or empty; an empty array returns
     * true.
     */
    private boolean validate(PublishableMessage[] publishableMessages)
    {
        for (PublishableMessage publishableMessage : publishableMessages)
        {
            if (publishableMessage.getMessageType() == null || publishableMessage.getMessageId() == null)
                return false;
            else if (publishableMessage.getMessageType().length() == 0 || publishableMessage.getMessageId().length() == 0)
                return false;
        }

        return true;
    }

    private String noticeToServant(SocketChannel socketChannel, PublishableMessage[] msgSet)
    {
        // Looks the servant up by the channel-derived session id and raises its provide count by
        // the batch size.
        String servantId = ioUtil.createSessionID(socketChannel);
        ((SocketPushMessageProviderServant)protocolUser.findServant(servantId)).increaseProvideCount(msgSet.length);

        return servantId;
    }

    /**
     * Do keep alive action.
     *
     * @param socketChannel
     *            the socket channel
     * @throws AnalyzeProcessException
     *             the analyze process exception
     */
    protected void doKeepAliveAction(SocketChannel socketChannel)
        throws AnalyzeProcessException
    {
        // Refreshes the servant's keep-alive state and answers with a KEEP message; an unknown
        // session throws before any response is sent.
        String servantId = ioUtil.createSessionID(socketChannel);

        SocketPushMessageProviderServant servant = (SocketPushMessageProviderServant)protocolUser
            .findServant(servantId);
        if (servant == null)
        {
            throw new AnalyzeProcessException("No session : " + servantId);
        }
        servant.keepAlive();

        sendKeepOk(socketChannel);
    }

    /**
     * Send keep ok.
     *
     * @param socketChannel
     *            the socket channel
     */
    protected void sendKeepOk(SocketChannel socketChannel)
    {
        XPMessage msg = new XPMessage();
        msg.setAction(Constants.Action.KEEP);

        try
        {
            // The XPMessage argument binds this call to the protected overload, which writes the
            // message with the timeout.
            sendMessage(socketChannel, msg);
        }
        catch (MessageSendException e)
        {
            // Send failures are logged at TRACE with host and port and then swallowed, so a failed
            // reply does not abort the handler that called it.
            String address = "";
            if (socketChannel != null)
            {
                Socket socket = socketChannel.socket();
                if (socket != null)
                {
                    address = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            getLogger().write("TRACE", "provider(" + address + ") : exception occured.", e);
        }
    }

    /**
     * Send auth fail.
     *
     * @param socketChannel
     *            the socket channel
     * @param message
     *            the message
     */
    protected void sendAuthFail(SocketChannel socketChannel, String message)
    {
        // Builds an AUTH reply whose data holds the NG result and the reason; compile is called on
        // the data before it is added to the message.
        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.AUTH);
        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_NG_STRING);
        data.addField(message);
        data.compile();
        xpMsg.addData(data);

        try
        {
            sendMessage(socketChannel, xpMsg);
        }
        catch (MessageSendException e)
        {
            String address = "";
            if (socketChannel != null)
            {
                Socket socket = socketChannel.socket();
                if (socket != null)
                {
                    address = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            getLogger().write("TRACE", "provider(" + address + ") : exception occured.", e);
        }
    }

    /**
     * Send auth ok.
     *
     * @param socketChannel
     *            the socket channel
     * @param servantId
     *            the id
     */
    protected void sendAuthOk(SocketChannel socketChannel, String servantId)
    {
        // The AUTH OK reply carries the session id as its second field, which is the id that
        // identifies this connection afterwards.
        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.AUTH);
        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(servantId);
        data.compile();
        xpMsg.addData(data);

        try
        {
            sendMessage(socketChannel, xpMsg);
        }
        catch (MessageSendException e)
        {
            String address = "";
            if (socketChannel != null)
            {
                Socket socket = socketChannel.socket();
                if (socket != null)
                {
                    address = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            getLogger().write("TRACE", "provider(" + address + ") : exception occured.", e);
        }
    }

    /**
     * Public entry so code outside this class can send a RELI NG on a given channel.
     */
    public void toSendReliFail(SocketChannel socketChannel, String message)
    {
        sendReliFail(socketChannel, message);
    }

    /**
     * Send provide fail.
     *
     * @param socketChannel
     *            the socket channel
     * @param message
     *            the message
     */
    protected void sendReliFail(SocketChannel socketChannel, String message)
    {
        // Same two-field NG layout as sendAuthFail, under the RELI action.
        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.RELI);
        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_NG_STRING);
        data.addField(message);
        data.compile();
        xpMsg.addData(data);

        try
        {
            sendMessage(socketChannel, xpMsg);
        }
        catch (MessageSendException e)
        {
            String address = "";
            if (socketChannel != null)
            {
                Socket socket = socketChannel.socket();
                if (socket != null)
                {
                    address = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            getLogger().write("TRACE", "provider(" + address + ") : exception occured.", e);
        }
    }

    /**
     * Send provide ok.
     *
     * @param socketChannel
     *            the socket channel
     * @param servantId
     *            the id
     */
    protected void sendReliOk(SocketChannel socketChannel, String servantId)
    {
        // Two-field RELI OK holding only the session id, without per-message details.
        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.RELI);
        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(servantId);
        data.compile();
        xpMsg.addData(data);

        try
        {
            sendMessage(socketChannel, xpMsg);
        }
        catch (MessageSendException e)
        {
            String address = "";
            if (socketChannel != null)
            {
                Socket socket = socketChannel.socket();
                if (socket != null)
                {
                    address = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            getLogger().write("TRACE", "provider(" + address + ") : exception occured.", e);
        }
    }

    /**
     * Send provide ok.
     *
     * @param socketChannel
     *            the socket channel
     * @param id
     *            the servantId
     * @param msgSet
     *            the PublishableMessage array
     */
    protected void sendReliOk(SocketChannel socketChannel, String id, PublishableMessage[] msgSet)
    {
        // Appends one triple of topic type, topic id and message id per message after OK and the
        // id; two messages give 2 + 6 = 8 fields.
        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.RELI);
        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(id);

        for (PublishableMessage pubMsg : msgSet)
        {
            XPMessageData xpMsgData = pubMsg.getData();

            String topicType = xpMsgData.getTopicType();
            String topicId = xpMsgData.getTopicId();
            String messageId = xpMsgData.getMessageId();

            data.addField(topicType);
            data.addField(topicId);
            data.addField(messageId);
        }

        data.compile();
        xpMsg.addData(data);
        try
        {
            sendMessage(socketChannel, xpMsg);
        }
        catch (MessageSendException e)
        {
            String address = "";
            if (socketChannel != null)
            {
                Socket socket = socketChannel.socket();
                if (socket != null)
                {
                    address = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            getLogger().write("TRACE", "provider(" + address + ") : exception occured.", e);
        }
    }

    /**
     * Public entry used to acknowledge a stored RELI message; it depends on the provider servant
     * that doReceiveReliMessage attached to the data.
     */
    public void toSendReliOk(XPMessageData xpMsgData)
    {
        sendReliOk(xpMsgData);
    }

    protected void sendReliOk(XPMessageData xpMsgData)
    {
        // The channel comes from the provider servant stored on the data, so the acknowledgment
        // reaches the provider that sent the message.
        SocketChannel socketChannel = xpMsgData.getProviderServant().getSocketChannel();

        // The session id is recomputed from that channel, matching the id the servant was
        // registered under in doAuthAction.
        String servantId = ioUtil.createSessionID(socketChannel);

        String topicType = xpMsgData.getTopicType();
        String topicId = xpMsgData.getTopicId();
        String messageId = xpMsgData.getMessageId();

        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.RELI);
        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(servantId);

        data.addField(topicType);
        data.addField(topicId);
        data.addField(messageId);

        data.compile();
        xpMsg.addData(data);
        try
        {
            sendMessage(socketChannel, xpMsg);
        }
        catch (MessageSendException e)
        {
            String address = "";
            if (socketChannel != null)
            {
                Socket socket = socketChannel.socket();
                if (socket != null)
                {
                    address = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            getLogger().write("TRACE", "provider(" + address + ") : exception occured.", e);
        }
    }

    /**
     * MONT OK carries the session id returned by noticeToServant.
     */
    protected void sendMontOk(SocketChannel socketChannel, String servantId)
    {
        XPMessage xpMsg = new XPMessage();
        xpMsg.setAction(Constants.Action.MONT);
        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_OK_STRING);
        data.addField(servantId);
        data.compile();
        xpMsg.addData(data);

        try
        {
            sendMessage(socketChannel, xpMsg);
        }
        catch (MessageSendException e)
        {
            String address = "";
            if (socketChannel != null)
            {
                Socket socket = socketChannel.socket();
                if (socket != null)
                {
                    address = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            getLogger().write("TRACE", "provider(" + address + ") : exception occured.", e);
        }
    }

    /**
     * Send header fail.
     *
     * @param socketChannel
     *            the socket channel
     * @param message
     *            the message
     */
    protected void sendHeaderFail(SocketChannel socketChannel, String message)
    {
        XPMessage xpMsg = new XPMessage();
        // The HEAD action reports header or request-level failures, such as an unreadable header
        // or an unknown action.
        xpMsg.setAction(Constants.Action.HEAD);
        XPMessageData data = new XPMessageData();
        data.addField(Constants.RESULT_NG_STRING);
        data.addField(message);
        data.compile();
        xpMsg.addData(data);

        try
        {
            sendMessage(socketChannel, xpMsg);
        }
        catch (MessageSendException e)
        {
            String address = "";
            if (socketChannel != null)
            {
                Socket socket = socketChannel.socket();
                if (socket != null)
                {
                    address = socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
                }
            }
            getLogger().write("TRACE", "provider(" + address + ") : exception occured.", e);
        }
    }

    /**
     * Send message.
     *
     * @param socketChannel
     *            the socket channel
     * @param message
     *            the message
     * @throws MessageSendException
     *             the message send exception
     */
    protected void sendMessage(SocketChannel socketChannel, XPMessage message)
        throws MessageSendException
    {
        // Writes the whole XPMessage with the configured timeout; a negative return is treated as
        // end of stream, and format and I/O errors are wrapped in MessageSendException.
        long ret = 0;
        try
        {
            ret = XPMessage.writeMessage(socketChannel, message, timeOut);
            if (ret < 0)
            {
                throw new MessageSendException(new XPMessageEOFException("end of stream"));
            }
        }
        catch (XPMessageFormatException e)
        {
            throw new MessageSendException(e);
        }
        catch (IOException e)
        {

            throw new MessageSendException(e);
        }
    }

    /**
     * Write message.
     *
     * @param socketChannel
     *            the socket channel
     * @param action
     *            the action
     * @param body
     *            the body
     * @throws MessageSendException
     *             the message send exception
     */
    protected void writeMessage(SocketChannel socketChannel, String action, String body)
        throws MessageSendException
    {
        // The action string goes to the XPMessage constructor; a data item is compiled and
        // attached only when body is not null.
        XPMessage xpMsg = new XPMessage(action);
        XPMessageData data = new XPMessageData();
        if (body != null)
        {
            data.addField(body);
            data.compile();
            xpMsg.addData(data);
        }
        sendMessage(socketChannel, xpMsg);
    }

    /**
     * Read message.
     *
     * @param socketChannel
     *            the socket channel
     * @param id
     *            the servantId
     * @return the xP message
     * @throws ProtocolMismatchException
     *             the protocol mismatch exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws ConnectionClosedException
     *             the connection closed exception
     */
    private XPMessage readMessage(SocketChannel socketChannel, String id)
        throws ProtocolMismatchException,
        IOException,
        ConnectionClosedException,
        Error
    {
        // Reads one message with the timeout; each failure type gets its own handling, and only a
        // successful read reaches the action log and the return.
        XPMessage xpMsg = new XPMessage();
        try
        {
            xpMsg.readMessage(socketChannel, timeOut);
            getLogger().write(
                "DEBUG",
                "provider(" + ioUtil.getIpInfo(socketChannel) + ") : action="
                    + xpMsg.getHeader().getActionString());
        }
        catch (XPMessageFormatException e)
        {
            // A malformed header is answered with a header NG and raised as
            // ProtocolMismatchException, without ejecting the session here.
            sendHeaderFail(socketChannel, Constants.RESPONSE_ILLEGAL_HEADER_STRING);
            throw new ProtocolMismatchException(e);
        }
        catch (IOException e)
        {
            // I/O errors eject the servant with the error as reason and rethrow it unchanged.
            protocolUser.ejectServant(id, "e=" + e);
            throw e;
        }
        catch (XPMessageEOFException e)
        {
            // End of stream is a normal disconnect: the servant is ejected with no reason text,
            // and ConnectionClosedException signals the closed connection to the caller.
            protocolUser.ejectServant(id, null);
            throw new ConnectionClosedException(e);
        }
        catch (RuntimeException e)
        {
            protocolUser.ejectServant(id, "e=" + e);
            throw e;
        }
        catch (Error e)
        {
            protocolUser.ejectServant(id, "e=" + e);
            throw e;
        }
        return xpMsg;
    }

    /**
     * Empty body: this Netty channel overload does nothing.
     */
    @Override
    public void sendReliabiltyMessage(Channel channel, Object body)
        throws MessageSendException
    {}
}
