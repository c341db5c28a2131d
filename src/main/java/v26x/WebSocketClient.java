/*
 * Connects to a SockJS websocket endpoint over Netty and blocks until the connection closes. Up to
 * five arguments replace, in order, the default host, port, path, id and password. main waits for
 * the TCP connect, then the handshake, then the channel's close, and shuts the event loop group
 * down even on failure.
 */
package v26x;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.URI;

/**
 * 웹 퍼블리셔의 SockJS websocket에 접속해서 WebSocketClientHandler를 실행한다.
 * arguments: [host] [port] [path] [id] [password]
 */
public class WebSocketClient {

	public static void main(String[] args) throws Exception {
		String host = "127.0.0.1";
		int port = 10080;
		// SockJS path form prefix/server/session/websocket; the session part is the current time
		// in milliseconds in base 36, so it changes from run to run.
		String path = "/XPUSH/000/" + Long.toString(System.currentTimeMillis(), 36) + "/websocket";
		String id = "id";
		String password = "pw";

		if (args.length > 0) host = args[0];
		if (args.length > 1) port = Integer.parseInt(args[1]);
		if (args.length > 2) path = args[2];
		if (args.length > 3) id = args[3];
		if (args.length > 4) password = args[4];

		URI uri = new URI("ws://" + host + ":" + port + path);
		System.out.println("uri=" + uri + ", id=" + id + ", password=****");

		final WebSocketClientHandler handler = new WebSocketClientHandler(
				WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders()), id, password);

		EventLoopGroup group = new NioEventLoopGroup();
		try {
			Bootstrap b = new Bootstrap();
			b.group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					// The aggregator sits before the handler so the handshake response arrives as
					// one full HTTP message, up to 65536 bytes.
					ch.pipeline().addLast(new HttpClientCodec(), new HttpObjectAggregator(65536), new WebSocketTransportOut(), handler);
				}
			});

			Channel ch = b.connect(host, port).sync().channel();
			handler.handshakeFuture().sync();
			ch.closeFuture().sync();
		} finally {
			group.shutdownGracefully();
		}
	}
}
