package com.alvavia.xpush.sockjs.session;

import io.netty.channel.Channel;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SockJS 세션 하나.
 * 서버가 보내는 프레임은 모두 getChannel()로 쓴다. 이 채널(websocket 채널 또는 xhr_streaming 응답 채널)은
 * 세션 동안 바뀌지 않으므로 채널의 remoteAddress를 세션 키로 쓸 수 있다.
 */
public class SockJsConnection {
	private static final Logger logger = LoggerFactory.getLogger(SockJsConnection.class);
	private final String sessionId;
	private final Channel channel;
	private final SocketAddress address;
	private final AtomicBoolean closed = new AtomicBoolean(false);
	private volatile OnDataListener dataListener;
	private volatile OnCloseListener closeListener;
	private volatile long lastReceived = System.currentTimeMillis();

	SockJsConnection(String sessionId, Channel channel) {
		this.sessionId = sessionId;
		this.channel = channel;
		this.address = channel.remoteAddress();
	}

	public void onData(OnDataListener listener) {
		this.dataListener = listener;
	}

	public void onClose(OnCloseListener listener) {
		this.closeListener = listener;
	}

	public Channel getChannel() {
		return channel;
	}

	public SocketAddress address() {
		return address;
	}

	/**
	 * 클라이언트가 보낸 메시지 하나를 리스너에게 넘긴다. 리스너의 예외는 기록만 하고 세션은 유지한다.
	 */
	public void receive(String message) {
		lastReceived = System.currentTimeMillis();
		OnDataListener listener = dataListener;
		if (listener == null || closed.get()) {
			return;
		}
		try {
			listener.onData(message);
		} catch (RuntimeException e) {
			logger.warn("SockJsConnection(" + address + ") onData() failed:" + e, e);
		}
	}

	/**
	 * 클라이언트가 마지막으로 메시지를 보낸 뒤 지난 시간(ms)
	 */
	public long idleMillis() {
		return System.currentTimeMillis() - lastReceived;
	}

	/**
	 * 세션이 닫혔음을 리스너에게 한 번만 알린다.
	 */
	void closed() {
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		OnCloseListener listener = closeListener;
		if (listener == null) {
			return;
		}
		try {
			listener.onClose();
		} catch (RuntimeException e) {
			logger.warn("SockJsConnection(" + address + ") onClose() failed:" + e, e);
		}
	}

	@Override
	public String toString() {
		return "SockJsConnection(session=" + sessionId + ", address=" + address + ")";
	}
}
