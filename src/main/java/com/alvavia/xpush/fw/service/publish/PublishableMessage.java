/*
 * Wraps one XPMessageData holding a topic (type and id), an optional action and a list of field
 * values, and exposes it as a Publishable that can also time its own processing. The constructors
 * build the data from strings or from a PushMessage and compile it. The accessors, compile, update
 * and reset pass straight through to that data. startTimeCheck, finishTimeCheck and getCheckedTime
 * measure elapsed milliseconds, and the debug string is built on first request and then cached.
 */
package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.fw.service.monitor.TimeCheckable;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.message.XPMessageData;

import java.io.UnsupportedEncodingException;
import java.util.List;

import jp.ossc.nimbus.service.log.Logger;

public class PublishableMessage implements Publishable,
        TimeCheckable
{
    /**
     * All content lives here and every accessor delegates to it, so it must be non-null; each
     * constructor ensures that unless it is handed null.
     */
    private XPMessageData data = null;
    private long startTime;
    private long endTime;
    

    private String debugString = new String();

    public PublishableMessage() {
        data = new XPMessageData();
    }

    public PublishableMessage(XPMessageData dataAttr) {
        data = dataAttr;
    }

    /**
     * Each string becomes one field in list order, and compile is called once, after the topic and
     * all fields are set.
     */
    public PublishableMessage(String messageType, String messageId, List<String> messageList) {
        
        data = new XPMessageData();
        data.setTopic(messageType, messageId);
        for(String message : messageList){
           data.addMessage(message);
        }
        data.compile();
    }

    public PublishableMessage(PushMessage pushMessage) {
        
        data = new XPMessageData();
        
        // A null PushMessage leaves an empty data object that is never compiled.
        if(pushMessage == null) {
            return;
        }
        
        // The action is copied only when it is non-null.
        if(pushMessage.getActionType() != null) {
            data.setAction(pushMessage.getActionType());
        }
        data.setTopic(pushMessage.getMessageType(), pushMessage.getMessageId());
        for(byte[] fieldBytes : pushMessage.getValueBytesList()){
           try {
               // The same charset name is used for every field, so an unsupported charset drops
               // all fields, printing one stack trace each, and the message is compiled with none.
               data.addMessage(new String(fieldBytes, pushMessage.getCharsetName()));
           } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
           }
        }
        data.compile();
     }

    /**
     * @return Returns the data .
     */
    public XPMessageData getData() {
        return data;
    }

    public void setMessageType(String messageType) {
        data.setTopicType(messageType);
    }

    public String getMessageType() {
        return data.getTopicType();
    }

    public void setMessageId(String messageId) {
        data.setTopicId(messageId);
    }

    public String getMessageId() {
        return data.getTopicId();
    }

    public void setMessages(List<String> messages) {
        data.setFields(messages);
    }

    public List<String> getMessages() {
        return data.getFields();
    }

    public void setByteMessages(List<byte[]> byteMessages) {
        data.setByteFields(byteMessages);
    }

    public List<byte[]> getByteMessages(){
        return data.getByteFields();
    }

    public void startTimeCheck(){
        startTime = System.currentTimeMillis();
    }
    public void finishTimeCheck(){
        endTime = System.currentTimeMillis();
    }
    /**
     * If finishTimeCheck has not run, the end is fixed at the current time: a start at 1000 and a
     * call at 1250 returns 250, and later calls keep returning 250 until finishTimeCheck runs.
     * Without startTimeCheck the start is 0, so the result is the current epoch milliseconds.
     */
    public long getCheckedTime(){
        if(endTime == 0){
            finishTimeCheck();
        }
        return endTime - startTime;
    }
    
    /**
     * The copy wraps data.duplicate(). The timing fields and the cached debug string are not
     * carried over, so both start fresh in the copy.
     */
    public PublishableMessage duplicate(){
        return new PublishableMessage(this.data.duplicate());
    }

    public void compile(){
        data.compile();
    }

    public void update(){
        data.update();
    }

    public void reset(){
        data.reset();
    }
    
    /**
     * Produces text such as [ messageType=T, messageId=7, values=('a', 'b') ] from the current
     * topic and fields; the action is not included.
     */
    private String newDebugString(){
        
        StringBuffer buf = new StringBuffer();
        buf.append("[ ")
                .append("messageType=").append(data.getTopicType())
                .append(", messageId=").append(data.getTopicId())
                .append(", values=(");
        for(int i=0; i<data.getFields().size(); i++){
            if(i != 0){
                buf.append(", ");
            }
            buf.append("'").append(data.getFields().get(i)).append("'");
        }
        buf.append(")")
                .append(" ]");

        return buf.toString();
    }
    
    /**
     * The string is built only while the cache is empty. The built text always begins with "[ ",
     * so it is never rebuilt, and later changes to type, id or fields do not show.
     */
    public String getDebugString() {
        synchronized(debugString) {
            if(debugString.length() <= 0) {
                debugString = newDebugString();
            }
        }
        return debugString;
    }
    /**
     * Returns an empty string without building anything unless the logger has DEBUG output or
     * debug writing enabled, so the call costs little when debug logging is off.
     */
    public String getDebugString(Logger logger) {
        if(logger.isWrite("DEBUG") == false
            && logger.isDebugWrite() == false
        ) {
            return new String();
        }
        return getDebugString();
    }
}
