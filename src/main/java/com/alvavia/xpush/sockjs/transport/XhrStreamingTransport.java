/*
 * Streams SockJS frames to the client as the body of one chunked HTTP response. An open frame
 * first writes the response head and a prelude line of 2048 'h' characters, then the literal
 * "o\n". Every other frame is written as its data plus a newline under the caller's promise, and
 * each frame is flushed at once. A close frame also arranges for the channel to close after its
 * write completes. Non-frame messages are only logged and are not written.
 */
package com.alvavia.xpush.sockjs.transport;

import com.alvavia.xpush.sockjs.message.Frame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.WriteTimeoutException;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XhrStreamingTransport extends ChannelOutboundHandlerAdapter {
	private static final Logger logger = LoggerFactory.getLogger(XhrStreamingTransport.class);
	
	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		InetSocketAddress remoteAddress = (InetSocketAddress) ctx.pipeline().channel().remoteAddress();
		
		if(msg instanceof Frame) {
	        Frame frame = (Frame) msg;
	    	
	    	if(frame instanceof Frame.OpenFrame) {
		    	logger.debug("XhrStreamingTransport(" + remoteAddress + ") write() frame instanceof OpenFrame(chunked Header)");

		    	// The head and the prelude are written without the caller's promise and ahead of
		    	// "o\n", so they reach the wire first.
		    	HttpResponse response = BaseResponse.chunked(HttpVersion.HTTP_1_1, "application/javascript; charset=UTF-8");
				ctx.write(response);

		    	ByteBuf byteBuf = generatePreludeFrame('h', 2048, true);
		        ctx.write(byteBuf);
	    	}
	    	if(frame instanceof Frame.CloseFrame) {
		    	logger.debug("XhrStreamingTransport(" + remoteAddress + ") write() frame instanceof Frame.CloseFrame");
		    	// CLOSE is attached to the caller's promise, which is the one given to the data
		    	// write below. The channel therefore closes only after the close frame itself has
		    	// been written.
		    	promise.addListener(ChannelFutureListener.CLOSE);
	    	}

	        // Write the frame.
	        // SockJS의 클라이언트(브라우저)에서는 수신된 메시지의 마지막에 new line('\n')를 가지고 있으므로
	        // 이를 넣어줘야 메시지가 처리 된다.
			if (frame instanceof Frame.OpenFrame) {
		        // An open frame always sends the fixed text "o\n" and does not send its own data.
		        ctx.write(Unpooled.copiedBuffer("o\n", CharsetUtil.UTF_8), promise);
		        ctx.flush();
			}
			else {
				ByteBuf jsonBuf = frame.getData();
				ByteBuf newlineBuf = Unpooled.copiedBuffer("\n", CharsetUtil.UTF_8);

				// wrappedBuffer joins the frame data and the newline into one composite buffer
				// without copying, so they go out as a single write.
				ByteBuf responseBuf = Unpooled.wrappedBuffer(jsonBuf, newlineBuf).retain();
				ctx.write(responseBuf, promise);
				ctx.flush();
			}
		}else {
			// The message is dropped here and is never passed to the next handler.
			logger.debug("XhrStreamingTransport(" + remoteAddress + ") write() - X");
		}
    }   
    
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		InetSocketAddress remoteAddress = (InetSocketAddress) ctx.pipeline().channel().remoteAddress();
		logger.warn("XhrStreamingTransport(" + remoteAddress + ") exceptionCaught():"+cause.toString()+"pipeline:"+ctx.pipeline().names());
		if(cause instanceof WriteTimeoutException){
			super.exceptionCaught(ctx, cause);	
		}else{
			super.exceptionCaught(ctx, cause);
		}
	}
	
    /**
     * Capacity is length plus one so that the optional newline fits. For example, ('h', 2048,
     * true) yields 2049 bytes: 2048 'h' bytes followed by '\n'.
     */
    public ByteBuf generatePreludeFrame(char h, int length, boolean newline) {
        ByteBuf buffer = Unpooled.buffer(length + 1);
        for (int i = 0; i < length; i++) {
            buffer.writeByte(h);
        }
        if (newline) {
            buffer.writeByte('\n');
        }
        return buffer;
    }
	
    /**
     * Builds a 200 HTTP/1.1 response head with the given content type, headers that disable
     * caching, and CORS headers that allow any origin with credentials.
     */
    protected HttpResponse createResponse(String contentType) {

        final HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        res.headers().set(HttpHeaders.Names.CONTENT_TYPE, contentType);
        res.headers().set(HttpHeaders.Names.CACHE_CONTROL, "no-store, no-cache, must-revalidate, max-age=0");
        res.headers().set(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, "*");
        res.headers().set(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");

        return res;
    }
	
}
