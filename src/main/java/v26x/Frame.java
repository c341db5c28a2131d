/*
 * Builds the JSON text of a SockJS message frame, an array of the messages' strings serialized by
 * one shared Jackson mapper, and encodes that text as a UTF-8 buffer, optionally ending in a
 * newline.
 */
package v26x;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 클라이언트가 서버로 보내는 SockJS 프레임: ["msg1","msg2",...]
 */
abstract class Frame {
	private static final ObjectMapper mapper = new ObjectMapper();
	private final String text;

	protected Frame(String text) {
		this.text = text;
	}

	static MessageFrame messageFrame(SockJsMessage... messages) {
		return new MessageFrame(messages);
	}

	static ByteBuf encode(Frame frame, boolean appendNewline) {
		return Unpooled.copiedBuffer(appendNewline ? frame.text + "\n" : frame.text, CharsetUtil.UTF_8);
	}

	static class MessageFrame extends Frame {
		MessageFrame(SockJsMessage... messages) {
			super(array(messages));
		}

		private static String array(SockJsMessage[] messages) {
			String[] strings = new String[messages.length];
			for (int i = 0; i < messages.length; i++) {
				strings[i] = messages[i].getMessage();
			}
			try {
				// Messages a and b give ["a","b"]; a message that is itself JSON, such as the KEEP
				// action, is escaped into one string element.
				return mapper.writeValueAsString(strings);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
}
