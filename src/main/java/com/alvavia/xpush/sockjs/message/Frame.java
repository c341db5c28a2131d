/*
 * Builds the text of SockJS frames and hands it out as UTF-8 Netty buffers. Each subclass fixes
 * its text once in its constructor. getData and encode each copy that text into a new buffer, and
 * encode can add a trailing newline. quote turns a message or close reason into an escaped JSON
 * string.
 */
package com.alvavia.xpush.sockjs.message;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

/**
 * SockJS 프레임
 * <ul>
 * <li>o : open</li>
 * <li>h : heartbeat</li>
 * <li>a["msg1","msg2",...] : message</li>
 * <li>c[code,"reason"] : close</li>
 * </ul>
 */
public abstract class Frame {
	/**
	 * The whole frame as sent; for example, closeFrame(3000, "bye") holds c[3000,"bye"].
	 */
	private final String text;

	protected Frame(String text) {
		this.text = text;
	}

	/**
	 * 프레임 내용을 새 버퍼로 돌려준다. (호출한 쪽이 해제한다)
	 */
	public ByteBuf getData() {
		return Unpooled.copiedBuffer(text, CharsetUtil.UTF_8);
	}

	public static CloseFrame closeFrame(int status, String reason) {
		return new CloseFrame(status, reason);
	}

	public static HeartbeatFrame heartbeatFrame() {
		return new HeartbeatFrame();
	}

	public static MessageFrame messageFrame(SockJsMessage... messages) {
		return new MessageFrame(messages);
	}

	/**
	 * Each call copies into a new buffer, so the same frame can be encoded for several writes.
	 */
	public static ByteBuf encode(Frame frame, boolean appendNewline) {
		return Unpooled.copiedBuffer(appendNewline ? frame.text + "\n" : frame.text, CharsetUtil.UTF_8);
	}

	public static class OpenFrame extends Frame {
		public OpenFrame() {
			super("o");
		}
	}

	public static class HeartbeatFrame extends Frame {
		public HeartbeatFrame() {
			super("h");
		}
	}

	public static class CloseFrame extends Frame {
		public CloseFrame(int status, String reason) {
			super("c[" + status + "," + quote(reason) + "]");
		}
	}

	public static class MessageFrame extends Frame {
		public MessageFrame(SockJsMessage... messages) {
			super(array(messages));
		}

		/**
		 * For example, messages hi and a"b give a["hi","a\"b"], and no messages give a[].
		 */
		private static String array(SockJsMessage[] messages) {
			StringBuilder sb = new StringBuilder("a[");
			for (int i = 0; i < messages.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(quote(messages[i].getMessage()));
			}
			return sb.append(']').toString();
		}
	}

	/**
	 * JSON 문자열로 만든다. 제어문자와 SockJS가 escape를 요구하는 문자는 \\uXXXX로 바꾼다.
	 */
	private static String quote(String s) {
		// s must not be null, because its length is read first. The capacity fits an unescaped
		// string plus its two quotes.
		StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20 || (c >= 0x7f && c <= 0x9f) || (c >= 0x200c && c <= 0x200f) || (c >= 0x2028 && c <= 0x202f)
						|| (c >= 0x2060 && c <= 0x206f) || c == 0xfeff || c >= 0xfff0 || Character.isSurrogate(c)) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}
}
