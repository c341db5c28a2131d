/*
 * Frames and moves messages over NIO socket channels. Outgoing data is laid out as a zero-padded
 * decimal length, the header bytes, the body bytes and one TERMCODE byte, then written in pieces
 * of at most MAX_SOCKET_WRITE_SIZE while holding the channel's monitor. Incoming data is read by
 * readBytes, readToEOF and readBytesToEOL, which share one policy: a read of -1 raises
 * ConnectionClosedException, and runs of zero-length reads are retried with a sleep until
 * zeroReadMaxCount is exceeded. The other methods convert between bytes and strings with the
 * instance charset, split payloads into rows and columns by separator bytes, and format peer
 * addresses. Charset and separators belong to each instance, while the length-string cache, the
 * encoded-length cache and the charset-validity cache are static and shared by all instances.
 */
package com.alvavia.xpush.api.io;

import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.api.ProtocolMismatchException;
import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.io.ReadZeroException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ProviderIOUtil {
    /**
     * Upper bound for one channel write in both write methods; larger data is cut into pieces of
     * this size, e.g. 25000 bytes go out as 10240, 10240 and 4520.
     */
    private static final int MAX_SOCKET_WRITE_SIZE = 10 * 1024;

    public static final String DEFAULT_CHARSET_NAME = "utf-8";
    /**
     * With the default count of 3 and sleep of 1000 ms, a reader sleeps three times, about three
     * seconds in all, and throws ReadZeroException on the fourth consecutive zero-length read.
     */
    private static final int DEFAULT_ZERO_READ_MAX_COUNT = 3;
    private static final long DEFAULT_ZERO_READ_SLEEP_TIME = 1000;

    private int zeroReadMaxCount = DEFAULT_ZERO_READ_MAX_COUNT;
    private long zeroReadSleepTime = DEFAULT_ZERO_READ_SLEEP_TIME;

    private String charsetName = DEFAULT_CHARSET_NAME;
    private CharsetDecoder charsetDecoder;

    public static final byte DEFAULT_COLUMN_SEPARATOR_BYTE = (byte) 0x11;
    public static final byte DEFAULT_ROW_SEPARATOR_BYTE = (byte) 0x12;

    /**
     * Each separator is held as a byte and as a one-character string; setColumnSeparator and
     * setRowSeparator update both together, and bytesToStrings and the parse methods use the
     * string form.
     */
    private byte columnSeperatorByte = (byte) DEFAULT_COLUMN_SEPARATOR_BYTE;
    private byte rowSeperatorByte = (byte) DEFAULT_ROW_SEPARATOR_BYTE;
    private String columnSeperatorString = new String(new byte[] {DEFAULT_COLUMN_SEPARATOR_BYTE});
    private String rowSeperatorString = new String(new byte[] {DEFAULT_ROW_SEPARATOR_BYTE});

    /**
     * Ends every frame built by sendMessage; as a signed Java byte it equals -1, the value
     * readToEOF and readBytes compare against.
     */
    public static final byte TERMCODE = (byte) 0xFF;
    /**
     * Zero-padded pattern for the frame length prefix, e.g. 31 becomes 000031; getLengthBytes also
     * takes its output width from this string's length.
     */
    public static final String LENGTH_FORMAT = "000000";
    public static final byte CARRIGE_RETURN_BYTE = 0x0D;
    public static final byte LINE_FEED_BYTE = 0x0A;
    public static final String LINE_FEED_STRING = "\r";
    public static final String CARRIGE_RETURN_STRING = "\n";
    /**
     * Holds carriage return then line feed, the pair readBytesToEOL strips from the end of a line.
     */
    public static final ByteString LFCR = new ByteString(LINE_FEED_STRING + CARRIGE_RETURN_STRING);

    /**
     * Largest line readBytesToEOL accepts, counting its terminating line feed; it is public and
     * mutable, and the line buffer is sized from it on each call.
     */
    public static int MAX_READ_SIZE = 4 * 1024;

    /**
     * Static caches shared by every instance: bytesCacheMap maps a padded length string to its
     * encoded bytes, lengthStringCacheMap maps the decimal text of a length to its padded string,
     * and charsetValidCacheMap remembers results of isValidCharsetName.
     */
    private static TimeLimitedCache<String, byte[]> bytesCacheMap = null;
    private static Map<String, Boolean> charsetValidCacheMap = new Hashtable<String, Boolean>();
    private static Map<String, String> lengthStringCacheMap = null;

    public String getCharsetName() {
        return charsetName;
    }

    /**
     * Tests a charset by encoding a fixed string with it and caches the outcome per name, so each
     * name is probed once; the name must be non-null because Hashtable rejects null keys.
     */
    public static boolean isValidCharsetName(String charsetName) {
        Boolean validnessBoolean = charsetValidCacheMap.get(charsetName);

        if (null == validnessBoolean) {

            try {
                // 스트링을 지정된 charset으로 바이트열을 만들어 보고, 할 수 있으면 유효한 것으로 판단한다.
                "CHARSET_VALID_TEST".getBytes(charsetName);
                validnessBoolean = (Boolean) true;
            } catch (UnsupportedEncodingException e) {
                validnessBoolean = (Boolean) false;
            }

            charsetValidCacheMap.put(charsetName, validnessBoolean);
        }

        return validnessBoolean.booleanValue();
    }

    public void setCharsetName(String charsetName) throws UnsupportedEncodingException {

        boolean isValid = isValidCharsetName(charsetName);

        // An unknown name leaves the current charset and decoder unchanged and returns without
        // error; the separator strings are not recomputed here and keep the decoding used when
        // they were set.
        if (!isValid) {
            return;
        }

        this.charsetName = charsetName;
        this.charsetDecoder = Charset.forName(charsetName).newDecoder();
    }

    public int getZeroReadMaxCount() {
        return zeroReadMaxCount;
    }

    /**
     * The check is zeroCnt > zeroReadMaxCount after incrementing, so 0 makes the very first
     * zero-length read fail.
     */
    public void setZeroReadMaxCount(int zeroReadMaxCount) {
        this.zeroReadMaxCount = zeroReadMaxCount;
    }

    public long getZeroReadSleepTime() {
        return zeroReadSleepTime;
    }

    public void setZeroReadSleepTime(long zeroReadSleepTime) {
        this.zeroReadSleepTime = zeroReadSleepTime;
    }

    public void setColumnSeparator(byte columnSeperatorByte) {
        try {
            // The string is decoded before the byte is stored, so if the charset is rejected
            // neither changes and the pair stays consistent.
            this.columnSeperatorString = new String(new byte[] {columnSeperatorByte}, charsetName);
            this.columnSeperatorByte = columnSeperatorByte;
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
    }

    public String getColumnSeparatorString() {
        return this.columnSeperatorString;
    }

    public void setRowSeparator(byte rowSeperatorByte) {
        try {
            // Same ordering as setColumnSeparator keeps the row byte and string in step.
            this.rowSeperatorString = new String(new byte[] {rowSeperatorByte}, charsetName);
            this.rowSeperatorByte = rowSeperatorByte;
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
    }

    public String getRowSeparatorString() {
        return this.rowSeperatorString;
    }

    public byte getColumnSeparatorByte() {
        return columnSeperatorByte;
    }

    public byte getRowSeparatorByte() {
        return rowSeperatorByte;
    }

    /**
     * Falls back to the default charset; the static caches are created by whichever instance is
     * built first and then reused by all later ones.
     */
    public ProviderIOUtil() {
        try {
            setCharsetName(DEFAULT_CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            // ignore
        }

        if (null == bytesCacheMap) {
            bytesCacheMap = new TimeLimitedCache<String, byte[]>();
        }

        if (null == lengthStringCacheMap) {
            lengthStringCacheMap = new Hashtable<String, String>();
        }
    }

    /**
     * 데이터를 전송한다. Object 파라미터 앞 index(0)에는 메시지 헤더만, 뒤 index(1)에는 메시지 바디 데이터 각각 전송한다.
     * 
     * @param data
     * @throws MessageSendException
     */

    public void sendMessage(SocketChannel channel, Object data) throws MessageSendException {
        // dataa[0] becomes the header and dataa[1] the body; either left null is sent as empty, so
        // a null data argument yields just the prefix 000001 and TERMCODE.
        ByteString[] dataa = new ByteString[2];

        if (null != data) {
            // For an array, element 0 is the header and element 1 the body; values that are not
            // ByteString are converted through toString, and elements past index 1 are ignored.
            if (data instanceof java.lang.Object[]) {
                java.lang.Object[] dataObjectArray = (java.lang.Object[]) data;

                // 헤더 데이터
                if (dataObjectArray.length > 0 && null != dataObjectArray[0]) {
                    if (dataObjectArray[0] instanceof ByteString) {
                        dataa[0] = (ByteString) dataObjectArray[0];
                    } else {
                        dataa[0] = new ByteString(dataObjectArray[0].toString());
                    }
                }

                // 바디 데이터
                if (dataObjectArray.length > 1) {
                    if (null != dataObjectArray[1]) {
                        if (dataObjectArray[1] instanceof ByteString) {
                            dataa[1] = (ByteString) dataObjectArray[1];
                        } else {
                            dataa[1] = new ByteString(dataObjectArray[1].toString());
                        }
                    }
                } else {
                    dataa[1] = null;
                }
            } else // 배열이 아닐 경우 단일 데이터만 전송한다.
            {
                // A non-array argument must itself be a ByteString; any other type fails this cast
                // with ClassCastException.
                dataa[0] = (ByteString) data;
                dataa[1] = null;
            }
        }

        sendMessage(channel, dataa);
    }

    /**
     * 종료 코드(TERMCODE)를 포함하여, 데이터를 전송한다.
     * 
     * @param data
     * @throws MessageSendException
     */
    private void sendMessage(SocketChannel channel, ByteString[] data) throws MessageSendException {
        // Both elements are ByteString, so this resolves to the private ByteString/ByteString
        // overload, which turns the body into bytes before the frame is built.
        this.sendMessage(channel, data[0], data[1]);
    }

    // 길이(6자리) + 헤더 + 바디 + TERMCODE 형태로 전송한다.
    public void sendMessage(SocketChannel channel, ByteString headerData, byte[] bodyData)
            throws MessageSendException {
        // A null channel sends nothing and raises no error.
        if (channel == null) {
            return;
        }

        try {
            byte[] d1 = null;

            if (headerData != null) {
                d1 = headerData.getBytes();
            }

            if (d1 == null) {
                d1 = new byte[0];
            }

            if (bodyData == null) {
                bodyData = new byte[0];
            }

            // The length covers header, body and terminator but not the prefix; e.g. a 10-byte
            // header and 20-byte body give 31, prefix 000031, and a 37-byte frame.
            final int totalPacketLength = d1.length + bodyData.length + 1; // +1 for APPENDED (TERMCODE)

            // Both lookups memoize: the padded string per length, and its encoded bytes in the
            // time-limited cache, so repeated lengths skip DecimalFormat and encoding.
            String lengthString = (String) lengthStringCacheMap.get(totalPacketLength + "");

            if (null == lengthString) {
                DecimalFormat length_format = new DecimalFormat(LENGTH_FORMAT);
                lengthString = length_format.format(totalPacketLength);
                lengthStringCacheMap.put(totalPacketLength + "", lengthString);
            }

            byte[] lengthBytes = (byte[]) bytesCacheMap.get(lengthString);

            if (null == lengthBytes) {
                lengthBytes = lengthString.getBytes(charsetName);
                bytesCacheMap.put(lengthString, lengthBytes);
            }

            // Capacity equals exactly the bytes put below, so bb.array() holds the whole frame
            // with no slack.
            ByteBuffer bb = ByteBuffer.allocate(totalPacketLength + lengthBytes.length); // + length prefix

            bb.put(lengthBytes);

            if (d1 != null && d1.length != 0) {
                bb.put(d1);
            }

            if (bodyData != null && bodyData.length != 0) {
                bb.put(bodyData);
            }

            bb.put(TERMCODE); // APPENDED
            bb.flip();

            // The frame goes through the byte-array write, which splits it into pieces and holds
            // the channel's monitor while writing them.
            write(channel, bb.array());
        } catch (IOException e) {
            throw new MessageSendException(e);
        }
    }

    private void sendMessage(SocketChannel channel, ByteString d1, ByteString d2)
            throws MessageSendException {
        byte[] d2b = null;

        if (d2 == null) {
            d2b = null;
        } else {
            d2b = d2.getBytes();
        }

        sendMessage(channel, d1, d2b);
    }

    public void write(SocketChannel channel, ByteString b) throws MessageSendException {
    	// Locking the channel keeps the pieces of one payload together against other writers that
    	// lock the same channel object; the nested write calls lock it again, which Java monitors
    	// allow.
    	synchronized (channel) {
    	// Cuts b into pieces of MAX_SOCKET_WRITE_SIZE as measured by ByteString.length(); whatever
    	// remains after the loop is written last.
    	while(b.length() > MAX_SOCKET_WRITE_SIZE) {
    		ByteString sub = b.substring(0, MAX_SOCKET_WRITE_SIZE);
    		b = b.substring(MAX_SOCKET_WRITE_SIZE);
    		ProviderIOUtil.this.write(channel, sub);
    	}
    	
    	byte[] bb = null;
    	bb = b.getBytes();
    	ProviderIOUtil.this.write(channel, bb);
    	}
    }
    
    public void write(SocketChannel channel, byte[] bb) throws MessageSendException {
    	// Unlike sendMessage, a null channel or array is treated as an error here.
    	if(channel == null || bb == null) {
    		throw new NullPointerException();
    	}
    	
    	synchronized (channel) {
    	// Each pass copies the first MAX_SOCKET_WRITE_SIZE bytes into sub and the rest into a new
    	// array; sub never exceeds the limit, so the nested call skips this loop and writes
    	// directly.
    	while(bb.length > MAX_SOCKET_WRITE_SIZE) {
    		byte[] sub = new byte[MAX_SOCKET_WRITE_SIZE];
    		for(int k = 0; k < MAX_SOCKET_WRITE_SIZE; k++) {
    			sub[k] = bb[k];
    		}
    		
    		byte[] buffer = new byte[bb.length - MAX_SOCKET_WRITE_SIZE];
    		for(int k = 0; k < buffer.length; k++) {
    			buffer[k] = bb[MAX_SOCKET_WRITE_SIZE + k];
    		}
    		
    		bb = buffer;
    		
    		ProviderIOUtil.this.write(channel, sub);
    	}
    	
        try {
            ByteBuffer bb_b = ByteBuffer.allocate(bb == null ? 0 : bb.length);

            if (bb != null && bb.length != 0) {
                bb_b.put(bb);
            }

            bb_b.flip();
            // SocketChannel.write may take only part of the buffer, so it is called until nothing
            // remains.
            while (bb_b.hasRemaining()) {
                channel.write(bb_b);
            }
        } catch (IOException e) {
            throw new MessageSendException(e);
        }
    	}

    }

    /**
     * One-byte buffer; passed to readBytes or readToEOF it makes them read byte by byte, so every
     * byte is checked against TERMCODE and no read goes past the requested length.
     */
    public ByteBuffer createUnitByteBuffer() {
        return ByteBuffer.allocate(1);
    }

    /**
     * Reads len bytes and parses them as a decimal int, e.g. the six bytes 000031 give 31; a
     * ReadZeroException is reported as 0, and non-digit text throws NumberFormatException.
     */
    public int readInt(SocketChannel channel, ByteBuffer bb, int len)
            throws IOException, ProtocolMismatchException, NumberFormatException,
            ConnectionClosedException {
        String dataLengthString;

        try {
            dataLengthString = this.readString(channel, bb, len);
        } catch (ReadZeroException e) {
            return 0;
        }

        return Integer.parseInt(dataLengthString); // throws NumberFormatException
    }

    public String readString(SocketChannel channel, ByteBuffer bb, int len)
            throws IOException, ProtocolMismatchException, ConnectionClosedException,
            ReadZeroException {
        return readByteString(channel, bb, len).toString();
    }

    public ByteString readByteString(SocketChannel channel, ByteBuffer bb, int len)
            throws IOException, ProtocolMismatchException, ConnectionClosedException,
            ReadZeroException {
        return new ByteString(readBytes(channel, bb, len));
    }

    /**
     * Discards input up to the next TERMCODE, dropping I/O, closed-connection and zero-read
     * failures; runtime exceptions still propagate.
     */
    public void readToEOFSilently(SocketChannel channel, ByteBuffer bb) {
        try {
            readToEOF(channel, bb);
        } catch (IOException e) {
            // ignore
        } catch (ConnectionClosedException e) {
            // ignore
        } catch (ReadZeroException e) {
            // ignore
        }
    }

    /**
     * Reads chunks into bb and discards them until a chunk's first byte is -1, i.e. TERMCODE; only
     * that first byte of each chunk is examined.
     */
    public void readToEOF(SocketChannel channel, ByteBuffer bb)
            throws IOException, ConnectionClosedException, ReadZeroException {
        int readByte = -1;
        int zeroCnt;

        do {
            bb.clear();
            // The zero-read counter restarts for each chunk, so only consecutive zero-length reads
            // count toward zeroReadMaxCount.
            zeroCnt = 0;

            do {
                if ((readByte = channel.read(bb)) == -1) {
                    throw new ConnectionClosedException("connection closed by remote");
                }

                if (readByte == 0) {
                    zeroCnt++;

                    if (zeroCnt > zeroReadMaxCount) {
                        throw new ReadZeroException("Stream read zero length.");
                    }

                    try {
                        Thread.sleep(zeroReadSleepTime);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            } while (readByte == 0);

            bb.flip();
        } while (-1 != bb.get());
        // -1 즉 EOF를 만날때 까지 읽는다.
    }

    public byte[] readBytes(SocketChannel channel, ByteBuffer bb, int len)
            throws IOException, ProtocolMismatchException, ConnectionClosedException,
            ReadZeroException {
        /*--------------------------------------------------------------
         * SocketChannel 에서 buffer 읽고.
         * EOF(-1) 체크하고. 최종 값을 결과 버퍼에 쓴다.
         * 0 바이트가 읽힐 경우 zeroReadMaxCount 회까지 재시도한다.
         *-------------------------------------------------------------- */

        int offset = 0;
        int readByte = -1;
        int zeroCnt;

        // result has exactly len bytes of room and offset advances by what each read delivered, so
        // every chunk read into bb must fit what is left; the one-byte buffer from
        // createUnitByteBuffer meets this.
        ByteBuffer result = ByteBuffer.allocate(len);

        while (offset < len) {
            zeroCnt = 0;

            do {
                bb.clear();

                if ((readByte = channel.read(bb)) == -1) {
                    throw new ConnectionClosedException("connection closed by remote");
                }

                if (readByte == 0) {
                    zeroCnt++;

                    if (zeroCnt > zeroReadMaxCount) {
                        throw new ReadZeroException("Stream read zero length.");
                    }

                    try {
                        Thread.sleep(zeroReadSleepTime);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            } while (readByte == 0);

            // Only the chunk's first byte is compared with -1 (TERMCODE); finding it means the
            // frame ended before len bytes arrived. rewind then restores the position so the whole
            // chunk is copied into result.
            bb.flip();

            // EOF를 만나면 예외 발생.
            if (-1 == bb.get()) // unexpected EOF.
            {
                throw new ProtocolMismatchException("Stream EOF.");
            }

            bb.rewind();
            result.put(bb);
            offset = offset + readByte;
        }

        // Leaves the caller's buffer at position 0 after the last chunk.
        bb.rewind();
        return result.array();
    }

    public byte[] readBytesToEOL(SocketChannel channel) throws IOException, ProtocolMismatchException,
            ConnectionClosedException, ReadZeroException {
        /*--------------------------------------------------------------
         * Socketchannel 에서 \n이 나올때까지 모든 바이트를 읽어서 Byte 배열 형태로 반환한다.
         * 끝의 \r\n 또는 \n 은 결과에서 제외한다.
         * 0 바이트가 읽힐 경우 zeroReadMaxCount 회까지 재시도한다.
         *-------------------------------------------------------------- */

        int readByte = -1;
        int zeroCnt;
        int i = 0;
        // One byte per read, so nothing past the line feed is taken from the channel.
        ByteBuffer bb = createUnitByteBuffer();

        byte[] binary = new byte[MAX_READ_SIZE];

        do {
            bb.clear();
            zeroCnt = 0;

            do {
                if ((readByte = channel.read(bb)) == -1) {
                    throw new ConnectionClosedException();
                }

                if (readByte == 0) {
                    zeroCnt++;

                    if (zeroCnt > zeroReadMaxCount) {
                        throw new ReadZeroException("Stream read zero length.");
                    }

                    try {
                        Thread.sleep(zeroReadSleepTime);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            } while (readByte == 0);

            if (readByte == 0) {
                return new byte[0];
            }

            // The size check precedes the store, so a line may hold MAX_READ_SIZE bytes including
            // its line feed; one more byte without a line feed having appeared throws.
            if (i >= MAX_READ_SIZE) {
                throw new ProtocolMismatchException("too long packet.");
            }

            bb.flip();
            binary[i] = bb.get();
            i++;
        } while (LINE_FEED_BYTE != binary[i - 1]);

        // Strips a trailing \r\n or a lone \n; e.g. the bytes O, K, \r, \n give the two-byte
        // result OK.
        if (i >= 2 && CARRIGE_RETURN_BYTE == binary[i - 2] && LINE_FEED_BYTE == binary[i - 1]) {
            i = i - 2;
        } else if (LINE_FEED_BYTE == binary[i - 1]) {
            i--;
        }

        byte[] result = new byte[i];
        System.arraycopy(binary, 0, result, 0, i);

        return result;
    }

    /**
     * Returns null both for null input and for an unsupported charset.
     */
    public String bytesToString(byte[] bytes) {
        if (null == bytes) {
            return null;
        }

        String str = null;

        try {
            str = new String(bytes, this.charsetName);
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        return str;
    }

    public String[] bytesToStrings(byte[] bytes) {
        return bytesToStrings(bytes, this.getColumnSeparatorString());
    }

    /**
     * String.split treats tokenString as a regular expression and drops trailing empty fields; the
     * default separators are plain control characters, but a separator such as a dot or pipe would
     * act as a pattern.
     */
    public String[] bytesToStrings(byte[] bytes, String tokenString) {
        if (null == bytes) {
            return null;
        }

        String str = null;
        String[] result = null;

        try {
            str = new String(bytes, this.charsetName);
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        result = str.split(tokenString);

        return result;
    }

    /**
     * Null input and an unsupported charset both give an empty array rather than null.
     */
    public byte[] stringToBytes(String str) {
        if (null == str) {
            return new byte[0];
        }

        byte[] result = null;

        try {
            result = str.getBytes(this.charsetName);
        } catch (UnsupportedEncodingException e) {
            result = new byte[0];
        }

        return result;
    }

    /**
     * Splits on every occurrence of wanted and keeps empty pieces, trailing ones included, so n
     * separators give n+1 arrays; e.g. {1,0,0,2} on 0 gives {1}, {}, {2}, and empty input gives
     * one empty array.
     */
    public List<byte[]> split(byte[] b, byte wanted) {
        List<byte[]> result = new ArrayList<byte[]>();
        byte[] dest = null;

        int j = 0;

        for (int i = 0; i < b.length; i++) {
            if (b[i] == wanted) {
                dest = new byte[i - j];

                for (int k = 0; k < i - j; k++) {
                    dest[k] = b[j + k];
                }

                result.add(dest);
                j = i + 1;
            }
        }

        dest = new byte[b.length - j];
        System.arraycopy(b, j, dest, 0, b.length - j);
        result.add(dest);

        return result;
    }

    /**
     * Decodes with the instance charset, splits into rows on the row separator and each row into
     * columns on the column separator, both through ByteString.split; null or empty input returns
     * null, not an empty list.
     */
    public List<ByteString[]> parseBytesToByteStringsList(byte[] sourceBytes) throws IOException {
        if (null == sourceBytes || 0 == sourceBytes.length) {
            return null;
        }

        ByteString dataByteString = new ByteString(sourceBytes, this.charsetName);
        ByteString[] rowByteStringArr = dataByteString.split(rowSeperatorString);
        List<ByteString[]> dataList = new ArrayList<ByteString[]>(rowByteStringArr.length);

        for (int i = 0; i < rowByteStringArr.length; i++) {
            dataList.add(rowByteStringArr[i].split(columnSeperatorString));
        }

        return dataList;
    }

    /**
     * Same row and column layout as parseBytesToByteStringsList but via String.split, so
     * separators act as regular expressions and trailing empty rows or columns are dropped.
     */
    public List<String[]> parseBytesToStringsList(byte[] sourceBytes) throws IOException {
        if (null == sourceBytes || 0 == sourceBytes.length) {
            return null;
        }

        String dataString = new String(sourceBytes, this.charsetName);
        String[] rowByteStringArr = dataString.split(rowSeperatorString);
        List<String[]> dataList = new ArrayList<String[]>(rowByteStringArr.length);

        for (int i = 0; i < rowByteStringArr.length; i++) {
            dataList.add(rowByteStringArr[i].split(columnSeperatorString));
        }

        return dataList;
    }

    /**
     * The session id is the remote ip:port string, so it is null for an unconnected channel and
     * distinct only among live connections.
     */
    public String createSessionID(SocketChannel chgserverSkt) {
        return this.getIpInfo(chgserverSkt);
    }

    public String getIpInfo(SocketChannel chgserverSkt) {
        if (null == chgserverSkt) {
            return null;
        }

        Socket skt = chgserverSkt.socket();

        if (null == skt) {
            return null;
        }

        if (null == skt.getInetAddress()) {
            return null;
        }

        // getInetAddress and getPort give the remote peer; the address is null until the socket
        // connects, which is why that case returns null.
        return skt.getInetAddress().getHostAddress() + ':' + skt.getPort();
    }

    /**
     * 에이전트 연결 및 채널(데이터) 연결 시 IP 정보를 가져온다.
     * 
     * @param chgserverSkt
     *            에이전트 소켓
     * @param chgserverCan
     *            채널 소켓
     * 
     * @return String 에이전트 IP:Port 및 채널 Port
     */
    public String getAllIpInfo(SocketChannel chgserverSkt, SocketChannel chgserverCan) {
        // Appends the second channel's remote port, e.g. ip:40001 with a data channel on 40002
        // gives ip:40001,40002.
        String res = getIpInfo(chgserverSkt);
        if (null != chgserverCan) {
            Socket skt1 = chgserverCan.socket();
            res += "," + skt1.getPort();
        }
        return res;
    }

    /**
     * Narrows to int before formatting, so the value must fit in an int.
     */
    public static byte[] getLengthBytes(long length) {
        return getLengthBytes((int) length);
    }

    /**
     * Builds the six-digit prefix without DecimalFormat, for 0 to 999999: place counts significant
     * digits, and the leading LENGTH_FORMAT.length() - place positions get digit 0.
     */
    public static byte[] getLengthBytes(int length) {
        byte[] LENGTH_BYTES = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39};
        int place;

        if (length == 0) {
            place = 0;
        } else if (length < 10) {
            place = 1;
        } else if (length < 100) {
            place = 2;
        } else if (length < 1000) {
            place = 3;
        } else if (length < 10000) {
            place = 4;
        } else if (length < 100000) {
            place = 5;
        } else {
            place = 6;
        }

        int tempLength;
        byte[] result = new byte[LENGTH_FORMAT.length()];
        int startPointer = LENGTH_FORMAT.length() - place;

        tempLength = length;

        for (int i = 0; i < LENGTH_FORMAT.length(); i++) {
            int value;

            if (i < startPointer) {
                value = 0;
            } else {
                // Takes the digit of weight 10^(5-i); e.g. 345 has place 3, positions 0 to 2 get
                // 0, then 345/100 = 3 leaves 45, 45/10 = 4 leaves 5, 5/1 = 5, each digit indexing
                // LENGTH_BYTES.
                value = (tempLength / (int) Math.pow(10.0, (5 - i)));
                tempLength -= value * (int) Math.pow(10.0, (5 - i));
            }

            result[i] = LENGTH_BYTES[value];
        }

        return result;
    }
}
