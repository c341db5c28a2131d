/*
 * Decodes an error reply byte array into a status and a message identifier held in fields.
 */
package com.alvavia.xpush.apns.type;

import com.alvavia.xpush.util.ByteArrayUtil;

import java.nio.ByteBuffer;

public class ErrorResponse {
	private StatusCode status;
	private int identifier;

	public ErrorResponse() {
		
	}
	
    /**
     * Byte 1 is the status and bytes 2 to 5 are a big-endian int identifier, so the array needs at
     * least 6 bytes; trailing bytes 00 00 00 2A give identifier 42.
     */
    public ErrorResponse(byte[] responseData) {
        byte responseCommand = responseData[0];
        byte statuscode = responseData[1];
        byte[] identifier = ByteArrayUtil.copyOfRange(responseData, 2, 6);  // get 4 bytes for message ID

        StatusCode status = StatusCode.valueOf(statuscode);
        int idx = ByteBuffer.wrap(identifier).getInt();

        this.setStatus(status);
        this.setIdentifier(idx);
    }
    
    @Override
    public String toString() {
    	return "ErrorResponse [status=" + status + ", messagId=" + identifier + "]";
    }

    public StatusCode getStatus() {
		return status;
	}

	public void setStatus(StatusCode status) {
		this.status = status;
	}

	public int getIdentifier() {
		return identifier;
	}

	public void setIdentifier(int messagId) {
		this.identifier = messagId;
	}
}
