package com.alvavia.xpush.sockjs.session;

/**
 * 클라이언트가 보낸 SockJS 메시지 하나마다 불린다.
 */
public interface OnDataListener {
	void onData(String message);
}
