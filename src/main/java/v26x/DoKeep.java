/*
 * Sends a KEEP action as a SockJS message frame every ten seconds until the channel is inactive.
 */
package v26x;

import io.netty.channel.ChannelHandlerContext;

/**
 * 연결이 살아 있는 동안 10초마다 KEEP 메시지를 보낸다.
 */
class DoKeep extends Thread {
	private final ChannelHandlerContext ctx;

	DoKeep(ChannelHandlerContext ctx) {
		this.ctx = ctx;
		// Daemon, so this thread never keeps the JVM running.
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			while (true) {
				Thread.sleep(10000); // 10second sleep
				if (!ctx.channel().isActive()) {
					break;
				}
				ctx.channel().writeAndFlush(Frame.messageFrame(new SockJsMessage("{\"Action\":\"KEEP\"}")));
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
