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

import jp.ossc.nimbus.io.UnicodeHexBufferedReader;

/**
 * <p>
 * Helper for reading and writing length-prefixed messages over NIO socket channels.
 * </p>
 *
 */
public class IOUtil {
    /** maximum number of bytes handed to a single socket write */
    private static final int MAX_SOCKET_WRITE_SIZE = 10 * 1024; // 10K

    /**
     * default character set
     */
    public static final String DEFAULT_CHARSET_NAME = "utf-8";
    /**
     * default number of zero-length reads allowed before giving up
     */
    private static final int DEFAULT_ZERO_READ_MAX_COUNT = 3;
    /**
     * default sleep time after a zero-length read
     */
    private static final long DEFAULT_ZERO_READ_SLEEP_TIME = 1000;

    /** number of zero-length reads allowed before giving up */
    private int zeroReadMaxCount = DEFAULT_ZERO_READ_MAX_COUNT;
    /** sleep time after a zero-length read (milliseconds) */
    private long zeroReadSleepTime = DEFAULT_ZERO_READ_SLEEP_TIME;

    /** character set in use */
    private String charsetName = DEFAULT_CHARSET_NAME;

    /** decoder for the character set in use */
    private CharsetDecoder charsetDecoder;

    /**
     * default column separator byte
     */
    public static final byte DEFAULT_COLUMN_SEPARATOR_BYTE = 0x11;
    /**
     * default row separator byte
     */
    public static final byte DEFAULT_ROW_SEPARATOR_BYTE = 0x12;

    /** column separator byte */
    private byte columnSeparatorByte = DEFAULT_COLUMN_SEPARATOR_BYTE;
    /** row separator byte */
    private byte rowSeparatorByte = DEFAULT_ROW_SEPARATOR_BYTE;

    /**
     * column separator string
     */
    private String columnSeparatorString = new String(new byte[]{DEFAULT_COLUMN_SEPARATOR_BYTE});
    /**
     * row separator string
     */
    private String rowSeparatorString = new String(new byte[]{DEFAULT_ROW_SEPARATOR_BYTE});

    // ------------------------------------------------------------

    /**
     * message terminator code (0xff)
     */
    public static final byte TERMCODE = (byte) 0xff;


    /**
     * format of the length header of a message
     */
    public static final String LENGTH_FORMAT = "000000";



    /** line break codes (0x0d, 0x0a) */
    public static final byte CARRIGE_RETURN_BYTE = 0x0d;
    public static final byte LINE_FEED_BYTE = 0x0a;
    /**
     * "\r" (0x0d)
     */
    public static final String LINE_FEED_STRING = "\r";

    /** "\n" (0x0a) */
    public static final String CARRIGE_RETURN_STRING = "\n";

    /** line break (0x0d, 0x0a) */
    public static final ByteString LFCR = new ByteString(LINE_FEED_STRING + CARRIGE_RETURN_STRING);


    /**
     * Public, static and not final, so a change here affects readBytesToEOL for every instance.
     */
    public static int MAX_READ_SIZE = 4096; // maximum line length read by readBytesToEOL

    /** cache of string to byte conversions */
    private static TimeLimitedCache<String, byte[]> bytesCacheMap = null;

    /** cache of character set validity checks */
    private static Map<String, Boolean> charsetValidCacheMap = new Hashtable<String, Boolean>();

    /** cache of formatted length headers */
    private static Map<String, String> lengthStringCacheMap = null;

    /**
     * Returns the character set in use.
     */
    public String getCharsetName() {
        return charsetName;
    }

    /**
     * Checks whether the given character set is supported.
     */
    public static boolean isValidCharsetName(String charsetName) {
        // Both results are cached, so each name is probed only once for the life of the class.
        Boolean isValid = charsetValidCacheMap.get(charsetName);

        if (isValid == null) {
            // A name counts as supported exactly when encoding a fixed probe string does not throw
            // UnsupportedEncodingException.
            try {
                ("CHARSET_VALID_TEST").getBytes(charsetName);
                isValid = new Boolean(true);
            } catch (UnsupportedEncodingException e) {
                isValid = new Boolean(false);
            }
            charsetValidCacheMap.put(charsetName, isValid);
        }
        return isValid;
    }

    /**
     * Sets the character set in use; an unsupported name is ignored.
     */
    public void setCharsetName(String charsetName) throws UnsupportedEncodingException {
        // An unsupported name is ignored silently, so the previous charset and decoder stay in
        // force.
        if (! isValidCharsetName(charsetName)) {
            return;
        }
        this.charsetName = charsetName;
        // The decoder is replaced together with the name so the two always match.
        charsetDecoder = Charset.forName(this.charsetName).newDecoder();
    }

    /**
     * @return number of zero-length reads allowed before giving up
     */
    public int getZeroReadMaxCount() {
        return zeroReadMaxCount;
    }

    /**
     * @param max number of zero-length reads allowed before giving up
     */
    public void setZeroReadMaxCount(int max) {
        zeroReadMaxCount = max;
    }

    /**
     * @return sleep time after a zero-length read (milliseconds)
     */
    public long getZeroReadSleepTime() {
        return zeroReadSleepTime;
    }

    /**
     * @param time sleep time after a zero-length read (milliseconds)
     */
    public void setZeroReadSleepTime(long time) {
        zeroReadSleepTime = time;
    }

    /**
     * Sets the column separator from an escaped string.
     */
    public void setColumnSeparator(String separator) {
        // The cache is keyed by the raw escaped text but holds the bytes of the resolved text in
        // the charset current at that time. A failed encoding caches null.
        byte[] b = (byte[])bytesCacheMap.get(separator);
        columnSeparatorString = escape(separator);
        if (b == null) {
            try {
                b = columnSeparatorString.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
            }
            bytesCacheMap.put(separator, b);
        }
        if (b != null && b.length > 0) {
            // Only the first encoded byte becomes the separator byte. Example: "0x11" resolves to
            // char 0x11, encoded as the single byte 0x11.
            columnSeparatorByte = b[0];
        }
    }

    /**
     * Sets the column separator byte.
     */
    public void setColumnSeparator(byte b) {
        try {
            // If the charset is unsupported, both the string and the byte are left unchanged.
            columnSeparatorString = new String(new byte[] {b}, charsetName);
            this.columnSeparatorByte = b;
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * @return column separator string
     */
    public String getColumnSeparatorString() {
        return columnSeparatorString;
    }

    /**
     * Sets the row separator from an escaped string.
     */
    public void setRowSeparator(String separator) {
        // Same rules as the column separator: the cache is keyed by raw text, and the first
        // encoded byte is taken.
        byte[] b = (byte[])bytesCacheMap.get(separator);
        rowSeparatorString = escape(separator);
        if (b == null) {
            try {
                b = rowSeparatorString.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
            }
            bytesCacheMap.put(separator, b);
        }
        if (b != null && b.length > 0) {
            rowSeparatorByte = b[0];
        }
    }

    /**
     * Sets the row separator byte.
     */
    public void setRowSeparator(byte b) {
        try {
            rowSeparatorString = new String(new byte[] {b}, charsetName);
            this.rowSeparatorByte = b;
        } catch (UnsupportedEncodingException e) {
        }
    }
    /**
     * @return row separator string
     */
    public String getRowSeparatorString() {
        return rowSeparatorString;
    }

    /**
     * @return column separator byte
     */
    public byte getColumnSeparatorByte() {
        return columnSeparatorByte;
    }

    /**
     * @return row separator byte
     */
    public byte getRowSeparatorByte() {
        return rowSeparatorByte;
    }

    // ------------------------------------------------------------

    /**
     * Constructor
     */
    public IOUtil() {
        try {
            setCharsetName(DEFAULT_CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
        }
        // The caches are static and shared by every instance. The first constructed instance
        // creates them.
        if (bytesCacheMap == null) {
            bytesCacheMap = new TimeLimitedCache<String, byte[]>();
        }
        if (lengthStringCacheMap == null) {
            lengthStringCacheMap = new Hashtable<String, String>();
        }
    }

    // ------------------------------------------------------------

    /**
     * Sends a message. The message is either a ByteString or an array
     * whose first element is the body and whose second element is appended to it.<br>
     * @param channel destination channel
     * @param message message to send
     * @throws MessageSendException on write failure
     */
    public void sendMessage(SocketChannel channel, Object message) throws MessageSendException {
        // Slot 0 holds the body and slot 1 the bytes appended after it. A missing second element
        // leaves slot 1 null, which is sent as no appended bytes.
        ByteString[] bs = new ByteString[2];
        if (message != null) {
            if (message instanceof Object[]) {
                Object[] objs = (Object[])message;
                if (objs.length > 0) {
                    if (objs[0] != null) {
                        if (objs[0] instanceof ByteString) {
                            bs[0] = (ByteString)objs[0];
                        } else {
                            // Elements that are not ByteString are sent as the text of their
                            // toString().
                            bs[0] = new ByteString(objs[0].toString());
                        }
                    }
                }
                if (objs.length > 1) {
                    if (objs[1] != null) {
                        if (objs[1] instanceof ByteString) {
                            bs[1] = (ByteString)objs[1];
                        } else {
                            bs[1] = new ByteString(objs[1].toString());
                        }
                    }
                } else {
                    bs[1] = null;
                }
            } else {
                // A non-array message must be a ByteString; anything else fails this cast.
                bs[0] = (ByteString)message;
                bs[1] = null;
            }
        }
        sendMessage(channel, bs);
    }

    private void sendMessage(SocketChannel channel, ByteString[] messages) throws MessageSendException {
        sendMessage(channel, messages[0], messages[1]);
    }

    /**
     * Sends a message framed as a six digit length header, the body,
     * the appended bytes and the terminator code.<br>
     * @param channel destination channel
     * @param buffer message body
     * @param publicKey bytes appended to the body
     * @throws MessageSendException on write failure
     */
    public void sendMessage(SocketChannel channel, ByteString buffer, byte[] publicKey) throws MessageSendException {
        // A null channel sends nothing and reports no error.
        if (channel == null) {
            return;
        }
        try {
            byte[] buf = buffer.getBytes();
            if (buf == null) {
                buf = new byte[0];
            }
            if (publicKey == null) {
                publicKey = new byte[0];
            }
            // The length counts the body, the appended bytes and the one terminator byte, but not
            // the header. Example: body 10 and appended 5 give 16, sent as "000016" followed by 16
            // more bytes, 22 in all.
            int messageLength = buf.length + publicKey.length + 1;
            String lenStr = lengthStringCacheMap.get(messageLength+"");
            if (lenStr == null) {
                // The "000000" pattern pads to at least six digits, so 16 becomes "000016".
                lenStr = (new DecimalFormat(LENGTH_FORMAT)).format(messageLength);
                lengthStringCacheMap.put(messageLength+"", lenStr);
            }
            byte[] len = (byte[])bytesCacheMap.get(lenStr);
            if (len == null) {
                len = lenStr.getBytes(charsetName);
                bytesCacheMap.put(lenStr, len);
            }

            // Capacity is the header bytes plus messageLength, so the puts below fill the buffer
            // exactly.
            ByteBuffer ret = ByteBuffer.allocate(messageLength + len.length);

            // length header
            ret.put(len);

            // body
            if (buf != null && buf.length != 0) {
                ret.put(buf);
            }

            // appended bytes
            if (publicKey != null && publicKey.length != 0) {
                ret.put(publicKey);
            }
            // terminator
            ret.put(TERMCODE);
            ret.flip();
            // array() returns the whole backing array. That is exact here because the capacity was
            // sized to header + body + appended bytes + terminator and every slot was filled.
            write(channel, ret.array());
        } catch (IOException e) {
            throw new MessageSendException(e);
        }
    }

    private void sendMessage(SocketChannel channel, ByteString buffer, ByteString publicKey) throws MessageSendException {
        byte[] key;
        if (publicKey == null) {
            key = null;
        } else {
            key = publicKey.getBytes();
        }
        sendMessage(channel, buffer, key);
    }

    // ------------------------------------------------------------
    /**
     * Writes the data to the channel.<br>
     * @param channel destination channel
     * @throws MessageSendException on write failure
     */
    public void write(SocketChannel channel, ByteString message) throws MessageSendException {
        if (channel == null || message == null) {
            throw new NullPointerException();
        }

        // Locking on the channel keeps all chunks of one message together against other writers
        // that also lock on it. The lock is reentrant, so the nested write calls do not block.
        synchronized(channel) {
            // write in chunks of at most 10K
            while (message.length() > MAX_SOCKET_WRITE_SIZE) {
                // Example: 25,000 bytes go out as 10,240, 10,240 and then 4,520.
                ByteString tmp = message.substring(0, MAX_SOCKET_WRITE_SIZE);
                message = message.substring(MAX_SOCKET_WRITE_SIZE);
                write(channel, tmp);
            }
            write(channel, message.getBytes());
        }
    }

    public void write(SocketChannel channel, byte[] data) throws MessageSendException {
        if (channel == null || data == null) {
            throw new NullPointerException();
        }

        synchronized(channel) {
            // write in chunks of at most 10K
            while (data.length > MAX_SOCKET_WRITE_SIZE) {
                byte[] tmp = new byte[MAX_SOCKET_WRITE_SIZE];
                for (int i = 0; i < MAX_SOCKET_WRITE_SIZE; i++) {
                    tmp[i] = data[i];
                }
                byte[] rest = new byte[data.length - MAX_SOCKET_WRITE_SIZE];
                for (int i = 0; i < rest.length; i++) {
                    rest[i] = data[MAX_SOCKET_WRITE_SIZE + i];
                }
                data = rest;
                write(channel, tmp);
            }

            try {
                ByteBuffer retBuf = ByteBuffer.allocate(data == null ? 0 : data.length);

                if (data != null && data.length != 0) {
                    retBuf.put(data);
                }
                retBuf.flip();
                // A single channel write may accept fewer bytes than remain, so this repeats until
                // the buffer is drained.
                while (retBuf.hasRemaining()) {
                    channel.write(retBuf);
                }
            } catch (IOException e) {
                throw new MessageSendException(e);
            }
        }
    }
    // ------------------------------------------------------------

    /**
     * Creates the one-byte buffer used for reading.<br>
     * @return one-byte buffer
     */
    public ByteBuffer createUnitByteBuffer() {
        return ByteBuffer.allocate(1);
    }


    // ------------------------------------------------------------
    public int readInt(SocketChannel channel, ByteBuffer unitBuf, int len) throws IOException, ProtocolMismatchException, NumberFormatException, ConnectionClosedException
    {
        int ret = 0;
        String msgLen = null;
        try {
            msgLen = readString(channel, unitBuf, len);
        } catch (ReadZeroException e) {
            // If nothing arrives within the zero-read limit, the result is 0, not an exception.
            // Callers cannot tell that from a real zero.
            return 0;
        }
        // Non-digit text throws NumberFormatException. Example: "000016" parses to 16.
        ret = Integer.parseInt(msgLen);
        if (ret < 0) {
            throw new NumberFormatException("negative length: " + msgLen);
        }
        return ret;
    }
    // ------------------------------------------------------------
    /**
     * Reads the given number of bytes as a string.<br>
     */
    public String readString(SocketChannel channel, ByteBuffer unitBuf, int len) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException
    {
        return readByteString(channel, unitBuf, len).toString();
    }
    // ------------------------------------------------------------
    /**
     * Reads the given number of bytes as a ByteString.<br>
     */
    public ByteString readByteString(SocketChannel channel, ByteBuffer unitBuf, int len) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException
    {
        if (len < 0) {
            throw new ProtocolMismatchException("invalid length.");
        }
        // The result holds exactly len bytes; len 0 gives an empty ByteString.
        ByteBuffer retBuf = ByteBuffer.allocate(len);
        byte[] buffer = null;
        buffer = readBytes(channel, unitBuf, len);
        retBuf.put(buffer);
        return new ByteString(retBuf.array());
    }
    // ------------------------------------------------------------
    /**
     * Reads up to the terminator code, ignoring any errors.
     * @param channel
     * @param unitBuf
     */
    public void readToEOFSilently(SocketChannel channel, ByteBuffer unitBuf) {
        try {
            readToEOF(channel, unitBuf);
        } catch (IOException e) {
        } catch (ConnectionClosedException e) {
        } catch (ReadZeroException e) {
        }
    }
    // ------------------------------------------------------------
    /**
     * Reads up to the terminator code.
     * @param channel
     * @param unitBuf
     */
    public void readToEOF(SocketChannel channel, ByteBuffer unitBuf) throws IOException, ConnectionClosedException, ReadZeroException {
        int numRead = 0;
        do {
            unitBuf.clear();
            numRead = 0;
            int zeroCount = 0; // zero-length read count
            do {
                numRead = channel.read(unitBuf);
                if (numRead == -1) {
                    // closed by the peer
                    throw new ConnectionClosedException("connection closed by remote");
                } else if (numRead == 0) {
                    zeroCount++;
                    // Each zero-length read sleeps before retrying, and the count resets for every
                    // byte. With the defaults (3 retries, 1000 ms), a byte can wait about 3 s
                    // before the fourth empty read throws ReadZeroException.
                    if (zeroCount > zeroReadMaxCount) {
                        throw new ReadZeroException("Stream read zero length.");
                    } else {
                        // An interrupt is swallowed and the read simply retries, so interruption
                        // cannot cut the wait short.
                        try {Thread.sleep(zeroReadSleepTime);} catch (InterruptedException e) {}
                    }
                }
            } while (numRead == 0);

            unitBuf.flip();
        }while(-1 != unitBuf.get());
    }
    // ------------------------------------------------------------
    /**
     * Reads the given number of bytes through the unit buffer.<br>
     * @param channel source channel
     * @param unitBuf buffer used for each single read
     * @param len number of bytes to read
     * @return bytes read
     * @throws ProtocolMismatchException if the terminator code is read
     */
    public byte[] readBytes(SocketChannel channel, ByteBuffer unitBuf, int len) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException
    {
        if (len < 0) {
            throw new ProtocolMismatchException("invalid length.");
        }
        ByteBuffer retBuf = ByteBuffer.allocate(len);
        int totalNumber = 0;
        int numRead = 0;
        int remaining = len;
        while (remaining > 0) {
            // unitBuf is expected to hold one byte (see createUnitByteBuffer), so each pass adds
            // exactly one byte and remaining falls by one.
            unitBuf.clear();
            numRead = 0;
            int zeroCount = 0; // zero-length read count
            do {
                numRead = channel.read(unitBuf);
                if (numRead == -1) {
                    // closed by the peer
                    throw new ConnectionClosedException("connection closed by remote");
                } else if (numRead == 0) {
                    zeroCount++;
                    if (zeroCount > zeroReadMaxCount) {
                        throw new ReadZeroException("Stream read zero length.");
                    } else {
                        try {Thread.sleep(zeroReadSleepTime);} catch (InterruptedException e) {}
                    }
                }
            } while (numRead == 0);

            unitBuf.flip();
            // The byte is signed, so the terminator 0xff compares equal to -1. A 0xff inside the
            // requested span is rejected as an early end of message, so a body read this way must
            // never contain 0xff.
            if (-1 == unitBuf.get()) {
                throw new ProtocolMismatchException("Stream EOF.");
            }
            // get() advanced the position past the byte. Rewinding lets put() copy that same byte
            // into the result.
            unitBuf.rewind();
            retBuf.put(unitBuf);
            totalNumber += numRead;
            remaining = len - totalNumber;
        }
        unitBuf.rewind();
        return retBuf.array();
    }
    // ------------------------------------------------------------

    /**
     * Reads one byte at a time up to a line feed and returns the line
     * without its trailing line break.<br>
     * @param channel source channel
     * @return line bytes
     * @throws ProtocolMismatchException if the line is too long
     */
    public byte[] readBytesToEOL(SocketChannel channel) throws IOException, ProtocolMismatchException, ConnectionClosedException, ReadZeroException
    {
        // A one-byte buffer makes each read stop at the line break, so nothing after it is
        // consumed.
        ByteBuffer unitBuf = ByteBuffer.allocate(1);
        int totalNumber = 0;
        byte[] buffer = new byte[MAX_READ_SIZE];
        int numRead = 0;
        do {
            unitBuf.clear();
            numRead = 0;
            int zeroCount = 0; // zero-length read count
            do {
                numRead = channel.read(unitBuf);
                if (numRead == -1) {
                    // closed by the peer
                    throw new ConnectionClosedException();
                } else if (numRead == 0) {
                    zeroCount++;
                    if (zeroCount > zeroReadMaxCount) {
                        throw new ReadZeroException("Stream read zero length.");
                    } else {
                        try {Thread.sleep(zeroReadSleepTime);} catch (InterruptedException e) {}
                    }
                }
            } while (numRead == 0);

            if (numRead == 0) {
                return new byte[0];
            }
            // At most MAX_READ_SIZE bytes, including the line break, fit in the buffer. The next
            // byte after that throws instead of overflowing.
            if (totalNumber >= MAX_READ_SIZE) {
                throw new ProtocolMismatchException("too long packet.");
            }

            unitBuf.flip();
            buffer[totalNumber++] = unitBuf.get();
        }while(LINE_FEED_BYTE != buffer[totalNumber - 1]); // ends at 0x0a

        // strip 0x0d 0x0a or 0x0a
        if((totalNumber > 1) && (buffer[totalNumber - 2] == CARRIGE_RETURN_BYTE) && (buffer[totalNumber - 1] == LINE_FEED_BYTE)) {
            // Only a trailing CR LF pair or a lone LF is stripped. A CR anywhere else stays in the
            // returned bytes.
            totalNumber = totalNumber - 2;
        } else if(buffer[totalNumber - 1] == LINE_FEED_BYTE) {
            totalNumber = totalNumber - 1;
        }
        byte[] retbuf = new byte[totalNumber];
        System.arraycopy(buffer, 0, retbuf, 0, totalNumber);
        return retbuf;
    }


    // ------------------------------------------------------------
    /**
     * Converts bytes to a string.<br>
     * @param bytes bytes
     * @return string
     */
    public String bytesToString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, charsetName);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Converts bytes to strings split by the column separator.<br>
     * @param bytes bytes
     * @return strings
     */
    public String[] bytesToStrings(byte[] bytes) {
        return bytesToStrings(bytes, getColumnSeparatorString());
    }

    /**
     * Converts bytes to strings split by the given regular expression.<br>
     * @param bytes bytes
     * @return strings
     */
    public String[] bytesToStrings(byte[] bytes, String delim) {
        if (bytes == null) {
            return null;
        }
        String s = null;
        try {
            s = new String(bytes, charsetName);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        // delim is a regular expression. The default 0x11 separator has no special meaning there,
        // but a separator such as "|" would. String.split also drops trailing empty strings.
        return s.split(delim);
    }

    /**
     * Converts a string to bytes.<br>
     * @param string string
     * @return bytes
     */
    public byte[] stringToBytes(String string) {
        if (string == null) {
            return new byte[0];
        }
        try {
            return string.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    /**
     * Splits bytes at the given delimiter byte.<br>
     * @param bytes bytes
     * @param delimt delimiter byte
     * @return parts
     */
    public List<byte[]> split(byte[] bytes, byte delimt) {

        List<byte[]> list = new ArrayList<byte[]>();
        int start_idx = 0;
        // Every delimiter closes a part, so consecutive delimiters give empty parts. Example: {a,
        // 0x11, b, 0x11} yields [a], [b] and an empty part.
        for (int cnt = 0; cnt < bytes.length; cnt++) {
            if (bytes[cnt] == delimt) {
                int partLength = cnt - start_idx;
                byte[] partBytes = new byte[partLength];
                for (int partIdx = 0; partIdx < partLength; partIdx++) {
                    partBytes[partIdx] = bytes[start_idx + partIdx];
                }
                list.add(partBytes);
                start_idx = cnt + 1;
            }
        }
        // remaining part after the last delimiter
        byte[] partBytes = new byte[bytes.length - start_idx];
        // The part after the last delimiter is always added, even when empty. Empty input
        // therefore gives one empty part, unlike String.split.
        System.arraycopy(bytes, start_idx, partBytes, 0, partBytes.length);
        list.add(partBytes);

        return list;
    }

    /**
     * Splits bytes into rows by the row separator and each row into columns by the column separator.<br>
     * @param bytes bytes
     * @return rows of columns, or null for empty input
     */
    public List<ByteString[]> parseBytesToByteStringsList(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // Rows are split first and each row into columns, so the row separator must not occur
        // inside a column.
        ByteString[] rows = new ByteString(bytes, charsetName).split(rowSeparatorString);
        List<ByteString[]> ret = new ArrayList<ByteString[]>(rows.length);
        for (int i = 0; i < rows.length; i++) {
            ret.add(rows[i].split(columnSeparatorString));
        }
        return ret;
    }

    /**
     * Splits bytes into rows by the row separator and each row into columns by the column separator.<br>
     * @param bytes bytes
     * @return rows of columns, or null for empty input
     */
    public List<String[]> parseBytesToStringsList(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // Separators are applied as regular expressions, and trailing empty rows and columns are
        // dropped by String.split.
        String[] rows = new String(bytes, charsetName).split(rowSeparatorString);
        List<String[]> ret = new ArrayList<String[]>(rows.length);
        for (int i = 0; i < rows.length; i++) {
            ret.add(rows[i].split(columnSeparatorString));
        }
        return ret;
    }

    /**
     * Resolves escape sequences (\n, \t, \r, \\, \\uXXXX and 0xXX).<br>
     * @param key escaped string
     * @return resolved string
     */
    public String escape(String key) {
        if (key==null || key.length() == 0) {
            return key;
        }
        StringBuffer result = new StringBuffer();
        // mode 1 means a backslash is pending, and the next recognised character is taken as its
        // escape.
        int mode = 0;
        for (int i=0, max=key.length(); i < max; i++) {
            char ch = key.charAt(i);
            switch (ch) {
                case 'n':
                    if (mode > 0) {
                        result.append('\n');
                        mode = 0;
                    } else {
                        result.append(ch);
                    }
                    break;
                case 't':
                    if (mode > 0) {
                        result.append('\t');
                        mode = 0;
                    } else {
                        result.append(ch);
                    }
                    break;
                case 'r':
                    if (mode > 0) {
                        result.append('\r');
                        mode = 0;
                    } else {
                        result.append(ch);
                    }
                    break;
                case 'u':
                    if (mode > 0) {
                        // backslash, 'u' and four hex digits
                        String hexString = key.substring(i-1, i+5);
                        result.append(UnicodeHexBufferedReader.convertString(hexString));
                        i = i + 4;
                        mode = 0;
                    } else {
                        result.append(ch);
                    }
                    break;
                case '0':
                    if (mode > 0) {
                        result.append(ch);
                        mode = 0;
                    } else {
                        // "0x" followed by two hex digits becomes one char, e.g. "0x11" becomes
                        // char 0x11. A "0" not followed by 'x', or written as "\0", stays as '0'.
                        if (i == max-1 || key.charAt(i+1) != 'x') {
                            result.append(ch);
                        } else {
                            // two hex digits after "0x"
                            String hexString = key.substring(i+2, i+4);
                            // Skips 'x' and both hex digits; the loop increment supplies the
                            // fourth step.
                            result.append((char)Short.parseShort(hexString, 16));
                            i = i + 3;
                        }
                    }
                    break;
                case '\\':
                    if (mode > 0) {
                        result.append(ch);
                        mode = 0;
                    } else {
                        mode = 1;
                    }
                    break;
                default:
                    result.append(ch);
                    break;
            }
        }
        return result.toString();
    }


    // ------------------------------------------------------------
    /**
     * Creates a session id from the peer address.<br>
     * @param channel channel
     * @return "address:port" of the peer
     */
    public String createSessionID(SocketChannel channel) {
        return getIpInfo(channel);
    }

    /**
     * Returns the peer address.<br>
     * @param channel channel
     * @return "address:port" of the peer
     */
    public String getIpInfo(SocketChannel channel) {
        if (channel == null) {
            return null;
        }
        Socket socket = channel.socket();
        if (socket == null) {
            return null;
        }
        if (socket.getInetAddress() == null) {
            return null;
        }
        return socket.getInetAddress().getHostAddress() + ':' + socket.getPort();
    }

    /**
     * Returns the peer address of the send channel followed by the peer port of the get channel.<br>
     * @return "address:port,port"
     */
    public String getAllIpInfo(SocketChannel sendChannel, SocketChannel getChannel) {
        String ret = getIpInfo(sendChannel);
        if (getChannel != null) {
            Socket socket = getChannel.socket();
            // Only the port of the get channel is appended to the send channel's address and port.
            ret = ret + "," + socket.getPort();
        }
        return ret;
    }

    public static byte[] getLengthBytes(long len){
          // The long is narrowed to int before formatting.
          return getLengthBytes((int) len);
    }


    /**
     * Returns the length as six zero-padded ASCII digits.
     */
    public static byte[] getLengthBytes(int len){
       byte[] data = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
       // Six digits match the header width written by sendMessage.
       byte[] retData = new byte[6];

       int cntNum = 0;

       // number of digits
       if(len == 0){
           cntNum = 0;
       } else if(len < 10) {
           cntNum = 1;
       } else if(len < 100) {
           cntNum = 2;
       } else if(len < 1000) {
           cntNum = 3;
       } else if(len < 10000) {
           cntNum = 4;
       } else if(len < 100000) {
           cntNum = 5;
       } else {
           cntNum = 6;
       }

       int tmpLen = len;
       // Positions before cursor are leading zeros. Example: 1234 has 4 digits, cursor 2, giving
       // "001234".
       int cursor = 6 - cntNum; // leading zero positions
       for(int i = 0; i < 6; i++) {
           int a = 0;
           if (i < cursor) {
               a = 0;
           } else {
               // Takes the digit at position i by dividing by the matching power of ten, then
               // removes it from the rest.
               a = (int)(tmpLen / (int)Math.pow(10, (5 - i)));
               tmpLen = tmpLen - (a * (int)Math.pow(10, (5 - i)));
           }
           retData[i] = data[a];
       }
       return retData;
    }
}
