package com.alvavia.xpush.sockjs.session;

/**
 * 새 SockJS 세션이 열렸을 때 불린다.
 */
public interface ConnectionListener {
	void onConnection(SockJsConnection connection);
}
