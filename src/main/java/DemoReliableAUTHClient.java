/*
 * Opens a TCP connection to localhost port 10081, sends one AUTH frame with id and pw, and reads
 * back one reply frame. It then pauses ten seconds, and main returns without closing the socket.
 * The frame is the bytes 0x00 and 0x02, then four length bytes from ConversionRect.IntToByte, then
 * the ISO-8859-1 payload.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

public class DemoReliableAUTHClient {
	public static void main(String[] args) {		
		AboutRectSocket socket = new AboutRectSocket();
		
		try {
			socket.socket = new Socket("localhost", Integer.parseInt(("10081"))); // port 연결!
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		}
		
		try {
			socket.bis = new BufferedInputStream(socket.socket.getInputStream());
				socket.bos = new BufferedOutputStream(socket.socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// auth!
		StringBuffer sb = new StringBuffer();
		sb.append("AUTH");	// 인증을 위한 타입
		sb.append("id");	// id
		sb.append('\u0011');
		sb.append("pw");	// pw
		sb.append('\u00ff');// end
		
		DecimalFormat df = null;
		
		df = new DecimalFormat("000000");
		// For the 10-char payload this is "000010", which only reserves six bytes that the header
		// overwrites below.
		String stringLength = df.format(sb.length());
		byte[] bytesLength = null;
		byte[] bytesSnd = null;
		
		bytesLength = ConversionRect.IntToByte(sb.length());
			
		StringBuffer tmp2 = new StringBuffer();
		tmp2.append(stringLength).append(sb.toString()); // 실제 메세지 + ff까지!
		
		try {
			bytesSnd = tmp2.toString().getBytes("8859_1");
			
			// 이전엔 앞에 문자열이 들어감
			bytesSnd[0] = 0x00;
			bytesSnd[1] = 0x02;
			// Bytes 2 to 5 carry the payload length (10), not counting the six header bytes.
			bytesSnd[2] = bytesLength[0];
			bytesSnd[3] = bytesLength[1];
			bytesSnd[4] = bytesLength[2];
			bytesSnd[5] = bytesLength[3];
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			socket.bos.write(bytesSnd);
			socket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		byte[] head = new byte[6];
		byte[] bytesReal = null; 
		int len = 0;
		try {
			// This blocks until six header bytes arrive, then reads exactly the body length they
			// give. An early end of stream raises EOFException, which is printed.
			new DataInputStream(socket.bis).readFully(head, 0, 6);
				
			bytesLength = new byte[] {head[2], head[3], head[4], head[5]};
			len = ConversionRect.ByteToInt(bytesLength);
			
			bytesReal = new byte[len];
			new DataInputStream(socket.bis).readFully(bytesReal, 0, len);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		try {
			// 일정 시간 대기함 !
			Thread.sleep(10*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


}
