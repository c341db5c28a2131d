/*
 * Builds the typed fields of a notification frame: each static factory sets the type id, turns the
 * value into bytes and records their count as a two-byte big-endian length. FrameData later writes
 * id, length and data in that order.
 */
package com.alvavia.xpush.apns.type;

import com.alvavia.xpush.apns.util.ByteUtil;

import java.nio.ByteBuffer;

public class Item {
    public static final byte ID_DEVICE_TOKEN = 1;
    public static final byte ID_PAYLOAD = 2;
    public static final byte ID_NOTIFICATION_ID = 3;
    public static final byte ID_EXPIRATION_DATE = 4;
    public static final byte ID_PRIORITY = 5;

    /**
     * Type id; the factories set it to one of the ID_ constants.
     */
    private byte id;
    /**
     * Two bytes, big-endian, holding the size of data.
     */
    private byte[] length;
    private byte[] data;

    public static Item devicetoken( String token ) {
    	Item item = new Item();
        byte id = Item.ID_DEVICE_TOKEN;
        item.setId(id);
        
        // ByteUtil.fromHexaString turns the token text into bytes; the length is taken from those
        // bytes, not from the token string.
        byte[] data = ByteUtil.fromHexaString(token);
        item.setLength(data.length);
        item.setData(data);
        
        return item;
    }
    
    public static Item devicetoken( Device device ) {
    	Item item = new Item();
    	byte id = Item.ID_DEVICE_TOKEN;
    	item.setId(id);
    	
    	byte[] data = device.getTokenAsByteArray();
    	item.setLength(data.length);
    	item.setData(data);
    	
    	return item;
    }
    
    public static Item payload( String payload ) {
		Item item = new Item();
        byte id = Item.ID_PAYLOAD;
        item.setId(id);
        
        // getBytes() uses the platform default charset, so the length counts encoded bytes, which
        // differs from payload.length() for non-ASCII text.
        byte[] data = payload.getBytes();
        item.setLength(data.length);
        item.setData(data);
        
        return item;
    }
    
    public static Item payload( Payload payload ) {
		Item item = new Item();
        byte id = Item.ID_PAYLOAD;
        item.setId(id);
        
        byte[] data = payload.toByteArray();
        item.setLength(data.length);
        item.setData(data);
        
        return item;
    }

    public static Item notificationId( int id ) {
		Item item = new Item();
        byte idByte = Item.ID_NOTIFICATION_ID;
        item.setId(idByte);
        
        // Four bytes big-endian: id 258 becomes 00 00 01 02 with length 00 04.
        byte[] idBytes = ByteBuffer.allocate(4).putInt(id).array();
        item.setLength(idBytes.length);
        item.setData(idBytes);
        
        return item;
    }
    
    public static Item expirationDate( int expiry ) {
        Item item = new Item();
        byte idByte = Item.ID_EXPIRATION_DATE;
        item.setId(idByte);
        
        byte[] expiryBytes = ByteBuffer.allocate(4).putInt(expiry).array();
        item.setLength(expiryBytes.length);
        item.setData(expiryBytes);
        
        return item;
    }

    public static Item priority( int priority ) {
    	Item item = new Item();
    	byte idByte = Item.ID_PRIORITY;
    	item.setId(idByte);
    	
    	// 5 또는 10 만 허용한다
    	byte[] priorityBytes = new byte[1];
    	// Any other value throws IllegalArgumentException, so a returned priority Item always has
    	// a one-byte data array.
    	if(priority == 5){
    		priorityBytes[0] = 0x05;
    		
    	} else if(priority == 10){
    		priorityBytes[0] = 0x0A;
    		
    	} else {
    		throw new IllegalArgumentException();
    	}
    	
    	item.setLength(priorityBytes.length);
    	item.setData(priorityBytes);
    	
    	return item;
    }

    public byte getId() {
		return id;
	}
    
	public void setId(byte id) {
		this.id = id;
	}
	
	public byte[] getLength() {
		return length;
	}
	
	public void setLength(byte[] len) {
		this.length = len;
	}
	
	/**
	 * The cast to short keeps only the low 16 bits of len; 32 becomes 00 20.
	 */
	public void setLength( int len ) {
		byte[] bytes = ByteBuffer.allocate(2).putShort((short)len).array();
		this.setLength(bytes);
	}

	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
}
