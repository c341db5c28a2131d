/*
 * Holds the fields of a mobile push notification and renders them as one flat JSON object of
 * string pairs. The fixed fields live in the data map under the key constants, and user parameters
 * live in a separate map that is appended after them. The data map's nParam entry holds the count
 * of distinct parameter keys, and addParam updates it. isTooBig sizes the rendered JSON against
 * MAXIMUM_SIZE, and equals, hashCode and toString look only at the data map.
 */
package com.alvavia.xpush.service.notification.type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Json형식으로 전달하려할 데이터
 *
 */
public class NotificationPayload {
	// Mobile Push 의 Limit
	public static final int MAXIMUM_SIZE = 250;
	
	/**
	 * JSON keys of the fixed fields, also used as the keys of the data map.
	 */
	public static final String CMD = "cmd";
	public static final String N_PARAM = "nParam";
	public static final String PREFIX = "prefix";
	public static final String MESSAGE = "message";
	public static final String POSTFIX = "postfix";
	public static final String TOPIC_TYPE = "topicType";
	public static final String TOPIC_ID = "topicId";
	
	private Map<String, String> data;
	
	/**
	 * Created on first use by getParamMap, so a payload that never gets a parameter keeps it null.
	 */
	private Map<String, String> paramMap;
	
	/**
	 * Kept apart from the data map: toJsonString, equals and hashCode do not read it.
	 */
	private List<String> messageList;
	
	/**
	 * Set to HIGH by default; this value is not part of the JSON.
	 */
	private Priority priority=Priority.HIGH;
	
	public static enum Priority {
		NORMAL(5), HIGH(10);
		
		private int priority;
		
		Priority(int priority) {
			this.priority = priority;
		}
		
		public int asInt() {
			return priority;
		}
	}
	
	
	public NotificationPayload() {
		this.data=new HashMap<String, String>();
		this.messageList=new ArrayList<String>();
		// Sets nParam to "0" so the count starts at zero and the nParam key is always present in
		// the JSON.
		this.setNParam(String.valueOf(0));
	}
	
	
	/**
	 * Counts the bytes that getBytes() produces in the platform default charset, not characters,
	 * so a multi-byte character costs more than one toward the 250 limit.
	 */
	public boolean isTooBig() {	
		if (this.toJsonString().getBytes().length > MAXIMUM_SIZE) {
			return true;
		}
		return false;
	}
	
	// Json string data를 리턴 한다.
	public String toJsonString() {
		StringBuffer sb=new StringBuffer();
		
		sb.append("{");
		
		// A null value from escapeJson is written by %s as the text null inside quotes, for
		// example "prefix":"null".
		String format="\"%s\":\"%s\"";
		
		sb.append( String.format(format,  CMD, escapeJson(getCommand())) );
		sb.append(",");
		sb.append( String.format(format,  N_PARAM, escapeJson(getNParam())) );
		sb.append(",");
		sb.append( String.format(format,  PREFIX, escapeJson(getPrefix())) );
		sb.append(",");
		sb.append( String.format(format,  MESSAGE, escapeJson(getMessage())) );
		sb.append(",");
		sb.append( String.format(format,  POSTFIX, escapeJson(getPostfix())) );
		
		// Parameters follow the five fixed fields in HashMap iteration order, which need not match
		// the order they were added.
		for(UserParam param : getParams()) {
			sb.append(",");
			sb.append( String.format(format,  escapeJson(param.getKey()), escapeJson(param.getValue()) ));
		}
		
		sb.append("}");		
		return sb.toString();
	}

	/**
	 * Escapes the double quote and the backslash with a backslash. Other characters at or above
	 * 0x20, including non-ASCII ones, pass through unchanged.
	 */
	private static String escapeJson(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	
	public String getCommand() {
		return data.get(CMD);
	}

	public void setCommand(String command) {
		data.put(CMD, command);
	}
	
	
	public String getNParam() {
		return data.get(N_PARAM);
	}

	public void setNParam(String param) {
		data.put(N_PARAM, param);
	}

	public String getPrefix() {
		return data.get(PREFIX);
	}

	public void setPrefix(String prefix) {
		data.put(PREFIX, prefix);
	}

	public String getMessage() {
		return data.get(MESSAGE);
	}

	public void setMessage(String message) {
		data.put(MESSAGE, message);
	}
	
	/**
	 * Writes straight into the data map, so a key equal to one of the fixed constants replaces
	 * that field. Any other key changes equals, hashCode and toString but does not appear in the
	 * JSON.
	 */
	public void addMessage(String key, String value) {
		data.put(key, value);
	}
	
	public boolean addMessage(String message) {
		return messageList.add(message);
	}
	
	public String removeMessage(int n) {
		return messageList.remove(n);
	}
	
	public boolean removeMessage(Object obj) {
		return messageList.remove(obj);
	}
	
	public String[] getMessages() {
		return messageList.toArray(new String[messageList.size()]);
	}
	
	public String getPostfix() {
		return data.get(POSTFIX);
	}

	public void setPostfix(String postfix) {
		data.put(POSTFIX, postfix);
	}


	public Map<String, String> getParamMap() {
		if(this.paramMap==null) {
			this.paramMap=new HashMap<String, String>();
		}
			
		return paramMap;
	}


	public void setParamMap(Map<String, String> paramMap) {
		this.paramMap = paramMap;
	}
	
	/**
	 * Reads the current count first, because put returns null only for a new key. Adding a, b and
	 * then a again gives nParam 2, and the second a replaces the first value.
	 */
	public void addParam(String key, String value) {
		int nParam=this.nParamAsInt();
		
		String previous=this.getParamMap().put(key,  value);
		if(previous==null) {
			nParam++;
			this.setNParam(String.valueOf(nParam));
		}
		
	}
	
	public String getParam(String key) {
		return this.getParamMap().get(key);
	}
	
	/**
	 * Builds a new array on each call, so changing the array does not change the map.
	 */
	public UserParam[] getParams() {
		List<UserParam> params=new ArrayList<UserParam>();
		
		Set<Entry<String, String>> entrySet=this.getParamMap().entrySet();
		for(Entry<String, String> entry : entrySet) {
			String key=entry.getKey();
			String value=entry.getValue();
			UserParam userParam=new UserParam(key, value);
			params.add(userParam);
		}
		UserParam[] uparam= params.toArray(new UserParam[params.size()]);
		return uparam;
	}
	
	public void removeParam() {
		int nParam=this.nParamAsInt();
		int n=nParam--;
		
		String paramName=String.format("param%02d", n);
		
		data.remove(paramName);
		this.setNParam(String.valueOf(nParam));
	}

	/**
	 * Treats a missing nParam as 0. A non-numeric value set through setNParam throws
	 * NumberFormatException here.
	 */
	private int nParamAsInt() {
		int nParam=0;
		String m=getNParam();
		if(m!=null)
			nParam=Integer.parseInt(m);
		return nParam;
	}


	public Priority getPriority() {
		return priority;
	}


	public void setPriority(Priority priority) {
		this.priority = priority;
	}


	/**
	 * Only the data map is hashed, matching equals, so parameters, messages and priority do not
	 * affect either.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NotificationPayload other = (NotificationPayload) obj;
		if (data == null) {
			if (other.data != null)
				return false;
		} else if (!data.equals(other.data))
			return false;
		return true;
	}


	@Override
	public String toString() {
		return "NotificationPayload [data: " + data + "]";
	}
}
