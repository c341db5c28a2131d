/*
 * A push message aimed at one mobile device, holding the OS type, the device token and a map of
 * string key/value data. getBytes encodes it as OS, separator, token, separator, then the data
 * entries each written as key=value and divided by the same separator byte. toByteArray calls
 * getBytes with a fixed separator and returns null if encoding fails.
 */
package com.alvavia.xpush.fw.service.provider;

import com.alvavia.xpush.message.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MobileNotification extends XPushMessage {
	private static final long serialVersionUID = 1L;
	public static final String OS_iOS = "iOS";
	public static final String OS_Andorid = "And";

	public final char KEYVALUE_SEPERATOR = '=';

	private String os;
	private String deviceToken;
	/**
	 * Keys are unique, so adding an existing key replaces its value; HashMap gives no fixed entry
	 * order in the encoded output.
	 */
	private Map<String, String> msgMap; // key + seperate + value

	public MobileNotification() {
		// Every notification starts with the Constants.ACTION_MONT action type.
		actionType = new String(Constants.ACTION_MONT);
		msgMap = new HashMap<String, String>();
	}

	public void addData(String key, String value) {
		msgMap.put(key, value);
	}
	
	public String getData(String key){
		return msgMap.get(key);
	}
	public String[] getDataKeyset() {
		Set<String> keySet = msgMap.keySet();
		return keySet.toArray(new String[keySet.size()]);
	}
	public int getDataSize() {
		return msgMap.size();
	}

	public void clearData() {
		msgMap.clear();
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	/**
	 * The OS must be non-null and non-empty and the token non-null, or encoding fails with
	 * XPushMessageException; an empty token is allowed.
	 */
	@Override
	@SuppressWarnings("resource")
	public byte[] getBytes(byte separator) throws XPushMessageException,
			IOException {

		// 유효성 확인
		if (os != null && os.length() > 0) {
			if (deviceToken != null) {
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] osBytes = null;
				byte[] tokenBytes = null;
				byte[] dataStream = null;

				// Text is encoded with the inherited charsetName, which must name a supported
				// charset or an exception is thrown.
				osBytes = os.getBytes(charsetName);
				tokenBytes = deviceToken.getBytes(charsetName);
				dataStream = getBytesMsgMap(separator);
				// Layout with separator S: OS, S, token, S, data; for example "iOS" S "abc" S
				// "k=v".
				result.write(osBytes); // 0-inf bytes
				result.write(separator);

				result.write(tokenBytes); // 0-inf bytes
				result.write(separator);

				// With an empty map, the output ends with the separator that follows the token.
				result.write(dataStream); // 0-inf bytes

				byte[] ba = result.toByteArray();
				result.close();
				return ba;

			} else
				throw new XPushMessageException("Miss a DeviceID");
		} else
			throw new XPushMessageException("Miss a OS type");
	}

	/**
	 * Writes each entry as key, '=', value, with the separator between entries only.
	 */
	@SuppressWarnings("resource")
	public byte[] getBytesMsgMap(byte separator)
			throws UnsupportedEncodingException, IOException {

		ByteArrayOutputStream byte_os = new ByteArrayOutputStream();
		int cnt = 0;
		Set<Entry<String, String>> set = msgMap.entrySet();
		Iterator<Entry<String, String>> it = set.iterator();
		while (it.hasNext()) {
			new StringBuffer();
			// A null key or value in the map makes getBytes fail with a NullPointerException.
			Entry e = (Entry) it.next();
			String key = (String) e.getKey();
			String value = (String)e.getValue();
			byte_os.write(key.getBytes(charsetName));
			byte_os.write(KEYVALUE_SEPERATOR);
			byte_os.write(value.getBytes(charsetName));
			cnt++;
			
			// cnt counts entries written, so with two entries the separator follows the first and
			// not the second, leaving no trailing separator.
			if(cnt < set.size()) {
				byte_os.write(separator);
			}
		}
		
		byte[] ba = byte_os.toByteArray();
		byte_os.close();
		return ba;
	}

	public String toString() {
		return "MobileNotification [ os=" + os + ", deviceToken=" + deviceToken
				+ ", msgMap=" + msgMap + "]";
	}

	/**
	 * Errors are printed and swallowed, so callers must treat a null result as an encoding
	 * failure.
	 */
	@Override
	public byte[] toByteArray() {
		byte[] result = null;
		try {
			result = getBytes((byte) 17);
		} catch (XPushMessageException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

}
