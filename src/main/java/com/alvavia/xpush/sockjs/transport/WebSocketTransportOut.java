/*
 * Converts outbound SockJS frames into WebSocket text frames before they continue down the Netty
 * pipeline, and passes any other message through unchanged. Exceptions are logged with the peer
 * address and then forwarded to the next handler.
 */
package com.alvavia.xpush.sockjs.transport;

import com.alvavia.xpush.sockjs.handler.PreflightHandlerOutbound;
import com.alvavia.xpush.sockjs.message.Frame;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.timeout.WriteTimeoutException;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketTransportOut extends ChannelOutboundHandlerAdapter{
	private static final Logger logger = LoggerFactory.getLogger(PreflightHandlerOutbound.class);

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// The remote address is read only so that it can appear in the warning log.
		InetSocketAddress remoteAddress = (InetSocketAddress) ctx.pipeline().channel().remoteAddress();
		logger.warn("WebSocketTransportOut("+remoteAddress+") exceptionCaught:"+cause.toString());
		if(cause instanceof WriteTimeoutException){
			super.exceptionCaught(ctx, cause);	
		}else{
			super.exceptionCaught(ctx, cause);
		}
	}

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if(msg instanceof Frame) {
        	Frame frame = (Frame) msg;
        	// The frame is serialized with Frame.encode, and the resulting buffer becomes the
        	// payload of a text frame.
        	ByteBuf buf = Frame.encode(frame, false);

            // The caller's promise is handed on with the wrapped frame, so it completes when the
            // WebSocket frame itself is written.
            super.write(ctx, new TextWebSocketFrame(buf), promise);
        }else{
            super.write(ctx, msg, promise);
        }
    }
}
