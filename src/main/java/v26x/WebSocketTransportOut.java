/*
 * Encodes outgoing Frame objects into text WebSocket frames on write, passing every other message
 * through unchanged.
 */
package v26x;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

class WebSocketTransportOut extends ChannelOutboundHandlerAdapter {

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		if (msg instanceof Frame) {
			Frame frame = (Frame) msg;
			// Frame.encode produces the bytes that become the text frame's payload, and the
			// original promise travels with the new frame.
			ByteBuf content = Frame.encode(frame, false);
			TextWebSocketFrame  textFrame = new TextWebSocketFrame (content);
			textFrame.text();
			super.write(ctx, textFrame, promise);
		} else {
			super.write(ctx, msg, promise);
		}
	}
}
