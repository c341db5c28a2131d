package com.alvavia.xpush.fw.service.provider;

import com.alvavia.xpush.fw.io.IOUtil;
import com.alvavia.xpush.message.Constants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * PushMessage이 실제 PushMessageSet으로 묶여서 전송, 처리된다.
 * 
 * 메시지가 전송될 때에는 최대한 보낼 수 있는 메시지가 보낼 수 있는 크기에 따라 묶이게 된다.
 * 	(Byte 크기가 999998이면 최대 크기로 정의하였다. 따라서, 그 이상의 경우
 * 		별개의 ByteBuffer가 각각 생성된다)
 * 
 * 1)PushMessageSet의 PushMessage의 Byte 크기에 따라 PushMessageSet이 나누어진다.
 * 2)나누어진 메시지들을 전송할 ByteBuffer으로 변환한다.
 *
 */
public class PushMessageSet {
	/**
	 * Default action type; addMessage accepts only messages whose action type equals the set's.
	 */
	public static final String 			ACTION_TYPE_PUSH= Constants.ACTION_PUSH_STRING;
	
	protected String 					actionType 		= new String(ACTION_TYPE_PUSH);	    
	protected List<XPushMessage> 		pushMessageList= new ArrayList<XPushMessage>();		
	protected IOUtil					ioUtil			= new IOUtil();
	
	/**
	 * PushMessageSet에 PushMessage를 추가한다. 
	 * 넣을 PushMessage의 ActionType이 이 PushMessageSet의 ActionType과 
	 * 같아야 한다. 만일 같지 않을경우 예외처리(DifferentActionTypeException)을 일으킨다.
	 * @param message PushMessageSet에 넣을 PushMessage
	 * @throws DifferentActionTypeException 파라미터로 넣은 PushMessage의 ActionType과 지정한 ActionType이 서로 맞지 않을경우 예외처리.
	 */
	public void addMessage(XPushMessage message) throws DifferentActionTypeException {
		// Compared with equals, so the strings must match by content, not by identity.
		if(getActionType().equals(message.getActionType()) == false) {
			throw new DifferentActionTypeException(message.getActionType(), getActionType());			
		}
		// 맞다면 정상적으로 ArrayList에 추가.
		pushMessageList.add(message);			
	}
	
	/**
	 * ActionType을 set 메소드를 통해 설정한다.
	 * @param actionType 설정할 actionType
	 */
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}
	/**
	 * ActionType을 반환
	 * @return 설정된 actionType 값	
	 */
	public String getActionType() {
		return actionType;
	}
	
	/**
	 * ArrayList의 PushMessage를 ByteBuffer로 변환. 
	 * 최대 999998 바이트 기준에 따라 하나의 ByteBuffer로 보낼 수 있는 PushMessage가 
	 * 달라진다.
	 * 
	 * @return MessageSet을 ByteBuffer로 변환한 배열
	 * @throws XPushMessageException 메시지를 byte[]로 변환하는데 실패하였을 경우 예외처리
	 * @throws IOException CharSet으로 변환하지 못하였을 경우 예외처리
	 */
	public ByteBuffer[] getByteBuffers() throws XPushMessageException, IOException {
		// Splits the messages into consecutive chunks, one buffer per chunk. An empty set gives a
		// zero-length array, because -1 < -1 is false. Each chunk holds at least one message, so
		// the loop always advances.
		List<ByteBuffer> byteBufferList = new ArrayList<ByteBuffer>();
		/**
		 * startIdx와 endIdx의 값을 조절해가면서 임시 PushMessageSet을 만들 예정
		 */
	
		//이전에 시작한 위치. 매번 새로운 위치를 넣어가며 변경한다.
		int startIdx = -1;
		//최대한 보낼 수 있도록 endIdx를 찾는다.
		int endIdx = -1;
		//모든 메시지를 처리할 때까지 ByteBuffer를 반복 생성한다.
		while(startIdx < pushMessageList.size()-1) {
			//최대한 전송 가능한 Max Byte에 따른 자동 메시지 길이 추정
			endIdx = findShouldProcesMaxMessageIndex(startIdx); 			
			// The chunk runs from startIdx+1 through endIdx, inclusive.
			byteBufferList.add(getByteBuffer(startIdx+1, endIdx));			
			
			//변경한다.
			startIdx = endIdx;
		}
		
		
		return byteBufferList.toArray(new ByteBuffer[byteBufferList.size()]);
		
	}
	
	/**
	 * 파라미터로 넣은 ArrayList의 PushMessage의 시작, 끝 인덱스에 해당하는 PushMessage를 ByteBuffer로 변환
	 * @param startIdx 시작 인덱스
	 * @param endIdx 끝 인덱스
	 * @return MessageSet에서 파라미터 값에 해당하는 PushMessage를 변환한 ByteBuffer
	 * @throws XPushMessageException ByteBuffer를 생성하는데 실패하였다면 예외처리
	 * @throws IOException CharSet으로 변환하지 못하였을 경우 예외처리
	 */
	private ByteBuffer getByteBuffer(int startIdx, int endIdx) throws XPushMessageException, IOException {
		// Buffer layout: length bytes, action type, messages joined by the row separator, then
		// 0xFF. The length value counts the action type, the messages and the 0xFF byte. For
		// example, 4 action bytes and messages of 10 and 20 bytes give 31 message bytes and a
		// length of 36.
		byte[] actionTypeBytes = actionType.getBytes();
		
		int totallength = 0;
		byte columnSeperatorByte = ioUtil.getColumnSeparatorByte();
		byte rawSeperatorByte	= ioUtil.getRowSeparatorByte();
		
		DecimalFormat formatter = new DecimalFormat("000000");
		
		/**
		 * 각 PushMessage를 ByteArray로 바꾸면서 (column_seperator를 포함해서) 모든 크기 계산
		 */
		List<byte[]> pushMessagebytesList = new ArrayList<byte[]>();
		for(int i=startIdx; i<=endIdx; i++) {
			XPushMessage texxaTopicMessage = pushMessageList.get(i);
			// Each message is serialized again with the column separator, after being serialized
			// once during sizing.
			byte[] messagebytes = texxaTopicMessage.getBytes(columnSeperatorByte);
			
			if(messagebytes != null) {
				totallength += messagebytes.length;
			}
			
			// ROW_SEPARATOR를 더한다
			if(i != endIdx) {
				totallength++;
			}
			pushMessagebytesList.add(messagebytes);
		}
				
		/**
		 * 각 PushMessage의 바이트어레이를 해당 크기에 맞춰 합침.
		 * 		(작업 3. concat message bytes and row_seperator)
		 */						
		byte[] messagebytes = new byte[totallength];
		int destpointer = 0;
		for(int i=0 ; i<pushMessagebytesList.size(); i++)
		{
			byte[] vbytes = null;
			if(pushMessagebytesList.get(i) != null )
			{
				vbytes = pushMessagebytesList.get(i);				
				System.arraycopy(vbytes, 0, messagebytes, destpointer, vbytes.length);
				destpointer += vbytes.length;	
			}
			else {
				vbytes = new byte[0];
			}
			
			if(i == (pushMessagebytesList.size()-1)) continue; //마지막에는 붙이지 않는다.
			
			// add a separator for linking value width each other
			messagebytes[destpointer++] = rawSeperatorByte;
			
		}
		
		/**
		 * 콘텐츠의 길이를 얻어서 List에 추가
		 * 		(작업 4. get length of message - bytes)
		 */
		byte[] lengthbytes = IOUtil.getLengthBytes((actionTypeBytes == null ? 0 : actionTypeBytes.length)+ (messagebytes == null ? 0L : messagebytes.length)+1L);
		
		/**
		 * 모든 것을 ByteBuffer에 더해서 ByteBuffer를 만들어서 리턴
		 * 		(작업 5. make ByteBuffer whole)
		 */
		ByteBuffer bytebuffer = ByteBuffer.allocate(lengthbytes.length + (actionTypeBytes == null ? 0 : actionTypeBytes.length) + (messagebytes == null ? 0 : messagebytes.length) + 1);					
		bytebuffer.put(lengthbytes);
		if(actionTypeBytes != null && actionTypeBytes.length != 0) {
			bytebuffer.put(actionTypeBytes);	
		}		
		if(messagebytes != null && messagebytes.length != 0) {
			bytebuffer.put(messagebytes);	
		}		
		bytebuffer.put((byte)0xFF);									
		// Sets the limit to the written size and the position to 0 for reading.
		bytebuffer.flip();
		return bytebuffer;
	}	
		
	
	/**
	 * 최대 바이트 크기에 따라서 PushMessageSet에서 하나의 ByteBuffer에 담길 수 있는 PushMessage의 
	 * 최대 위치를 반환
	 * 
	 * @param startIdx 시작되는 인덱스 값
	 * @return 넣을 수 있는 최대의 PushMessage의 위치
	 * @throws XPushMessageException ByteBuffer를 생성하는데 실패하였다면 예외처리
	 * @throws IOException CharSet으로 변환하지 못하였을 경우 예외처리
	 */
	private int findShouldProcesMaxMessageIndex(int startIdx) throws XPushMessageException, IOException {
		
				
		byte columnSeperatorByte = ioUtil.getColumnSeparatorByte();
		
		byte[] actionTypeBytes = null;
		byte[] pushMessageBytes = null;
				
		
		int totallength = 0;
		int startPointer = startIdx+1;
		
		/**
		 * 1. 처음부터 끝까지 순차적으로 보면서 return값을 업데이트 시킨다.
		 */
		for(int i=startPointer; i<pushMessageList.size(); i++) {
			XPushMessage texxaTopicMessage = pushMessageList.get(i);
			
			// 메시지마다 고정 여유분 10바이트와 구분자 1바이트를 더한다
			totallength += 10 + texxaTopicMessage.getBytes(columnSeperatorByte).length + 1;
			
			if(totallength >= 999998) 
			{
				// Ends the chunk before the message that brings the total to 999998 or more. A
				// single oversized message still becomes a chunk of its own. For example, messages
				// of 600000 and 500000 bytes give one chunk each.
				return (i > startPointer) ? i-1 : i;
			}
		}
		
		return pushMessageList.size()-1;
	}


	
	/**
	 * ArrayList의 PushMessage를 하나의 ByteBuffer로 변환. 
	 * 결과값은 ByteBuffer로서 여러개의 PushMessage가 하나의 ByteBuffer로 묶이게 된다. 
	 * 이 과정에서 최대 1, 000, 000으로 정한 ByteBuffer에 따라 하나의 ByteBuffer로 보낼 수 있는 PushMessage가 
	 * 달라진다. 
	 * 즉 하나의 ByteBuffer로는 보낼 수 있는 최대 PushMessage가 계산된다.
	 * 따라서 getByteBuffer()를 호출하는 쪽에서는 ByteBuffer 사이즈로 최대 버퍼 크기를 체크해야함.
	 * 
	 * @deprecated getByteBuffers()를 사용한다. 이 메소드는 첫 번째 ByteBuffer만 반환한다.
	 * @return MessageSet을 변환한 첫 번째 ByteBuffer
	 * @throws XPushMessageException 메시지를 변환하는데 예외가 발생 된 경우 예외처리
	 * @throws IOException 메시지를 변환하는데 예외가 발생 된 경우 예외처리 
	 */
	@Deprecated
	public ByteBuffer getByteBuffer() throws Exception {
		ByteBuffer[] bytebuffers = getByteBuffers();
		if(bytebuffers == null) return null;
		else return bytebuffers[0];
	}

	/**
	 * XPushMessage(s)를 XPushMessage[] 형태로 변환하여 반환
	 * @return XPushMessage[] 형태로 변환한 XPushMessage(s) 값 반환
	 */
	public XPushMessage[] getMessages(){
		XPushMessage[] messages = new XPushMessage[pushMessageList.size()];
		for(int i=0; i< messages.length; i++){
			messages[i] = pushMessageList.get(i);
		}		
		return messages;
	}
	
	/**
	 * PushMessageSet의 PushMessageList에서 파라미터값에 해당하는 위치의 PushMessage(s) 값 반환
	 * @param index 얻어올 값의 위치
	 * @return 파라미터값에 해당하는 위치의 PushMessage(s) 값 반환
	 */
	public XPushMessage getMessage(int index){
		// Only an index at or past the end returns null. A negative index is passed to the list.
		if (index >= pushMessageList.size()) {
			return null;
		}
		return pushMessageList.get(index);
	}
	
	/**
	 * PushMessageList의 size를 반환한다.
	 * @return PushMessageList의 size
	 */
	public int size(){
		return pushMessageList.size();
	}

}
