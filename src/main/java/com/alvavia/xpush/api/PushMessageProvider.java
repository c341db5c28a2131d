/*
 * Client side of a framed TCP protocol for handing push messages to a server. connect opens a
 * blocking SocketChannel and at once runs the AUTH login exchange. After that, sendPushMessage
 * writes frames and, for some action types, blocks for one reply, which receive reads and
 * parseBody turns into a PushResponse. Each frame is a six-digit zero-padded decimal length, a
 * four-character action type, a body and a 0xff terminator, and the length counts everything after
 * the six digits. The single socketChannel field is the state all methods share.
 */
package com.alvavia.xpush.api;

import com.alvavia.xpush.api.io.ProviderIOUtil;
import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.io.ReadZeroException;
import com.alvavia.xpush.fw.service.provider.LoginFailException;
import com.alvavia.xpush.fw.service.provider.PushMessageSet;
import com.alvavia.xpush.fw.service.provider.ResponsePushMessageImpl;
import com.alvavia.xpush.fw.service.provider.XPushMessage;
import com.alvavia.xpush.fw.service.provider.XPushMessageException;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.util.ByteArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class PushMessageProvider {

	private SocketChannel socketChannel;
	private ProviderIOUtil ioUtil = new ProviderIOUtil();
	
	public PushMessageProvider() {
		super();
	}
	
	/**
	 * Must run before any send or close, since those use the channel it opens. A ReadZeroException
	 * during login becomes an IOException, and a ProtocolMismatchException is wrapped in
	 * LoginFailException.
	 */
	public void connect (String host, int port, String user, String passwd) throws UnknownHostException, IOException, LoginFailException, ConnectionClosedException {
		socketChannel = SocketChannel.open();
		InetSocketAddress socketAddress = new InetSocketAddress(host, port);
		socketChannel.connect(socketAddress);
		
		try {
			login(user, passwd);
		} catch (ReadZeroException e) {
			throw new IOException("stream read zero length");
		} catch (ProtocolMismatchException e) {
			throw new LoginFailException(e);
		}
	}
	
	public PushResponse sendPushMessage(XPushMessage xmessage) throws IOException, XPushMessageException{
		
		// Writes the whole frame in one call and reads a reply only for the RELI and MONT action
		// types; for any other type it returns null without reading.
		if(socketChannel != null && socketChannel.isConnected() && socketChannel.isOpen()){
			
			ByteBuffer bb = ByteBuffer.wrap(messageToByteArray(xmessage));
			socketChannel.write(bb);
			
			PushResponse response = null;
			if(xmessage.getActionType().equals(Constants.ACTION_RELI_STRING)) {
				response = receive();
			} else if(xmessage.getActionType().equals(Constants.ACTION_MONT_STRING)) {
				response = receive();
			}
			
			return response;
			
		} else {
			throw new IOException("invalid conection");
		}
	}
	
	public PushResponse sendPushMessage(PushMessageSet messageSet) throws IOException, XPushMessageException {
		// An empty set returns null before the connection is checked, so it never throws, even
		// after close.
		if(messageSet.size() == 0) {
			return null;
		}
		
		if(socketChannel != null && socketChannel.isConnected() && socketChannel.isOpen()) {
			ByteBuffer[] byteBuffers = messageSet.getByteBuffers();
			if(byteBuffers == null) {
				return null;
			}
			
			System.out.println("byteBuffers length=" + byteBuffers.length);
			for(int i = 0; i < byteBuffers.length; i++) {
				socketChannel.write(byteBuffers[i]);
			}
			
			PushResponse response = null;
			// Only a RELI set waits for a reply here, so a MONT set returns null, unlike the
			// single-message overload.
			if(messageSet.getActionType().equals(Constants.ACTION_RELI_STRING)) {
				response = receive();
			}
			
			return response;
		} else {
			throw new IOException("invalid conection");
		}
	}
	
	/**
	 * Needs connect to have run, since socketChannel is null until then. The goodbye frame
	 * "000005BYEC" plus 0xff declares length 5: four action characters and the terminator.
	 */
	public void close() throws IOException{
		
		byte[] EOTByte = "000005BYEC".getBytes(ioUtil.getCharsetName());
		ByteBuffer eotBuffer = ByteBuffer.allocate(EOTByte.length + 1);
		eotBuffer.put(EOTByte);
		eotBuffer.put((byte)0xff);
		eotBuffer.flip();
		socketChannel.write(eotBuffer);
		
		int readByte = 0;
		long st = System.currentTimeMillis();
		// Polls about every 100 ms until a read returns non-zero (data, or -1 at end of stream) or
		// more than one second has passed, then closes the channel whatever arrived.
		while(readByte == 0){
			eotBuffer.clear();
			readByte = socketChannel.read(eotBuffer);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if(System.currentTimeMillis() - st > 1000) {
				break;
			}
		}
		
		socketChannel.close();
	}

	private void login(String id, String passwd) throws IOException, ProtocolMismatchException, LoginFailException, ConnectionClosedException, ReadZeroException {
		// A null id or password is sent as empty, so the frame still holds the separator and
		// terminator.
		if (id == null)
			id = "";
		if (passwd == null)
			passwd = "";

		// 길이(6) + 액션 타입(4) + id + 구분자 + passwd + ff
		byte[] idBytes = ioUtil.stringToBytes(id);
		byte[] passwdBytes = ioUtil.stringToBytes(passwd);
		// Ten bytes for length and action, then id, one separator, password and terminator; with a
		// 2-byte id and a 2-byte password that is 16 bytes, and the length field written next is
		// 16 - 6 = 10.
		int bufSize = 10 + idBytes.length + 1 + passwdBytes.length + 1;
		ByteBuffer outByteBuffer = ByteBuffer.allocate(bufSize);
		outByteBuffer.put(ProviderIOUtil.getLengthBytes(bufSize - 6));
		outByteBuffer.put(ioUtil.stringToBytes(Constants.ACTION_AUTH_STRING));
		outByteBuffer.put(idBytes);
		outByteBuffer.put(ioUtil.getColumnSeparatorByte());
		outByteBuffer.put(passwdBytes);
		outByteBuffer.put((byte)0xff);
		outByteBuffer.flip();

		if(socketChannel != null && socketChannel.isConnected() && socketChannel.isOpen()){
			socketChannel.write(outByteBuffer);
		} else {
			throw new IOException("invalid conection");
		}

		ByteBuffer readByteBuffer = ByteBuffer.allocate(1);
		int dataLen = -1;
		try {
			dataLen = ioUtil.readInt(socketChannel, readByteBuffer, 6);
		} catch (NumberFormatException e) {
			// 서버가 보낸 길이 값이 숫자가 아닌 경우
			ioUtil.readToEOFSilently(socketChannel, readByteBuffer);

			throw new ProtocolMismatchException("Length was not number.", e);
		}

		// A declared length of zero or less, or from 2 through 4, is rejected after draining the
		// stream; 1 and anything from 5 up go on to the action type read.
		if (dataLen != 1 && dataLen < 5) {
			// 서버가 보낸 길이 값이 올바르지 않은 경우
			ioUtil.readToEOFSilently(socketChannel, readByteBuffer);

			throw new ProtocolMismatchException("Length was illegal : " + dataLen);
		} else {
			String dataType = null;
			dataType = ioUtil.readString(socketChannel, readByteBuffer, 4);

			if (dataType != null && dataType.equals(Constants.ACTION_AUTH_STRING)) {
				// Reads the declared length minus four action characters and the terminator, so a
				// reply length of 7 reads 2 bytes.
				byte[] receivedBytes = ioUtil.readBytes(socketChannel, readByteBuffer, dataLen - 4 - 1); // 마지막 ff는 제외함
				byte[] okBytes = ioUtil.stringToBytes("OK");
				// Needs at least two bytes, with the first equal to the first byte of "OK" or the
				// second equal to its second; anything else, including null, raises
				// LoginFailException showing what arrived.
				if (receivedBytes != null && receivedBytes.length >= 2 && (receivedBytes[0] == okBytes[0] || receivedBytes[1] == okBytes[1])) {
					// 마지막 ff 읽기
					socketChannel.read(readByteBuffer);
					// 예상대로 로그인 성공 상태값 수신

				} else {
					String receivedString = receivedBytes == null ? "null" : new String(receivedBytes);
					throw new LoginFailException("got incorrect response. response is '" + receivedString + "'. exptected is 'OK'");
				}
			} else {
				// 응답의 액션 타입이 AUTH가 아닌 경우
				ioUtil.readToEOFSilently(socketChannel, readByteBuffer);
				throw new ProtocolMismatchException("unknown data type : " + dataType);
			}
		}

		return;
	}
	
	/**
	 * The body is the action type bytes, the message bytes and 0xff, and its size becomes the
	 * prefix, so a 20-byte body is sent as "000020" followed by those 20 bytes.
	 */
	public byte[] messageToByteArray(XPushMessage message) throws IOException, XPushMessageException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(message.getActionTypeToBytes());
		bos.write(message.toByteArray());
		bos.write(0xff);
		
		byte[] body =  bos.toByteArray();
		byte[] data = ByteArrayUtil.attach(makeLengthFormat(body.length), body);
		bos.close();
		
		return data;
	}

	private byte[] makeLengthFormat(int length) {
		StringBuilder out = new StringBuilder();
		out.append(String.format("%06d", length));

		return out.toString().getBytes();
	}
	
	/**
	 * Loops until the 10-byte header is full, because one read may return fewer bytes, and throws
	 * IOException if the stream ends first. The body size is the declared length minus 4, so
	 * header "000012RELI" reads 8 more bytes, ending with the 0xff terminator; a non-numeric
	 * length throws NumberFormatException.
	 */
	private PushResponse receive() throws IOException{
		ByteBuffer buf = null;
		
		byte[] headerByte = new byte[10];
		buf = ByteBuffer.wrap(headerByte);
		int readBytes = 0;
		buf.clear();
		while (buf.remaining() > 0) {
			int nRead = socketChannel.read(buf);
			if (nRead < 0) {
				throw new IOException("connection closed");
			}
			readBytes += nRead;
		}
		
		String length = new String(headerByte, 0, 6);
		String action = new String(headerByte, 6, 4);
		
		byte[] receiveByte = new byte[Integer.parseInt(length) - 4];

		buf = ByteBuffer.wrap(receiveByte);
		buf.clear();
		while (buf.remaining() > 0) {
			int nRead = socketChannel.read(buf);
			if (nRead < 0) {
				throw new IOException("connection closed");
			}
			readBytes += nRead;
		}
		
		PushResponse response = new PushResponse();
		
		response.setHeader(headerByte);
		response.setBody(receiveByte);
		response.setAction(action);
		
		parseBody(response);
		return response;
	}
	
	private PushResponse parseBody(byte[] header, String action, byte[] body) {
		String bodyStr = new String(body);
		PushResponse out = new PushResponse();
		boolean isSucceed = false;
		
		out.setHeader(header);
		out.setBody(body);
		out.setAction(action);
		
		String errorCode = null;
		String message = null;
		String sessionId = null;
		
		errorCode = bodyStr.substring(0, 2);
		if(errorCode.equals("OK")) {
			isSucceed = true;
			sessionId = bodyStr.substring(3, bodyStr.length() - 1);
		} else if (errorCode.equals("NG")) {
			isSucceed = false;
			message = bodyStr.substring(3, bodyStr.length() -1);
		}
		
		out.setErrorCode(errorCode);
		out.setSucceed(isSucceed);
		out.setSessionId(sessionId);
		out.setMessage(message);
		
		
		
		return out;
	}
	
	// 응답 본문을 필드 단위로 나누어 결과와 ResponsePushMessage 목록을 채움
	private PushResponse parseBody(PushResponse response) {
		// Each '\021' or 0xff byte closes a field, and the trailing 0xff closes the last one; body
		// OK '\021' S1 '\021' T '\021' D '\021' M 0xff yields the fields OK, S1, T, D, M.
		byte[] data = response.getBody();
		int offset = 0;
		int beginIdx = 0;
		ArrayList<String> fieldList = new ArrayList<String>();
		
		for(byte b : data){
			if(b == '\021' || b == (byte)0xff){
				String field = new String(data, beginIdx, offset - beginIdx);
				fieldList.add(field);
				beginIdx = offset + 1;
			}
			offset++;
		}
		
		// A body with no separator gives an empty list, and get(0) throws
		// IndexOutOfBoundsException; an error code other than OK or NG leaves sessionId and
		// message unset.
		response.setErrorCode(fieldList.get(0));
		
		String errorCode = response.getErrorCode();
		if(errorCode.equals("OK")) {
			response.setSessionId(fieldList.get(1));
			response.setSucceed(true);
		} else if (errorCode.equals("NG")) {
			response.setMessage(fieldList.get(1));
			response.setSucceed(false);
		} else {
			response.setSucceed(false);
		}
		
		// 남은 필드는 topic, data, mid 순서로 묶어 ResponsePushMessage로 추가
		int fieldListSize = fieldList.size();
		// The i + 2 < size test admits only full triples: the five-field example adds one message
		// (T, D, M), and one or two leftover fields are ignored.
		for(int i = 2; i + 2 < fieldListSize; ){
			String topic = fieldList.get(i++);
			String data1 = fieldList.get(i++);
			String mid = fieldList.get(i++);
			ResponsePushMessageImpl responsePushMessage = new ResponsePushMessageImpl();
			responsePushMessage.addTopic(topic, data1);
			responsePushMessage.setMessageId(mid);
			response.addMessage(responsePushMessage);
		}
		
		return response;
	}
}
