/*
 * Builds, parses and writes the ten-byte message header: bytes 0-5 hold the size as six
 * zero-padded decimal digits and bytes 6-9 hold the four-letter action code. setSize and the
 * action setters keep the size and action fields in step with that byte array. The parse methods
 * copy raw bytes in and rebuild the fields, size first, because action parsing depends on it. A
 * size of 1 marks a keep-alive with no action bytes, so the socket and ByteBuffer writers then
 * send only the first six bytes. setSizeVersion2 instead writes a version marker and a binary size
 * into the same array.
 */
package com.alvavia.xpush.message;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import com.alvavia.xpush.message.Constants.Action;

public class XPMessageHeader {
	/**
	 * Assigned only by the copy constructor in this class; print shows it in place of the action
	 * when the action is TYPE.
	 */
	private String type;
	private Action action;
	private int size;
	/**
	 * Positions 0-5 take the size digits and 6-9 the action bytes. It starts all zero and is
	 * returned, shared, by array().
	 */
	private byte[] header = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Pads to six digits, so 42 formats as "000042". DecimalFormat is not thread-safe, so one
	 * header must not format or parse from several threads at once.
	 */
	NumberFormat sizeFormat = new DecimalFormat("000000");
	
	/**
	 * Leaves action null and the header all zero until a parse method fills them.
	 */
	protected XPMessageHeader() {
		this.size = 0;
	}

	public XPMessageHeader(String action) {
		this(action, 0);
	}

	/**
	 * Action.valueOf throws IllegalArgumentException for a name that is not an Action constant.
	 * The two setters write disjoint regions of the header, so their order does not matter.
	 */
	public XPMessageHeader(String action, int size) {
		setAction(action);
		setSize(size);
	}

	/**
	 * Copies the action, size and type values. Size is assigned directly rather than through
	 * setSize, so header bytes 0-5 stay zero here until setSize is called.
	 */
	public XPMessageHeader(XPMessageHeader anotherHeader) {
		if ( anotherHeader.getAction() != null) {
			this.setAction( anotherHeader.getActionString() );
		}

		this.size = anotherHeader.size();
		this.type = anotherHeader.getType();
	}	

	/**
	 * Returns the internal array itself, so writes by the caller change this header.
	 */
	public byte[] array() {
		return header;
	}

	public int size() {
		return size;
	}

	public Action getAction() {
		return action;
	}

	/**
	 * setHeader assigns the field again and copies the action's four bytes into the header; a null
	 * action throws NullPointerException in its switch.
	 */
	public void setAction( Action action ){
		this.action = action;
		setHeader(action);
	}
	
	public String getActionString(){
		return action.name();
	}

	public String getType(){
		return type;
	}
	
	/**
	 * Values above MESSAGE_MAX_SZ are clamped, so 1234567 is stored as 999999. The value is then
	 * formatted to six digits and copied over bytes 0-5; for example, 42 becomes "000042".
	 */
	public void setSize(int size) {
		if ( size > Constants.MESSAGE_MAX_SZ )
			this.size = Constants.MESSAGE_MAX_SZ;
		else
			this.size = size;

		byte[] buf = null;
		// The named-charset getBytes overload declares UnsupportedEncodingException; UTF-8 is
		// guaranteed on every Java platform, so the catch is not reached in practice.
		try {
			buf = sizeFormat.format(this.size).getBytes(Constants.DEFAULT_CHARSET_NAME);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (buf != null) {
			System.arraycopy(buf, 0, header, 0, buf.length);
		}
	}
	
	// version 2 header: version marker, 4-byte binary size, then the given action bytes
	public void setSizeVersion2(int size, byte[] empty) {
		if ( size > Constants.MESSAGE_MAX_SZ )
			this.size = Constants.MESSAGE_MAX_SZ;
		else
			this.size = size;

		// Splits size into four bytes, most significant first: 300 gives 00 00 01 2C.
		byte[] buf = new byte[4];
		
		buf[0] = (byte) ((size >>> 24) & 0xFF);
		buf[1] = (byte) ((size >>> 16) & 0xFF);
		buf[2] = (byte) ((size >>> 8) & 0xFF);
		buf[3] = (byte) ((size >>> 0) & 0xFF);

		if (buf != null) {
			
			// Resulting layout: bytes 0-1 hold the version marker and 2-5 the binary size. Bytes
			// 6-9 take the first four bytes of empty when it is non-null, and otherwise keep the
			// action bytes already there.
			header[0]=Constants.VERSION2[0];
			header[1]=Constants.VERSION2[1];
			System.arraycopy(buf, 0, header, 2, buf.length);
			if(empty != null){
				System.arraycopy(empty, 0, header, 6, 4);
			}					
		}
	}

	/**
	 * Action.valueOf throws IllegalArgumentException on an unknown name and NullPointerException
	 * on null; setHeader sets the action field as well as the header bytes.
	 */
	void setAction(String action) {
		setHeader(Action.valueOf(action));
	}
	
	/**
	 * Every Action constant has a case, so the default branch is reached only if the enum gains a
	 * constant without one here.
	 */
	private void setHeader(Action f) {
		switch (f) {
		case AUTH:
			setAction(Action.AUTH, Constants.ACTION_AUTH);
			break;
		case BYEC:
			setAction(Action.BYEC, Constants.ACTION_BYEC);
			break;
		case KEEP:
			setAction(Action.KEEP, Constants.ACTION_KEEP);
			break;
		case HEAD:
			setAction(Action.HEAD, Constants.ACTION_HEAD);
			break;
		case PUSH:
			setAction(Action.PUSH, Constants.ACTION_PUSH);
			break;
		case ADDF:
			setAction(Action.ADDF, Constants.ACTION_ADDF);
			break;
		case DELF:
			setAction(Action.DELF, Constants.ACTION_DELF);
			break;
		case DATA:
			setAction(Action.DATA, Constants.ACTION_DATA);
			break;
		case RELI:
			setAction(Action.RELI, Constants.ACTION_RELI);
			break;
		case REQD:
			setAction(Action.REQD, Constants.ACTION_REQD);
			break;
		case RECT:
			setAction(Action.RECT, Constants.ACTION_RECT);
			break;
		case ACKN:
			setAction(Action.ACKN, Constants.ACTION_ACKN);
			break;
		case SNDG:
			setAction(Action.SNDG, Constants.ACTION_SNDG);
			break;
		case SNDR:
			setAction(Action.SNDR, Constants.ACTION_SNDR);
			break;
		case MONT:
			setAction(Action.MONT, Constants.ACTION_MONT);
			break;
		case RGST:
			setAction(Action.RGST, Constants.ACTION_RGST);
			break;
		case UNRG:
			setAction(Action.UNRG, Constants.ACTION_UNRG);
			break;
		case ADUI:
			setAction(Action.ADUI, Constants.ACTION_ADUI);
			break;
		case UNUI:
			setAction(Action.UNUI, Constants.ACTION_UNUI);
			break;
		case MSGC:
			setAction(Action.MSGC, Constants.ACTION_MSGC);
			break;
		case TYPE:
			setAction(Action.TYPE, Constants.ACTION_TYPE);
			break;
		default:
			System.err.println("Ommitted action - setAction() case!");
			break;
		}
	}

	/**
	 * header.length - 4 is 6, so the four action bytes land in positions 6-9; with null bytes only
	 * the field changes.
	 */
	void setAction(Action action, byte[] actionBytes) {
		this.action = action;
		if (actionBytes != null) {
			System.arraycopy(actionBytes, 0, header, header.length - 4, 4);
		}
	}

	/**
	 * Unlike parseSize(), this sets only the field and leaves the header bytes untouched.
	 */
	void parseSize(int size) throws XPMessageFormatException {
		if ( size > Constants.MESSAGE_MAX_SZ ) {
			throw new XPMessageFormatException("maximum message size exceeded");
		}
		this.size = size;
	}

	void parseSize() throws XPMessageFormatException {
		int tempSize = 0;

		try {
			// Reads bytes 0-5 as text; for example, "000042" parses to 42. NumberFormat.parse
			// throws ParseException only when no number can be read from the start of the text,
			// and that is rethrown as a format error.
			tempSize = sizeFormat.parse(new String(header, 0, 6, Constants.DEFAULT_CHARSET_NAME)).intValue();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			throw new XPMessageFormatException(e);
		}

		if ( tempSize > Constants.MESSAGE_MAX_SZ ) {
			throw new XPMessageFormatException("maximum message size exceeded");
		}

		this.size = tempSize;
	}

	void parseSize(byte[] buf, int offset) throws XPMessageFormatException {
		// Overwrites header bytes 0-5 with the six bytes at offset before parsing them.
		System.arraycopy(buf, offset, header, 0, 6);
		parseSize();
	}

	void parseAction() {
		try {
			// A size of 1 is the keep-alive form with no action bytes, so the action is left
			// unchanged.
			if ( size != 1 ) {
				setAction(new String(header, 6, 4, Constants.DEFAULT_CHARSET_NAME));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	void parseAction(byte[] buf, int offset) {
		// Depends on size being parsed first, since the keep-alive test reads it; parse keeps that
		// order.
		if ( size != 1 ) {
			System.arraycopy(buf, offset, header, 6, 4);
			parseAction();
		}
	}

	void parse(byte[] buf, int offset) throws XPMessageFormatException {
		parseSize(buf, offset);
		// The action bytes follow the six size digits, hence offset + 6.
		parseAction(buf, offset + 6);
	}

	int writeTo(Selector selector, SocketChannel socketChannel, long timeout) throws IOException {
		
		int ret = 0;
		// Keep-alive sends only the six size bytes; every other size sends all ten.
		if ( size == 1 ) { // for KEEP
			ret = XPUtils.write(selector, socketChannel, ByteBuffer.wrap(header, 0, 6), timeout);

		} else {
			ret = XPUtils.write(selector, socketChannel, ByteBuffer.wrap(header), timeout);

		}
		
		return ret;
	}

	int writeTo(SocketChannel socketChannel, long timeout) throws IOException {
		// Borrows a selector from the shared pool; the finally block returns it even when the
		// write throws.
		Selector selector = XPUtils.selectorPool.get();
		try {
			return writeTo(selector, socketChannel, timeout);
		}
		finally {
			XPUtils.selectorPool.put(selector);
		}
	}

	int writeTo(SocketChannel socketChannel) throws IOException {
		
		int ret = 0;
		if ( size == 1 ) { // for KEEP
			ret = XPUtils.write(socketChannel, ByteBuffer.wrap(header, 0, 6));

		} else {
			ret = XPUtils.write(socketChannel, ByteBuffer.wrap(header));

		}
		
		return ret;
	}

	/**
	 * Copies all ten bytes regardless of size, so buf needs at least ten bytes from index 0, and
	 * keep-alive is not trimmed here.
	 */
	public int writeToByte(byte[] buf) {
		for ( int i = 0;  i < header.length; i++ ) {
			buf[i] = header[i];
		}

		return header.length;
	}

	public int writeTo(ByteBuffer buf) {
		
		int ret = 0;
		// ByteBuffer.put throws BufferOverflowException when fewer bytes remain than are put; the
		// return value is the count put, 6 or 10.
		if ( size == 1 ) { // for KEEP
			buf.put(header, 0, 6);
			ret = 6;

		} else {
			buf.put(header);
			ret = header.length;

		}
		
		return ret;
	}

	public List<ByteBuffer> link(List<ByteBuffer> messageList) {
		
		// Tests the action rather than size == 1, unlike the writeTo methods. The wrapped buffer
		// shares the header array, so later changes to this header show through it.
		if ( action == Action.KEEP ) {
			messageList.add(ByteBuffer.wrap(header, 0, 6));
		}
		else {
			messageList.add(ByteBuffer.wrap(header));
		}

		return messageList;
	}

	/**
	 * For TYPE, the type field is printed in place of the action name.
	 */
	void print(PrintStream printStream) {
		if ( action == Action.TYPE )
			printStream.println("action = \"" + type + "\", size = " + size);
		else
			printStream.println("action = \"" + action + "\", size = " + size);
	}

	@Override
	public String toString() {
		return "XPMessageHeader [type=" + type + ", action=" + action + ", size=" + size + ", header=" + Arrays.toString(header) + ", sizeFormat=" + sizeFormat + "]";
	}
}
