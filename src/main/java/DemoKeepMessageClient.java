/*
 * Test client that subscribes to persistent messages over a raw TCP connection to localhost port
 * 10081. It sends a login packet, then a registration packet, then every 30 seconds a
 * one-character packet, each time reading one reply. Every packet and reply has a six-byte header
 * whose bytes 2 to 5 hold the body length, and readBody collects that many body bytes so the next
 * header read starts at the right place. The loop never exits.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

public class DemoKeepMessageClient {

	/**
	 * Reads up to length bytes in chunks of at most 8192 and returns them; it stops early only at
	 * end of stream, so the result can be shorter than length. Example: length 20000 reads 8192,
	 * 8192 and 3616 bytes when full chunks arrive. Zero returns an empty array; a negative length
	 * throws.
	 */
	private static byte[] readBody(InputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid message length: " + length);
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				break;
			}
			body.write(chunk, 0, n);
			remaining -= n;
		}
		return body.toByteArray();
	}

	/**
	 * 지속메시지를 구독하는 Client 태스트 로직
	 * @param args
	 */
	public static void main(String[] args) {
		String user_id = "040506601";
		AboutSocket aboutSocket = new AboutSocket();
		try {
			aboutSocket.socket = new Socket("localhost", Integer.parseInt("10081"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			aboutSocket.bis = new BufferedInputStream(aboutSocket.socket.getInputStream());
			aboutSocket.bos = new BufferedOutputStream(aboutSocket.socket.getOutputStream());
	  	} catch (IOException ioException) {
	  		ioException.printStackTrace();
	  	}

		/* 로그인 시도 packet */
		StringBuffer commendStringBuff = new StringBuffer();
		commendStringBuff.append("AUTH");
		commendStringBuff.append("id");
		commendStringBuff.append((char)0x11);
		commendStringBuff.append("pw");
		commendStringBuff.append((char)0xFF);
		DecimalFormat df = new DecimalFormat("000000");
		// The six-digit text only reserves six characters for the header, which are overwritten as
		// bytes below. Example: the AUTH body of AUTH, id, separator, pw and terminator is 10
		// characters, so headerLen is 000010 and the packet is 16 bytes.
		String headerLen = df.format(commendStringBuff.length());
		byte[] cmmLenByte = ConversionReqd.IntToByte(commendStringBuff.length());

		byte[] writeByte = null;
		StringBuffer writeByteBuff = new StringBuffer();
		writeByteBuff.append(headerLen);
		writeByteBuff.append(commendStringBuff.toString());

		try {
			// ISO-8859-1 maps each of these characters, including 0x11 and 0xFF, to exactly one
			// byte, so the array length equals the string length and header positions line up;
			// bytes 0 and 1 get fixed values and bytes 2 to 5 the bytes from
			// ConversionReqd.IntToByte.
			writeByte = writeByteBuff.toString().getBytes("8859_1");
			writeByte[0] = 0x00;
			writeByte[1] = 0x02;
			writeByte[2] = cmmLenByte[0];
			writeByte[3] = cmmLenByte[1];
			writeByte[4] = cmmLenByte[2];
			writeByte[5] = cmmLenByte[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			aboutSocket.bos.write(writeByte);
			aboutSocket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 프로토콜부 데이터수신
		String readHeaderStr = null;
		byte[] readHeaderByte = new byte[6];
		try {
			// readFully blocks until all six header bytes arrive or throws EOFException;
			// DataInputStream adds no buffer of its own, so wrapping bis anew each time loses no
			// data.
			new DataInputStream(aboutSocket.bis).readFully(readHeaderByte, 0, 6);
			String readMsgLenStr = null;
			byte[] readBodyByte = null;

			byte[] msgLenByteBuff = new byte[4];
			msgLenByteBuff[0] = readHeaderByte[2];
			msgLenByteBuff[1] = readHeaderByte[3];
			msgLenByteBuff[2] = readHeaderByte[4];
			msgLenByteBuff[3] = readHeaderByte[5];

			int readMsgLenInt = ConversionReqd.ByteToInt(msgLenByteBuff);
			// The reply body is read in full so the next header read starts at a packet boundary;
			// its content is not examined.
			readBodyByte = readBody(aboutSocket.bis, readMsgLenInt);
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}



		/*지속메시지 등록 패킷*/
		commendStringBuff.setLength(0);
		commendStringBuff.append("ADDF");
		commendStringBuff.append("NOTI");
		commendStringBuff.append((char)0x11);
		commendStringBuff.append("TOBE");
		commendStringBuff.append((char)0xFF);
		df = new DecimalFormat("000000");
		headerLen = df.format(commendStringBuff.length());
		cmmLenByte = ConversionReqd.IntToByte(commendStringBuff.length());
		// Here the length digits are inserted before the body; the ADDF body is 14 characters, so
		// the packet is 20 bytes and the write below sends all of them.
		commendStringBuff.insert(0, headerLen);
		writeByte = null;
		String testTempString = commendStringBuff.toString();
		try {
			writeByte = testTempString.getBytes("8859_1");
			writeByte[0] = 0x00;
			writeByte[1] = 0x02;
			writeByte[2] = cmmLenByte[0];
			writeByte[3] = cmmLenByte[1];
			writeByte[4] = cmmLenByte[2];
			writeByte[5] = cmmLenByte[3];
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		try {
			aboutSocket.bos.write(writeByte,0, commendStringBuff.length());
			aboutSocket.bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 프로토콜부 데이터수신
		readHeaderStr = null;
		readHeaderByte = new byte[6];
		try {
			new DataInputStream(aboutSocket.bis).readFully(readHeaderByte, 0, 6);
			String readMsgLenStr = null;
			byte[] readBodyByte = null;

			byte[] msgLenByteBuff = new byte[4];
			msgLenByteBuff[0] = readHeaderByte[2];
			msgLenByteBuff[1] = readHeaderByte[3];
			msgLenByteBuff[2] = readHeaderByte[4];
			msgLenByteBuff[3] = readHeaderByte[5];

			int readMsgLenInt = ConversionReqd.ByteToInt(msgLenByteBuff);
			readBodyByte = readBody(aboutSocket.bis, readMsgLenInt);
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}

		while(true){
			try {
				// An interrupt is only printed and the loop goes on; each round sends a
				// one-character body, a seven-byte packet, and reads one reply.
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			commendStringBuff.setLength(0);
			commendStringBuff.append((char)0xFF);
			df = new DecimalFormat("000000");
			headerLen = df.format(commendStringBuff.length());
			cmmLenByte = ConversionReqd.IntToByte(commendStringBuff.length());
			commendStringBuff.insert(0, headerLen);
			writeByteBuff = null;
			testTempString = commendStringBuff.toString();
			try {
				writeByte = testTempString.getBytes("8859_1");
				writeByte[0] = 0x00;
				writeByte[1] = 0x02;
				writeByte[2] = cmmLenByte[0];
				writeByte[3] = cmmLenByte[1];
				writeByte[4] = cmmLenByte[2];
				writeByte[5] = cmmLenByte[3];
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				aboutSocket.bos.write(writeByte,0, commendStringBuff.length());
				aboutSocket.bos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 프로토콜부 데이터수신
			readHeaderStr = null;
			readHeaderByte = new byte[6];
			try {
				new DataInputStream(aboutSocket.bis).readFully(readHeaderByte, 0, 6);
				String readMsgLenStr = null;
				byte[] readBodyByte = null;

				byte[] msgLenByteBuff = new byte[4];
				msgLenByteBuff[0] = readHeaderByte[2];
				msgLenByteBuff[1] = readHeaderByte[3];
				msgLenByteBuff[2] = readHeaderByte[4];
				msgLenByteBuff[3] = readHeaderByte[5];

				int readMsgLenInt = ConversionReqd.ByteToInt(msgLenByteBuff);
				readBodyByte = readBody(aboutSocket.bis, readMsgLenInt);
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
	}

}
