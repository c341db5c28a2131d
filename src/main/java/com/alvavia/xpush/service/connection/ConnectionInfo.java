package com.alvavia.xpush.service.connection;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * XPush Cluster의 공유 자료구조(MultiMap) 항목에 사용자(User 객체)와 함께 등록되는 접속 정보로,
 * 단말 IP 정보와 접속한 서버의 주소를 포함한다.
 */
public class ConnectionInfo implements Serializable {
	/**
	 * Instances are stored in a Hazelcast MultiMap and sent between members, so every member needs
	 * a compatible class.
	 */
	private static final long serialVersionUID = 6178446239720479979L;
	private String ipInfo;
	private InetSocketAddress serverInetSocketAddress;
	
	/**
	 * 접속한 XPush Server의 주소를 포함한 SocketAddress 인스턴스를 반환한다.
	 * 
	 * @return XPush Server의 주소를 포함한 SocketAddress 인스턴스
	 */
	public InetSocketAddress getServerInetSocketAddress() {
		return serverInetSocketAddress;
	}
	
	/**
	 * 접속한 XPush Server의 주소를 포함한 SocketAddress 인스턴스를 전달한다.
	 * 
	 * @param serverInetSocketAddress XPush Server의 주소를 포함한 SocketAddress 인스턴스
	 */
	public void setServerInetSocketAddress(InetSocketAddress serverInetSocketAddress) {
		this.serverInetSocketAddress = serverInetSocketAddress;
	}
	
	/**
	 * XPush Client IP를 반환한다.
	 * 
	 * @return XPush Client IP
	 */
	public String getIpInfo() {
		return ipInfo;
	}
	
	/**
	 * XPush Client IP를 전달한다.
	 * 
	 * @param ipInfo XPush Client IP
	 */
	public void setIpInfo(String ipInfo) {
		this.ipInfo = ipInfo;
	}
	
	/**
	 * Only ipInfo takes part in hashCode and equals. Two instances with the same client IP but
	 * different server addresses are equal in Java collections.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ipInfo == null) ? 0 : ipInfo.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Because this uses instanceof, a subclass instance with the same ipInfo also compares
		// equal.
		if (!(obj instanceof ConnectionInfo)) return false;
		ConnectionInfo other = (ConnectionInfo)obj;
		
		if (ipInfo == null) {
			if (other.ipInfo != null) return false;
		} else if (!ipInfo.equals(other.ipInfo)) return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ConnectionInfo [ipInfo=").append(ipInfo).append(", serverInetSocketAddress=")
				.append(serverInetSocketAddress).append("]");
		return builder.toString();
	}
}
