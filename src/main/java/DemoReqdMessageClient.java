/*
 * Connects to localhost port 10081 through AboutSocket and ConversionReqd, then sends an AUTH
 * frame and an ADDF frame, each followed by a full read of its reply. It then sends a REQD frame
 * for userId with a cpdt field and four codes, starts a ReadMessageREQD thread with the socket,
 * and idles forever. Every frame is 0x00, 0x02 and four length bytes, then an ISO-8859-1 payload
 * closed by 0xFF.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

public class DemoReqdMessageClient {
	
	public static void main(String[] args) {
		
		// These nine characters go right after the REQD type with no separator.
		String userId = "040506601";
		
		AboutSocket socket = new AboutSocket();
		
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
			socket.bos = new BufferedOutputStream(socket.socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// auth!
		StringBuffer sb = new StringBuffer();
		sb.append("AUTH");
		sb.append("id");	// id
		sb.append('\u0011');
		sb.append("pw");	// ps
		sb.append('\u00ff');// end
		
		DecimalFormat df = null;
		
		df = new DecimalFormat("000000");
		// This yields "000010" for the 10-char AUTH payload; it only reserves six bytes that the
		// header overwrites.
		String stringLength = df.format(sb.length());
		byte[] bytesLength = null;
		byte[] bytesSnd = null;
				
		bytesLength = ConversionReqd.IntToByte(sb.length());

		StringBuffer tmp2 = new StringBuffer();
		tmp2.append(stringLength).append(sb.toString());
		
		try {
			// ISO-8859-1 gives one byte per character, so the 16-byte array lines up with the
			// 6-char prefix plus the payload.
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
			// The header is read first, then exactly the body length from bytes 2 to 5. The body
			// is read so that the next header read starts on a frame boundary; its contents are
			// unused.
			new DataInputStream(socket.bis).readFully(head, 0, 6);
			
			bytesLength = new byte[] {head[2], head[3], head[4], head[5]};
			len = ConversionReqd.ByteToInt(bytesLength);
			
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
		
		
		bytesLength = ConversionReqd.IntToByte(sb.length());
		
		// After the insert, sb.length() is the whole frame, 6 + 14 = 20, which is the byte count
		// written below.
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
			len = ConversionReqd.ByteToInt(bytesLength);
			
			bytesReal = new byte[len];
			new DataInputStream(socket.bis).readFully(bytesReal, 0, len);
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		sb.setLength(0);
        sb.append("REQD"); // REQD!!
        sb.append(userId);
        
        sb.append('\u0011');
        sb.append("cpdt");  // select!!!!
        sb.append('\u0011');
        sb.append("1001");
        sb.append('\u0011');
        sb.append("1002");
        sb.append('\u0011');
        sb.append("1003");
        sb.append('\u0011');
        sb.append("1004");
        sb.append('\u00ff');// end
        
        // The REQD payload is 4 + 9 + five fields of 1 + 4 chars + 1 = 39 chars, so 45 bytes go
        // out with the header.
        int size = sb.length()+0;
        df = new DecimalFormat("000000");
        stringLength = df.format(size);
        bytesLength = null;
        bytesSnd = null;
        
        // This is computed before the prefix insert, so the header carries 39, the payload length
        // only.
        bytesLength = ConversionReqd.IntToByte(sb.length());
        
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
		
		// main does not read the REQD reply; the socket is passed to a ReadMessageREQD thread
		// started here.
		new ReadMessageREQD(socket).start();
		
		// This keeps main alive indefinitely; interrupts are printed and the loop continues.
		while(true){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
	}
}
