/*
 * Wraps a FrameData and serializes it as a notification: a command byte of 2, the frame length as
 * a four-byte big-endian int, then the frame bytes. The setters append new Items to the frame and
 * the getters decode the first Item with the matching id, so setting a value twice leaves both
 * items in the frame while reads see only the first.
 */
package com.alvavia.xpush.apns.type;

import com.alvavia.xpush.apns.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Notification {
	
	private static final int CMD_NOTIFICATION_V2 = 2;
	
	private FrameData framedata;
	
	public byte[] toByteArray() {
		byte commandCode = (byte) CMD_NOTIFICATION_V2;
		// The frame is serialized first because its length is only known afterwards and this call
		// may add a notification id; a 100-byte frame gives the prefix 02 00 00 00 64.
		byte[] frameData = getFramedata().toByteArray();
		byte[] frameDataLength = ByteBuffer.allocate(4).putInt(frameData.length).array();	// frame 데이터 길이 (4 bytes)
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		output.write(commandCode);
	    
		try {
			output.write(frameDataLength);
			output.write(frameData);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return output.toByteArray();
	}
	
	public FrameData getFramedata() {
		// Lazily creates an empty frame so setters and getters never see null.
		if(framedata == null){
			framedata = new FrameData();
		}
		
		return framedata;
	}

	public void setFramedata(FrameData framedata) {
		this.framedata = framedata;
	}
	
	public Payload getPayload() {
		for(Item item : getFramedata()){
			if(item.getId() == Item.ID_PAYLOAD){
				byte[] data = item.getData();
				Payload payload = Payload.fromJSON(new String(data));
				return payload;
			}
		}
		
		return null;
	}
	
	public void setPayload(Payload payload) {
		Item item = Item.payload(payload);
		this.getFramedata().addItem(item);
	}
	
	public String getDeviceToken() {
		for(Item item : getFramedata()){
			if(item.getId() == Item.ID_DEVICE_TOKEN){
				byte[] data = item.getData();
				String token = ByteUtil.toHexaString(data);
				return token;
			}
		}
		
		return null;
	}

	public void setDeviceToken(String deviceToken) {
		Item item = Item.devicetoken(deviceToken);
		this.getFramedata().addItem(item);
	}
	
	public int getIdentifier() {
		for(Item item : getFramedata()){
			if(item.getId() == Item.ID_NOTIFICATION_ID){
				byte[] data = item.getData();
				int identifier = ByteBuffer.wrap(data).getInt();
				return identifier;
			}
		}
		
		return -1;
	}
	
	public void setIdentifier(int identifier) {
		Item item = Item.notificationId(identifier);
		this.getFramedata().addItem(item);
	}

}
