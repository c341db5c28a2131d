package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.fw.service.auth.UserProfile;

import java.util.List;

/**
 * Callback after a push. The overload with an Exception is the failure path. Both overloads
 * receive the byte payloads of the push.
 */
public interface PushedMessageProcessor
{

	/**
	 * プッシュしたメッセージを処理する。
	 * 
	 * @param userProfile
	 *            メッセージの送信先のユーザプロファイル
	 * @param messageType
	 *            プッシュしたメッセージのタイプ
	 * @param messageId
	 *            プッシュしたメッセージのID
	 * 
	 * @param messages
	 *            プッシュしたメッセージ
	 */
	public void process(
			UserProfile userProfile,
			String messageType,
			String messageId,
			List<byte[]> messages);

	/**
	 * プッシュしたメッセージを処理する。
	 * 
	 * @param userProfile
	 *            メッセージの送信先のユーザプロファイル
	 * @param messageType
	 *            プッシュしたメッセージのタイプ
	 * @param messageId
	 *            プッシュしたメッセージのID
	 * @param messages
	 *            プッシュしたメッセージ
	 * @param e
	 *            メッセージのプッシュに失敗した例外
	 */
	public void process(
			UserProfile userProfile,
			String messageType,
			String messageId,
			List<byte[]> messages,
			Exception e);
}
