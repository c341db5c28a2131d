package com.alvavia.xpush.fw.service.provider;

import com.alvavia.xpush.api.io.ProviderIOUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Base for messages that are grouped in a PushMessageSet. Subclasses supply a separator-joined
 * form and a full byte form.
 */
public abstract class XPushMessage implements Serializable {

	private static final long serialVersionUID = 2911918618720660604L;
	
	/**
	 * Separator bytes for the byte forms. PushMessage.addData rejects values containing these
	 * bytes or 0, so fields stay unambiguous.
	 */
	public static final byte COLUMN_SEPARATOR 	= 0x0011;
	public static final byte ROW_SEPARATOR 		= 0x0012;
	public static final byte TOPIC_SEPARATOR 	= 0x0013;
	public static final byte TERMCODE 			= (byte) 0xFF;

	/**
	 * Default charset for encoding. setCharsetName keeps the old value when ProviderIOUtil rejects
	 * the new name.
	 */
	String charsetName	= "utf-8";	
	String actionType;
	long sendMilisec;
	
	
	/**
	 * ActionType을 반환
	 * @return actionType ActionType을 반환
	 */
	public String getActionType() {
		return actionType;
	}

	/**
	 * ActionType을 설정한다.
	 * @param actionType 구분하고자 actionType 값
	 */
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	/**
	 * ActionType의 byte[]값을 반환한다.
	 * @return actionType의 byte[]값
	 * @throws UnsupportedEncodingException 예기치 못한 CharSet을 만났을 경우 예외처리
	 */
	public byte[] getActionTypeToBytes() throws UnsupportedEncodingException {
		// Throws when actionType is null.
		return actionType.getBytes(charsetName);
	}
	
	/**
	 * CharSetName 값 반환
	 * @return CharSetName의 값
	 */
	public String getCharsetName() {
		return charsetName;
	}

	/**
	 * CharSet 값 설정.
	 * @param charsetName 설정시킬 CharSet의 종류
	 * @throws UnsupportedEncodingException 지원하지 않는 CharSet을 설정하려 할 경우 예외처리
	 */
	public void setCharsetName(String charsetName) throws UnsupportedEncodingException {
		if(ProviderIOUtil.isValidCharsetName(charsetName) == false)
			throw new UnsupportedEncodingException();
		
		this.charsetName = charsetName;
		
	}

	/**
	 * 메시지 전송시간을 설정한다
	 */
	public void setSendMilisec() {
		// Records the current time in epoch milliseconds.
		this.sendMilisec = System.currentTimeMillis();
	}

	/**
	 * 메시지의 내용을 구분자로 이어 붙여 byte[]형태로 반환한다.
	 * @param newLineChar PushMessage에서의 구분자
	 * @return PushMessage에 대한 모든 byte 값 등이 합쳐진 값
	 * @throws UnsupportedEncodingException charsetName에 따라 byte[]로 전환하는 과정에서 예기치 못한 charSet이 입력된 경우 예외처리
	 * @throws XPushMessageException 메시지를 byte[]로 만들 수 없는 경우 예외처리
	 * @throws IOException charsetName에 따라 byte[]로 전환하는 과정에서 예기치 못한 charSet으로 전환하여 IO Exception 발생시 예외처리
	 */
	public abstract byte[] getBytes(byte newLineChar) throws UnsupportedEncodingException, XPushMessageException, IOException;

	/**
	 * PushMessage로 보낼 byte[] 형태로 변환한다.
	 * @return PushMessage로 보낼 byte[]값
	 */
	public abstract byte[] toByteArray() ;
	
}
