package com.alvavia.xpush.crypto;

/**
 * 암호화 키가 설정되지 않은 상태에서 암호화 또는 복호화를 요청한 경우 발생한다.
 */
public class NoPasswordException extends RuntimeException {

	public NoPasswordException(String message) {
		super(message);
	}
}
