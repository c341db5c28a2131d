/*
 * Decrypts a text with a supplied UserInfoEncryptor, using as its key the "key" property of
 * conf/certificate.key under the xpush.home system property, or "encrypt" when that property is
 * missing or empty. Instances come from newInstance, and decryptPassword first sets the
 * encryptor's password from the file, then decrypts.
 */
package com.alvavia.xpush.service.certificate;

import com.alvavia.xpush.crypto.EncryptionOperationFailedException;
import com.alvavia.xpush.crypto.NoPasswordException;
import com.alvavia.xpush.crypto.UserInfoEncryptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.jasypt.exceptions.EncryptionInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PasswordDecryptor {
	private static final Logger logger = LoggerFactory.getLogger(PasswordDecryptor.class);
	private UserInfoEncryptor encryptor;
	private PasswordDecryptor(UserInfoEncryptor encryptor) {
		this.encryptor = encryptor;
	}
	
	/**
	 * The given encryptor reference is kept as is, and each decryptPassword call resets its
	 * password, so callers sharing one encryptor see that change.
	 */
	public static PasswordDecryptor newInstance(UserInfoEncryptor encryptor) {
		PasswordDecryptor decryptor = new PasswordDecryptor(encryptor);
		return decryptor;
	}
	
	/**
	 * xpush.home/conf/certificate.key 파일의 key 값을 복호화 키로 사용하여 암호문을 복호화한다.
	 * 
	 * @param encryptedText 암호화된 문자열
	 * @return 복호화된 문자열, 실패 시 null
	 */
	public String decryptPassword(String encryptedText) {
		String password = null;
		String XPUSH_HOME = System.getProperty("xpush.home");
		String dir = System.getProperty("file.separator");
		String SRC_FILE = XPUSH_HOME + dir + "conf" + dir + "certificate.key";
		Properties properties = new Properties();
		FileInputStream fis = null;
		
		// If the key file is missing or unreadable, the exception is only printed and setPassword
		// is skipped, so decryption runs with the encryptor's existing password.
		try {
			fis = new FileInputStream(SRC_FILE);
			properties.load(fis);
			String key = properties.getProperty("key");
			properties.clear();
			fis.close();
			if(key == null || key.isEmpty()) key = "encrypt";
			encryptor.setPassword(key);
			
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Every failure is caught and logged here, so the method returns null instead of throwing.
		try {
			password = encryptor.decrypt(encryptedText);
		} catch (EncryptionOperationFailedException e) {
			logger.error(e.getMessage());
		} catch (EncryptionInitializationException e) {
			logger.error(e.getMessage());
		} catch (NoPasswordException e) {
			logger.error(e.getMessage());
		} catch (Throwable e) {
			logger.error("An unexpected error has occurred.");
			e.printStackTrace();
		}
		
		return password;
	}
}
