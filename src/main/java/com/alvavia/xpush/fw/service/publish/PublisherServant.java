package com.alvavia.xpush.fw.service.publish;

import com.alvavia.xpush.fw.io.Servant;

import java.nio.channels.SocketChannel;

import com.alvavia.xpush.api.MessageSendException;

/**
 * The container, data channel, formatter and processor are set on a servant through this
 * interface.
 */
public interface PublisherServant extends Servant
{

	/**
	 * サービコンテナを設定する。
	 * 
	 * @param サービコンテナ
	 */
	public void setContainer(PublishContainer containner);

	/**
	 * サービコンテナを取得する。
	 * 
	 * @return サービコンテナ
	 */
	public PublishContainer getContainer();

	/**
	 * データチャンネルを設定する。
	 * 
	 * @pram データチャンネル
	 */
	public void setDataSocketChannel(SocketChannel ch);

	/**
	 * メッセージを配信する。
	 * 
	 * @param メッセージ
	 * @exception MessageSendException メッセージの配信に失敗した場合
	 */
	public void sendMessage(Object message) throws MessageSendException;

	/**
	 * プッシュしたメッセージを処理する {@link PushedMessageProcessor}を設定する。
	 * 
	 * @param processor
	 *            プッシュしたメッセージを処理する {@link PushedMessageProcessor}
	 */
	public void setPushedMessageProcessor(PushedMessageProcessor processor);

	/**
	 * メッセージをフォーマットする {@link MessageFormatter}を設定する。
	 * 
	 * @param formatter
	 *            メッセージをフォーマットする {@link MessageFormatter}
	 */
	public void setMessageFormatter(MessageFormatter formatter);

	/**
	 * 配信したメッセージの数を取得する。
	 * 
	 * @return 配信したメッセージの数
	 */
	public long getPublishCount();
}
