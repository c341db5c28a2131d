/*
 * Routes requests under the configured service-domain prefix to the SockJS endpoints: greeting,
 * info JSON, websocket upgrade, xhr_streaming and xhr_send. Opening a websocket or xhr_streaming
 * session registers it with SessionManager, adds a transport handler to the pipeline, and calls
 * `started`. `started` installs an `IdleStateHandler` and writes the open frame, after which
 * heartbeats and idle closing arrive through `userEventTriggered`. Text from websocket frames or
 * xhr_send bodies is split by `decode` and handed message by message to
 * `SockJsConnection.receive`. The handshaker and connection fields hold one channel's state, so
 * each channel needs its own instance.
 */
package com.alvavia.xpush.sockjs.handler;

import com.alvavia.xpush.sockjs.message.Frame;
import com.alvavia.xpush.sockjs.session.SessionManager;
import com.alvavia.xpush.sockjs.session.SockJsConnection;
import com.alvavia.xpush.sockjs.transport.WebSocketTransportOut;
import com.alvavia.xpush.sockjs.transport.XhrStreamingTransport;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 서비스 도메인(예: /XPUSH) 아래의 SockJS URL을 처리한다.
 * <ul>
 * <li>GET  {domain}, {domain}/ : greeting</li>
 * <li>GET  {domain}/info : 서버 정보</li>
 * <li>GET  {domain}/{server}/{session}/websocket : websocket</li>
 * <li>POST {domain}/{server}/{session}/xhr_streaming : 서버 → 클라이언트 스트림</li>
 * <li>POST {domain}/{server}/{session}/xhr_send : 클라이언트 → 서버 메시지</li>
 * </ul>
 * 세션이 열리면 timeout(ms) 동안 보낸 것이 없을 때마다 heartbeat('h') 프레임을 보내고,
 * 클라이언트가 timeout(ms) 넘게 아무것도 보내지 않으면 세션을 닫는다.
 */
public class ServiceRouter extends SimpleChannelInboundHandler<Object> {
	private static final Logger logger = LoggerFactory.getLogger(ServiceRouter.class);
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Random random = new Random();
	/**
	 * One MiB; limits both the handshaker's frame size and the aggregated message size.
	 */
	private static final int MAX_FRAME_SIZE = 1048576;
	private static final String TEXT_PLAIN = "text/plain; charset=UTF-8";

	private SessionManager sessionManager;
	private String serviceDomain;
	private long timeout;
	private long port;
	/**
	 * Set during the websocket upgrade and used later to answer the client's close frame.
	 */
	private WebSocketServerHandshaker handshaker;
	/**
	 * Null until `started`; until then, text frames and idle events are ignored.
	 */
	private SockJsConnection connection;

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof FullHttpRequest) {
			handleHttpRequest(ctx, (FullHttpRequest) msg);
		} else if (msg instanceof WebSocketFrame) {
			handleWebSocketFrame(ctx, (WebSocketFrame) msg);
		}
	}

	private void handleHttpRequest(ChannelHandlerContext ctx, FullHttpRequest request) {
		if (!request.decoderResult().isSuccess()) {
			sendResponse(ctx, request, HttpResponseStatus.BAD_REQUEST, TEXT_PLAIN, "Bad request");
			return;
		}

		// Trailing slashes are stripped, so "/XPUSH/" becomes "/XPUSH". A null domain becomes "",
		// which matches every path.
		String prefix = serviceDomain == null ? "" : serviceDomain.replaceAll("/+$", "");
		String path = new QueryStringDecoder(request.uri()).path();
		logger.debug("ServiceRouter(" + ctx.channel().remoteAddress() + ") " + request.method() + " " + path);
		// Requiring either an exact match or prefix + "/" keeps "/XPUSHX" from matching "/XPUSH".
		if (!path.equals(prefix) && !path.startsWith(prefix + "/")) {
			sendResponse(ctx, request, HttpResponseStatus.NOT_FOUND, TEXT_PLAIN, "Not found");
			return;
		}

		// For "/XPUSH/12/ab/websocket" the remainder "/12/ab/websocket" splits into ["", "12",
		// "ab", "websocket"], length 4. "/info" gives ["", "info"]. A path equal to the prefix
		// gives [""], and "/" alone gives an empty array, since trailing empty strings are
		// dropped; both are caught by `length <= 1`.
		String[] parts = path.substring(prefix.length()).split("/");
		boolean get = HttpMethod.GET.equals(request.method());
		boolean post = HttpMethod.POST.equals(request.method());
		if (get && parts.length <= 1) {
			sendResponse(ctx, request, HttpResponseStatus.OK, TEXT_PLAIN, "Welcome to SockJS!\n");
		} else if (get && parts.length == 2 && "info".equals(parts[1])) {
			// Masking with `Integer.MAX_VALUE` clears the sign bit, so entropy is never negative.
			String info = "{\"websocket\":true,\"cookie_needed\":false,\"origins\":[\"*:*\"],\"entropy\":" + (random.nextInt() & Integer.MAX_VALUE) + "}";
			sendResponse(ctx, request, HttpResponseStatus.OK, "application/json; charset=UTF-8", info);
		} else if (parts.length == 4 && isValidId(parts[1]) && isValidId(parts[2])) {
			if (get && "websocket".equals(parts[3])) {
				openWebSocket(ctx, request, parts[2]);
			} else if (post && "xhr_streaming".equals(parts[3])) {
				openXhrStreaming(ctx, request, parts[2]);
			} else if (post && "xhr_send".equals(parts[3])) {
				xhrSend(ctx, request, parts[2]);
			} else {
				sendResponse(ctx, request, HttpResponseStatus.NOT_FOUND, TEXT_PLAIN, "Not found");
			}
		} else {
			sendResponse(ctx, request, HttpResponseStatus.NOT_FOUND, TEXT_PLAIN, "Not found");
		}
	}

	private void openWebSocket(final ChannelHandlerContext ctx, FullHttpRequest request, final String sessionId) {
		// Compared case-insensitively; a missing Upgrade header also gets the 400 response.
		if (!"websocket".equalsIgnoreCase(request.headers().get(HttpHeaderNames.UPGRADE))) {
			sendResponse(ctx, request, HttpResponseStatus.BAD_REQUEST, TEXT_PLAIN, "Can \"Upgrade\" only to \"WebSocket\".");
			return;
		}

		final Channel channel = ctx.channel();
		// The location scheme follows whether TLS is in the pipeline.
		String scheme = channel.pipeline().get(SslHandler.class) == null ? "ws" : "wss";
		String location = scheme + "://" + request.headers().get(HttpHeaderNames.HOST) + request.uri();
		// No subprotocols and no extensions are allowed. A null handshaker means the client's
		// websocket version is unsupported.
		handshaker = new WebSocketServerHandshakerFactory(location, null, false, MAX_FRAME_SIZE).newHandshaker(request);
		if (handshaker == null) {
			WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(channel);
			return;
		}

		channel.pipeline().addLast("webSocketTransportOut", new WebSocketTransportOut());
		handshaker.handshake(channel, request).addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				if (!future.isSuccess()) {
					logger.warn("ServiceRouter(" + channel.remoteAddress() + ") websocket handshake failed:" + future.cause());
					channel.close();
					return;
				}
				// Inserted in front of this handler only after a successful handshake, so
				// fragmented messages reach `handleWebSocketFrame` as a single frame.
				ctx.pipeline().addBefore(ctx.name(), "webSocketFrameAggregator", new WebSocketFrameAggregator(MAX_FRAME_SIZE));

				// `open` returns null when the session id is already in use; the client then gets
				// close frame 2010 and the channel is closed after the write.
				SockJsConnection opened = sessionManager.open(sessionId, channel);
				if (opened == null) {
					channel.writeAndFlush(Frame.closeFrame(2010, "Another connection still open")).addListener(ChannelFutureListener.CLOSE);
					return;
				}
				started(ctx, opened);
			}
		});
	}

	private void openXhrStreaming(ChannelHandlerContext ctx, FullHttpRequest request, String sessionId) {
		SockJsConnection opened = sessionManager.open(sessionId, ctx.channel());
		if (opened == null) {
			// For a duplicate id on xhr_streaming, the close frame becomes the body of an ordinary
			// 200 response instead of a stream.
			ByteBuf content = Frame.encode(Frame.closeFrame(2010, "Another connection still open"), true);
			sendResponse(ctx, request, HttpResponseStatus.OK, "application/javascript; charset=UTF-8", content);
			return;
		}
		ctx.pipeline().addLast("xhrStreamingTransport", new XhrStreamingTransport());
		started(ctx, opened);
	}

	private void xhrSend(ChannelHandlerContext ctx, FullHttpRequest request, String sessionId) {
		// xhr_send only feeds a session already opened by websocket or xhr_streaming; an unknown
		// id gets 404.
		SockJsConnection session = sessionManager.get(sessionId);
		if (session == null) {
			sendResponse(ctx, request, HttpResponseStatus.NOT_FOUND, TEXT_PLAIN, "Not found");
			return;
		}
		String content = request.content().toString(CharsetUtil.UTF_8);
		// Rejecting an empty body here also keeps `decode` from reading the first character of an
		// empty string.
		if (content.isEmpty()) {
			sendResponse(ctx, request, HttpResponseStatus.INTERNAL_SERVER_ERROR, TEXT_PLAIN, "Payload expected.");
			return;
		}
		String[] messages = decode(content);
		if (messages == null) {
			sendResponse(ctx, request, HttpResponseStatus.INTERNAL_SERVER_ERROR, TEXT_PLAIN, "Broken JSON encoding.");
			return;
		}
		for (String message : messages) {
			session.receive(message);
		}
		// The empty 204 reply goes out only after every message has been passed to `receive`.
		sendResponse(ctx, request, HttpResponseStatus.NO_CONTENT, TEXT_PLAIN, Unpooled.EMPTY_BUFFER);
	}

	/**
	 * 세션이 열린 채널: heartbeat를 걸고 open 프레임('o')을 보낸다.
	 */
	private void started(ChannelHandlerContext ctx, SockJsConnection opened) {
		this.connection = opened;
		// A timeout of zero or less installs no idle handler, so there are no heartbeats and no
		// idle closing. With timeout 25000, a writer-idle event fires after 25 s without writes
		// and a reader-idle event after 25 s without reads.
		if (timeout > 0) {
			ctx.pipeline().addBefore(ctx.name(), "idleStateHandler", new IdleStateHandler(timeout, timeout, 0, TimeUnit.MILLISECONDS));
		}
		// `channel().writeAndFlush` starts at the pipeline tail, so the open frame passes through
		// the transport handler just appended; `ctx.writeAndFlush` would skip handlers after this
		// one.
		ctx.channel().writeAndFlush(new Frame.OpenFrame());
	}

	private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
		if (frame instanceof CloseWebSocketFrame) {
			// `SimpleChannelInboundHandler` releases the frame after `channelRead0` returns, so it
			// is retained before the close handshake writes it back.
			handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
		} else if (frame instanceof PingWebSocketFrame) {
			// The ping payload is retained for the same reason, since the pong reuses that buffer.
			ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
		} else if (frame instanceof TextWebSocketFrame && connection != null) {
			String text = ((TextWebSocketFrame) frame).text();
			// Empty text is skipped, which also keeps `decode` from reading past an empty string.
			if (text.isEmpty()) {
				return;
			}
			String[] messages = decode(text);
			if (messages == null) {
				logger.warn("ServiceRouter(" + ctx.channel().remoteAddress() + ") broken JSON encoding:" + text);
				ctx.close();
				return;
			}
			for (String message : messages) {
				connection.receive(message);
			}
		}
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// Writer idle means nothing was sent for `timeout` ms, so a heartbeat goes out. Reader
		// idle closes the channel only if `receive` has not run for `timeout` ms. For
		// xhr_streaming, messages arrive on separate xhr_send requests, so the stream channel
		// itself may show no reads while the client is active. Handled events are not passed on.
		if (evt instanceof IdleStateEvent && connection != null) {
			if (((IdleStateEvent) evt).state() == IdleState.WRITER_IDLE) {
				ctx.channel().writeAndFlush(Frame.heartbeatFrame());
			} else if (connection.idleMillis() >= timeout) {
				ctx.close();
			}
			return;
		}
		super.userEventTriggered(ctx, evt);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.warn("ServiceRouter(" + ctx.channel().remoteAddress() + ") exceptionCaught:" + cause.toString());
		ctx.close();
	}

	/**
	 * SockJS 클라이언트가 보낸 내용(["msg1","msg2",...])을 메시지별로 나눈다.
	 * 배열이 아니면 내용 전체를 메시지 하나로 넘긴다.
	 *
	 * @return 메시지들, JSON 배열이 깨졌으면 null
	 */
	private static String[] decode(String content) {
		// A body not starting with '[' is one message, e.g. "hello" gives ["hello"]. A body like
		// ["a","b"] gives "a" and "b". A JSON parse failure returns null.
		if (content.charAt(0) != '[') {
			return new String[] { content };
		}
		try {
			return mapper.readValue(content, String[].class);
		} catch (IOException e) {
			return null;
		}
	}

	private static boolean isValidId(String id) {
		// Rejects empty segments and any segment containing a dot.
		return !id.isEmpty() && id.indexOf('.') < 0;
	}

	private static void sendResponse(ChannelHandlerContext ctx, HttpRequest request, HttpResponseStatus status, String contentType, String content) {
		sendResponse(ctx, request, status, contentType, Unpooled.copiedBuffer(content, CharsetUtil.UTF_8));
	}

	private static void sendResponse(ChannelHandlerContext ctx, HttpRequest request, HttpResponseStatus status, String contentType, ByteBuf content) {
		// Responses are always HTTP/1.1, whatever the request version.
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, content);
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
		response.headers().set(HttpHeaderNames.CACHE_CONTROL, "no-store, no-cache, must-revalidate, max-age=0");
		// A 204 carries no body, so no Content-Length is set.
		if (status.code() != HttpResponseStatus.NO_CONTENT.code()) {
			HttpUtil.setContentLength(response, content.readableBytes());
		}
		// The connection is closed after the write unless the request asked for keep-alive.
		boolean keepAlive = HttpUtil.isKeepAlive(request);
		HttpUtil.setKeepAlive(response, keepAlive);

		ChannelFuture future = ctx.writeAndFlush(response);
		if (!keepAlive) {
			future.addListener(ChannelFutureListener.CLOSE);
		}
	}

	/**
	 * These setters must run before requests arrive; `sessionManager` is dereferenced on every
	 * websocket, xhr_streaming and xhr_send route.
	 */
	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void setServiceDomain(String serviceDomain) {
		this.serviceDomain = serviceDomain;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setPort(long port) {
		this.port = port;
	}
}
