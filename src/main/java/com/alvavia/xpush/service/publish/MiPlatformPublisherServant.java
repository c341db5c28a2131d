/*
 * Serves one client connection of a push publisher. It keeps the client's subscriptions as sets of
 * topic ids per message type, checks each outgoing Publishable against them, optionally reformats
 * it for the user, and writes it to the data channel through the PublishProtocol. Messages go out
 * either at once or grouped per message type in a buffer that flushes on elapsed time or count.
 * After each write, an optional PushedMessageProcessor hears of success or failure per message,
 * and writes, liveness probes and the goodbye on close all lock the data channel so they never
 * interleave.
 */
package com.alvavia.xpush.service.publish;

import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.fw.service.auth.AuthenticateSystemException;
import com.alvavia.xpush.fw.service.auth.Authenticator;
import com.alvavia.xpush.fw.service.auth.UserProfile;
import com.alvavia.xpush.fw.service.publish.MessageFormatter;
import com.alvavia.xpush.fw.service.publish.PublishContainer;
import com.alvavia.xpush.fw.service.publish.PublishProtocol;
import com.alvavia.xpush.fw.service.publish.Publishable;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.fw.service.publish.PublishableMessageSet;
import com.alvavia.xpush.fw.service.publish.PublisherServant;
import com.alvavia.xpush.fw.service.publish.PushedMessageProcessor;
import com.alvavia.xpush.message.Constants;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.ossc.nimbus.service.log.Logger;
import com.alvavia.xpush.api.MessageSendException;

public class MiPlatformPublisherServant implements PublisherServant, MonitorablePublishServant {
    /**
     * Optional Netty channel; when it is non-null, getIpInfo and getAllIpInfo report its remote
     * address instead of asking IOUtil about the socket channels.
     */
    protected io.netty.channel.Channel channel                    = null;


    /**
     * Carries pushes, liveness probes and the goodbye message, and is the lock object for each of
     * those writes; it stays null until setDataSocketChannel is called.
     */
    protected SocketChannel dataChannel;
    protected SocketChannel controlChannel;
    protected PushedMessageProcessor         pushedMessageProcessor;

    protected MessageFormatter messageFormatter;

    protected String                         id;
    /**
     * Subscriptions: message type mapped to the set of topic ids subscribed under it; sendMessage
     * rejects any message whose pair is not present here.
     */
    protected Map<String, Set<String>> messageTypeMap                = Collections.synchronizedMap(new HashMap<String, Set<String>>());
    /**
     * Once set false by isAlive or close, nothing in this class sets it true again.
     */
    protected boolean                        isAlive                 = true;
    /**
     * Tracks whether a data channel has been set; keepAlive() and isAlive() treat a false value as
     * not connected.
     */
    protected boolean                        isConnect               = false;

    protected PublishContainer               publishContainer;
    protected PublishProtocol                publishProtocol;
    protected UserProfile                    userProfile;
    /**
     * Grace flag for isAlive: the first call made while unconnected only sets it, and the second
     * such call marks the servant dead; close resets it.
     */
    protected boolean                        isNoConnectAlive        = false;

    protected Authenticator                  authenticator;
    /**
     * Keep-alive timeout in milliseconds; -1 turns the timeout check in isAlive off.
     */
    protected long                           keepAlive               = -1L;
    /**
     * Time of the last connect or keep-alive signal; -1 until one arrives, which also skips the
     * timeout check.
     */
    protected long                           keepAliveReceiveTime    = -1L;
    /**
     * Counts sent publishables, where a flushed buffer group counts once whatever its size.
     */
    protected long                           publishCount;

    protected Logger                         logger;
    protected String                         ipInfo;
    protected String                         allIpInfo;

    /**
     * Buffering window in milliseconds; zero or less (with a positive max count) makes every
     * buffered message flush at once.
     */
    protected int                            bufferingMaxDelay       = -1;
    /**
     * Buffering turns on only when this is above zero.
     */
    protected int                            bufferingMaxCount       = -1;
    /**
     * True while sendMessage(Publishable) runs, so that flushBuffer skips its work instead of
     * flushing at the same moment.
     */
    protected boolean                        isBusy                  = false;
    protected MessageBuffer                  messageBuffer           = new MessageBuffer();

    IOUtil ioUtil = new IOUtil();


    public io.netty.channel.Channel getChannel() {
        return this.channel;
    }

    public long getPushDelays() {
        return this.pushDelays;
    }

    public boolean getDelayRotated() {
        return this.isPushDelayRotated;
    }
    
 protected AtomicBoolean closing             = new AtomicBoolean(false);
    

    protected static final int                 MAX_DELAY_COUNT   = 10000;

    protected long pushDelays = 0;
    protected int pushDelayIndex = 0;
    protected boolean isPushDelayRotated = false;
    
    /**
     * Netty-based constructor; no data channel is set here, so sends fail until
     * setDataSocketChannel supplies one.
     */
    public MiPlatformPublisherServant(io.netty.channel.Channel channel, Authenticator authenticator, Logger logger, UserProfile userProfile, long keepAlive) {
        this.channel        = channel;
        this.authenticator = authenticator;
        this.logger = logger;
        this.userProfile = userProfile;
        this.keepAlive = keepAlive;
    }

    /**
     * The given socket is kept as the control channel; the data channel arrives later through
     * setDataSocketChannel.
     */
    public MiPlatformPublisherServant(SocketChannel channel, Authenticator authenticator, Logger logger, UserProfile userProfile, long keepAlive) {
        this.controlChannel = channel;
        this.authenticator = authenticator;
        this.logger = logger;
        this.userProfile = userProfile;
        this.keepAlive = keepAlive;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public UserProfile getUserProfile() {
        return this.userProfile;
    }

    @Override
    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    @Override
    public PublishContainer getContainer() {
        return this.publishContainer;
    }

    @Override
    public void setContainer(PublishContainer publishContainer) {
        this.publishContainer = publishContainer;
    }

    @Override
    public PublishProtocol getProtocol() {
        return this.publishProtocol;
    }

    @Override
    public void setProtocol(PublishProtocol publishProtocol) {
        this.publishProtocol = publishProtocol;
    }

    /**
     * Passing null marks the servant unconnected. A non-null channel with keep-alive on restarts
     * the timeout window from now, so the gap before the first keep-alive does not count against
     * it.
     */
    @Override
    public void setDataSocketChannel(SocketChannel channel) {
        this.dataChannel = channel;
        isConnect = (this.dataChannel == null) ? false : true;
        if (isConnect && keepAlive != -1L) {
            keepAliveReceiveTime = System.currentTimeMillis();
        }

        // Drops the cached address text so that getAllIpInfo rebuilds it from the new data
        // channel.
        allIpInfo = null;
    }

    @Override
    public long getPublishCount() {
        return this.publishCount;
    }

    public void resetPublishCount() {
        this.publishCount = 0;
    }

    @Override
    public boolean isConnect() {
        return isConnect;
    }

    public void setBufferingMaxDelay(int bufferingMaxDelay) {
        this.bufferingMaxDelay = bufferingMaxDelay;
    }

    public int getBufferingMaxDealy() {
        return this.bufferingMaxDelay;
    }

    public void setBufferingMaxCount(int bufferingMaxCount) {
        this.bufferingMaxCount = bufferingMaxCount;
    }

    public int getBufferingMaxCount() {
        return this.bufferingMaxCount;
    }

    
    /**
     * The first element is the message type key and the rest are topic ids; the list must hold at
     * least one element, and null ids are skipped. For example, ["A","t1",null,"t2"] leaves A
     * mapped to {t1,t2}.
     */
    public void addTopicId(List<String> values) {
    	Set<String> messageIds = messageTypeMap.get(values.get(0));
        if (messageIds == null) {
        	messageIds = new HashSet<String>();
        	messageTypeMap.put(values.get(0), messageIds);
        }
        for(int i = 1;i<values.size();i++) {
        	if(values.get(i) != null) { 
        	  messageIds.add(values.get(i));
        	}
        }
    }
    
    /**
     * Like addTopicId, but the type is passed apart, so every non-null element of values is taken
     * as a topic id.
     */
    public void addMessageId(String messageTopicId,List<String> values) {
    	Set<String> messageIds = messageTypeMap.get(messageTopicId);
        if (messageIds == null) {
        	messageIds = new HashSet<String>();
        	messageTypeMap.put(messageTopicId, messageIds);
        }
        for(int i = 0;i<values.size();i++) {
        	if(values.get(i) != null) { 
        	  messageIds.add(values.get(i));
        	}
        }
    }
    
    
    
    /**
     * Drops the whole message type, so every topic under it stops being subscribed.
     */
    public void removeKey(String messageType) {
        messageTypeMap.remove(messageType);
    }

    /**
     * Removes one topic id but keeps the type key, even when its set becomes empty;
     * getSubscriptionReport then shows the type as "A()".
     */
    public void removeKey(String messageType, String topicId) {
    	Set<String> messageIds = messageTypeMap.get(messageType);
        if (messageIds != null) {
            messageIds.remove(topicId);
        }
    }
    
    /**
     * Null entries are skipped, and an unknown message type is ignored.
     */
    public void removeKey(String messageType, List<String> values) {
    	Set<String> messageIds = messageTypeMap.get(messageType);
        if (messageIds != null) {
        	for(int i = 0;i<values.size();i++) {
            	if(values.get(i) != null) { 
            		messageIds.remove(values.get(i));
            	}
            } 
        }
    }

    /**
     * Refreshes the keep-alive timestamp, but only while connected; signals that arrive before the
     * data channel is set are dropped.
     */
    public void keepAlive() {
        if (!isConnect) return;

        keepAliveReceiveTime = System.currentTimeMillis();
    }

    @Override
    public void setPushedMessageProcessor(PushedMessageProcessor processor) {
        this.pushedMessageProcessor = processor;
    }

    /**
     * Sends whatever the buffer is ready to release, for instance when called from outside after
     * the buffering delay has passed with no new message to trigger a flush.
     */
    @SuppressWarnings("rawtypes")
	public void flushBuffer() throws MessageSendException {
        // Leaves the flush to the sendMessage that is running, which drains the buffer itself.
        if (isBusy) return;

        BufferedPublishable[] publishables = null;

        publishables = messageBuffer.getPublishables();
        // A null result means the buffer is empty or still inside its delay and count limits.
        if (publishables == null) return;

        for (int i = 0; i < publishables.length; i++) {
            sendPublishable(publishables[i].getMessageType(), publishables[i]);
            processPushedMessage(publishables[i]);

            publishCount++;
        }
    }

    /**
     * A topic id counts as subscribed only under its own message type.
     */
    public boolean isSubscribed(String messageType,String topicId) {
    	Set<String> messageIds = messageTypeMap.get(messageType);
        if (messageIds != null) {
            if (messageIds.contains(topicId)) return true;
        }

        return false;
    }

    /**
     * Checks the connection before the type, so an unconnected servant reports the channel error
     * even for a message that is not publishable.
     */
    @Override
    public void sendMessage(Object message) throws MessageSendException {
        if (!isConnect || dataChannel == null) {
            throw new MessageSendException("No available data channel");
        }
        if (!(message instanceof Publishable)) {
            throw new MessageSendException("The sending message is not publishable.");
        }

        sendMessage((Publishable)message);
    }

    /**
     * Validates the message type and id and the subscription, then formats the message and sends
     * it either directly or through the buffer. A failure inside the send still clears isBusy
     * through the finally block.
     */
    @SuppressWarnings("rawtypes")
	public void sendMessage(Publishable message) throws MessageSendException {
        String messageType = message.getMessageType();
	String topicId = message.getMessageId();
        if (messageType == null) {
            throw new MessageSendException("Not defined message type");
        }
        if (topicId == null) {
            throw new MessageSendException("Not defined message id");
        }

		
        // An unsubscribed pair is refused before any formatting or I/O takes place.
        Set<String> messageIds = messageTypeMap.get(messageType);
        if (messageIds == null || !messageIds.contains(topicId)) {
            // Before throwing, writes every subscription as "<type,<id1,id2>>" to standard output
            // and to the ERROR log, to show what the client did subscribe to.
            for (String key : messageTypeMap.keySet()) {
                Set<String> sets = messageTypeMap.get(key);
                String msgIds = new String();
                for(String msgId : sets) {
                    if(msgIds.length() <= 0) {
                        msgIds = msgId;
                    }else {
                        msgIds = msgIds + "," + msgId;
                    }
                    
                }
                System.out.println(messageTypeMap.toString() + " = <" + key + ",<" + msgIds + ">>");
                logger.write("ERROR", "<" + key + ",<" + msgIds + ">>");
            }
            throw new MessageSendException("Unknown message id <" + messageType + "," + topicId + ">");
        }

        if (dataChannel == null) {
            throw new MessageSendException("No available data channel");
        }
        // When isConnect is false but a channel object is set, the live socket state decides
        // instead, checked under the channel lock.
        if (!isConnect) {
            synchronized (dataChannel) {
                if (!dataChannel.isConnected() || !dataChannel.isOpen()) {
                    throw new MessageSendException("No available data channel");
                }
            }
        }

        try {
            isBusy = true;
            // When a formatter is set, a null here means the formatter dropped the message or the
            // message was neither a single message nor a set.
            message = formatMessage(message);
            if (message == null) throw new MessageSendException("Message is null");

	    // Buffered path: the message joins its type group, and if the buffer is then ready, all
	    // groups are sent. For example, three type-A messages and two type-B messages flush as two
	    // publishables, and publishCount grows by 2.
	    if ( getBufferingMaxCount() > 0 )   {
                synchronized (messageBuffer) {
                    messageBuffer.add(messageType, message);

                    BufferedPublishable[] publishables = messageBuffer.getPublishables();
                    // The message stays buffered; returning from here still runs the finally block
                    // that clears isBusy.
                    if (publishables == null) return;

                    for (int i = 0; i < publishables.length; i++) {
                        sendPublishable(publishables[i].getMessageType(), publishables[i]);
                        processPushedMessage(publishables[i]);

                        publishCount++;
                    }
                }
            } else {
                // Unbuffered path: one write, one processor call and one count for each message.
                sendPublishable(message.getMessageType(), message);
                processPushedMessage(message);

                publishCount++;
            }
        } finally {
            isBusy = false;
        }
    }

    /**
     * Writes the pair {message type, message} to the data channel through the protocol. On failure
     * it notifies the processor with the exception and rethrows, so callers call
     * processPushedMessage only after a successful write.
     */
    protected void sendPublishable(String msType, Publishable message) throws MessageSendException {
        if (dataChannel == null) {
            throw new MessageSendException("No available data channel");
        }
        try {
	    // Locks the channel so that this write cannot interleave with the isAlive probe or the
	    // goodbye in close.
	    synchronized (dataChannel) {
                publishProtocol.sendMessage(dataChannel, new Object[] {msType, message});
                // With debug output on, the message contents are logged; otherwise only the fact
                // of the push is logged.
                if(logger.isDebugWrite()) {
                    if(message instanceof PublishableMessage) {
                        logger.write("DEBUG", "publisher(" + getAllIpInfo() + ") : pushed to client. message=" + ((PublishableMessage)message).getDebugString(logger));
                    } else if(message instanceof BufferedPublishable) {
                        logger.write("DEBUG", "publisher(" + getAllIpInfo() + ") : pushed to client. message=" + ((BufferedPublishable)message).getDebugString(logger));
                    } else {
                        logger.write("DEBUG", "publisher(" + getAllIpInfo() + ") : pushed to client. message=" + message.toString());
                    }
                } else {
                    logger.write("DEBUG", "publisher(" + getAllIpInfo() + ") : pushed to client.");
                }
	    }
        } catch (MessageSendException ex) {
            processPushedMessage(message, ex);
            throw ex;
        } catch (RuntimeException ex) {
            processPushedMessage(message, ex);
            throw ex;
        } catch (Error er) {
            // The processor takes an Exception, so an Error is passed on as a new Exception
            // carrying its message, and the Error itself is rethrown.
            processPushedMessage(message, new Exception(er.getMessage()));
            throw er;
        }
    }

    /**
     * Returns the message unchanged when no formatter is set. Otherwise a set is rebuilt from its
     * formatted members, with null results left out, and a single message is formatted directly.
     */
    protected Publishable formatMessage(Publishable message) {
        if (messageFormatter == null) return message;
        if (message == null) return message;

        Publishable formatted = null;
        // A set whose members all format to null comes back as an empty set, not as null.
        if (message instanceof PublishableMessageSet) {
            formatted = new PublishableMessageSet();
            PublishableMessage[] pmsarray = ((PublishableMessageSet)message).getPublishableMessages();
            for (int ii = 0; ii < pmsarray.length; ii++) {
                PublishableMessage tmp = format(pmsarray[ii]);
                if (tmp != null) {
                    ((PublishableMessageSet)formatted).addMessage(tmp);
                }
            }
        } else if (message instanceof PublishableMessage) {
            formatted = format((PublishableMessage)message);
        }

        // Any Publishable that is neither a set nor a single message comes back as null.
        return formatted;
    }

@SuppressWarnings("rawtypes")
	protected PublishableMessage format(PublishableMessage sourceMessage) {
        if (sourceMessage == null) return sourceMessage;
        if (messageFormatter == null) return sourceMessage;
        sourceMessage = sourceMessage.duplicate();

        // get Action, ActionString before format.
        Constants.Action action = sourceMessage.getData().getAction();
        // The action and its text are read before formatting because the result is built from
        // scratch and has to carry them over.
        String actionString = sourceMessage.getData().getActionString(action);

        // get messageType before format
        String type = sourceMessage.getMessageType();

        // get messageId before format
        String topicid = sourceMessage.getMessageId();

        // get messages before format
        List messages = sourceMessage.getByteMessages();

        UserProfile userprofile = null;       
        if (this instanceof MiPlatformPublisherServant) {
            userprofile = this.getUserProfile();
        }
        List resultMessages = messageFormatter.format(userprofile, type, topicid, messages);
        // A null from the formatter drops this message.
        if (resultMessages == null) {
            return null;
        }

        PublishableMessage resultSourceMessage = null;

        // For a RELI action the message id is copied over from the duplicated source as well.
        resultSourceMessage = new PublishableMessage();
        resultSourceMessage.getData().setAction(action);
        resultSourceMessage.getData().setAction(actionString);

        // messageID가 필요한 경우, duplicate된 messageID를 넣어준다.
        if (action == Constants.Action.RELI) {
            resultSourceMessage.getData().setMessageId(sourceMessage.getData().getMessageId());
            resultSourceMessage.getData().setBMessageId();
        }

        resultSourceMessage.setMessageType(type);
        resultSourceMessage.setMessageId(topicid);
        resultSourceMessage.compile();
        resultSourceMessage.setByteMessages(resultMessages);

        return resultSourceMessage;
    }

    /**
     * Reports a successful push; it does nothing when no processor is set.
     */
    protected void processPushedMessage(Publishable message){
        if (pushedMessageProcessor == null) return;
        processPushedMessage(message, null);
    }

    /**
     * A set, including a BufferedPublishable group, is reported member by member, so the processor
     * sees each original message with its own type and topic id.
     */
    protected void processPushedMessage(Publishable message, Exception ex){
        if (pushedMessageProcessor == null) return;
        if (message == null) return;

        if (message instanceof PublishableMessageSet) {
            PublishableMessage[] pmsarray = ((PublishableMessageSet)message).getPublishableMessages();
            for (int ii = 0; ii < pmsarray.length; ii++) {
                prosessPushedMessage(pmsarray[ii], ex);
            }
        } else if (message instanceof PublishableMessage) {
            prosessPushedMessage((PublishableMessage)message, ex);
        }
    }

@SuppressWarnings("rawtypes")
	protected void prosessPushedMessage(PublishableMessage sourceMessage, Exception ex){
        if (sourceMessage == null) return;
        sourceMessage = sourceMessage.duplicate();

        UserProfile userprofile = null;       
        if (this instanceof MiPlatformPublisherServant) {
            userprofile = this.getUserProfile();
        }

        List messages = sourceMessage.getByteMessages();

        // get messageType after format
        String type = sourceMessage.getMessageType();

        // get messageId after format
        String topicId = sourceMessage.getMessageId();

        if (ex == null) {
            pushedMessageProcessor.process(userprofile, type.toString(), topicId.toString(), messages);
        } else {
            pushedMessageProcessor.process(userprofile, type.toString(), topicId.toString(), messages, ex);
        }
    }

    @Override
    public SocketChannel getSocketChannel() {
        return controlChannel;
    }

    /**
     * Computed on the first call and cached. This value is never reset, unlike allIpInfo, which
     * setDataSocketChannel clears.
     */
    @Override
    public String getIpInfo() {
    	if(ipInfo == null) {
    		if(getChannel() == null){
    			ipInfo = ioUtil.getIpInfo(this.controlChannel);
    		} else{
    			ipInfo = channel.remoteAddress().toString();
    		}
    	}
        return ipInfo;
    }

    /**
     * Cached in the same way, but built from both the control and data channels when no Netty
     * channel is set; setDataSocketChannel clears the cache.
     */
    @Override
    public String getAllIpInfo() {
    	if(allIpInfo == null) {
    		if(getChannel() == null){
    			allIpInfo = ioUtil.getAllIpInfo(this.controlChannel, this.dataChannel);
    		}else{
    			allIpInfo = channel.remoteAddress().toString();
    		} 	
    	}
        return allIpInfo;
    }

    /**
     * Decides liveness and may set isAlive to false for good. While unconnected, the first call
     * still returns the current value and the second marks the servant dead.
     */
    @Override
    public boolean isAlive() {
        if (!isConnect) {
            if (isNoConnectAlive) {
                isAlive = false;
            } else {
                isNoConnectAlive = true;
            }
            
            return isAlive;
        }

        // A servant already marked dead, or one with no data channel object, returns at once
        // without a probe.
        if (!isAlive) return isAlive;
        if (dataChannel == null) return isAlive;

        // Probes only while the keep-alive window holds. With keepAlive=30000 and the last signal
        // 40000 ms ago, 30000 >= 40000 is false, so the servant is marked dead without touching
        // the socket.
        if (keepAlive == -1L ||
            keepAliveReceiveTime == -1L ||
            keepAlive >= System.currentTimeMillis() - keepAliveReceiveTime) {
            // 채널이 닫혔거나 전송에 실패한 경우 isAlive=false 처리
            synchronized (dataChannel) {
                if (dataChannel == null ||
                    !dataChannel.isConnected() ||
                    !dataChannel.isOpen()) {
                    isAlive = false;
                    return isAlive;
                }

		try {
			 // Writes an empty {null,null} pair as a probe; a send failure marks the servant dead,
			 // and other failures propagate.
			 publishProtocol.sendMessage(dataChannel, new Object[] {null,null});
                    } catch (MessageSendException e) {
                isAlive = false;
            } catch (RuntimeException re) {
                throw re;
            } catch (Error er) {
                throw er;
            }
            }
        } else {
            // keepAlive 신호가 제한 시간 내에 없어서 isAlive=false 처리
	isAlive = false;
        }
        return isAlive;
    }

    @Override
    public boolean close() {
        return close(false);
    }

    /**
     * Shuts the connection down and returns result, which no path here changes from true. The flag
     * is not read by the code shown.
     */
    @Override
    public boolean close(boolean aazy) {
    	// Marks the closing as begun before any channel is touched.
    	closing.set(true);   	
    	
        boolean result = true;
        
            if (dataChannel != null) {
		synchronized (dataChannel) {
                    if (dataChannel.isConnected() && dataChannel.isOpen()) {
                        try {
                         // Sends the goodbye action to the client before the socket is closed; a
                         // failure to send is ignored so that closing still goes on.
                         publishProtocol.sendMessage(dataChannel, new String[] {Constants.ACTION_BYEC_STRING, null});        
                        } catch (MessageSendException rx) {
                            // ignore
                        } catch (RuntimeException re) {
                            throw re;
                        } catch (Error er) {
                            throw er;
                        } finally {
                            try {
                                // Runs in finally, so the data channel is closed whether or not
                                // the goodbye went out.
                                dataChannel.finishConnect();
                                dataChannel.close();
                            } catch (IOException ie) {
                                // ignore
                            }
                        }
                    }

                    // Set inside the lock even when the channel was already closed, so that later
                    // sends see the servant as unconnected.
                    isConnect = false;
		}
            }
            if (controlChannel != null) {
                // Closes the control channel if it is connected or merely open, then clears the
                // reference so that a second close skips it.
                if (controlChannel.isConnected() || controlChannel.isOpen()) {
                    try {
                        controlChannel.finishConnect();
                        controlChannel.close();
                    } catch (IOException ie) {
                        // ignore
                    }
                    controlChannel = null;
                }
            }

        try {
            // Logs out the profile before it is cleared below; an authentication system failure
            // does not stop the close.
            this.authenticator.logout(this.getUserProfile());
        } catch (AuthenticateSystemException e) {
            // ignore
        }

        // After close, isAlive reports false and the user profile is gone.
        isAlive = false;
        userProfile = null;
        isNoConnectAlive = false;

        return result;
    }

    /**
     * Builds text like "A(t1, t2), B(t3)"; the order follows the hash iteration order of the map
     * and its sets.
     */
    @Override
    public String getSubscriptionReport(int subscribeMax) {
        // A negative limit gives an empty report; for any other value the number is not used.
        if (subscribeMax < 0) return "";

        StringBuffer topics = new StringBuffer();
        Set<String> messageTypes = messageTypeMap.keySet();
        boolean firstMessageType = true;
        for (String key : messageTypes) {
            Set<String> messageIds = messageTypeMap.get(key);
            if (!firstMessageType) {
                topics.append(", ");
            } else {
                firstMessageType = false;
            }
            topics.append(key);
            topics.append("(");

            boolean firstTopic = true;
            for (String id : messageIds) {
                if (!firstTopic) {
                    topics.append(", ");
                } else {
                    firstTopic = false;
                }
                topics.append(id);
            }
            topics.append(")");
        }
        return topics.toString();
    }

    public MessageFormatter getMessageFormatter() {
        return messageFormatter;
    }

    @Override
    public void setMessageFormatter(MessageFormatter messageFormatter) {
        this.messageFormatter = messageFormatter;
    }

    /**
     * Holds the pending outgoing messages as one BufferedPublishable per message type, until the
     * delay or count limit releases them all together.
     */
    @SuppressWarnings("rawtypes")
	protected class MessageBuffer {
        long lastClearTime = System.currentTimeMillis();
        int bufferedCount = 0;
        Map<String, BufferedPublishable> sameMessageTypeMap = new HashMap<String, BufferedPublishable>();
        private List<BufferedPublishable> publishableList = new ArrayList<BufferedPublishable>();
        Map<String, BufferedPublishable> bufferedPublishableMap = new HashMap<String, BufferedPublishable>();

        /**
         * Messages of the same type join one group. The count grows once for each call, so a set
         * of five messages added in one call counts as one.
         */
        protected synchronized void add(String messageType, Publishable publishable){
            if (messageType == null) return;
            if (publishable == null) return;

            BufferedPublishable bp = bufferedPublishableMap.get(messageType);

	    if (bp != null) {
                bp.addMessage(publishable);
            } else {
                bp = new BufferedPublishable(messageType);
                bp.addMessage(publishable);

                bufferedPublishableMap.put(messageType, bp);
            }

            bufferedCount++;
        }

        /**
         * Returns null while the limits still allow more buffering or while nothing is buffered.
         * Otherwise it hands out every group and resets the map, the count and the clock, so the
         * next delay window starts at this flush.
         */
        protected synchronized BufferedPublishable[] getPublishables() {
            if (shouldBufferMore()) return null;
            if (bufferedPublishableMap.size() == 0) return null;
            BufferedPublishable[] result = new BufferedPublishable[bufferedPublishableMap.size()];

	    int index = 0;
            for (String key : bufferedPublishableMap.keySet()) {
                result[index] = bufferedPublishableMap.get(key);
                index++;
            }
            bufferedPublishableMap.clear();
	    bufferedCount = 0;
            lastClearTime = System.currentTimeMillis();

            return result;
        }

        /**
         * Buffering holds only while both limits are positive, the delay has not passed and the
         * count is below its limit. With delay 500 and count 10, the third message at 200 ms is
         * held, while the tenth message, or any message after 600 ms, releases the buffer.
         */
        protected boolean shouldBufferMore() {
            if(bufferingMaxDelay <= 0) {
                return false;
            }

            if(bufferingMaxCount <= 0) {
                return false;
            }

            if(System.currentTimeMillis() - lastClearTime > bufferingMaxDelay) {
                return false;
            }

            if(bufferedCount >= bufferingMaxCount) {
                return false;
            }

            return true;
        }
    }

	/**
	 * A message set limited to a single message type, used as the unit that the buffer sends.
	 */
	@SuppressWarnings("rawtypes")
	protected class BufferedPublishable extends PublishableMessageSet {
        private String debugString = new String();

        private BufferedPublishable(String messageType){
            this.messageType = messageType;
        }

        /**
         * Flattens a set into its members, so the group holds only single messages; any other
         * Publishable is ignored.
         */
        public void addMessage(Publishable publishable) {
            if (publishable instanceof PublishableMessageSet) {
                PublishableMessage[] pmsarray = ((PublishableMessageSet)publishable).getPublishableMessages();
                for (int ii = 0; ii < pmsarray.length; ii++) {
                    this.addMessage(pmsarray[ii]);
                }
            } else if (publishable instanceof PublishableMessage) {
                this.addMessage((PublishableMessage)publishable);
            }
        }

	@Override
        public void addMessage(PublishableMessage message){
            if (message == null) return;

            if (this.messageType == null) return;
            if (!this.messageType.equals(message.getMessageType())) return;

            if (message.getMessages().size() <= 0) return;

            this.messageType = message.getMessageType();

            this.messages.add(message);
        }

	/**
	 * A group carries only a message type, so asking for its topic id throws an Error;
	 * processPushedMessage reports the group's members instead.
	 */
	@Override
        public String getMessageId() {
            throw new Error("dont' call BufferedPublishable.getMessageId()");
        }

        /**
         * Produces text such as "messageType=A, values = ['x', 'y'], ['z']", with one bracket per
         * member. It casts each entry of the member's message list to String.
         */
        private String newDebugString() {
            StringBuffer stringBuffer = new StringBuffer();

            stringBuffer.append("messageType=").append(this.messageType).append(", values = ");

            for (int ii = 0; ii < this.messages.size(); ii++) {
                if (ii != 0) {
                    stringBuffer.append(", ");
                }

                List messages = this.messages.get(ii).getMessages();
                stringBuffer.append("[");

                for (int jj = 0; jj < messages.size(); jj++) {
                    if (jj != 0) {
                        stringBuffer.append(", ");
                    }

                    stringBuffer.append("'").append((String) messages.get(jj)).append("'");
                }
                stringBuffer.append("]");
            }
            return stringBuffer.toString();
        }

	/**
	 * Built on the first call and cached; because the cached text is never empty, messages added
	 * later do not appear in it.
	 */
	@Override
        public String getDebugString() {
            synchronized(this.debugString) {
                if(this.debugString.length() <= 0) {
                    this.debugString = newDebugString();
                }
            }
            return this.debugString;
        }

	@Override
        public String getDebugString(Logger logger) {
            if(logger.isWrite("DEBUG") || logger.isDebugWrite()) {
                return getDebugString();
            }
            return new String();
        }
    }

}
