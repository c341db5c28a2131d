package com.alvavia.xpush.fw.service.publish;

/**
 * Monitoring counters: messages received by the service and messages it published.
 */
public interface Publisher
{

	/**
	 * サービスが受信したメッセージの数を取得する。
	 * 
	 * @return サービスが受信したメッセージの数
	 */
	public long getReceiveCount();

	/**
	 * サービスが配信したメッセージの数を取得する。
	 * 
	 * @return サービスが配信したメッセージの数
	 */
	public long getPublishCount();
}
