/*
 * Frames, sends, reads and splits the bytes of a separator-delimited message protocol over
 * SocketChannel, plus generic stream and channel copy helpers. An instance carries the settings
 * used to encode and parse: the charset, column and row separators (as first byte and as escaped
 * string), and the retry policy for zero-length reads. Outgoing data runs from sendMessage(Object)
 * to a header and body pair, then into one frame made of a six-digit length, the header, the body
 * and TERMCODE, written with a 30-second timed write under a lock on the channel. The
 * encoded-bytes, length-string and charset-validity caches are static and shared by every
 * instance; the first two are created by the constructor. The timed static reads and writes
 * register the channel with a fresh Selector each call, so they need a non-blocking channel.
 */
package com.alvavia.xpush.fw.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import jp.ossc.nimbus.io.UnicodeHexBufferedReader;
import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;
import com.alvavia.xpush.api.io.TimeLimitedCache;

/**
 * 入出力に関係するユーティリティクラス
 */
public class IOUtil {
	/**
	 * Upper bound, in characters, on each piece that write(SocketChannel, String) encodes and
	 * sends on its own.
	 */
	private static final int MAX_SOCKET_WRITE_SIZE = 10240;
	
	/**
	 * default character set
	 */	
	public static final String DEFAULT_CHARSET_NAME = "utf-8";
	
	/**
	 * Number of consecutive zero-length reads that readToEOF and readBytesToEOL tolerate; with the
	 * defaults 3 and 1000 ms, the fourth zero read throws ReadZeroException after three sleeps,
	 * about three seconds in all.
	 */
	private static final int DEFAULT_ZERO_READ_MAX_COUNT = 3;

	/**
	 * Milliseconds slept after each zero-length read before the next attempt.
	 */
	private static final long DEFAULT_ZERO_READ_SLEEP_TIME = 1000;

	private int zeroReadMaxCount = DEFAULT_ZERO_READ_MAX_COUNT;

	private long zeroReadSleepTime = DEFAULT_ZERO_READ_SLEEP_TIME;

	/**
	 * Used for nearly every encode and decode here; the constructor's default separator strings
	 * and readByteString use the platform default charset instead.
	 */
	private String charsetName = DEFAULT_CHARSET_NAME;
	private CharsetDecoder charsetDecoder;
	
	/**
	 * Holds only the first encoded byte of a string separator, while columnSeparatorString keeps
	 * the whole escaped text.
	 */
	private byte columnSeparatorByte; 
	
	private byte rowSeparatorByte;
	
	public static final byte DEFAULT_COLUMN_SEPARATOR_BYTE = 0x11;
	
	public static final byte DEFAULT_ROW_SEPARATOR_BYTE = 0x12;
	
	/**
	 * Both separator strings are passed to String.split, so they act as regular expressions.
	 */
	private String columnSeparatorString;

	private String rowSeparatorString;
	
	/**
	 * Appended to every frame by sendMessage and looked for by readToEOF.
	 */
	public static final byte TERMCODE = (byte) 0xff;

	/**
	 * Zero-padded width of the frame length prefix; sizes above 999999 format with more digits.
	 */
	public static final String LENGTH_FORMAT = "000000";

	public static final byte CARRIGE_RETURN_BYTE = 0x0d;
	public static final byte LINE_FEED_BYTE = 0x0a;
	public static final String LINE_FEED_STRING = "\r";
	public static final String CARRIGE_RETURN_STRING = "\n";

	public static final String LFCR = new String("\r\n");

	/**
	 * Static and non-final, so reassigning it changes the longest line readBytesToEOL accepts for
	 * every instance.
	 */
	public static int MAX_READ_SIZE = 4096;

	/**
	 * Shared by all instances and created by the first constructor call; maps a separator or a
	 * formatted length string to its encoded bytes, keyed by the text alone, not by charset.
	 */
	private static TimeLimitedCache<String, byte[]> bytesCacheMap = null;

	/**
	 * Keyed by charset name; Hashtable synchronizes each get and put, though two threads may both
	 * test the same name before either stores it.
	 */
	private static Map<String, Boolean> charsetValidCacheMap = new Hashtable<String, Boolean>();

	/**
	 * Maps the decimal text of a frame size to its padded form, e.g. "9" to "000009".
	 */
	private static Map<String, String> lengthStringCacheMap = null;

	public String getCharsetName() {
		return charsetName;
	}
	
	/**
	 * Tests a name by encoding a fixed string with it; an UnsupportedEncodingException marks it
	 * invalid, and either answer is cached so later calls skip the test.
	 */
	public static boolean isValidCharsetName(String charset) {
		Boolean ret = (Boolean) charsetValidCacheMap.get(charset);
		if(ret == null) {
			try{
				"CHARSET_VALID_TEST".getBytes(charset);
				ret = new Boolean(true);
			}catch(UnsupportedEncodingException uee) {
				ret = new Boolean(false);
			}
			charsetValidCacheMap.put(charset, ret);
		}
		return ret.booleanValue();
	}

	/**
	 * An unsupported name is ignored and the current charset is kept, without any exception from
	 * this body.
	 */
	public void setCharsetName(String charsetName) throws UnsupportedEncodingException {
		if(!isValidCharsetName(charsetName)) return;

		this.charsetName = charsetName;
		this.charsetDecoder = Charset.forName(charsetName).newDecoder();
	}

	public int getZeroReadMaxCount() {
		return zeroReadMaxCount;
	}

	public void setZeroReadMaxCount(int zeroReadMaxCount) {
		this.zeroReadMaxCount = zeroReadMaxCount;
	}

	public long getZeroReadSleepTime() {
		return zeroReadSleepTime;
	}

	public void setZeroReadSleepTime(long zeroreadSleepTime) {
		this.zeroReadSleepTime = zeroreadSleepTime;
	}

	/**
	 * Unescapes the text, so "\\t" becomes a tab, and keeps its first encoded byte as the byte
	 * separator; when encoding fails or gives no bytes, as for "", the byte separator is left
	 * alone while the string separator is still replaced.
	 */
	public void setColumnSeparator(String separator) {
		byte[] bytes = bytesCacheMap.get(separator);
		columnSeparatorString = escape(separator);
		
		if(bytes == null){
			try {
				bytes = columnSeparatorString.getBytes(charsetName);
			} catch (UnsupportedEncodingException e) {
				bytes = null;
			}  
			bytesCacheMap.put(separator, bytes);
		}
		if(bytes == null || bytes.length <= 0) return;
		columnSeparatorByte = bytes[0];
	}
	
	/**
	 * Decodes the single byte in the current charset; in UTF-8 a byte of 0x80 or more decodes to a
	 * replacement character, so the string no longer matches the byte.
	 */
	public void setColumnSeparator(byte separatorByte) {
		try {
			columnSeparatorString = new String(new byte[]{separatorByte}, charsetName);
			columnSeparatorByte = separatorByte;
		} catch (UnsupportedEncodingException e) {/* cant happen*/
		}
	}

	public String getColumnSeparatorString() {
		return columnSeparatorString;
	}

	/**
	 * Same rules as setColumnSeparator(String), applied to the row separator.
	 */
	public void setRowSeparator(String separator) {
		byte[] bytes = bytesCacheMap.get(separator);
		rowSeparatorString = escape(separator);
		
		if(bytes == null){
	
			try {
				bytes = rowSeparatorString.getBytes(charsetName);
			} catch (UnsupportedEncodingException e) {
				bytes = null;
			}
			bytesCacheMap.put(separator, bytes);
		}
		if(bytes == null || bytes.length <= 0) return;
		rowSeparatorByte = bytes[0];
	}
	
	public void setRowSeparator(byte separatorByte) {
		try {
			rowSeparatorString = new String(new byte[]{separatorByte}, charsetName);
			rowSeparatorByte = separatorByte;
		} catch (UnsupportedEncodingException e) {/* cant happen*/
		}
	}
	
	public String getRowSeparatorString() {
		return rowSeparatorString;
	}

	public byte getColumnSeparatorByte() {
		return columnSeparatorByte;
	}

	public byte getRowSeparatorByte() {
		return rowSeparatorByte;
	}

	/**
	 * The static caches are created only if no earlier instance has done so.
	 */
	public IOUtil() {

		columnSeparatorByte = DEFAULT_COLUMN_SEPARATOR_BYTE;
		rowSeparatorByte = DEFAULT_ROW_SEPARATOR_BYTE;
		
		columnSeparatorString = new String(new byte[] {DEFAULT_COLUMN_SEPARATOR_BYTE});
		rowSeparatorString = new String(new byte[] {DEFAULT_ROW_SEPARATOR_BYTE});

		try{
			setCharsetName(DEFAULT_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {/* cant happen*/
		}
		if(bytesCacheMap == null){
			bytesCacheMap = new TimeLimitedCache<String, byte[]>();
		}
		if(lengthStringCacheMap == null){
			lengthStringCacheMap = new Hashtable<String, String>();
		}
	}

	/**
	 * メッセージを送信する
	 * @param serverChannel 送信先チャネル
	 * @param message 送信メッセージ．String もしくは Object[]（[0]:ヘッダ, [1]:本文）の場合がある．
	 * @throws MessageSendException
	 */
	public void sendMessage(SocketChannel serverChannel, Object message) throws MessageSendException {
		// Normalises the message into two slots, header then body, calling toString on non-String
		// values; a null message leaves both slots null.
		String strMessage[] = new String[2];
		if(message != null) {
			if(message instanceof  Object[]) {
				Object[] msgStr = (Object[]) message;

				if(msgStr.length > 0 && msgStr[0] != null) {
					if(msgStr[0] instanceof String) {
						strMessage[0] = (String)msgStr[0];
					} else {
						strMessage[0] = new String(msgStr[0].toString());
					}
				}

				// A one-element array, or a null second element, gives a header with no body.
				if(msgStr.length > 1) {
					if(msgStr[1] != null) {
						if(msgStr[1] instanceof String) {
							strMessage[1] = (String)msgStr[1];
						} else {
							strMessage[1] = new String(msgStr[1].toString());
						}
					}
				} else strMessage[1] = null;
			} else {
				// Any message that is not an array must be a String, or the cast throws
				// ClassCastException.
				strMessage[0] = (String)message;
				strMessage[1] = null;
			}
		}
		
		sendMessage(serverChannel, strMessage);
	}

	private void sendMessage(SocketChannel serverChannel, String message[]) throws MessageSendException {
		sendMessage(serverChannel, message[0], message[1]);
	}

	/**
	 * Builds one frame as six-digit length, header, body, TERMCODE, where the length counts
	 * header, body and terminator but not itself: a 3-byte header with a 5-byte body gives 9, sent
	 * as "000009" in a 15-byte buffer.
	 */
	public void sendMessage(SocketChannel serverChannel, String header, byte [] message) throws MessageSendException {
		if (serverChannel == null)
			throw new MessageSendException("No available channel");

		try {
			ByteBuffer byteSend;

			// The header is encoded directly, so it must not be null; the null handling that
			// follows only covers the body.
			byte[] headerBuffer = header.getBytes(charsetName);
			if (headerBuffer == null) headerBuffer = new byte[0];
			if (message == null) message = new byte[0];

			int sendSize = 0;
			sendSize = headerBuffer.length + message.length + 1;

			// Length text and its bytes are cached by size, so repeated frame sizes skip
			// formatting and encoding.
			String strLength = lengthStringCacheMap.get(sendSize+"");
			if(strLength == null){
				DecimalFormat df = new DecimalFormat(LENGTH_FORMAT);
				strLength = df.format(sendSize);
				lengthStringCacheMap.put(sendSize+"", strLength);
			}
			byte[] bytesLength = bytesCacheMap.get(strLength);
			if(bytesLength == null){
				bytesLength = strLength.getBytes(charsetName);
				bytesCacheMap.put(strLength, bytesLength);
			}
			// Capacity follows the encoded prefix length, so a size beyond six digits still fits.
			byteSend = ByteBuffer.allocate(sendSize+bytesLength.length);
			byteSend.put(bytesLength);
			if (headerBuffer != null && headerBuffer.length != 0) {
				byteSend.put(headerBuffer);
			}
			if (message != null && message.length != 0) {
				byteSend.put(message);
			}
			byteSend.put(TERMCODE);
			byteSend.flip();
			// Locking on the channel keeps concurrent senders from interleaving frame bytes; each
			// select round waits up to 30 seconds, and a result of 0 means nothing was written
			// before the wait ran out.
			synchronized (serverChannel) {
				int ret = write(serverChannel, byteSend, 30000);
				if(ret == 0) {
					throw new IOException("socket timeout");
				} else if(ret < 0) {
					throw new IOException("end-of-stream");
				}
			}
		} catch (IOException e) {
			throw new MessageSendException(e);
		}
	}

	/**
	 * A null body string becomes a null array, which the byte overload sends as an empty body.
	 */
	private void sendMessage(SocketChannel serverChannel, String header, String strMessage) throws MessageSendException {
		byte[] maessage = null;

		if (strMessage != null) {
			maessage = stringToBytes(strMessage);
		} 

		sendMessage(serverChannel, header, maessage);
	}

	public void write(SocketChannel channel, String message) throws MessageSendException {
		if (channel == null || message == null)
			throw new NullPointerException();
		
		// Text over 10240 characters goes out as consecutive 10240-character pieces, each encoded
		// separately, with the shorter remainder last.
		while(message.length() > MAX_SOCKET_WRITE_SIZE) {
			String sendMessage  = message.substring(0, MAX_SOCKET_WRITE_SIZE);
			message = message.substring(MAX_SOCKET_WRITE_SIZE);
			write(channel, sendMessage);
		}
		write(channel, stringToBytes(message));
	}
	/**
	 * Uses the untimed write, which loops until the buffer is drained; a total of zero, as for an
	 * empty array, is reported as MessageSendException.
	 */
	public void write(SocketChannel channel, byte [] message) throws MessageSendException {
		try {
			if(write(channel, ByteBuffer.wrap(message)) <= 0 ) {
				throw new MessageSendException();
			}
		} catch (IOException e) {
			throw new MessageSendException(e);
		}
	}

	/**
	 * 1バイトのByteBufferを作成して返す
	 * @return ByteBuffer.
	 */
	public ByteBuffer createUnitByteBuffer() {
		ByteBuffer buf = ByteBuffer.allocate(1);
		return buf;
	}
	
	/**
	 * Reads exactly size bytes and parses them as decimal, so "000012" gives 12; a
	 * ReadZeroException becomes 0, and non-digit text throws NumberFormatException.
	 */
	public int readInt(SocketChannel channel, ByteBuffer bufUnit, int size) throws IOException, ProtocolMismatchException, NumberFormatException, ConnectionClosedException {
		String strLength = null;
		try {
			strLength = readString(channel, bufUnit, size);
		} catch (ReadZeroException recvZero) {
			return 0;
		}
		
		return Integer.parseInt(strLength);
	}

	public String readString(SocketChannel channel, ByteBuffer bufUnit, int size) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException {
		String sb = readByteString(channel, bufUnit, size);
		return sb.toString();
	}

	/**
	 * Decodes with the platform default charset, not charsetName.
	 */
	public String readByteString(SocketChannel channel, ByteBuffer bufUnit, int size) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException {
		return new String(readBytes(channel, bufUnit, size));
	}
	
	/**
	 * Swallows every failure readToEOF declares, so the caller cannot tell a terminator from a
	 * closed or silent channel.
	 */
	public void readToEOFSilently(SocketChannel serverChannel, ByteBuffer buffer){
		try{
			readToEOF(serverChannel, buffer);
		} catch(IOException ioe){
			return;
		} catch(ConnectionClosedException cce){
			return;
		} catch(ReadZeroException ioe){
			return;
		}
	}
	/**
	 * Reads chunks into the caller's buffer, overwriting it each round, until a chunk whose first
	 * byte is TERMCODE arrives; every chunk restarts the zero-read count.
	 */
	public void readToEOF(SocketChannel serverChannel, ByteBuffer buffer) throws IOException, ConnectionClosedException, ReadZeroException {
		int size = 0;
		int readSize = 0;
		int readZeroCount ;

		do {
			buffer.clear();
	
			readSize = 0;
			readZeroCount = 0;
			do {
				// A blocking channel waits here instead of returning 0, so the retry path applies
				// to non-blocking channels.
				size = serverChannel.read(buffer);
				if (size == -1) {//end Of Stream
					throw new ConnectionClosedException("connection closed by remote");
				} else if(size == 0) {
					readZeroCount++;
					if(readZeroCount > zeroReadMaxCount) {
						throw new ReadZeroException("Stream read zero length.");
					}
					try { 
						Thread.sleep(zeroReadSleepTime); 
					} catch (InterruptedException e) {
					}
				} 
			} while(size == 0);
			// Flipping exposes the chunk just read, so get returns its first byte.
			buffer.flip();
		} while(TERMCODE != buffer.get());
	 }
	
	 /**
	  * Waits up to 30 seconds per select round for exactly size bytes; a short result raises
	  * IOException, end of stream raises ConnectionClosedException, and the passed buffer is only
	  * rewound.
	  */
	 public byte[] readBytes(SocketChannel channel, ByteBuffer buffer, int size) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException {
		ByteBuffer msg = ByteBuffer.allocate(size);

		if (read(channel, msg, 30000) < 0) {//end Of Stream
			throw new ConnectionClosedException("connection closed by remote");
		}
		if (msg.hasRemaining()) {
			throw new IOException("socket timeout");
		}

		buffer.rewind();

		return msg.array();
	 }
	 
	/**
	 * Reads one byte per call until a line feed, then strips a trailing CRLF or lone LF, so
	 * "AB\r\n" returns the two bytes of "AB"; reaching MAX_READ_SIZE bytes with no line feed
	 * throws ProtocolMismatchException on the next byte.
	 */
	public byte[] readBytesToEOL(SocketChannel channel) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException {
		ByteBuffer bytLen = ByteBuffer.allocate(1);
		int bytlen_recv=0;
		byte[] readString = new byte[IOUtil.MAX_READ_SIZE];

		int size = 0;
		int readSize = 0;
		int readZeroCount = 0;
		do {
			bytLen.clear();

			readSize = 0;
			// The zero-read count restarts for each byte, so the limit applies per byte rather
			// than per line.
			readZeroCount = 0;
			do {
				size = channel.read(bytLen);
				if (size == -1) {//end Of Stream
					throw new ConnectionClosedException();
				} else if(size == 0) {
					readZeroCount++;
					if(readZeroCount > zeroReadMaxCount) {
						throw new ReadZeroException("Stream read zero length.");
					}
					try { 
						Thread.sleep(zeroReadSleepTime); 
					} catch (InterruptedException e) {
					}
				}
			} while(size == 0);
			
			if(size == 0) return new byte[0];
			
			if(bytlen_recv >= IOUtil.MAX_READ_SIZE){
				throw new ProtocolMismatchException("too long packet.");
			}
			bytLen.flip();
			readString[bytlen_recv] = bytLen.get();
			bytlen_recv++;
		} while(LINE_FEED_BYTE != readString[bytlen_recv - 1]);
		
		if(bytlen_recv >= 2 && readString[bytlen_recv - 2] == CARRIGE_RETURN_BYTE && readString[bytlen_recv - 1] == LINE_FEED_BYTE) {
			bytlen_recv -=2;
		} else if(readString[bytlen_recv - 1] == LINE_FEED_BYTE) {
			bytlen_recv -=1;
		}
		byte[] ret = new byte[bytlen_recv];
		System.arraycopy(readString, 0, ret, 0, bytlen_recv);
		return ret;
	}
	
	/**
	 * Returns null both for null input and for an unsupported charset.
	 */
	public String bytesToString(byte [] bytes){
		if(bytes == null) return null;
		String ret = null;
		try {
			ret = new String(bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
		}
		return ret;
	}
	public String[] bytesToStrings(byte [] bytes){
		return bytesToStrings(bytes, getColumnSeparatorString());
	}
	/**
	 * String.split drops trailing empty fields, so "a,b,," split on "," gives two elements.
	 */
	public String[] bytesToStrings(byte [] bytes, String columnSeparator){
		if(bytes == null) return null;
		String[] ret = null;
		String split = null;
		try {
			split = new String(bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
			return ret;
		}
		ret = split.split(columnSeparator);
		return ret;
	}
	/**
	 * Never returns null: null input or an unsupported charset gives an empty array.
	 */
	public byte[] stringToBytes(String message){
		if(message == null) return new byte[0];
		byte [] ret = new byte[0];
		try {
			ret = message.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			return ret;
		}
		return ret;
	}
	
	
	/**
	 * Unlike String.split, every field is kept, including empty ones and the one after the last
	 * separator: {1,0,2,0} split on 0 gives {1}, {2} and an empty array.
	 */
	public List<byte[]> split(byte[] data, byte separator) {
		List<byte[]> ret = new ArrayList<byte[]>();
		int offset = 0;

		for (int i = 0; i < data.length; i++) {
			if (data[i] == separator) {
				byte[] b = new byte[i - offset];
				for (int j = 0; j < b.length; j++) {
					b[j] = data[offset + j];
				}
				ret.add(b);
				offset = i + 1;
			}
		}
		byte[] b = new byte[data.length - offset];
		System.arraycopy(data, offset, b, 0, b.length);
		ret.add(b);

		return ret;
	}

	
	
	/**
	 * パースする
	 * 
	 * @param bytes パース対象
	 * @return パース結果
	 */
	public List<String[]> parseBytesToByteStringsList(byte[] bytes) throws IOException {
		// Splits decoded text into rows on rowSeparatorString, then each row into columns on
		// columnSeparatorString; null or empty input gives null, and trailing empty rows and
		// columns are dropped by String.split.
		if (bytes == null || bytes.length == 0)
			return null;

		String parsable = new String(bytes, charsetName);
		String[] rows = parsable.split(rowSeparatorString);
		List<String[]> ret = new ArrayList<String[]>(rows.length);

		for (int i = 0; i < rows.length; i++) {
			ret.add(rows[i].split(columnSeparatorString));
		}
		return ret;
	}
	
	
	/**
	 * パースする
	 * 
	 * @param bytes パース対象
	 * @return パース結果
	 */
	public List<String[]> parseBytesToStringsList(byte[] bytes) throws IOException {
		// Same steps and results as parseBytesToByteStringsList.
		if (bytes == null || bytes.length == 0)
			return null;

		String parsable = new String(bytes, charsetName);
		String[] rows = parsable.split(rowSeparatorString);
		List<String[]> ret = new ArrayList<String[]>(rows.length);

		for (int i = 0; i < rows.length; i++) {
			ret.add(rows[i].split(columnSeparatorString));
		}
		
		return ret;
	}
	
	/**
	 * エスケープシーケンスを解釈した文字列に変換して返す
	 * @param src
	 * @return 変換後の文字列
	 */
	public String escape(String src) {
		if (src == null || src.length() == 0)
			return src;
		int i;
		int len;
		StringBuffer dest = new StringBuffer();
		boolean quoteflg = false;
		char logChar;

		len = src.length();

		for (i = 0; i < len; i++) {
			logChar = src.charAt(i);
			switch (logChar) {
			case '\\':
				if (quoteflg) {
					dest.append(logChar);
					quoteflg = false;
				} else
					quoteflg = true;
				break;
			case 'u':
				if (quoteflg) {
					// Takes the backslash, the u and four more characters, then skips those four;
					// a shorter tail makes substring throw.
					dest.append(UnicodeHexBufferedReader.convertString(src.substring(i-1, i+5)));
					i += 4;
					quoteflg = false;
				} else
					dest.append(logChar);
				break;

			case 't':
				if (quoteflg) {
					dest.append('\t');
					quoteflg = false;
				} else
					dest.append(logChar);
				break;
			case 'r':
				if (quoteflg) {
					dest.append('\r');
					quoteflg = false;
				} else
					dest.append(logChar);
				break;
			case 'n':
				if (quoteflg) {
					dest.append('\n');
					quoteflg = false;
				} else
					dest.append(logChar);
				break;
			case '0':
				if (quoteflg) {
					dest.append(logChar);
					quoteflg = false;
				} else if(i != len -1 && src.charAt(i+1) == 'x') {
					dest.append((char)(Short.parseShort(src.substring(i + 2, i + 4), 16)));
					i += 3;
				} else
					dest.append(logChar);
				break;
			// A backslash before any other character is dropped and the flag stays set for the
			// next character.
			default:
				dest.append(logChar);
			}
		}
		return dest.toString();
	}
	
	/**
	 * セッションIDを生成して返す <br>
	 * Socketの情報から生成する
	 * @param channel 
	 * @return セッションID
	 */
	public String createSessionID(SocketChannel channel){
		// Reuses the remote address text, so channels from the same remote host and port get the
		// same ID.
		return getIpInfo(channel);
	}
	
	/**
	 * IP情報を返す
	 * @param channel 
	 * @return IP情報
	 */
	public String getIpInfo(SocketChannel channel){
		
		// Gives host address and port of the remote end, or null when the channel, socket or
		// remote address is missing, as for an unconnected socket.
		if(channel == null) return null;
		Socket soc = channel.socket();
		if(soc == null) return null;
		
		if(soc.getInetAddress() == null) return null;
		return soc.getInetAddress().getHostAddress() + ':' + soc.getPort();
	}
	
	/**
	 * IP情報を返す
	 * @param clientChannel 
	 * @return IP情報
	 */
	public String getAllIpInfo(SocketChannel clientChannel, SocketChannel serverChannel){
		// Appends a comma and the server channel's remote port; a null client part becomes the
		// text "null" before the comma.
		String ret = getIpInfo(clientChannel);
		
		if(serverChannel != null) {
			Socket serverSoc = serverChannel.socket();
			ret += ("," + serverSoc.getPort());
		}
		
		return ret;
	}

	public static byte[] getLengthBytes(long length) {
		// The cast keeps only the low 32 bits of the long.
		return getLengthBytes((int)length);
	}

	/**
	 * Produces six ASCII digits, zero-padded: 345 gives units 3, offset 3 and digits 0,0,0,3,4,5,
	 * and 0 gives all zeros; valid input is 0 to 999999, since a larger value makes the first
	 * digit 10 or more and indexes past the table.
	 */
	public static byte[] getLengthBytes(int intlength) {
		byte[] lengthNumber = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39 };
		int len = 0;
		int rest = 0;
		int units = 0;
		if (intlength == 0) {
			units = 0;
		} else if (intlength < 10) {
			units = 1;
		} else if (intlength < 100) {
			units = 2;
		} else if (intlength < 1000) {
			units = 3;
		} else if (intlength < 10000) {
			units = 4;
		} else if (intlength < 100000) {
			units = 5;
		} else {
			units = 6;
		}

		byte[] lengthBytes = new byte[6];
		
		rest = intlength;
		int offset = 6-units;
		for (int i = 0; i < lengthBytes.length; i++) {
			if(i < offset) {
				len = 0;
			}else {
				len = rest / (int) Math.pow(10, 5 - i);
				rest = rest - (len * (int) Math.pow(10, 5 - i));
			}
			lengthBytes[i] = lengthNumber[len];
		}
		
		return lengthBytes;
	}
	
	public static int read(InputStream in, byte[] bytes) throws IOException {
		return read(in, bytes, 0, bytes.length);
	}
	
	/**
	 * Loops over short reads until length bytes are stored from offset; a zero read stops early,
	 * and end of stream returns -1 even when some bytes were already stored.
	 */
	public static int read(InputStream in, byte[] bytes, int offset, int length) throws IOException {
		int totalReadSize = 0;
		int readSize = 0;
		
		while(totalReadSize < length) {

			readSize = in.read(bytes, offset + totalReadSize, length - totalReadSize);
			if(readSize < 0) return readSize;
			if(readSize == 0) {
				break;
			}
			else totalReadSize += readSize;
		}
		return totalReadSize;
	}
	
	/**
	 * Copies up to length bytes through an 8 KiB buffer, asking each time for no more than is
	 * still owed so nothing past length is consumed.
	 */
	public static int read(InputStream in, OutputStream out, int length) throws IOException {
		int totalReadSize = 0;
		int readSize = 0;
		int bufSize = 8*1024;
		byte[] bytes = new byte[bufSize];
		int size = 0;
		while(totalReadSize < length) {
			size = (length - totalReadSize) >= bufSize ? bufSize : (length - totalReadSize);
			
			readSize = in.read(bytes, 0, size);
			if(readSize < 0) return readSize;
			if(readSize == 0) {
				break;
			}
			else {
				totalReadSize += readSize;
				out.write(bytes, 0, readSize);
			}
		}
		return totalReadSize;
	}
	
	public static void write(OutputStream out, byte[] bytes) throws IOException {
		out.write(bytes);
	}

	public static void write(OutputStream out, byte[] bytes, int offset, int length) throws IOException {
		out.write(bytes, offset, length);
	}
	
	/**
	 * Argument order is reversed relative to read, which does the copying.
	 */
	public static void write(OutputStream out, InputStream in, int length) throws IOException {
		read(in, out, length);
	}
	
	/**
	 * Starts a connect and waits up to timeout ms for it to finish; the channel must be
	 * non-blocking to register, a timeout of 0 waits without limit, and false on timeout leaves
	 * the connect pending.
	 */
	public static boolean connect(SocketChannel channel, SocketAddress remote, long timeout) throws IOException {
		channel.connect(remote);
		Selector s = Selector.open();
		channel.register(s, SelectionKey.OP_CONNECT);
		try {
			if(s.select(timeout) <= 0) return false;
			return channel.finishConnect();
		} finally {
			s.close();
		}
	}

	public static int read(SocketChannel channel, byte[] bytes, int offset, int length, long timeout) throws IOException {
		// Wrapping the slice makes the bytes land directly in the caller's array.
		ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
		return read(channel, buffer, timeout);
	}
	
	/**
	 * Copies length bytes from the channel to out in chunks of at most 8 KiB, with the limit
	 * capping each chunk at what is still owed; a 0 result, meaning a select wait ran out, ends
	 * the copy with a short count.
	 */
	public static int read(SocketChannel channel, OutputStream out, int length, long timeout) throws IOException {
		int bufSize = 8*1024;
		ByteBuffer buffer = ByteBuffer.allocate(bufSize);
		int remaining = 0;
		int totalReadSize = 0;
		int readSize = 0;
		while(totalReadSize < length) {
			remaining = length - totalReadSize;
			buffer.limit(remaining >= bufSize ? bufSize : remaining);
			readSize = read(channel, buffer, out, timeout);
			if(readSize < 0) return readSize;
			if(readSize == 0) {
				break;
			}
			else totalReadSize += readSize;
			buffer.clear();
		}
		return totalReadSize;
	}
	
	/**
	 * Writes from buffer.array() using position and limit directly, so the buffer must be a heap
	 * buffer whose array starts at offset 0.
	 */
	public static int read(SocketChannel channel, ByteBuffer buffer, OutputStream out, long timeout) throws IOException {
		int readSize = read(channel, buffer, timeout);
		
		if(readSize < 0) return readSize;
		if(readSize == 0) {
			return 0;
		}
		else {
			buffer.flip();
			out.write(buffer.array(), buffer.position(), buffer.limit() - buffer.position());
		}
		return readSize;
	}
	
	/**
	 * Reads until the buffer is full, a read returns 0 or -1, or a select wait of timeout ms ends
	 * with nothing ready; the total is returned, or -1 at end of stream even after partial data.
	 */
	public static int read(SocketChannel channel, ByteBuffer buffer, long timeout) throws IOException {
		int totalReadSize = 0;
		int readSize = 0;
		Selector s = Selector.open();
		channel.register(s, SelectionKey.OP_READ);
		try {
			while(buffer.remaining() > 0 && s.select(timeout) > 0) {
				// Clearing the selected set lets the next select report the key as ready again.
				s.selectedKeys().clear();
				readSize = channel.read(buffer);
				if(readSize < 0) return readSize;
				if(readSize == 0) {
					break;
				}
				else totalReadSize += readSize;
			}
		} finally {
			// Closing the selector cancels the channel's registration with it.
			s.close();
		}
		return totalReadSize;
	}
	
	/**
	 * Untimed: stops when the buffer is full or a read returns 0, so a non-blocking channel yields
	 * only what is immediately available.
	 */
	public static int read(SocketChannel channel, ByteBuffer buffer) throws IOException {
		int totalReadSize = 0;
		int readSize = 0;
		buffer.remaining();
		long start = System.currentTimeMillis();
		while(buffer.remaining() > 0) {
			readSize = channel.read(buffer);
			if(readSize < 0) return readSize;
			if(readSize == 0) {
				break;
			} else totalReadSize += readSize;
		}
		
		return totalReadSize;
	}
	
	public static int write(SocketChannel channel, byte[] bytes, int offset, int length, long timeout) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
		return write(channel, buffer, timeout);
	}
	
	/**
	 * Streams length bytes from in to the channel in chunks of at most 8 KiB, stopping short when
	 * input gives nothing or a write wait runs out.
	 */
	public static int write(SocketChannel channel, InputStream in, int length, long timeout) throws IOException {
		int bufSize = 8*1024;
		ByteBuffer buffer = ByteBuffer.allocate(bufSize);
		int remaining = 0;
		int totalWriteSize = 0;
		int writeSize = 0;
		while(totalWriteSize < length) {
			remaining = length - totalWriteSize;
			buffer.limit(remaining >= bufSize ? bufSize : remaining);
			writeSize = write(channel, buffer, in, timeout);
			if(writeSize < 0) return writeSize;
			if(writeSize == 0) {
				break;
			}
			else totalWriteSize += writeSize;
			buffer.clear();
		}
		return totalWriteSize;
	}
	
	/**
	 * Reads into the backing array between position and limit, then narrows the limit to what was
	 * read so only those bytes are written.
	 */
	public static int write(SocketChannel channel, ByteBuffer buffer, InputStream in, long timeout) throws IOException {
		int readSize = read(in, buffer.array(), buffer.position(), buffer.limit() - buffer.position());
		if(readSize <= 0) return readSize;
		buffer.limit(buffer.position() + readSize);
		return write(channel, buffer, timeout);
	}
	
	/**
	 * Each round waits up to timeout ms for writability, so a total below the bytes that were
	 * remaining means a wait ran out.
	 */
	public static int write(SocketChannel channel, ByteBuffer buffer, long timeout) throws IOException {
		int totalWriteSize = 0;
		int writeSize = 0;
		Selector s = Selector.open();
		channel.register(s, SelectionKey.OP_WRITE);
		try {
			while(buffer.remaining() > 0 && s.select(timeout) > 0) {
				s.selectedKeys().clear();
				writeSize = channel.write(buffer);
				if(writeSize < 0) return writeSize;
				totalWriteSize += writeSize;
			}
		} finally {
			s.close();
		}
		return totalWriteSize;
	}
	
	/**
	 * Keeps calling write while bytes remain, with no wait between zero-length writes on a
	 * non-blocking channel.
	 */
	public static int write(SocketChannel channel, ByteBuffer buffer) throws IOException {
		int totalWriteSize = 0;
		int writeSize = 0;
		while(buffer.remaining() > 0) {
			writeSize = channel.write(buffer);
			if(writeSize < 0) return writeSize;
			totalWriteSize += writeSize;
		}
		
		return totalWriteSize;
	}
	
	/**
	 * Copies array references only; the buffers themselves are shared.
	 */
	static ByteBuffer[] subsequence(ByteBuffer buffers[], int offset, int length) {
		ByteBuffer subsequence[] = new ByteBuffer[length];
		System.arraycopy(buffers, offset, subsequence, 0, subsequence.length);
		return subsequence;
	}
	
	static long remaining(ByteBuffer buffers[]) {
		return remaining(buffers, 0, buffers.length);
	}
	
	/**
	 * Sums remaining() from index offset up to, but not including, index length.
	 */
	static long remaining(ByteBuffer buffers[], int offset, int length) {
		long remaining = 0;
		for(int i = offset;i < length;i++) {
			remaining += buffers[i].remaining();
		}
		return remaining;
	}
	
	public static long write(SocketChannel channel, List<ByteBuffer> buffers, long timeout) throws IOException {
		return write(channel, buffers.toArray(new ByteBuffer[buffers.size()]), timeout);
	}
	
	public static long write(SocketChannel channel, ByteBuffer buffers[], long timeout) throws IOException {
		return write(channel, buffers, 0, buffers.length, timeout);
	}
	
	/**
	 * Gathering write over buffers from offset for length entries; after each write, i moves past
	 * drained buffers, and the loop stops when all are drained, a write returns 0, or a select
	 * wait ends with nothing ready, while an empty buffer at offset ends it before any write.
	 */
	public static long write(SocketChannel channel, ByteBuffer buffers[], int offset, int length, long timeout) throws IOException {
		long totalWriteSize = 0;
		long writeSize = 0;
		Selector s = Selector.open();
		channel.register(s, SelectionKey.OP_WRITE);
		try {
			int i = offset;
			while(i < (length + offset) && buffers[i].remaining() > 0 && s.select(timeout) > 0) {
				s.selectedKeys().clear();
				// The count shrinks as i advances so the range never grows: with offset 2, length
				// 3 and i 3, buffers 3 and 4 are passed.
				writeSize = channel.write(buffers, i, length - (i-offset));
				if(writeSize < 0) return writeSize;
				if(writeSize == 0) {
					break;
				} else totalWriteSize += writeSize;
				// skip the buffers that have been written out completely
				while(i < buffers.length && buffers[i].remaining() <= 0) {
					i++;
				}
			}
		} finally {
			s.close();
		}
		return totalWriteSize;
	}
	
	public static long write(SocketChannel channel, List<ByteBuffer> buffers) throws IOException {
		return write(channel, buffers.toArray(new ByteBuffer[buffers.size()]));
	}
	
	public static long write(SocketChannel channel, ByteBuffer buffers[]) throws IOException {
		return write(channel, buffers, 0, buffers.length);
	}
	
	/**
	 * Untimed form of the gathering write above, with the same stopping rules apart from the
	 * select wait.
	 */
	public static long write(SocketChannel channel, ByteBuffer buffers[], int offset, int length) throws IOException {
		long totalWriteSize = 0;
		long writeSize = 0;
		int i = offset;
		while(i < (length + offset) && buffers[i].remaining() > 0) {
			writeSize = channel.write(buffers, i, length - (i-offset));
			if(writeSize < 0) return writeSize;
			if(writeSize == 0) {
				break;
			} else totalWriteSize += writeSize;
			// skip the buffers that have been written out completely
			while(i < buffers.length && buffers[i].remaining() <= 0) {
				i++;
			}
		}
		return totalWriteSize;
	}
}
