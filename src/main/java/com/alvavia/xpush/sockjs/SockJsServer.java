/*
 * Configures and runs a Netty HTTP server for SockJS traffic. Setters store the domain, timeout,
 * port and HTTPS certificate settings. open builds a SockJsServerInitializer from them and binds a
 * ServerBootstrap; if block is set, it then waits for the server channel to close before shutting
 * both event loop groups down. The SessionManager is created once per server and handed to every
 * connection's pipeline, so the connection listener set here reaches all connections. Timeout,
 * domain, port and certificate values are copied into the initializer at open, so later changes to
 * them do not reach the running server.
 */
package com.alvavia.xpush.sockjs;

import com.alvavia.xpush.sockjs.session.ConnectionListener;
import com.alvavia.xpush.sockjs.session.SessionManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.Slf4JLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class SockJsServer {
	private boolean block;
	private String domain = "/";
	private long timeout = 3000;
	/**
	 * Only recorded by open(String, int) and returned by getHost; binding uses the address given
	 * to open, not this field.
	 */
	private String host = "0.0.0.0";
	/**
	 * Passed to the initializer as the port the router sees; the domain-taking open overloads do
	 * not update it, so it keeps whatever setPort last stored, 10080 by default.
	 */
	private long port = 10080;
	private final SessionManager sessionManager;
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private ServerBootstrap bootstrap;
	private boolean isHttps = false;
	private String certPath = null;
	private String certPassword = null;

	/**
	 * Package-private constructor.
	 */
	SockJsServer() {
		// One session manager per server, handed through the initializer to every connection's
		// router.
		this.sessionManager = new SessionManager();
	}

	public void open(int port) {
		setPort(port);
		// Binds the wildcard address on this port with the currently stored domain.
		open(port, this.domain);
	}

	public void open(int port, String domain) {
		open(new InetSocketAddress(port), domain);
	}

	public void open(String host, int port, String domain) {
		open(new InetSocketAddress(host, port), domain);
	}

	public void open(String host, int port) {
		setPort(port);
		setHost(host);
		open(host, port, this.domain);
	}

	public void open(SocketAddress address, String domain) {
		// One boss thread accepts connections; the worker group uses Netty's default thread count
		// for connection I/O.
		this.bossGroup = new NioEventLoopGroup(1);
		this.workerGroup = new NioEventLoopGroup();

		// Routes Netty's internal logging through SLF4J.
		InternalLoggerFactory.setDefaultFactory(Slf4JLoggerFactory.INSTANCE);


		SockJsServerInitializer serverInitializer = new SockJsServerInitializer(getSessionManager());
		serverInitializer.setServiceDomain(domain);
		serverInitializer.setTimeout(this.timeout);
		serverInitializer.setPort(this.port);
		serverInitializer.setIsHttps(this.isHttps);
		serverInitializer.setCertPath(this.certPath);
		serverInitializer.setCertPassword(this.certPassword);

		this.bootstrap = new ServerBootstrap();
		// option() settings apply to the listening server channel, not to accepted connections,
		// which take childOption.
		this.bootstrap.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_RCVBUF, 25188)
				.option(ChannelOption.SO_RCVBUF, 43800)
				.option(ChannelOption.TCP_NODELAY, true)
				.option(ChannelOption.SO_KEEPALIVE, false)
				.option(ChannelOption.SO_REUSEADDR, true)
				.option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
				.childHandler(serverInitializer);


		try {
			// sync() waits for the bind and rethrows its failure, for example a port already in
			// use, out of open.
			ChannelFuture future = this.bootstrap.bind(address).sync();
			// With block unset the method returns here and the groups stay alive until close is
			// called.
			if (isBlock()) {
				future.channel().closeFuture().sync();
				workerGroup.shutdownGracefully();
				bossGroup.shutdownGracefully();
			}
		} catch (InterruptedException e) {
			// An interrupt while waiting is printed and leaves the groups running.
			e.printStackTrace();
		}
	}

	public boolean isOpen() {
		// False before the first open and once either group reports shutdown or termination.
		if (workerGroup == null || bossGroup == null) return false;

		if (workerGroup.isShutdown() || workerGroup.isTerminated()) return false;

		if (bossGroup.isShutdown() || bossGroup.isTerminated()) return false;
		return true;
	}

	public void close() {

		// Requires a prior open, since the groups are created there; shutdownGracefully is not
		// awaited, so close returns before the loops stop.
		workerGroup.shutdownGracefully();
		bossGroup.shutdownGracefully();
	}

	public ConnectionListener getConnectionListener() {
		return getSessionManager().getConnectionListener();
	}

	public void setConnectionListener(ConnectionListener listener) {
		getSessionManager().setConnectionListener(listener);
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public boolean isBlock() {
		return block;
	}

	public void setBlock(boolean block) {
		this.block = block;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public long getPort() {
		return port;
	}

	public void setPort(long port) {
		this.port = port;
	}

	public void setIsHttps(boolean https) {
		this.isHttps = https;
	}

	public boolean getIsHttps() {
		return this.isHttps;
	}

	public void setCertPath(String path) {
		this.certPath = path;
	}

	public String getCertPath() {
		return this.certPath;
	}

	public void setCertPassword(String password) {
		this.certPassword = password;
	}

	public String getCertPassword() {
		return this.certPassword;
	}
}
