/*
 * Outbound handler that adds Access-Control-Allow-Origin and Access-Control-Allow-Credentials to
 * every outgoing HTTP response head. It uses the origin stored by PreflightHandler, or "*" if none
 * was recorded.
 */
package com.alvavia.xpush.sockjs.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;

/**
 * 나가는 HTTP 응답에 CORS 헤더를 붙인다. (Origin은 PreflightHandler가 기억한 값)
 */
public class PreflightHandlerOutbound extends ChannelOutboundHandlerAdapter {

	@Override
	public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
		// Only response heads carry headers; body chunks and websocket frames pass through
		// untouched.
		if (msg instanceof HttpResponse) {
			HttpHeaders headers = ((HttpResponse) msg).headers();
			String origin = ctx.channel().attr(PreflightHandler.ORIGIN).get();
			headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_ORIGIN, origin == null ? "*" : origin);
			headers.set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");
		}
		super.write(ctx, msg, promise);
	}
}
