import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;

/**
 * Socket 정보를 가지고 있는 RECT
 *
 */
class AboutSocket {
	/**
	 * Fields start null; the owner connects the socket and wraps its two streams.
	 */
	Socket socket = null;							// 클라이언트 소켓
	BufferedInputStream bis = null;		// 클라이언트 소켓의 버퍼 입력 스트림
	BufferedOutputStream bos = null;	// 클라이언트 소켓의 버퍼 출력 스트림
	
}
