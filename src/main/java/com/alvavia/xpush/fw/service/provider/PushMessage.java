package com.alvavia.xpush.fw.service.provider;

import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.util.ByteArrayUtil;
import com.alvavia.xpush.util.DateTimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A push message holding a topic list and encoded values. It has two byte forms: toByteArray
 * writes the topic list, then an optional expiration, then the values. getBytes writes topicType
 * and topicId, then the values.
 */
public class PushMessage extends XPushMessage implements Serializable {
	
	private static final long 		serialVersionUID = 7014126665151371991L;
	public static final int 		DEFAULT_AVAILABLE_PERIOD = 30;	

	// 메시지에 대한 토픽리스트
	private List<Topic> 			topicList;
	protected String 				topicType;
	protected String 				topicId;	
	
	// 메시지에 대한 전송 값리스트	
	protected List<byte[]> 			valueBytesList 	= new ArrayList<byte[]>();
	
	/**
	 * A negative value means no expiration part is written by toByteArray. setAvailablePeriod
	 * always sets a value of zero or more.
	 */
	private long 					expirationDate 	= -1;
	private int 					availablePeriod = 0;				

	/**
	 * 기본생성자
	 */
	public PushMessage(){
		super();
		// The action type is fixed to the push string, so PushMessageSet accepts this message
		// under its default action type.
		this.actionType	= new String(Constants.ACTION_PUSH_STRING);		
	}
	
	/**
	 * PushMessage의 Topic에 대한 타입과 아이디를 추가한다.
	 * @param type 토픽에 대한 Type
	 * @param id 토픽에 대한 Id
	 * @return 성공 여부
	 */
	public boolean addTopic(String type, String id){
		return addTopic(new Topic(type, id));		
	}

	/**
	 * PushMessage의 TopicList에 파라미터의 토픽을 추가
	 * @param topic  PushMessage의 TopicList
	 * @return 성공 여부
	 */
	public boolean addTopic(Topic topic){
		// A topic already present by Topic equality is not added again, and false is returned.
		List<Topic> topicList = this.getTopicList();
		if (topicList.contains(topic) == true) 
			return false;
		return topicList.add(topic);
	}
	
	/**
	 * PushMessage의 TopicList의 내용 중 파라미터의 내용과 일치하는 내용을 삭제
	 * @param type 토픽 Type
	 * @param id 토픽 ID
	 * @return 성공 여부
	 */
	public boolean removeTopic(String type, String id){
		return removeTopic(new Topic(type, id));
	}
	
	/**
	 * PushMessage의 TopicList의 내용 중 파라미터의 내용과 일치하는 내용을 삭제
	 * @param topic 매칭시킬 토픽
	 * @return 성공여부
	 */
	public boolean removeTopic(Topic topic){
		return this.getTopicList().remove(topic);
	}
	
	/**
	 * TopicList
	 * @return TopicList를 반환
	 */
	public List<Topic> getTopicList() {
		// Created on first use, so callers never get null, even after setTopicList(null).
		if (topicList == null) {
			topicList = new LinkedList<Topic>();
		}
		return topicList;
	}
	
	/**
	 * topicList를 파라미터 값으로 설정
	 * @param topicList 설정시킬 토픽리스트
	 */
	public void setTopicList(List<Topic> topicList) {
		// The given list is stored as it is, and later addTopic and setTopicType calls change that
		// same list.
		this.topicList = topicList;
	}
	
	/**
	 * 만료일을 반환
	 * @return 만료일
	 */
	public long getExpirationDate() {
		return expirationDate;
	}

	/**
	 * 만료일을 날짜포멧의 String형으로 변환하여 반환
	 * @return 날짜 포멧의 만료일
	 */
	public String getExpirationDateAsString() {
		return DateTimeUtil.formatString(getExpirationDate());
	}
	
	/**
	 * 파라미터 값으로 만료일을 셋팅한다.
	 * @param expirationDate 셋팅시킬 만료일
	 */
	public void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	/**
	 * 유효기간을 반환
	 * @return 유효기간 (일 단위)
	 */
	public int getAvailablePeriod() {
		return availablePeriod;
	}
	
	/**
	 * 파라미터 값으로 만료일을 설정한다.
	 * @param avlPeriod 유효기간. 현재시간으로부터 avlPeriod일 만큼의 값을 유효기간으로 설정한다.
	 */
	public void setAvailablePeriod(int avlPeriod) {
		// The expiration is now plus avlPeriod days by the local calendar. For example, 30 gives
		// the current time plus 30 days in epoch milliseconds. A negative period gives a past
		// time, but it still counts as an expiration in toByteArray.
		availablePeriod = avlPeriod;
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, avlPeriod);
		this.expirationDate = cal.getTime().getTime();
	}
	
	/**
	 * 파라미터의 문자열의 byte[]값을 valueBytesList에 추가한다
	 * @param value 추가시킬 String값
	 */
	public void addData(String value) {
		// The value is encoded with charsetName and rejected when any byte is 0 or one of the
		// three separators, because such a byte would split a field in both byte forms.
		try {			
			
			byte[] foundControl	= new byte[1];
			byte[] byteValue 	= value.getBytes(charsetName);
			if(!controlCharactersCheck(byteValue, foundControl)) {
				String errMsg = "bad control Characters"
						+ " : String["+value +"]"
						+ " : Hex[" + stringToHex0x(value) +"]"						
						+ " : ["
						+ String.format("0x%02X", foundControl[0])
						+ "]";
				throw new XPushMessageException(errMsg);
			}
			this.valueBytesList.add(byteValue);
			
		} catch (UnsupportedEncodingException e) {}
	}
	
	/**
	 * Stops at the first control byte found and stores it in foundControl[0], so foundControl
	 * needs a length of at least one.
	 */
	public boolean controlCharactersCheck(byte[] value, byte[] foundControl){
		byte[] control = {0, COLUMN_SEPARATOR, ROW_SEPARATOR, TOPIC_SEPARATOR};
		for(int i=0; i<value.length; i++) {
			for(int j=0; j<control.length; j++) {
				if(value[i] == control[j]) {
					foundControl[0] = control[j];
					return false;
				}				
			}
		}		
		return true;
	}
	
	/**
	 * Each UTF-16 char becomes " 0xNN ". For example, "A" gives " 0x41 ". Chars above 0xFF print
	 * more hex digits.
	 */
	public static String stringToHex0x(String str){
		String str_hex = "";
	         
	    for(int i=0;i<str.length();i++){
	        int ch = (int)str.charAt(i);
	        String tmp = String.format(" 0x%02X ", ch);	             
	        str_hex += tmp;
	    }
	         
	    return str_hex;
	}

	/**
	 * PushMessage 값들의 byte[]값들의 List를 반환한다
	 * @return valueBytesList 값들의 byte[]값 List
	 */
	public List<byte[]> getValueBytesList() {
		return valueBytesList;
	}
	
	/**
	 * PushMessage의 값들을 String으로 형변환하여 합친 값을 반환한다.
	 */
	@Override
	public String toString(){
		StringBuffer topicBuffer = new StringBuffer();
		if (topicType != null && topicId != null) {
			topicBuffer.append(new Topic(topicType, topicId).toString());
		}
		
		for (Topic topic : getTopicList()) {
			if (topicBuffer.length() > 1) {
				topicBuffer.append(", ");
			}
			topicBuffer.append(topic.toString());
		}
		return "PushMessage [topicList=" + topicBuffer.toString() + ", expirationDate=" + getExpirationDate() 
				+ ", availablePeriod=" + getAvailablePeriod() + ", valueBytesList=" + toStringValueList() + "]"; 
	}

	/**
	 * PushMessage의 valueByteList의 byte[]를 String형변환하여 하나의 String으로 반환한다.
	 * @return PushMessage의 valueByteList의 byte[]를 String형변환하여 하나의 String
	 */
	public String toStringValueList(){
		StringBuffer strBuffer=new StringBuffer();
		for(Iterator<byte[]> bytes=valueBytesList.iterator();bytes.hasNext();){
			strBuffer.append("[");
			byte[] bs=(byte[])bytes.next();
			
			strBuffer.append(new String(bs));
			strBuffer.append("]");
			if(bytes.hasNext()) strBuffer.append(", ");
		}
		
		return strBuffer.toString();
	}

	/**
	 * PushMessage의 전체 값들을 byte[]로 변환해서 반환
	 * @return PushMessage의 전체 값의 byte[] 값 반환
	 */
	@Override
	public byte[] toByteArray() {
		// Layout: for each topic, the type bytes and the id bytes with no separator between them,
		// then COLUMN_SEPARATOR. The last separator becomes TOPIC_SEPARATOR. Next comes the
		// optional expiration, then the values joined by COLUMN_SEPARATOR. For example, topic
		// ("A","1") with values "x" and "y" gives A 1 0x13 x 0x11 y.
		List<Topic> topicList = getTopicList();
		// At least one topic is needed, either in the list or as a topicType and topicId pair.
		if (topicList.isEmpty() && (topicType == null || topicId == null)) {
			throw new XPushMessageException("This message does not have topics");
		}
		
	    if (topicType != null && topicId != null) {
	    	// The pair is added into the topic list itself. addTopic skips duplicates, so repeated
	    	// calls do not add it twice.
	    	addTopic(topicType, topicId);
	    }
	    
	    ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		byte[] topicitembytes = null;
	    for (Topic topic : topicList) {
	        byte[] typeBytes = null;
	        byte[] idBytes = null;
	        try {
	          typeBytes = topic.getType().getBytes(charsetName);
	          idBytes = topic.getId().getBytes(charsetName);
	        }
	        catch (UnsupportedEncodingException e) { }

	        outstream.write(typeBytes, 0, typeBytes.length);
	        outstream.write(idBytes, 0, idBytes.length);
	        outstream.write(COLUMN_SEPARATOR);
	        
	      }
	      topicitembytes = outstream.toByteArray();

	      // The checks above ensure at least one topic, so the array is never empty here.
	      topicitembytes[(topicitembytes.length - 1)] = TOPIC_SEPARATOR;
	      outstream.reset();
	      
	      
	      for (byte[] valuebytes : getValueBytesList()) {
	        outstream.write(valuebytes, 0, valuebytes.length);
	        outstream.write(COLUMN_SEPARATOR);
	      }
	  
	      byte[] temp = outstream.toByteArray();
	      // Drops the trailing COLUMN_SEPARATOR after the last value.
	      byte[] valueitembytes = ByteArrayUtil.copyOfRange(temp, 0, (temp.length - 1));

	      byte[] attachbytes = null;
	      
	      if(getExpirationDate() < 0) 
	        attachbytes = ByteArrayUtil.attach(topicitembytes, valueitembytes);
	      else {
	        byte[] expirationdatebytes = getExpirationDatePart();
	        attachbytes = ByteArrayUtil.attach(topicitembytes, expirationdatebytes, valueitembytes);
	      }
	      
	      try {
	        outstream.close();
	      }
	      catch (IOException e) {
	        e.printStackTrace();
	      }
	      outstream = null;

	      return attachbytes;
	}
	
	/**
	 * topicType 변수를 파라미터의 값으로 설정
	 * @param newtopicType 설정시킬 변수의 값
	 */
	public void setMessageType(String newtopicType){
		this.topicType = newtopicType;
	}
	
	/**
	 * topicType의 byte[]형태의 값을 반환한다.
	 * @return topicType의 byte[]값
	 */
	public byte[] getMessageTypeBytes(){
		// Uses the platform default charset, not charsetName.
		return topicType.getBytes();
	}

	/**
	 * topicType의 값을 반환한다.
	 * @return topicType 값
	 */
	public String getMessageType(){
		return topicType;
	}

	/**
	 * topicId를 파라미터의 값으로 설정한다.
	 * @param newtopicId 설정시킬 변수의 값
	 */
	public void setMessageId(String newtopicId){
		this.topicId = newtopicId;
	}
	
	/**
	 * topicId의 byte[]값을 반환한다.
	 * @return topicId의 byte[]값
	 */
	public byte[] getMessageIdBytes(){
		return topicId.getBytes();
	}

	/**
	 * topicId의 값을 반환한다.
	 * @return topicId의 값
	 */
	public String getMessageId(){
		return topicId;
	}

	/**
	 * 토픽리스트의 첫 번째 토픽의 Type을 반환한다.
	 * @return 첫 번째 토픽의 Type, 토픽리스트가 비어 있으면 null
	 */
	public String getTopicType() {
		// Reads the first topic of the list, not the topicType field that getMessageType returns.
		List<Topic> topiclist = this.getTopicList();		
		if (topiclist.isEmpty())
			return null;
		
		return topiclist.get(0).getType();
	}

	/**
	 * 토픽리스트의 첫 번째 토픽의 Type을 파라미터의 값으로 설정한다.
	 * 토픽리스트가 비어 있으면 새 토픽을 추가한다.
	 * @param type 설정시킬 topicType
	 */
	public void setTopicType(String type) {
		List<Topic> topiclist = this.getTopicList();
		if (topiclist.isEmpty()) {
			// When the list is empty, a topic with an empty id is added.
			topiclist.add(new Topic(type, ""));
		} else {
			Topic topic = topiclist.get(0);
			// The first Topic is changed in place, and set re-stores the same instance.
			topic.setType(type);
			topiclist.set(0, topic);
		}
	}
	
	/**
	 * 토픽리스트의 첫 번째 토픽의 Id를 반환한다.
	 * @return 첫 번째 토픽의 Id, 토픽리스트가 비어 있으면 null
	 */
	public String getTopicId() {
		List<Topic> topiclist = this.getTopicList();
		if (topiclist.isEmpty())
			return null;
		
		return topiclist.get(0).getId();
	}
	
	/**
	 * 토픽리스트의 첫 번째 토픽의 Id를 파라미터의 값으로 설정한다.
	 * 토픽리스트가 비어 있으면 새 토픽을 추가한다.
	 * @param id 설정시킬 토픽 ID 값
	 */
	public void setTopicId(String id) {
		List<Topic> topiclist = this.getTopicList();
		if (topiclist.isEmpty()) {
			topiclist.add(new Topic("", id));
		} else {
			Topic topic = topiclist.get(0);
			topic.setId(id);
			topiclist.set(0, topic);
		}
	}

	/**
	 * byte[] 형태로 토픽을 변환하여 반환
	 * @return	토픽타입, 토픽ID, 값 List를 byte[]로 변환하여 반환		
	 * @throws XPushMessageException 토픽에 대한 Type이나 ID 값이 부정확한경우 예외처리
	 */
	@Override
	public byte[] getBytes(byte separator) throws XPushMessageException {
		return getBytes(this.charsetName, separator);		
	}

	/**
	 * 토픽의 Type, ID, 값들을 구분자로 이어 붙인 byte[]형으로 반환한다.
	 * @param charsetName getValueBytes에 전달되는 문자셋(Charset) 이름
	 * @param separator 토픽 Id, Type, 값 사이의 구분자
	 * @return 토픽의 Type, Id, 값들의 byte[]값
	 * @throws XPushMessageException 토픽에 대한 Type이나 ID 값이 부정확한경우 예외처리
	 */
	private byte[] getBytes(String charsetName, byte separator)	throws XPushMessageException {
		
		// Layout: type, separator, id, separator, then the values joined by the separator. For
		// example, type "T", id "7" and values "a" and "b" give 7 bytes. Only topicType and
		// topicId are used, never the topic list.
		if(topicType == null) { throw new XPushMessageException("Miss a Topic Type"); }
		if(topicId == null) { throw new XPushMessageException("Miss a Topic Id"); }
		
		// 1.get length of topic bytes
		int topictypelength = topicType.getBytes().length;
		// Type and id are encoded with the default charset, but the values were encoded with
		// charsetName in addData.
		int topicidlength = topicId.getBytes().length;
		

		// 2.get bytes value list
		byte[] valuebytes = getValueBytes(charsetName, separator);							
		
		// 3.concat topic bytes and value bytes
		byte[] pushmessagebytes = new byte[topictypelength + 1 + topicidlength + 1 + valuebytes.length];
		int offset = 0;
		
		// add topic type  
		byte[] topictypebytes = topicType.getBytes();
		System.arraycopy(topictypebytes, 0, pushmessagebytes, offset, topictypebytes.length);
		offset += topictypebytes.length;
		pushmessagebytes[offset++] = separator;
		
		// add topic id  		
		byte[] topicidbytes = topicId.getBytes();
		System.arraycopy(topicidbytes, 0, pushmessagebytes, offset, topicidbytes.length);
		offset += topicidbytes.length;
		pushmessagebytes[offset++] = separator;
		
		// add message with valuebytes
		System.arraycopy(valuebytes, 0, pushmessagebytes, offset, valuebytes.length);
		offset += valuebytes.length;
		
		return pushmessagebytes;		
	}
	
	/**
	 * 만료일을 byte[]형태로 변환하여 반환
	 * @return byte[]형으로 변환한 만료일 값
	 */
	private byte[] getExpirationDatePart() {
		// The expiration text is encoded with the default charset and followed by TOPIC_SEPARATOR.
		byte[] expirationdatebytes = DateTimeUtil.formatString(getExpirationDate()).getBytes();
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		outstream.write(expirationdatebytes, 0, expirationdatebytes.length);
		outstream.write(TOPIC_SEPARATOR);
		return outstream.toByteArray();
		
	}
	
	/**
	 * valueBytesList의 byte[]값들을 구분자로 이어 붙인 배열을 반환한다.
	 * @param charsetName 문자셋(Charset) 이름 (사용되지 않음)
	 * @param separator 값 사이에 붙이는 구분자
	 * @return valueBytesList의 값들을 이어 붙인 byte[]값
	 */
	private byte[] getValueBytes(String charsetName, byte separator) {
		// charsetName is not used, because values are already bytes. A null entry adds no bytes
		// but is still separated. For example, values of 2, 0 and 3 bytes give 5 + 2 = 7 bytes.
		byte[] valuebytes = null;
		
		// 1. make bytes' list
		int totallength = 0;
		for(int i=0; i<valueBytesList.size(); i++) {
			byte[] vbytes = valueBytesList.get(i);
			if(vbytes != null) {
				totallength += vbytes.length;
			}
		}
		
		// 2. Plus separator length for linking value withe each other
		int slength = valueBytesList.size() - 1;
		// For an empty list, size - 1 is -1, so the separator count is clamped to 0 and the result
		// is a zero-length array.
		if(slength < 0) { slength = 0; }
		
		// 3. dest. byte array
		valuebytes = new byte[totallength + (slength)];
		int destpointer = 0;
		for(int i=0; i<valueBytesList.size(); i++) {
			byte[] vbytes = valueBytesList.get(i);
			if(vbytes != null) {
				System.arraycopy(vbytes, 0, valuebytes, destpointer, vbytes.length);
				destpointer += vbytes.length; 
			}
						
			if(i == (valueBytesList.size()-1)) continue; // don't need to add a separator at tail
			
			// add a separator for linking value width each other
			valuebytes[destpointer++] = separator;
		}						
		return valuebytes;
	}
}
