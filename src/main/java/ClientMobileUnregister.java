/*
 * Sends one UNRG device removal frame with fixed user, device and OS values to the push server on
 * local port 10081, with no authentication first. The frame is a six-byte header followed by the
 * body, and bytes 2 to 5 of the header give the body length through ConversionRect. The reply is
 * read the same way and is not printed.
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
 * 		기기 삭제
 *
 */
public class ClientMobileUnregister {

	/**
	 * Gathers size body bytes in reads capped at 4096 and at what remains. It returns fewer bytes
	 * if the stream ends, an empty array for zero, and throws for a negative size.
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
			ars.socket = new Socket("localhost", Integer.parseInt("10081"));		// local server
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

		// 3. 기기 삭제
		StringBuffer tranData = new StringBuffer();
		tranData.append("UNRG");						// TR Code (4)
		tranData.append("0000000001");						// tel_no  (10)             
		tranData.append((char)17);							// DELIMITER (1)
		tranData.append("test-device-0001-iOS3");								// deviceId (30)
		tranData.append((char)17);							// DELIMITER (1)
		tranData.append("1");								// agencycode  (1)
		tranData.append((char)17);							// DELIMITER (1)
		tranData.append("4.3");								// OSVersion  (3)
		tranData.append((char)255);
		
		// The body is 4+10+1+21+1+1+1+3+1 = 43 characters, joined by char 17 and closed by char
		// 255, with no padding to the listed widths.
		int dataSize = tranData.length(); 																					// 전문 크기 설정
		String HeaderData = (new DecimalFormat("000000")).format(dataSize);
		byte[] convertByte = ConversionRect.IntToByte(dataSize);							// int to byte
		
		byte[] sendBuffer =  null;
		StringBuffer sendData = new StringBuffer();
		sendData.append(HeaderData);
		sendData.append(tranData.toString());			
		
		try {
			// Bytes 0 and 1 become 0 and 2 and bytes 2 to 5 the length, so the header sent is
			// 0,2,0,0,0,43.
			sendBuffer = sendData.toString().getBytes("8859_1");
			sendBuffer[0] = (byte)(0);
			sendBuffer[1] = (byte)(2);
			sendBuffer[2] = convertByte[0];
			sendBuffer[3] = convertByte[1];
			sendBuffer[4] = convertByte[2];
			sendBuffer[5] = convertByte[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// TODO Recovery Required (Stream Error)
		}
		
		try {
			ars.bos.write(sendBuffer);
			ars.bos.flush();
		} catch (IOException e) {
			// TODO AutoReconnect Required.
			e.printStackTrace();
		} 
		

		// receive
		// 1. 전문 header 수신( 6 Byte )
		byte[] header  = new byte[6];
		byte[] dataSizeByte  = null;
		
		try {
			// readFully waits for exactly six header bytes or throws EOFException, which the catch
			// prints.
			new DataInputStream(ars.bis).readFully(header, 0, 6);
			
			int getSize = 0;
			dataSizeByte = new byte[4];	
			dataSizeByte[0] = header[2];
			dataSizeByte[1] = header[3];
			dataSizeByte[2] = header[4];
			dataSizeByte[3] = header[5];
			getSize = ConversionRect.ByteToInt(dataSizeByte);
			
			dataSizeByte = readBody(ars.bis, getSize);
		} catch (IOException e) {
			e.printStackTrace();
		} 	
		
	}
	
	
	
}
