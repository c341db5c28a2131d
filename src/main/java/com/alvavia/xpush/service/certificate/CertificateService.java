package com.alvavia.xpush.service.certificate;

import com.alvavia.xpush.crypto.EncryptionOperationFailedException;
import com.alvavia.xpush.crypto.NoPasswordException;
import com.alvavia.xpush.crypto.UserInfoEncryptor;

import jp.ossc.nimbus.core.ServiceBase;
import jp.ossc.nimbus.service.log.Logger;

import org.jasypt.exceptions.EncryptionInitializationException;

/**
 * <p>인증서 경로와 인증서 비밀번호를 보관하는 서비스 클래스</p>
 * <p>isEncrypted가 true로 설정된 경우, 서비스 시작 시 암호화된 비밀번호를 메모리 상에서만 복호화한다.</p>
 * <p>복호화 키는 시스템 프로퍼티 encrypt.key 값을 사용하며, 값이 없으면 기본 키를 사용한다.</p>
 */
public class CertificateService extends ServiceBase {
	private static final long serialVersionUID = -4181790640594573836L;
	
	private final Logger logger = getLogger();
	
	/**
	 * 인증서 파일 경로가 저장된다.
	 */
	protected String path = null;
	
	/**
	 * 인증서 비밀번호가 저장된다.
	 */
	protected String password = null;
	
	/**
	 * 비밀번호 암호화 여부가 저장된다.
	 */
	protected boolean isEncrypted = false;
	
	/**
	 * <p>비밀번호 암호화 클래스의 이름</p> 
	 * <p>public 클래스</p>
	 * <p>public 디폴트 생성자가 필요</p>
	 * <p>UserInfoEncryptor 인터페이스 구현</p>
	 */
	private String certificatesPasswordEncryptorClassName;
	
	/**
	 * <p>비밀번호 암호화 클래스 인스턴스를 의미한다.</p>
	 */
	private UserInfoEncryptor certificatesPasswordEncryptor;
	
	/**
	 * 서비스를 시작한다.
	 * 비밀번호가 암호화된 경우 복호화하여 저장한다.
	 */
	@Override
	public void startService() throws Exception {
		// This setting is optional. When it is null, an encryptor must already have been set
		// through setCertificatesPasswordEncryptor if isEncrypted is true; otherwise startService
		// fails on setPassword.
		if (certificatesPasswordEncryptorClassName != null) {
			// Only the context class loader is searched.
			Class<?> c = Thread.currentThread().getContextClassLoader().loadClass(certificatesPasswordEncryptorClassName);
			UserInfoEncryptor encryptor = (UserInfoEncryptor)c.newInstance();
			setCertificatesPasswordEncryptor(encryptor);
		}
		
		if (isEncrypted) {
			UserInfoEncryptor encryptor = getCertificatesPasswordEncryptor();

			// An unset or empty encrypt.key falls back to the fixed key "encrypt", the same
			// fallback PasswordDecryptor uses.
			String realpw = System.getProperty("encrypt.key");
			if(realpw == null || realpw.isEmpty()) realpw = "encrypt";
			
			encryptor.setPassword(realpw);
			// The field is overwritten in place, so after a successful start getPassword returns
			// plain text. On any failure the error is only logged, password keeps the encrypted
			// value, and startService still completes.
			try {
				password = encryptor.decrypt(password);
			} catch (EncryptionOperationFailedException e) {
				logger.write("ERROR", e.getMessage());
			} catch (EncryptionInitializationException e) {
				logger.write("ERROR", e.getMessage());
			} catch (NoPasswordException e) {
				logger.write("ERROR", e.getMessage());
			} catch (Throwable e) {
				logger.write("ERROR", "An unexpected error has occurred.");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 인증서 파일 경로를 전달한다.
	 * 
	 * @param path 인증서 파일 경로
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * 인증서 파일 경로를 반환한다.
	 * 
	 * @return 인증서 파일 경로
	 */
	public String getPath() {
		return this.path;
	}
	
	/**
	 * 인증서 비밀번호를 전달한다.
	 * 
	 * @param password 인증서 비밀번호
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * 인증서 비밀번호를 반환한다.
	 * 
	 * @return 인증서 비밀번호
	 */
	public String getPassword() {
		return this.password;
	}
	
	/**
	 * 비밀번호 암호화 여부를 전달한다.
	 * 
	 * @param isEncrypted 비밀번호 암호화 여부
	 */
	public void setIsEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}
	
	/**
	 * 비밀번호 암호화 여부를 반환한다.
	 * 
	 * @return 비밀번호 암호화 여부
	 */
	public boolean getIsEncrypted() {
		return this.isEncrypted;
	}
	
	/**
	 * <p>비밀번호 암호화 클래스의 이름을 반환한다.</p>
	 * <p>public 클래스</p>
	 * <p>public 디폴트 생성자가 필요</p>
	 * <p>UserInfoEncryptor 인터페이스 구현</p>
	 * 
	 * @return 비밀번호 암호화 클래스의 이름
	 */
	public String getCertificatesPasswordEncryptorClassName() {
		return this.certificatesPasswordEncryptorClassName;
	}
	
	/**
	 * <p>비밀번호 암호화 클래스의 이름을 전달한다.</p>
	 * <p>public 클래스</p>
	 * <p>public 디폴트 생성자가 필요</p>
	 * <p>UserInfoEncryptor 인터페이스 구현</p>
	 * 
	 * @param className 암호화 클래스 이름
	 */
	public void setCertificatesPasswordEncryptorClassName(String className) {
		certificatesPasswordEncryptorClassName = className;
	}
	
	/**
	 * 비밀번호 암호화 클래스의 인스턴스를 반환한다.
	 * 
	 * @return UserInfoEncryptor 암호화 클래스의 인스턴스
	 */
	public UserInfoEncryptor getCertificatesPasswordEncryptor() {
		return this.certificatesPasswordEncryptor;
	}
	
	/**
	 * 비밀번호 암호화 클래스의 인스턴스를 전달한다.
	 * 
	 * @param encryptor UserInfoEncryptor 암호화 클래스
	 */
	public void setCertificatesPasswordEncryptor(UserInfoEncryptor encryptor) {
		this.certificatesPasswordEncryptor = encryptor;
	}
}
