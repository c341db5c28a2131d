/*
 * Encrypts and decrypts strings with jasypt password-based encryption, using either a key stored
 * by setPassword or a key passed with each call. Calls that use the stored key go through
 * current(), which throws NoPasswordException until a non-empty key has been set. Calls that take
 * a key build a fresh encryptor through newEncryptor. doEncrypt and doDecrypt turn jasypt's
 * EncryptionOperationNotPossibleException into EncryptionOperationFailedException with a fixed
 * message.
 */
package com.alvavia.xpush.crypto;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

/**
 * jasypt StandardPBEStringEncryptor(기본 설정: PBEWithMD5AndDES, 1000회 반복, Base64)로
 * 문자열을 암호화/복호화한다.
 * 키를 받는 메소드는 호출마다 새 암호화 객체를 만든다.
 */
public class XPushPBEStringEncryptor implements UserInfoEncryptor {

	private StandardPBEStringEncryptor encryptor;

	public XPushPBEStringEncryptor() {
	}

	@Override
	public void setPassword(String key) {
		// A null or empty key clears the stored encryptor instead of throwing, so later
		// encrypt(String) and decrypt(String) calls fail with NoPasswordException.
		encryptor = isEmpty(key) ? null : newEncryptor(key);
	}

	/**
	 * 설정된 키로 암호화한다.
	 */
	public String encrypt(String plainText) {
		return doEncrypt(current(), plainText);
	}

	@Override
	public String decrypt(String cipherText) {
		return doDecrypt(current(), cipherText);
	}

	@Override
	public String encrypt(String plainText, String key) {
		// A new encryptor is built for each call, so an empty key throws NoPasswordException here
		// even when a stored key is set.
		return doEncrypt(newEncryptor(key), plainText);
	}

	/**
	 * 주어진 키로 복호화한다.
	 */
	public String decrypt(String cipherText, String key) {
		return doDecrypt(newEncryptor(key), cipherText);
	}

	private StandardPBEStringEncryptor current() {
		if (encryptor == null) {
			throw new NoPasswordException("No encryption key has been set.");
		}
		return encryptor;
	}

	private static StandardPBEStringEncryptor newEncryptor(String key) {
		if (isEmpty(key)) {
			throw new NoPasswordException("The encryption key is empty.");
		}
		StandardPBEStringEncryptor pbe = new StandardPBEStringEncryptor();
		pbe.setPassword(key);
		return pbe;
	}

	private static String doEncrypt(StandardPBEStringEncryptor pbe, String plainText) {
		try {
			return pbe.encrypt(plainText);
		} catch (EncryptionOperationNotPossibleException e) {
			throw new EncryptionOperationFailedException("Encryption failed.");
		}
	}

	private static String doDecrypt(StandardPBEStringEncryptor pbe, String cipherText) {
		try {
			return pbe.decrypt(cipherText);
		} catch (EncryptionOperationNotPossibleException e) {
			throw new EncryptionOperationFailedException("Decryption failed: wrong key or corrupted cipher text.");
		}
	}

	private static boolean isEmpty(String key) {
		return key == null || key.isEmpty();
	}
}
