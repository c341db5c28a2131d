/*
 * Builds header-only 200 responses for streaming transports. The body follows as separately
 * written chunks, so no Content-Length is set and the stream is marked uncacheable.
 */
package com.alvavia.xpush.sockjs.transport;

import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

/**
 * transport가 쓰는 HTTP 응답 헤더 (CORS 헤더는 PreflightHandlerOutbound가 붙인다)
 */
class BaseResponse {

	/**
	 * 본문을 chunk로 이어서 보내는 응답 헤더
	 */
	static HttpResponse chunked(HttpVersion version, String contentType) {
		// `DefaultHttpResponse` carries no content; callers must write the body as following
		// content messages.
		HttpResponse response = new DefaultHttpResponse(version, HttpResponseStatus.OK);
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
		response.headers().set(HttpHeaderNames.TRANSFER_ENCODING, HttpHeaderValues.CHUNKED);
		response.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-store, no-cache, must-revalidate, max-age=0");
		return response;
	}
}
