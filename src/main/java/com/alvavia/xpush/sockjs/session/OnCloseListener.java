package com.alvavia.xpush.sockjs.session;

/**
 * SockJS 세션이 닫혔을 때 한 번 불린다.
 */
public interface OnCloseListener {
	void onClose();
}
