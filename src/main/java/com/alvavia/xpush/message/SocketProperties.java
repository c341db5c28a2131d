/*
 * Holds TCP option values with preset defaults and copies them onto sockets on demand, so a setter
 * affects only sockets configured after it is called. The Socket overload applies every option,
 * while the ServerSocket overload applies just the receive buffer, performance preferences,
 * address reuse and timeout, the options a listening socket accepts.
 */
package com.alvavia.xpush.message;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * TCP options applied to sockets.
 * The defaults are the ones the X-PUSH services configure.
 */
public class SocketProperties {

	/**
	 * Buffer sizes are in bytes and are hints to the OS; rxBufSize goes to both socket kinds,
	 * txBufSize only to client or accepted sockets.
	 */
	protected int rxBufSize = 25188;
	protected int txBufSize = 43800;
	protected boolean tcpNoDelay = true;
	protected boolean soKeepAlive = false;
	protected boolean ooBInline = true;
	protected boolean soReuseAddress = true;
	/**
	 * soLingerTime is in seconds and matters only when soLingerOn is true; with true, a negative
	 * time makes Socket.setSoLinger throw IllegalArgumentException.
	 */
	protected boolean soLingerOn = false;
	protected int soLingerTime = 25;
	/**
	 * Milliseconds; on a Socket it bounds each blocking read, on a ServerSocket it bounds accept,
	 * and 0 means wait forever.
	 */
	protected int soTimeout = 5000;
	// IPTOS_LOWDELAY | IPTOS_THROUGHPUT | IPTOS_RELIABILITY
	protected int soTrafficClass = 0x04 | 0x08 | 0x10;
	/**
	 * Relative weights passed to setPerformancePreferences; with 1, 0, 1 connection time and
	 * bandwidth rank equally and both above latency.
	 */
	protected int performanceConnectionTime = 1;
	protected int performanceLatency = 0;
	protected int performanceBandwidth = 1;

	/**
	 * Applies the options to a client or accepted socket.
	 */
	public void setProperties(Socket socket) throws SocketException {
		socket.setReceiveBufferSize(rxBufSize);
		socket.setSendBufferSize(txBufSize);
		socket.setOOBInline(ooBInline);
		socket.setKeepAlive(soKeepAlive);
		// Performance preferences have no effect once the socket is connected, so this call only
		// counts on a socket that is not yet connected.
		socket.setPerformancePreferences(performanceConnectionTime, performanceLatency, performanceBandwidth);
		socket.setReuseAddress(soReuseAddress);
		socket.setSoLinger(soLingerOn, soLingerTime);
		socket.setSoTimeout(soTimeout);
		socket.setTcpNoDelay(tcpNoDelay);
		socket.setTrafficClass(soTrafficClass);
	}

	/**
	 * Applies the options a listening socket takes; call it before bind.
	 * Accepted sockets inherit the receive buffer size.
	 */
	public void setProperties(ServerSocket socket) throws SocketException {
		socket.setReceiveBufferSize(rxBufSize);
		// As on a client socket, the preferences take effect only if this runs before bind.
		socket.setPerformancePreferences(performanceConnectionTime, performanceLatency, performanceBandwidth);
		socket.setReuseAddress(soReuseAddress);
		socket.setSoTimeout(soTimeout);
	}

	public void setRxBufSize(int rxBufSize) {
		this.rxBufSize = rxBufSize;
	}

	public void setTxBufSize(int txBufSize) {
		this.txBufSize = txBufSize;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public void setSoKeepAlive(boolean soKeepAlive) {
		this.soKeepAlive = soKeepAlive;
	}

	public void setOoBInline(boolean ooBInline) {
		this.ooBInline = ooBInline;
	}

	public void setSoReuseAddress(boolean soReuseAddress) {
		this.soReuseAddress = soReuseAddress;
	}

	public void setSoLingerOn(boolean soLingerOn) {
		this.soLingerOn = soLingerOn;
	}

	public void setSoLingerTime(int soLingerTime) {
		this.soLingerTime = soLingerTime;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public void setSoTrafficClass(int soTrafficClass) {
		this.soTrafficClass = soTrafficClass;
	}

	public void setPerformanceConnectionTime(int performanceConnectionTime) {
		this.performanceConnectionTime = performanceConnectionTime;
	}

	public void setPerformanceLatency(int performanceLatency) {
		this.performanceLatency = performanceLatency;
	}

	public void setPerformanceBandwidth(int performanceBandwidth) {
		this.performanceBandwidth = performanceBandwidth;
	}
}
