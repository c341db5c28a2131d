package com.alvavia.xpush.crypto;

/**
 * 암호화 또는 복호화에 실패한 경우(잘못된 키, 손상된 암호문 등) 발생한다.
 */
public class EncryptionOperationFailedException extends RuntimeException {

	public EncryptionOperationFailedException(String message) {
		super(message);
	}
}
