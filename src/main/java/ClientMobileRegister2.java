/*
 * Runs three requests in order on one connection to local port 10081: AUTH, then ADDF, then a RGST
 * device registration with fixed values, printing each reply. Each frame carries a six-byte header
 * whose bytes 2 to 5 hold the body length in big-endian order. AUTH and ADDF use ConversionReqd
 * and RGST uses ConversionRect, which produce the same bytes. Each reply is read header first and
 * then through readBody before the next frame is sent. Exceptions are printed at each step and the
 * sequence continues.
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
 * 		기기 등록
 *
 */
public class ClientMobileRegister2 {	
	/**
	 * Reads the announced body length in pieces of at most 4096 bytes, never past it, so the next
	 * reply's header stays in the stream. An early end of stream returns the shorter array, and a
	 * negative length throws.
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
		StringBuffer tranData = new StringBuffer();
		tranData.append("AUTH");					// TR Code (4)
		tranData.append("id");						// userid (10)
		tranData.append((char)17);					// (1)
		tranData.append("pw");						// userpwd no (10)                                				
		tranData.append((char)255);					//(1)
		
		// The length counts the body only: 4+2+1+2+1 = 10. After the header bytes are overwritten,
		// the 16-byte frame starts 0,2,0,0,0,10.
		int dataSize = tranData.length(); 			// 전문 크기 설정
		String HeaderData = (new DecimalFormat("000000")).format(dataSize);
		byte[] convertByte = ConversionReqd.IntToByte(dataSize);				// int to byte
		
		byte[] sendBuffer =  null;
		StringBuffer sendData = new StringBuffer();
		sendData.append(HeaderData);
		sendData.append(tranData.toString());										
		
		try {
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
		
		byte[] header  = new byte[6];
		byte[] dataSizeByte  = null;
		
		try {
			// A fresh DataInputStream on the same bis loses no bytes because it keeps no buffer;
			// readFully waits for all six bytes or throws EOFException.
			new DataInputStream(ars.bis).readFully(header, 0, 6);
			
			int getSize = 0;
			dataSizeByte = new byte[4];	
			dataSizeByte[0] = header[2];
			dataSizeByte[1] = header[3];
			dataSizeByte[2] = header[4];
			dataSizeByte[3] = header[5];
			getSize = ConversionReqd.ByteToInt(dataSizeByte);
			
			dataSizeByte = readBody(ars.bis, getSize);
			
			System.out.println( "AUTH response data : " + new String(dataSizeByte));
		} catch (IOException e) {
			e.printStackTrace();
		} 	
		
		// Reuses tranData for the ADDF body: 4+4+1+4+1 = 14 characters, giving header bytes
		// 0,0,0,0,0,14. Unlike AUTH and RGST, the second header byte here is 0.
		tranData.setLength(0);
		tranData.append("ADDF");
		tranData.append("NOTI");							// UID
		tranData.append((char)17);
		tranData.append("TOBE");							// 1 추가,2 삭제
		tranData.append((char)255);

		int Recv_dataSize = tranData.length(); 																				// 전문 크기 설정
		HeaderData = (new DecimalFormat("000000")).format(Recv_dataSize);
		byte[] Recv_convertByte = ConversionReqd.IntToByte(Recv_dataSize);												// int to byte
		
		// Inserting the digits in front makes tranData the whole 20-character frame, so
		// tranData.length() below matches the 20 encoded bytes written.
		tranData.insert(0, HeaderData);
		String BUFFER = tranData.toString();
		byte[] Recv_sendBuffer = null;
		
		try {
			Recv_sendBuffer = BUFFER.getBytes("8859_1");
			Recv_sendBuffer[0] = (byte)(0);
			Recv_sendBuffer[1] = (byte)(0);
			Recv_sendBuffer[2] = Recv_convertByte[0];
			Recv_sendBuffer[3] = Recv_convertByte[1];
			Recv_sendBuffer[4] = Recv_convertByte[2];
			Recv_sendBuffer[5] = Recv_convertByte[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			ars.bos.write(Recv_sendBuffer, 0, tranData.length());
			ars.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// receive
		// 전문 수신
		byte[] Recv_header  = new byte[6];
		byte[] Recv_dataSizeByte  = null;
		byte[] Recv_receive_buffer = null;
		
			
		try {
			new DataInputStream(ars.bis).readFully(Recv_header, 0, 6);
				
			int getSize = 0;
			Recv_dataSizeByte = new byte[4];	
			Recv_dataSizeByte[0] = Recv_header[2];
			Recv_dataSizeByte[1] = Recv_header[3];
			Recv_dataSizeByte[2] = Recv_header[4];
			Recv_dataSizeByte[3] = Recv_header[5];
			getSize = ConversionReqd.ByteToInt(Recv_dataSizeByte);
			
			Recv_dataSizeByte = readBody(ars.bis, getSize);
				
			System.out.println("ADDF response data : " + new String(Recv_dataSizeByte));
				
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//기기등록
		StringBuffer tranData2 = new StringBuffer();
		// This is the same RGST body as ClientMobileRegister with its default values, 43
		// characters long, built in a new buffer with the header added separately.
		tranData2.append("RGST");																								// TR Code (4)
		tranData2.append("0000000001");																				// tel_no  (10)             
		tranData2.append((char)17);																						// DELIMITER (1)
		tranData2.append("test-device-0001-iOS3");													// deviceId (30)
		tranData2.append((char)17);																						// DELIMITER (1)
		tranData2.append("1");																								// agencycode  (1)
		tranData2.append((char)17);																						// DELIMITER (1)
		tranData2.append("4.3");																								// OSVersion  (3)
		tranData2.append((char)255);
		
		int dataSize2 = tranData2.length(); 																					// 전문 크기 설정
		String HeaderData2 = (new DecimalFormat("000000")).format(dataSize2);
		byte[] convertByte2 = ConversionRect.IntToByte(dataSize2);										// int to byte
		
		byte[] sendBuffer2 =  null;
		StringBuffer sendData2 = new StringBuffer();
		sendData2.append(HeaderData2);
		sendData2.append(tranData2.toString());			
		
		try {
			// Each character encodes to one ISO-8859-1 byte, so the array is 6+43 = 49 bytes and
			// the header becomes 0,2,0,0,0,43.
			sendBuffer2 = sendData2.toString().getBytes("8859_1");
			sendBuffer2[0] = (byte)(0);
			sendBuffer2[1] = (byte)(2);
			sendBuffer2[2] = convertByte2[0];
			sendBuffer2[3] = convertByte2[1];
			sendBuffer2[4] = convertByte2[2];
			sendBuffer2[5] = convertByte2[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			ars.bos.write(sendBuffer2);
			ars.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		byte[] Recv_header2  = new byte[6];
		Recv_dataSizeByte  = null;
		
		try {
			new DataInputStream(ars.bis).readFully(Recv_header2, 0, 6);
			int getSize = 0;
			Recv_dataSizeByte = new byte[4];	
			Recv_dataSizeByte[0] = Recv_header2[2];
			Recv_dataSizeByte[1] = Recv_header2[3];
			Recv_dataSizeByte[2] = Recv_header2[4];
			Recv_dataSizeByte[3] = Recv_header2[5];
			// ConversionRect decodes the same big-endian layout as ConversionReqd, so switching
			// classes here does not change the length read.
			getSize = ConversionRect.ByteToInt(Recv_dataSizeByte);
			
			Recv_dataSizeByte = readBody(ars.bis, getSize);
				
			System.out.println("REQD response data : " + new String(Recv_dataSizeByte));
		} catch (IOException e) {
			e.printStackTrace();
		} 				
		

	}

}
