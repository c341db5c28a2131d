/*
 * Connects to a push server on local port 10081, sends an AUTH frame and then an MSGC frame on the
 * same socket, prints each reply, and then keeps the connection open. Every frame, sent or
 * received, starts with six header bytes; bytes 2 to 5 hold the body length in big-endian order
 * through ConversionReqd, and readBody then pulls exactly that many body bytes. Exceptions are
 * printed at each step and the next step still runs.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

/**
 * Push Message Client 
 * 		인증
 * 		메세지 전송 (MSGC)
 *
 */
public class ClientMSGC {	
	/**
	 * Reads size body bytes in pieces of at most 4096 and never past size, so a following frame
	 * stays in the stream; 10000 bytes arrive as 4096, 4096 and 1808 when each read fills. Zero
	 * yields an empty array. A negative size, which is what a length whose first byte is 0x80 or
	 * more decodes to, throws. If the stream ends early, the shorter array is returned.
	 */
	private static byte[] readBody(BufferedInputStream in, int size) throws IOException {
		if (size < 0) {
			throw new IOException("Invalid body length : " + size);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				break;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public static void main(String[] args) {

		AboutRectSocket ars = new AboutRectSocket();

		// 1. Push 서버에 접속, Socket 생성
		try {
			ars.socket = new Socket("localhost", Integer.parseInt("10081"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 2. Socket의 입출력 스트림 생성 (BufferedInputStream 생성, BufferedOutputStream 생성)
		// 	  Exception : IOException
		try {
			ars.bis = new BufferedInputStream(ars.socket.getInputStream());
			ars.bos = new BufferedOutputStream(ars.socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 3. 인증 Process 
		// 3.1 Auth Message 생성 및 전송
		// 전문구조	:	-------- STX -- MessageCode -- userID -- userPwd -- ETX----------
		// 					|                   6                     ||4||-1||4||-1|| 1 |                 
		StringBuffer authString = new StringBuffer();
		authString.append("AUTH");
		authString.append("id");
		authString.append((char)17);
		authString.append("pw");
		authString.append((char)255);
		
		DecimalFormat df= new DecimalFormat("000000");		// 전문 길이
		// The six digits only reserve the header positions and are all overwritten below; the
		// length covers the body alone, here 4+2+1+2+1 = 10.
		String HeaderData = df.format(authString.length());
		
		byte[] convertByte = ConversionReqd.IntToByte(authString.length());
		
		byte[] sendBuffer =  null;
		StringBuffer sendData = new StringBuffer();;
		sendData.append(HeaderData);
		sendData.append(authString.toString());
		
		try {
			// ISO-8859-1 turns chars 17 and 255 into the single bytes 0x11 and 0xFF, so the array
			// is 16 bytes and the header ends up 0,2,0,0,0,10.
			sendBuffer = sendData.toString().getBytes("8859_1");
			sendBuffer[0] = (byte)(0);
			sendBuffer[1] = (byte)(2);
			sendBuffer[2] = convertByte[0];
			sendBuffer[3] = convertByte[1];
			sendBuffer[4] = convertByte[2];
			sendBuffer[5] = convertByte[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			ars.bos.write(sendBuffer);
			ars.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// receive
		// 전문 수신
		byte[] headerBuffer  = new byte[6];
		byte[] dataSize;
		byte[] receiveMessage = null;
		
		try {
			// A new DataInputStream over bis keeps no buffer of its own, so no bytes are lost
			// between wrappers; readFully waits for all six bytes or throws EOFException.
			new DataInputStream(ars.bis).readFully(headerBuffer, 0, 6);
			
			int getSize = 0;
			byte[] dataSizeByte = new byte[4];	
			dataSizeByte[0] = headerBuffer[2];
			dataSizeByte[1] = headerBuffer[3];
			dataSizeByte[2] = headerBuffer[4];
			dataSizeByte[3] = headerBuffer[5];
			getSize = ConversionReqd.ByteToInt(dataSizeByte);
			
			dataSize = readBody(ars.bis, getSize);
			
			System.out.println( "AUTH response data : " + new String(dataSize));
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		authString.setLength(0);
		
		// 3. 메세지 전송 : MSGC
		authString.append("MSGC");									// TR Code (4)
		authString.append("*");										// URL		
		authString.append((char)17);								// Split
		authString.append("*");										// Header
		authString.append((char)17);								// Split
		authString.append("*");										// Boby
		authString.append((char)255);								// SIZE Split
		
		// The MSGC body is also 10 characters, giving the header 0,0,0,0,0,10; its second byte is
		// 0, not the 2 sent with AUTH.
		int authDataSize = authString.length(); 					// 전문 크기 설정
		df= new DecimalFormat("000000");		// 전문 길이
		HeaderData = df.format(authDataSize);
		convertByte = ConversionReqd.IntToByte(authDataSize);
		
		authString.insert(0, HeaderData);
		sendBuffer =  null;
		String sendMessage = authString.toString();

		
		try {
			sendBuffer = sendMessage.getBytes("8859_1");
			sendBuffer[0] = (byte)(0);
			sendBuffer[1] = (byte)(0);
			sendBuffer[2] = convertByte[0];
			sendBuffer[3] = convertByte[1];
			sendBuffer[4] = convertByte[2];
			sendBuffer[5] = convertByte[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			// After the insert, authString is the 16-character frame, which equals the encoded
			// byte count, so the whole frame is written.
			ars.bos.write(sendBuffer, 0, authString.length());
			ars.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// receive
		// 전문 수신
		headerBuffer = new byte[6];
		// Buffer null 초기화
		dataSize  = null;
		receiveMessage = null;
		
		try {
			new DataInputStream(ars.bis).readFully(headerBuffer, 0, 6);
				
			int getSize = 0;
			byte[] dataSizeByte = new byte[4];	
			dataSizeByte[0] = headerBuffer[2];
			dataSizeByte[1] = headerBuffer[3];
			dataSizeByte[2] = headerBuffer[4];
			dataSizeByte[3] = headerBuffer[5];
			getSize = ConversionReqd.ByteToInt(dataSizeByte);
			
			dataSize = readBody(ars.bis, getSize);
				
			System.out.println("MSGC response data : " + new String(dataSize));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// 연결 유지를 위해 계속 대기
		while (true) {
			try {
				while (true) {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}

}
