/*
 * Splits one raw push packet into one XPMessageData per topic, all with the same action, expiry
 * time and field lists. The first 4 bytes name a Constants.Action. The rest is split at byte 19
 * into a topic part and a field part, and the field part may begin with an expiry text followed by
 * another 19. Topics and fields are each tokenized at byte 17.
 */
package com.alvavia.xpush.message.parser;

import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.XPMessageData;
import com.alvavia.xpush.util.ByteArrayUtil;
import com.alvavia.xpush.util.DateTimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PushMessageParser {
    
    public List<XPMessageData> parse(byte[] data) {
        // parse action type
        byte[] baAction = ByteArrayUtil.copyOfRange(data, 0, 4);
        
        byte[] msg = ByteArrayUtil.copyOfRange(data, 4, data.length);
        
        // split topics and fields
        byte[][] arr = ByteArrayUtil.split(msg, (byte) 19);
        
        byte[] baTopics = arr[0];
        // Bytes equal to -1 are removed from the field part before any further splitting.
        byte[] baFields = ByteArrayUtil.remove(arr[1], (byte) -1);
        
        // parse expire date
        long expireDate = -1L;
        // Without a second separator the packet carries no expiry, and expireDate stays -1.
        if (ByteArrayUtil.contains(baFields, (byte) 19)) {
            byte[][] arrDetail = ByteArrayUtil.split(baFields, (byte) 19);
            byte[] baExpiryDate = arrDetail[0];
            baFields = arrDetail[1];
            
            try {
                expireDate = DateTimeUtil.parseLong(new String(baExpiryDate));
            } catch (ParseException e) {
                // default to 30 days from now
                expireDate = DateTimeUtil.dayFromNow(30);
            }
        }
        
        // parse topics
        List<byte[]> topics = ByteArrayUtil.tokenize(baTopics, (byte) 17);
        
        // parse fields
        List<byte[]> byteFields = ByteArrayUtil.tokenize(baFields, (byte) 17);
        
        List<String> fields = new ArrayList<String>();
        for (byte[] field : byteFields) {
            fields.add(new String(field).trim());
        }
        
        // valueOf throws IllegalArgumentException unless the 4 bytes spell a constant name
        // exactly; new String here, as for topics and fields, uses the platform default charset.
        Constants.Action action = Constants.Action.valueOf(new String(baAction));
        
        // Create XPMessageData objects
        List<XPMessageData> messages = new ArrayList<XPMessageData>();
        for (byte[] topic : topics) {
            // Each topic token holds a 4-byte type followed by its id; for example, the bytes of
            // NEWS001 give type NEWS and id 001.
            byte[] bTopicType = ByteArrayUtil.copyOfRange(topic, 0, 4);
            byte[] bTopicId = ByteArrayUtil.copyOfRange(topic, 4, topic.length);
            
            XPMessageData message = new XPMessageData();
            message.setAction(action);
            
            message.setBTopicType(bTopicType);
            message.setBTopicId(bTopicId);
            
            message.setTopic(new String(bTopicType).trim(), new String(bTopicId).trim());
            message.setExpirationDate(expireDate);
            // The same list objects are passed to the setters of every message.
            message.setByteFields(byteFields);
            message.setFields(fields);
            
            messages.add(message);
        }
        
        return messages;
    }
}
