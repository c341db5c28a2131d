/*
 * Inbound handler that stores each HTTP request's Origin header in a channel attribute and answers
 * CORS preflight OPTIONS requests itself with a 204. The stored value is later read by
 * PreflightHandlerOutbound when it writes response headers. On keep-alive connections the
 * attribute is overwritten by each new request, so responses carry the most recent origin.
 * Non-OPTIONS requests and all other messages pass on down the pipeline unchanged.
 */
package com.alvavia.xpush.sockjs.handler;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

/**
 * CORS: 요청의 Origin을 기억하고(PreflightHandlerOutbound가 응답에 돌려준다) OPTIONS 요청에는 바로 204로 답한다.
 */
public class PreflightHandler extends ChannelInboundHandlerAdapter {
	/**
	 * Package-private so PreflightHandlerOutbound can read the same channel attribute.
	 */
	static final AttributeKey<String> ORIGIN = AttributeKey.valueOf("sockjs.origin");
	/**
	 * Preflight and cache lifetime in seconds: 365 × 86400 = 31536000, i.e. one year.
	 */
	private static final String MAX_AGE = "31536000";

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof HttpRequest) {
			HttpRequest request = (HttpRequest) msg;
			String origin = request.headers().get(HttpHeaderNames.ORIGIN);
			// A missing Origin header or the literal string "null" is stored as "*".
			ctx.channel().attr(ORIGIN).set(origin == null || "null".equals(origin) ? "*" : origin);

			if (HttpMethod.OPTIONS.equals(request.method())) {
				FullHttpResponse response = new DefaultFullHttpResponse(request.protocolVersion(), HttpResponseStatus.NO_CONTENT);
				String path = new QueryStringDecoder(request.uri()).path();
				// Paths containing "/xhr" (xhr_streaming, xhr_send) allow POST; all others allow
				// GET.
				response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_METHODS, path.contains("/xhr") ? "OPTIONS, POST" : "OPTIONS, GET");
				String requestHeaders = request.headers().get(HttpHeaderNames.ACCESS_CONTROL_REQUEST_HEADERS);
				if (requestHeaders != null) {
					// Echoes back whatever request headers the client asked permission for.
					response.headers().set(HttpHeaderNames.ACCESS_CONTROL_ALLOW_HEADERS, requestHeaders);
				}
				response.headers().set(HttpHeaderNames.ACCESS_CONTROL_MAX_AGE, MAX_AGE);
				response.headers().set(HttpHeaderNames.CACHE_CONTROL, "public, max-age=" + MAX_AGE);
				// The request is answered here and not forwarded, so it is released. Keep-alive is
				// read first, while the request is still intact.
				boolean keepAlive = HttpUtil.isKeepAlive(request);
				ReferenceCountUtil.release(msg);

				ChannelFuture future = ctx.writeAndFlush(response);
				if (!keepAlive) {
					future.addListener(ChannelFutureListener.CLOSE);
				}
				return;
			}
		}
		// Reached for non-OPTIONS requests and for anything that is not an `HttpRequest`, such as
		// content parts and websocket frames.
		ctx.fireChannelRead(msg);
	}
}
