/*
 * Keeps its servants in a copy-on-write list, so add and remove from other threads never disturb a
 * broadcast in progress, and println is synchronized so lines from concurrent callers do not
 * interleave on a socket.
 */
package com.alvavia.xpush.service.monitor;

import com.alvavia.xpush.api.MessageSendException;
import com.alvavia.xpush.fw.io.IOUtil;

import java.nio.channels.SocketChannel;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 로그를 모니터 콘솔로 보내는 스트림 ("show trace").
 * 등록된 콘솔 접속자마다 한 줄씩 CRLF 로 끝나게 보낸다.
 * 보내기에 실패하거나 연결이 끊긴 접속자는 빠진다.
 */
public class MonitorableStream {

	/**
	 * addIfAbsent keeps a servant from being registered twice and getting each line twice.
	 */
	private CopyOnWriteArrayList<PushMonitorServant> servants = new CopyOnWriteArrayList<PushMonitorServant>();

	private IOUtil ioUtil = new IOUtil();

	public void addServant(PushMonitorServant servant) {
		servants.addIfAbsent(servant);
	}

	public void removeServant(PushMonitorServant servant) {
		servants.remove(servant);
	}

	public synchronized void println(StringBuffer sb) {
		if (servants.isEmpty()) {
			return;
		}

		// Trailing CR and LF are stripped before inner newlines are replaced, so "a\nb\r\n"
		// becomes "a", LFCR, "b", LFCR with a single terminator.
		int end = sb.length();
		while (end > 0 && (sb.charAt(end - 1) == '\n' || sb.charAt(end - 1) == '\r')) {
			end--;
		}
		String line = sb.substring(0, end).replaceAll("\r?\n", IOUtil.LFCR) + IOUtil.LFCR;

		// The loop walks a snapshot of the list, so removing a servant inside it is allowed and
		// skips no one.
		for (PushMonitorServant servant : servants) {
			SocketChannel sc = servant.getSocketChannel();
			if (sc == null || !sc.isOpen()) {
				servants.remove(servant);
				continue;
			}
			try {
				ioUtil.write(sc, line);
			} catch (MessageSendException e) {
				servants.remove(servant);
			}
		}
	}
}
