package com.alvavia.xpush.crypto;

/**
 * 사용자 정보(DB 계정, 인증서 비밀번호 등)를 암호화/복호화하는 인터페이스.
 * 구현 클래스는 클래스 이름으로 생성되므로 public 디폴트 생성자가 필요하다.
 */
public interface UserInfoEncryptor {

	/**
	 * decrypt(String)에 사용할 키를 설정한다.
	 */
	void setPassword(String key);

	/**
	 * 설정된 키로 복호화한다. null이면 null을 반환한다.
	 * @throws NoPasswordException 키가 설정되지 않은 경우
	 * @throws EncryptionOperationFailedException 복호화에 실패한 경우
	 */
	String decrypt(String cipherText);

	/**
	 * 주어진 키로 암호화한다. null이면 null을 반환한다.
	 * @throws NoPasswordException 키가 비어 있는 경우
	 * @throws EncryptionOperationFailedException 암호화에 실패한 경우
	 */
	String encrypt(String plainText, String key);
}
