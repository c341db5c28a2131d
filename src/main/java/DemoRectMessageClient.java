/*
 * Sends three length-framed requests over one TCP connection to localhost port 10081 in a fixed
 * order: AUTH, then ADDF, then RECT carrying USER_ID and MESSAGE_ID. Each frame is a six-byte
 * header followed by an ISO-8859-1 payload that ends in 0xFF. The header holds 0x00, 0x02 and then
 * the first four bytes from ConversionRect.IntToByte. The AUTH and ADDF replies are read in full
 * before the next send, and after RECT main idles forever with the socket open.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

public class DemoRectMessageClient {
	public static String USER_ID = "060693003";
	public static String MESSAGE_ID = "127.0.0.1:62396:1369295203232001";
	
	public static void main(String[] args) {		
		System.out.println("X-PUSH RECT Test");
		AboutRectSocket socket = new AboutRectSocket();
		
		try {
			socket.socket = new Socket("localhost", Integer.parseInt(("10081")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			socket.bis = new BufferedInputStream(socket.socket.getInputStream());
			// The output side is buffered, so every frame below needs flush() before it reaches
			// the server.
			socket.bos = new BufferedOutputStream(socket.socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// auth!
		StringBuffer sb = new StringBuffer();
		// The payload is a four-char type, then fields split by 0x11 and closed by 0xFF, so here
		// it is 4+2+1+2+1 = 10 chars.
		sb.append("AUTH");	// type
		sb.append("id");	// id
		sb.append('\u0011');
		sb.append("pw");	// ps
		sb.append('\u00ff');// end
		
		DecimalFormat df = null;
		
		df = new DecimalFormat("000000");
		// This gives "000010"; the six digits only reserve the header positions and are
		// overwritten below.
		String stringLength = df.format(sb.length());
		byte[] bytesLength = null;
		byte[] bytesSnd = null;
		
		bytesLength = ConversionRect.IntToByte(sb.length());
			
		StringBuffer tmp2 = new StringBuffer();
		tmp2.append(stringLength).append(sb.toString());

		try {
			// ISO-8859-1 turns each char, 0x11 and 0xFF included, into one byte, so the array
			// holds exactly 6 + 10 = 16 bytes.
			bytesSnd = tmp2.toString().getBytes("8859_1");
			bytesSnd[0] = 0x00;
			bytesSnd[1] = 0x02;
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
			// readFully blocks until exactly six bytes arrive. Bytes 2 to 5 give the body length,
			// and the body is read but left unused.
			new DataInputStream(socket.bis).readFully(head, 0, 6);
				
			bytesLength = new byte[] {head[2], head[3], head[4], head[5]};
			len = ConversionRect.ByteToInt(bytesLength);
			
			bytesReal = new byte[len];
			new DataInputStream(socket.bis).readFully(bytesReal, 0, len);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		
		sb.setLength(0);
		sb.append("ADDF");	// type
		sb.append("NOTI");
		sb.append('\u0011');
		sb.append("TOBE");
		sb.append('\u00ff');// end
		
		df = new DecimalFormat("000000");
		stringLength = df.format(sb.length());
		bytesLength = null;
		bytesSnd = null;
		
		bytesLength = ConversionRect.IntToByte(sb.length());
		// Inserting the prefix in place makes sb.length() the whole frame, 6 + 14 = 20, which is
		// the count written below. bytesLength was taken before the insert, so it holds the
		// payload length 14.
		sb.insert(0, stringLength);
		
		bytesSnd = null;
		String framed = sb.toString();		
		try {
			 bytesSnd = framed.getBytes("8859_1");
			 bytesSnd[0] = 0x00;
			 bytesSnd[1] = 0x02;
			 bytesSnd[2] = bytesLength[0];
			 bytesSnd[3] = bytesLength[1];
			 bytesSnd[4] = bytesLength[2];
			 bytesSnd[5] = bytesLength[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
		try {
			socket.bos.write(bytesSnd, 0, sb.length());
			socket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		head = new byte[6];
		bytesReal = null; 
		len = 0;
		try {
			new DataInputStream(socket.bis).readFully(head, 0, 6);
			
			bytesLength = new byte[] {head[2], head[3], head[4], head[5]};
			len = ConversionRect.ByteToInt(bytesLength);
			
			bytesReal = new byte[len];
			new DataInputStream(socket.bis).readFully(bytesReal, 0, len);
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		sb.setLength(0);
		sb.append("RECT");	// type
		sb.append(USER_ID);
		sb.append('\u0011');
		sb.append(MESSAGE_ID);
		sb.append('\u00ff');// end
		
		int size = sb.length()+0;
		df = new DecimalFormat("000000");
		stringLength = df.format(size);
		bytesLength = null;
		bytesSnd = null;
		
		// This is taken before the prefix insert, so the header carries only the payload length: 4
		// + USER_ID + 1 + MESSAGE_ID + 1.
		bytesLength = ConversionRect.IntToByte(sb.length());
		
		sb.insert(0, stringLength);
				
		bytesSnd = null;
		framed = sb.toString();		
		try {
			 bytesSnd = framed.getBytes("8859_1");
			 bytesSnd[0] = 0x00;
			 bytesSnd[1] = 0x02;
			 bytesSnd[2] = bytesLength[0];
			 bytesSnd[3] = bytesLength[1];
			 bytesSnd[4] = bytesLength[2];
			 bytesSnd[5] = bytesLength[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
		try {
			socket.bos.write(bytesSnd, 0, sb.length());
			socket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
			
		// Nothing reads the RECT reply; the loop only keeps the process and its connection alive,
		// and interrupts are printed and ignored.
		while(true){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
	}
}
