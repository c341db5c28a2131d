/*
 * Talks to a server at localhost port 10081 over a raw socket: it first logs in with an AUTH
 * frame, then sends an ADUI frame, and after each it reads and prints the response body. Every
 * frame, sent or received, is a six-byte header followed by a body. On send, header bytes 0 and 1
 * are set to 0x00 0x02, and bytes 2 to 5 carry the body length. Request bodies are a
 * four-character action followed by fields separated by 0x11 and ended by 0xFF.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

/**
 * 로그인(AUTH)을 한 이후에 SOCKET을 사용하여 ADUI를 요청하는 예제
 */
public class SampeClientADUI {

	public static void main(String[] args) {
		
		AboutRectSocket about = new AboutRectSocket();
		try {
			about.socket = new Socket("localhost", Integer.parseInt("10081"));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			about.bis = new BufferedInputStream (about.socket.getInputStream());
			about.bos = new BufferedOutputStream(about.socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}

		///////////////////////////////////////////
		// 로그인 AUTH을 요청한다.
		///////////////////////////////////////////
		StringBuffer packet = new StringBuffer();
		packet.append("AUTH");	//	action(4 byte)
		packet.append("id");
		packet.append((char)0x0011);
		packet.append("pw");
		packet.append((char)0x00ff);
		
		// The six-digit decimal length only reserves six placeholder bytes in front of the body;
		// they are overwritten below with the binary header.
		DecimalFormat df = new DecimalFormat("000000");
		String packetLength = df.format(packet.length());
		byte[] bla = ConversionReqd.IntToByte(packet.length());
		
		byte[] packetBytes = null;
		StringBuffer returnPacket = new StringBuffer();
		returnPacket.append(packetLength);
		returnPacket.append(packet.toString());
		
		try {
			// ISO-8859-1 maps each char, including 0x11 and 0xFF, to exactly one byte, so the byte
			// count equals the char count: AUTH + id + 0x11 + pw + 0xFF is 10 bytes, giving a
			// 16-byte frame.
			packetBytes = returnPacket.toString().getBytes("8859_1");
			packetBytes[0] = 0x00;
			packetBytes[1] = 0x02;
			packetBytes[2] = bla[0];
			packetBytes[3] = bla[1];
			packetBytes[4] = bla[2];
			packetBytes[5] = bla[3];
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			about.bos.write(packetBytes);
			about.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		///////////////////////////////////////////
		// 서버 응답을 파악한다.
		///////////////////////////////////////////
		byte[] header = new byte[6];
		byte[] value = null;
		int length = 0x0000;
		
		BufferedInputStream bis;
		
		try {
			bis = about.bis;
				// A fresh DataInputStream over the same buffered stream adds no buffering of its
				// own, so bytes it does not consume stay in bis for the next read; readFully
				// throws EOFException if the stream ends early.
				new DataInputStream(bis).readFully(header, 0 , 6 );	// socket으로부터 6바이트를 읽음

				byte[] lt = new byte[4];
				lt[0] = header[2];
				lt[1] = header[3];
				lt[2] = header[4];
				lt[3] = header[5];
				
				// 요청순번에 대해 읽은 버퍼 길이 만큼 int로 반환한다.
				length = ConversionReqd.ByteToInt(lt);
				
				value = new byte[length];

				new DataInputStream(bis).readFully(value, 0 , length );
				System.out.println("AUTH response data : "+new String( value));
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		System.out.println("----------------------");
		////////////////////////////////////////////
		// ADUI수행
		////////////////////////////////////////////
		StringBuffer addTopic_packet = new StringBuffer();
		addTopic_packet.append("ADUI");			//	action(4 byte)
		addTopic_packet.append("0002@sample.example");
		addTopic_packet.append((char)0x0011);
		addTopic_packet.append("NOTI");
		addTopic_packet.append((char)0x0011);
		addTopic_packet.append("ALL");
		addTopic_packet.append((char)0x00ff);
		
		df = new DecimalFormat("000000");
		packetLength = df.format(addTopic_packet.length());
		// The ADUI body is 4 + 19 + 1 + 4 + 1 + 3 + 1 = 33 bytes, so the frame is 39 bytes; its
		// length bytes come from ConversionRect rather than ConversionReqd.
		bla = ConversionRect.IntToByte(addTopic_packet.length());
		packetBytes = null;
		returnPacket = new StringBuffer();
		returnPacket.append(packetLength);
		returnPacket.append(addTopic_packet.toString());
		
		try {
			packetBytes = returnPacket.toString().getBytes("8859_1");
			packetBytes[0] = 0x00;
			packetBytes[1] = 0x02;
			packetBytes[2] = bla[0];
			packetBytes[3] = bla[1];
			packetBytes[4] = bla[2];
			packetBytes[5] = bla[3];
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		try {
			about.bos.write(packetBytes);
			about.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		header = new byte[6];
		value = null;
		length = 0x0000;
		
		bis = null;
		
		try {
			bis = about.bis;
				new DataInputStream(bis).readFully(header, 0 , 6 );	// socket으로부터 6바이트를 읽음

				byte[] lt = new byte[4];
				lt[0] = header[2];
				lt[1] = header[3];
				lt[2] = header[4];
				lt[3] = header[5];
				
				// 요청순번에 대해 읽은 버퍼 길이 만큼 int로 반환한다.
				length = ConversionRect.ByteToInt(lt);
				
				value = new byte[length];

				new DataInputStream(bis).readFully(value, 0 , length );
				System.out.println("ADUI response data : "+new String( value));
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
