/*
 * Wraps one message of a framed socket protocol as a header plus a list of XPMessageData rows, and
 * converts it to and from bytes. Reading takes six header bytes, decodes the body size from either
 * ASCII digits or a binary layout, checks it, reads the body, takes the action from the first four
 * body bytes and dispatches to a row parser for that action. The body must end with the -1
 * terminator. Writing works the other way: body size is summed from the rows, then header, rows,
 * row separators and terminator go out by direct writes (writeMessage), as a buffer list for one
 * gathering write (link), or as one buffer (toByteBuffer). Every I/O step shares one deadline
 * computed by timeout from the call's start time.
 */
package com.alvavia.xpush.message;

import com.alvavia.xpush.message.parser.PushMessageParser;
import com.alvavia.xpush.util.ByteArrayUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * 소켓 입출력 메시지를 래핑하여 보관하는 클래스. 헤더의 action에 따라 일정한 포맷을 가진 {@link #datas}를 가진다.
 * <p>
 * 본문 구분 바이트: 17 컬럼 구분, 18 로우 구분, -1(0xFF) 종료.
 */
public class XPMessage {
	/**
	 * Protocol version of the last message read by readMessage: 1 for an ASCII-size header,
	 * otherwise the first two header bytes read as a short.
	 */
	private int version;
	private XPMessageHeader header;
	/**
	 * Parsed or outgoing rows; readMessage appends to this list, but a PUSH/DATA/RELI body
	 * containing byte 19 replaces it with the parser's list.
	 */
	private List<XPMessageData> datas;
	/**
	 * Set only by callers; no method here reads or assigns it.
	 */
	private long recvTimeMilisec;
	/**
	 * Holds a reference to the raw body of the last PUSH, DATA or RELI message read by
	 * readMessage; setNullOriginalData drops it so the array can be collected.
	 */
	private byte[] originalData = null;
	/**
	 * Created per message and used only for PUSH/DATA/RELI bodies that contain byte 19.
	 */
	private PushMessageParser pushMessageParser;
	
	public byte[] getOriginalData() {
		return originalData;
	}
	
	public void setNullOriginalData() {
		this.originalData = null;
	}

	public XPMessage() {
		this(new XPMessageHeader());
	}

	public XPMessage(String action) {
		this(new XPMessageHeader(action));
	}
	
	public XPMessage(String action, int size) {
		this(new XPMessageHeader(action, size));
	}

	/**
	 * Every other constructor delegates here, so each instance starts with an empty, mutable row
	 * list and its own parser.
	 */
	public XPMessage(XPMessageHeader header) {
		this.header = header;
		this.datas = new ArrayList<>();

		this.pushMessageParser = new PushMessageParser();
	}

	/**
	 * @return the recvTimeMilisec
	 */
	public long getRecvTimeMilisec() {
		return recvTimeMilisec;
	}

	/**
	 * @param recvTimeMilisec
	 *            the recvTimeMilisec to set
	 */
	public void setRecvTimeMilisec(long recvTimeMilisec) {
		this.recvTimeMilisec = recvTimeMilisec;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * @return the action
	 */
	public Constants.Action getAction() {
		return header.getAction();
	}

	/**
	 * @param action
	 *            the action to set
	 */
	public void setAction(Constants.Action action) {
		header.setAction(action);
	}

	public void setAction(String action) {
		header.setAction(action);
	}

	/**
	 * Builds "host:port" for the channel's remote peer and uses it as the row session id; returns
	 * null at the first missing piece (channel, socket, or an unconnected socket's address).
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

	public boolean addData(XPMessageData data) {
		return datas.add(data);
	}

	/**
	 * @return the header
	 */
	public XPMessageHeader getHeader() {
		return header;
	}

	/**
	 * @return the datas
	 */
	public List<XPMessageData> getDatas() {
		return datas;
	}

	public void clearData() {
		datas.clear();
	}

	/**
	 * Copies the header and every data entry.
	 * 
	 * @return XPMessage
	 */
	public XPMessage duplicate() {
		// The header goes through its copy constructor and each row through its own duplicate;
		// version, receive time and originalData are not carried over, so the copy starts with
		// version 0.
		XPMessage that = new XPMessage(new XPMessageHeader(this.header));
		for (XPMessageData data : this.datas) {
			that.addData(data.duplicate());
		}

		return that;
	}

	public void compile() {
		for (XPMessageData data : this.datas) {
			if (data.isCompiled() == false) {
				data.compile();
			}
		}
	}

	public void decompile() {
		for (XPMessageData data : this.datas) {
			data.decompile();
		}
	}

	/**
	 * Returns the position of the first delimiter at or after from; a body lacking the expected
	 * column or row marker fails with a format exception instead of a negative index.
	 */
	private static int indexOf(byte[] b, int from, byte delimiter) throws XPMessageFormatException {
		for (int i = from; i < b.length; i++) {
			if (b[i] == delimiter) {
				return i;
			}
		}
		throw new XPMessageFormatException("Bad Format");
	}

	/**
	 * Returns the time left for a call that began at start: 0 when no timeout was given, -1 once
	 * the budget is used up, otherwise the remainder. For example, timeout 5000 with 1200 ms
	 * elapsed gives 3800; with 5000 or more elapsed it gives -1. Callers treat negative as "give
	 * up and return 0".
	 */
	long timeout(long timeout, long start) {
		if (timeout == 0) {
			return 0;
		}

		timeout = timeout - (System.currentTimeMillis() - start);
		if (timeout <= 0) {
			return -1;
		}

		return timeout;
	}

	/**
	 * Decodes header bytes 2 through 5 as a big-endian int, the binary-header size field. The
	 * array is always length 4, so the switch enters at case 4 and falls through all four cases.
	 * Masking with 0xFF at each position removes sign extension, so bytes 00 00 01 2C give 300 and
	 * a byte of -1 contributes 0xFF rather than all ones.
	 */
	public int byteToInt(byte[] b) {
		byte[] bArray = new byte[4];

		bArray[0] = b[2];
		bArray[1] = b[3];
		bArray[2] = b[4];
		bArray[3] = b[5];

		int ret = 0;

		switch (bArray.length) {
		case 4:
			ret = ret | (bArray[0] << 24 & 0xFF << 24);
		case 3:
			ret = ret | (bArray[1] << 16 & 0xFF << 16);
		case 2:
			ret = ret | (bArray[2] << 8 & 0xFF << 8);
		case 1:
			ret = ret | (bArray[3] << 0 & 0xFF << 0);
		}

		return ret;
	}

	/**
	 * Decodes header bytes 0 and 1 as a big-endian short, the binary-header version; the switch
	 * always starts at case 2 and falls through. Bytes 00 02 give 2.
	 */
	public short byteToShort(byte[] b) {
		byte[] bArray = new byte[2];

		bArray[0] = b[0];
		bArray[1] = b[1];

		short ret = 0;

		switch (bArray.length) {
		case 2:
			ret = (short) (ret | (bArray[0] << 8 & 0xFF << 8));
		case 1:
			ret = (short) (ret | (bArray[1] << 0 & 0xFF << 0));
		}

		return ret;
	}

	/**
	 * Client-side variant of readMessage: same framing and size checks, but it handles a different
	 * set of actions, parses DATA/RELI as a single fixed four-column row, and does not record the
	 * version. Returns the total bytes read, or 0 when the deadline passes or nothing arrives, in
	 * which case no rows are added.
	 */
	public int readClientMessage(Selector selector, SocketChannel channel, long timeout)
	        throws IOException, XPMessageEOFException, XPMessageFormatException {
		int ret = 0;
		long start = System.currentTimeMillis();
		ByteBuffer buffer = ByteBuffer.wrap(header.array());
		buffer.mark();

		long remaining = timeout(timeout, start);
		if (remaining < 0) {
			return 0;
		}

		// Limiting the header buffer to 6 bytes keeps this read from consuming body bytes; the
		// cast is needed because Buffer.limit returns Buffer.
		int read = XPUtils.read(selector, channel, (ByteBuffer) buffer.limit(6), remaining);
		if (read < 0) {
			throw new XPMessageEOFException("end-of-stream");
		} else if (read == 0) {
			return 0;
		}
		ret = ret + read;

		byte[] bHead = header.array();
		// An ASCII digit in the first byte means the size is written as text in the header;
		// anything else means the binary layout of a 2-byte version followed by a 4-byte size.
		if (bHead[0] >= '0' && bHead[0] <= '9') { // message size
			header.parseSize();
		} else {
			header.parseSize(byteToInt(bHead));
		}

		// Six decimal digits is the largest size accepted on either header form.
		if (header.size() > 999999) {
			throw new XPMessageFormatException("maximum message size exceeded");
		}

		// Size 1 is a keep-alive whose body is only the terminator; any other message needs at
		// least 5 bytes, four for the action and one for the terminator, so sizes of zero,
		// negative, or 2 to 4 are rejected.
		if (header.size() < 1 || (header.size() != 1 && header.size() < 5)) {
			throw new XPMessageFormatException("invalid message size");
		}

		// The body buffer is sized exactly to the header size, so the terminator check at the end
		// looks at the final byte the header promised.
		ByteBuffer body = ByteBuffer.allocate(header.size());
		byte[] bBody = body.array();

		if (header.size() != 1) {
			remaining = timeout(timeout, start);
			if (remaining < 0) {
				return 0;
			}

			read = XPUtils.read(selector, channel, body, remaining);
			if (read < 0) {
				throw new XPMessageEOFException("end-of-stream");
			} else if (read == 0) {
				return 0;
			}

			ret = ret + read;

			// action
			header.parseAction(bBody, 0);

			// Row parsing starts right after the 4-byte action.
			int index = 4;

			String push_messageId;
			XPMessageData data;

			switch (header.getAction()) {
			case PUSH:
				String dreliInfo = getIpInfo(channel);

				// Rows are read until the current byte is the terminator or only the last byte is
				// left; each parse returns the index just after its row, and a leading row
				// separator 18 is skipped before the next row. More than 255 rows is rejected.
				while ((bBody[index] != -1) && (index < bBody.length - 1)) {
					if (getDatas().size() >= 255) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}

					data = new XPMessageData();
					data.setAction(header.getAction());
					data.setSessionId(dreliInfo);

					if (bBody[index] == 18) {
						index++;
					}

					index = data.parse(bBody, index, true, true);

					addData(data);
				}
				break;
			case DATA:
			case RELI:
				data = new XPMessageData();
				data.setAction(header.getAction());
				data.setSessionId(getIpInfo(channel));

				// The body is one row with fields split by byte 17: message id, topic type, topic
				// id, then the payload up to the -1 terminator. For example,
				// "M1",17,"T",17,"X",17,"hi",-1 gives message id M1, type T, id X and fields [hi].
				// A missing delimiter throws Bad Format.
				int beginIndex = index;
				index = indexOf(bBody, index, (byte) 17);
				push_messageId = new String(bBody, beginIndex, index - beginIndex);
				data.setMessageId(push_messageId);

				index++;
				beginIndex = index;
				index = indexOf(bBody, index, (byte) 17);
				String push_messageType = new String(bBody, beginIndex, index - beginIndex);
				data.setTopicType(push_messageType);

				index++;
				beginIndex = index;
				index = indexOf(bBody, index, (byte) 17);
				String push_messageType2 = new String(bBody, beginIndex, index - beginIndex);
				data.setTopicId(push_messageType2);

				index++;
				beginIndex = index;
				index = indexOf(bBody, index, (byte) -1);

				String messageData = new String(bBody, beginIndex, index - beginIndex);
				List<String> messageList = new ArrayList<String>();
				messageList.add(messageData);
				data.setFields(messageList);

				addData(data);

				break;
			case TYPE:
				while ((bBody[index] != -1) && (index < bBody.length - 1)) {
					if (getDatas().size() >= 255) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}

					data = new XPMessageData();

					if (bBody[index] == 18) {
						index++;
					}

					index = data.parse(bBody, index, false, false);

					// The topic type comes from the header together with the first four body
					// bytes, the action, so every TYPE row carries it.
					data.setTopicType(header.getType(), bBody, 0, 4);

					// The topic id is the row's first message, paired with a copy of its compiled
					// form so the row does not share that object.
					if (data.getMessages().size() > 0) {
						data.setTopicId(data.getMessages().get(0), data.getCompiledMessages().get(0).duplicate());
					}

					addData(data);
				}

				break;
			case AUTH:
			case HEAD:
			case ADDF:
			case DELF:
				data = new XPMessageData();
				// These actions carry a single row; the returned index is not needed because
				// nothing follows it but the terminator.
				data.parse(bBody, index, false, false);

				addData(data);
				break;
			default:
				break;
			}
		}
		else {
			remaining = timeout(timeout, start);
			if (remaining < 0) {
				return 0;
			}

			read = XPUtils.read(selector, channel, body, remaining);
			if (read < 0) {
				throw new XPMessageEOFException("end-of-stream");
			} else if (read == 0) {
				return 0;
			}

			// A size-1 body carries no action bytes, so the action is set to keep-alive here
			// instead of being parsed.
			header.setAction(Constants.ACTION_KEEP_STRING);
			ret = ret + read;
		}

		// Applies to both branches: the last body byte must be the terminator -1, otherwise the
		// message is rejected even after the rows have been parsed.
		byte b = bBody[bBody.length - 1];
		if (b != -1) {
			throw new XPMessageFormatException("not terminated");
		}

		return ret;
	}

	/**
	 * Server-side reader; framing, deadline handling and size checks match readClientMessage, but
	 * it also records the protocol version and parses the registration, send, request,
	 * acknowledgement and monitoring actions. Returns the header plus body byte count, or 0 when
	 * the deadline passes or a read returns nothing.
	 */
	public int readMessage(Selector selector, SocketChannel channel, long timeout)
	        throws IOException, XPMessageEOFException, XPMessageFormatException {
		int ret = 0;
		long start = System.currentTimeMillis();
		ByteBuffer buffer = ByteBuffer.wrap(header.array());
		buffer.mark();

		long remaining = timeout(timeout, start);
		if (remaining < 0) {
			return 0;
		}

		int read = XPUtils.read(selector, channel, (ByteBuffer) buffer.limit(6), remaining);
		if (read < 0) {
			throw new XPMessageEOFException("end-of-stream");
		} else if (read == 0) {
			return 0;
		}
		ret = ret + read;

		byte[] bHead = header.array();

		if (bHead[0] >= '0' && bHead[0] <= '9') {
			// message size
			header.parseSize();
			setVersion(1);
		} else {
			header.parseSize(byteToInt(bHead));
			// In the binary header the first two bytes hold the version and the next four the
			// size, both decoded from the same six bytes.
			short version = byteToShort(bHead);
			setVersion(version);
		}

		if (header.size() > 999999) {
			throw new XPMessageFormatException("maximum message size exceeded");
		}

		if (header.size() < 1 || (header.size() != 1 && header.size() < 5)) {
			throw new XPMessageFormatException("invalid message size");
		}

		ByteBuffer body = ByteBuffer.allocate(header.size());
		byte[] bBody = body.array();

		if (header.size() != 1) {

			remaining = timeout(timeout, start);
			if (remaining < 0) {
				return 0;
			}

			read = XPUtils.read(selector, channel, body, remaining);
			if (read < 0) {
				throw new XPMessageEOFException("end-of-stream");
			} else if (read == 0) {
				return 0;
			}

			ret = ret + read;

			// action
			header.parseAction(bBody, 0);

			int index = 4;

			XPMessageData data;

			switch (header.getAction()) {
			case RGST: {

				while ((bBody[index] != -1) && (index < bBody.length - 1)) {
					if (getDatas().size() >= 255) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}

					data = new XPMessageData();
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));

					if (bBody[index] == 18) {
						index++;
					}
					// Each RGST row is parsed by the row's own method, which gets the peer address
					// again and returns the index after the row.
					index = data.parseRGST(bBody, index, getIpInfo(channel));
					addData(data);
				}

				break;
			}
			case UNRG: {
				while ((bBody[index] != -1) && (index < bBody.length - 1)) {
					if (getDatas().size() >= 255) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}

					data = new XPMessageData();
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));

					if (bBody[index] == 18) {
						index++;
					}
					index = data.parseUNRG(bBody, index, getIpInfo(channel));
					addData(data);
				}

				break;
			}
			case PUSH:
			case DATA:
			case RELI: {
				String userInfo;
				
				// Keeps the raw body so it is still available after parsing.
				originalData = bBody;
				// bodies containing byte 19 use the newer push format
				if (ByteArrayUtil.contains(bBody, (byte) 19)) {
					// The parser result replaces the row list outright, so rows already in this
					// message are dropped and the 255-row cap below does not apply to this path.
					this.datas = pushMessageParser.parse(bBody);

				} else {
					// The peer address is looked up once and shared by every row instead of once
					// per row.
					userInfo = getIpInfo(channel);
					while ((bBody[index] != -1) && (index < bBody.length - 1)) {
                        if (getDatas().size() >= 255) {
                            throw new XPMessageFormatException("maximum message data size exceeded");
                        }

                        data = new XPMessageData();
                        data.setAction(header.getAction());
                        data.setSessionId(userInfo);

                        if (bBody[index] == 18) {
                            index++;
                        }

                        index = data.parse(bBody, index, true, true);

                        addData(data);
                    }
				}
				
				break;
			}
			case SNDG: {

				while ((bBody[index] != -1) && (index < bBody.length - 1)) {
					if (getDatas().size() >= 255) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}

					data = new XPMessageData();
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));

					if (bBody[index] == 18) {
						index++;
					}

					index = data.parseSNDG(bBody, index, getIpInfo(channel));
					addData(data);
				}

				break;
			}
			case SNDR: {
				while ((bBody[index] != -1) && (index < bBody.length - 1)) {
					if (getDatas().size() >= 255) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}

					data = new XPMessageData();
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));

					if (bBody[index] == 18) {
						index++;
					}

					index = data.parseSNDR(bBody, index, getIpInfo(channel));
					addData(data);
				}
				break;
			}
			case REQD: {
				// the first column is the user id shared by all rows
				String reqd_userId = null;
				int beginIndex = 4;

				for (int j = 4; j < bBody.length; j++) {
					if (bBody[j] == 17) {
						reqd_userId = new String(bBody, beginIndex, j - beginIndex);

						index = j + 1;
						break;
					}
					if (bBody[j] == 18 || bBody[j] == -1) {
						throw new XPMessageEOFException("Bad Format [" + new String(bBody) + "]");
					}
				}

				while ((bBody[index] != -1) && (index < bBody.length - 1)) {
					if (getDatas().size() >= 255) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}

					data = new XPMessageData();
					// REQD rows need their topic map initialised before parseREQD fills it.
					data.initTopicTypeIdMap();
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));
					data.setUserId(reqd_userId);

					if (bBody[index] == 18) {
						index++;
					}

					index = data.parseREQD(bBody, index, getIpInfo(channel));
					addData(data);
				}
				break;
			}
			case TYPE: {
				while ((bBody[index] != -1) && (index < bBody.length - 1)) {
					if (getDatas().size() >= 255) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}

					data = new XPMessageData();

					if (bBody[index] == 18) {
						index++;
					}

					index = data.parse(bBody, index, false, false);
					data.setTopicType(header.getType(), bBody, 0, 4);

					if (data.getMessages().size() > 0) {
						data.setTopicId(data.getMessages().get(0), data.getCompiledMessages().get(0).duplicate());
					}

					addData(data);
				}
				break;
			}
			case ACKN: {
				if (getDatas().size() >= 255) {
					throw new XPMessageFormatException("maximum message data size exceeded");
				}

				data = new XPMessageData();
				data.setAction(header.getAction());
				data.setSessionId(getIpInfo(channel));

				// One scan fills a single row: each byte 17 sets the user id to the text since the
				// last column start, and the terminator sets the message id. For example,
				// "u1",17,"m9",-1 gives user id u1 and message id m9; with several 17s the last
				// column before the terminator wins.
				int beginIndex = 4;
				for (int j = 4; j < bBody.length; j++) {
					if (bBody[j] == 17) {
						data.setUserId(new String(bBody, beginIndex, j - beginIndex));

						beginIndex = j + 1;
					}
					if (bBody[j] == -1) {
						data.setMessageId(new String(bBody, beginIndex, j - beginIndex));
					}
				}

				addData(data);

				break;
			}
			case RECT: {
				if (getDatas().size() >= 255) {
					throw new XPMessageFormatException("maximum message data size exceeded");
				}

				data = new XPMessageData();
				data.setAction(header.getAction());
				data.setSessionId(getIpInfo(channel));

				int beginIndex = 4;
				for (int j = 4; j < bBody.length; j++) {
					if (bBody[j] == 17) {
						data.setUserId(new String(bBody, beginIndex, j - beginIndex));

						beginIndex = j + 1;
					}
					if (bBody[j] == -1) {
						data.setMessageId(new String(bBody, beginIndex, j - beginIndex));
					}
				}

				addData(data);
				break;
			}
			case MONT: { // Flow Control
				// An if rather than a loop, so a MONT message yields at most one row even when the
				// body holds more.
				if (bBody[index] != -1 && index < bBody.length - 1) {
					if (getDatas().size() >= 255) {
						throw new XPMessageFormatException("maximum message data size exceeded");
					}

					data = new XPMessageData();
					data.setAction(header.getAction());
					data.setSessionId(getIpInfo(channel));

					if (bBody[index] == 18) {
						index++;
					}

					index = data.parse(bBody, index, true, true);
					addData(data);
				}
				break;
			}
			case AUTH:
			case HEAD:
			case ADUI: // add sub device incoming
			case UNUI: // remove sub device incoming
			case ADDF:
			case DELF:
			case MSGC: {
				// These actions carry one event row whose columns are parsed plainly, with no
				// session id or action set on the row.
				XPMessageData mesgevent = new XPMessageData();

				mesgevent.parse(bBody, index, false, false);

				addData(mesgevent);
				
			}
			break;
			default:
				break;
			}
		}
		else {
			remaining = timeout(timeout, start);
			if (remaining < 0) {
				return 0;
			}

			read = XPUtils.read(selector, channel, body, remaining);
			if (read < 0) {
				throw new XPMessageEOFException("end-of-stream");
			} else if (read == 0) {
				return 0;
			}

			header.setAction(Constants.ACTION_KEEP_STRING);
			ret = ret + read;
		}

		byte b = bBody[bBody.length - 1];
		if (b != -1) {
			throw new XPMessageFormatException("not terminated");
		}

		return ret;
	}

	/**
	 * Reads a message using a selector taken from the shared pool.
	 * 
	 * @param channel
	 * @param timeout
	 * @return number of bytes read
	 * @throws IOException
	 * @throws XPMessageEOFException
	 * @throws XPMessageFormatException
	 */
	public int readMessage(SocketChannel channel, long timeout)
	        throws IOException, XPMessageEOFException, XPMessageFormatException {
		// The selector is borrowed from the shared pool and returned in finally, so it goes back
		// even when the read throws.
		Selector selector = XPUtils.selectorPool.get();
		try {
			return readMessage(selector, channel, timeout);
		} finally {
			XPUtils.selectorPool.put(selector);
		}
	}

	/**
	 * Computes the body length, sets it in the header and writes the message.
	 * 
	 * @return count
	 * @throws IOException
	 * @throws XPMessageFormatException
	 */
	public int writeMessage(Selector selector, SocketChannel channel, long timeout)
	        throws IOException, XPMessageFormatException {
		// Every write takes a fresh remaining time from the same start, so the whole message
		// shares one timeout; once it runs out the method returns 0 rather than the partial count
		// already written.
		int ret = 0;
		long start = System.currentTimeMillis();
		long remaining;

		switch (header.getAction()) {
		case BYEC:
		{
			// A bye message is fixed at body size 5, and the header array alone is written before
			// the terminator.
			if (header.size() != 5) {
				header.setSize(5);
			}

			remaining = timeout(timeout, start);
			if (remaining < 0) {
				return 0;
			}

			ret = ret + XPUtils.write(selector, channel, ByteBuffer.wrap(header.array()), remaining);
		}
			break;
		case KEEP:
		{
			// A keep-alive has body size 1, so only the 6 header bytes go out here and the
			// terminator written after the switch forms the whole body.
			if (header.size() != 1) {
				header.setSize(1);
			}

			remaining = timeout(timeout, start);
			if (remaining < 0) {
				return 0;
			}

			ret = ret + XPUtils.write(selector, channel, ByteBuffer.wrap(header.array(), 0, 6), remaining);
		}
			break;
		case AUTH:
		case HEAD: {
			// Size is 4 action bytes plus the first row plus 1 terminator byte; a 10-byte row
			// gives 15. Only datas.get(0) is sent, so further rows are ignored.
			int size = 4;

			XPMessageData data = datas.get(0);
			size = size + data.getSize(false, false);
			size++;

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSize(size);

			remaining = timeout(timeout, start);
			if (remaining < 0) {
				return 0;
			}

			ret = ret + XPUtils.write(selector, channel, ByteBuffer.wrap(header.array()), remaining);

			if (data != null) {
				remaining = timeout(timeout, start);
				if (remaining < 0) {
					return 0;
				}

				ret = ret + data.writeTo(selector, channel, remaining, false, false);
			}
		}
			break;
		case ADDF:
		case DELF: {
			int size = 4;

			XPMessageData data = datas.get(0);
			size = size + data.getSize(false, false);
			size++;

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSize(size);

			remaining = timeout(timeout, start);
			if (remaining < 0) {
				return 0;
			}

			ret = ret + XPUtils.write(selector, channel, ByteBuffer.wrap(header.array()), remaining);

			if (data != null) {
				remaining = timeout(timeout, start);
				if (remaining < 0) {
					return 0;
				}

				ret = ret + data.writeTo(selector, channel, remaining, false, false);
			}
		}
			break;
		case PUSH:
		case DATA: {
			// The extra byte per row counts the separator after each row except the last plus the
			// final terminator, which makes n bytes for n rows. Two rows of 10 and 20 bytes give 4
			// + 11 + 21 = 36.
			int size = 4;

			for (XPMessageData data : datas) {
				size = size + data.getSize(true, true);
				size++;
			}

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSize(size);

			remaining = timeout(timeout, start);
			if (remaining < 0) {
				return 0;
			}

			ret = ret + XPUtils.write(selector, channel, ByteBuffer.wrap(header.array()), remaining);

			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);

				remaining = timeout(timeout, start);
				if (remaining < 0) {
					return 0;
				}

				ret = ret + data.writeTo(selector, channel, remaining, true, true);

				// A row separator goes between rows but not after the last, because the terminator
				// follows there.
				if (i < datas.size() - 1) {
					remaining = timeout(timeout, start);
					if (remaining < 0) {
						return 0;
					}

					ret = ret
					        + XPUtils.write(selector, channel, ByteBuffer.wrap(Constants.ROW_SEPARATOR_ARRAY), remaining);
				}
			}
		}
			break;
		case TYPE: {
			// Same size rule and layout as PUSH/DATA, but rows are measured and written with both
			// flags false.
			int size = 4;

			for (XPMessageData data : datas) {
				size = size + data.getSize(false, false);
				size++;
			}

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSize(size);

			remaining = timeout(timeout, start);
			if (remaining < 0) {
				return 0;
			}

			ret = ret + XPUtils.write(selector, channel, ByteBuffer.wrap(header.array()), remaining);

			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);

				remaining = timeout(timeout, start);
				if (remaining < 0) {
					return 0;
				}

				ret = ret + data.writeTo(selector, channel, remaining, false, false);

				if (i < datas.size() - 1) {
					remaining = timeout(timeout, start);
					if (remaining < 0) {
						return 0;
					}

					ret = ret
					        + XPUtils.write(selector, channel, ByteBuffer.wrap(Constants.ROW_SEPARATOR_ARRAY), remaining);
				}
			}
		}
			break;
		default:
			break;
		}

		remaining = timeout(timeout, start);
		if (remaining < 0) {
			return 0;
		}

		// The terminator is written after the switch, so it closes every action's output,
		// including actions the switch does not list.
		ret = ret + XPUtils.write(selector, channel, ByteBuffer.wrap(Constants.TERMINATOR_ARRAY), remaining);

		return ret;
	}

	/**
	 * Produces the same bytes as writeMessage but only appends buffers to list, so several
	 * messages can go out in one gathering write; here RELI and MONT also take the single-row
	 * form. Returns the list it was given.
	 */
	List<ByteBuffer> link(List<ByteBuffer> list) throws XPMessageFormatException {
		switch (header.getAction()) {
		case BYEC:
		{
			if (header.size() != 5) {
				header.setSize(5);
			}

			header.link(list);
		}
			break;
		case KEEP:
		{
			if (header.size() != 1) {
				header.setSize(1);
			}

			header.link(list);
		}
			break;
		case AUTH:
		case HEAD:
		case RELI:
		case MONT: {
			int size = 4;

			XPMessageData data = datas.get(0); // only the first data is sent
			size = size + data.getSize(false, false);
			size++;

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSize(size);

			// The header must be appended after setSize so the buffer list carries the computed
			// size.
			header.link(list);

			if (data != null) {
				data.link(list, false, false);
			}
		}
			break;
		case ADDF:
		case DELF: {
			int size = 4;

			XPMessageData data = datas.get(0); // only the first data is sent
			size = size + data.getSize(false, false);
			size++;

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSize(size);

			header.link(list);

			if (data != null) {
				data.link(list, false, false);
			}
		}
			break;
		case PUSH:
		case DATA: {
			int size = 4;

			for (XPMessageData data : datas) {
				size = size + data.getSize(true, true);
				size++;
			}

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSize(size);

			header.link(list);

			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				data.link(list, true, true);

				if (i < datas.size() - 1) {
					list.add(ByteBuffer.wrap(Constants.ROW_SEPARATOR_ARRAY));
				}
			}
		}
			break;
		case TYPE: {
			int size = 4;

			for (XPMessageData data : datas) {
				size = size + data.getSize(false, false);
				size++;
			}

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSize(size);

			header.link(list);

			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				data.link(list, false, false);

				if (i < datas.size() - 1) {
					list.add(ByteBuffer.wrap(Constants.ROW_SEPARATOR_ARRAY));
				}
			}
		}
			break;
		default:
			break;
		}

		// The terminator buffer closes each message, so linking several messages into one list
		// keeps each one framed.
		list.add(ByteBuffer.wrap(Constants.TERMINATOR_ARRAY));

		return list;
	}

	/**
	 * Builds the whole message in one heap buffer sized to header.size() plus the 6 header bytes,
	 * then flips it so it is ready to be written from position 0.
	 */
	public ByteBuffer toByteBuffer() throws XPMessageFormatException {
		ByteBuffer b = null;

		switch (header.getAction()) {
		case BYEC:
		{
			if (header.size() != 5) {
				header.setSize(5);
			}

			b = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(b);
		}
			break;
		case KEEP:
		{
			if (header.size() != 1) {
				header.setSize(1);
			}

			b = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(b);
		}
			break;
		case AUTH:
		case HEAD: {
			int size = 4;

			XPMessageData data = datas.get(0); // only the first data is sent
			size = size + data.getSize(false, false);
			size++;

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSize(size);

			b = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(b);

			if (data != null) {
				data.writeTo(b, false, false);
			}
		}
			break;
		case ADDF:
		case DELF: {
			int size = 4;

			XPMessageData data = datas.get(0); // only the first data is sent
			size = size + data.getSize(false, false);
			size++;

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSize(size);

			b = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(b);

			if (data != null) {
				data.writeTo(b, false, false);
			}
		}
			break;
		case PUSH:
		case DATA: {
			int size = 4;

			for (XPMessageData data : datas) {
				size = size + data.getSize(true, true);
				size++;
			}

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSize(size);

			b = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(b);

			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				data.writeTo(b, true, true);

				if (i < datas.size() - 1) {
					b.put(Constants.ROW_SEPARATOR_ARRAY);
				}
			}
		}
			break;
		case RELI:
		case REQD: // Reli Version 2
		{
			int size = 4;

			for (XPMessageData data : datas) {
				// Unlike PUSH/DATA, no extra byte per row is added here, and both RELI and REQD
				// are framed with the version-2 RELI header.
				size = size + data.getReliSize(true, true);
			}

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			// The header size must be set before allocation, since the buffer length is taken from
			// header.size().
			header.setSizeVersion2(size, Constants.ACTION_RELI);

			b = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(b);

			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				data.writeReliTo(b);

				if (i < datas.size() - 1) {
					b.put(Constants.ROW_SEPARATOR_ARRAY);
				}
			}
		}
			break;
		case TYPE: {
			int size = 4;

			for (XPMessageData data : datas) {
				size = size + data.getSize(false, false);
				size++;
			}

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSize(size);

			b = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(b);

			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				data.writeTo(b, false, false);

				if (i < datas.size() - 1) {
					b.put(Constants.ROW_SEPARATOR_ARRAY);
				}
			}
		}
			break;
		case SNDG:
		{
			int size = 4;

			for (XPMessageData data : datas) {
				// Size uses the SNDG row length with no added byte per row, and the header is set
				// with the version-2 form for SNDG.
				size = size + data.getSndgSize(true, true);
			}

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_SNDG);

			b = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(b);

			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				data.writeSndgTo(b);

				if (i < datas.size() - 1) {
					b.put(Constants.ROW_SEPARATOR_ARRAY);
				}
			}
		}
			break;
		case SNDR:
		{
			int size = 4;

			for (XPMessageData data : datas) {
				// Same as SNDG but with SNDR row sizes and writer.
				size = size + data.getSndrSize(true, true);
			}

			if (size > 999999) {
				throw new XPMessageFormatException("maximum message size exceeded");
			}

			header.setSizeVersion2(size, Constants.ACTION_SNDR);

			b = ByteBuffer.allocate(header.size() + 6);
			header.writeTo(b);

			for (int i = 0; i < datas.size(); i++) {
				XPMessageData data = datas.get(i);
				data.writeSndrTo(b);

				if (i < datas.size() - 1) {
					b.put(Constants.ROW_SEPARATOR_ARRAY);
				}
			}
		}
		default:
			break;
		}

		if (b != null) {
			b.put(Constants.TERMINATOR_ARRAY);
		}

		// Flip sets the limit to the bytes written and the position to 0, so the returned buffer
		// holds exactly the encoded message.
		b.flip();

		return b;
	}

	public static long writeMessage(Selector selector, SocketChannel channel, XPMessage msg, long timeout)
	        throws IOException, XPMessageFormatException {
		// Encodes one message with link and sends all its buffers in a single XPUtils.write call
		// with the given selector.
		return XPUtils.write(selector, channel, msg.link(new ArrayList<ByteBuffer>()), timeout);
	}

	public static long writeMessage(Selector selector, SocketChannel channel, XPMessage[] msg, long timeout)
	        throws IOException, XPMessageFormatException {
		return writeMessage(selector, channel, msg, new ArrayList<ByteBuffer>(), timeout);
	}

	/**
	 * All messages are linked in array order into the caller's list and sent in one write, so the
	 * list keeps every buffer afterwards and the return value is the byte count of the whole
	 * batch.
	 */
	public static long writeMessage(Selector selector, SocketChannel channel, XPMessage[] msg, List<ByteBuffer> list,
	        long timeout) throws IOException, XPMessageFormatException {
		for (XPMessage m : msg) {
			m.link(list);
		}

		return XPUtils.write(selector, channel, list, timeout);
	}

	public static long writeMessage(Selector selector, SocketChannel channel, List<XPMessage> list, long timeout)
	        throws IOException, XPMessageFormatException {
		// Converts the list to an array and goes through the batch overload.
		return writeMessage(selector, channel, list.toArray(new XPMessage[list.size()]), timeout);
	}

	public static long writeMessage(SocketChannel channel, XPMessage msg, long timeout)
	        throws IOException, XPMessageFormatException {
		return XPUtils.write(channel, msg.link(new ArrayList<ByteBuffer>()), timeout);
	}

	public static long writeMessage2(SocketChannel channel, XPMessage msg, long timeout)
	        throws IOException, XPMessageFormatException {
		// Same buffer list as writeMessage, but handed to XPUtils.write2.
		return XPUtils.write2(channel, msg.link(new ArrayList<ByteBuffer>()), timeout);
	}

	public static long writeMessage3(SocketChannel channel, XPMessage msg, long timeout)
	        throws IOException, XPMessageFormatException {
		// Sends the single buffer from toByteBuffer instead of a buffer list.
		ByteBuffer b = msg.toByteBuffer();

		return XPUtils.write(channel, b, timeout);
	}

	/**
	 * True only when the row exists, has at least one message, and its first message equals the OK
	 * result string.
	 */
	static boolean isOk(XPMessageData data) {
		if (data == null || data.getMessages().size() < 1) {
			return false;
		}

		if (data.getMessages().get(0).equals(Constants.RESULT_OK_STRING)) {
			return true;
		}

		return false;
	}

	/**
	 * A null or empty row and an OK row return without effect; otherwise the second message
	 * becomes the exception text.
	 */
	static void checkError(XPMessageData data) throws XPMessageException {
		if (data == null || data.getMessages().size() < 1) {
			return;
		}

		if (data.getMessages().get(0).equals(Constants.RESULT_OK_STRING)) {
			return;
		}

		String errmsg = data.getMessages().get(1);
		throw new XPMessageException(errmsg);
	}

	public void print(PrintStream ps) {
		header.print(ps);

		for (XPMessageData data : datas) {
			data.print(ps);
		}
	}

	@Override
	public String toString() {
		// Header and original bytes are left out; rows are shown through the list's toString.
		return "XPMessage [version=" + version + ", datas=" + datas + ", recvTimeMilisec=" + recvTimeMilisec + "]";
	}
}
